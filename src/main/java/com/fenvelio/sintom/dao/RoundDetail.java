package com.fenvelio.sintom.dao;

import java.util.UUID;

//!A single scan on the CurrentRound object.
/*!
  Each RoundDetail object holds information on a single scan that has taken place in the course 
  of an insection round. It represents an individual record in the round_detail table.
 */
public class RoundDetail {

    /**
     * Row identifier of this record in the round_detail table; 0 until set.
     */
    private long id;
    /**
     * Null until set. getGuidAsString maps null to "" and setGuid("") maps back to null, so the
     * two string methods round-trip.
     */
    private UUID guid;
	private long internalRoundId;
	private long objectId;
	private long locationId;
	private String barcode;
	private double latitude;
	private double longitude;
	/**
	 * Plain int code; no range check is made here.
	 */
	private int scanType;

    // Extensions

    private long userId;
    private long deviceId;
    private long vehicleId;
    private long scanId;
    /**
     * Same null and empty-string conventions as guid.
     */
    private UUID reportGuid;

    /**
     * Kept as a string; no parsing or format check happens in this class.
     */
    private String timestamp;
    /**
     * Primitive fields such as this one read 0.0 when never set, not "unknown".
     */
    private double distanceToObject;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    //! Set the globally unique identifier for this round detail record.
    /*!
      \param guid Type UUID.
     */
    public void setGuid(UUID guid) {
        this.guid = guid;
    }

    //! Set the globally unique identifier for this object.
    /*!
      An empty string clears the identifier.
      \param guidString Type String.
     */
    public void setGuid(String guidString) {
        // A null argument throws NullPointerException here, so callers must pass "" to clear the
        // value.
        if (!guidString.isEmpty()) {
            // UUID.fromString throws IllegalArgumentException on a malformed string, and the
            // previous guid is kept.
            this.guid = UUID.fromString(guidString);
        } else {
            this.guid = null;
        }
    }

    //! Get the globally unique identifier for this round detail record.
    /*!
      \return Type UUID.
     */
    public UUID getGuid() {
        return this.guid;
    }

    //! Get the identifier for this round detail as a string.
    /*!
      \return Type String, empty if no identifier is set.
     */
    public String getGuidAsString() {
        // Returns "" rather than null so callers can store or compare the result without a null
        // check.
        if (this.guid != null) {
            return this.guid.toString();
        }
        else {
            return "";
        }
    }

    //! Set the timestamp for this record.
    /*!
      \param timestamp Type String.
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    //! Get the timestamp for this record.
    /*!
      \return Type String.
     */
    public String getTimestamp() {
        return this.timestamp;
    }
	
    //! The identifier of the round.
    /*!
      This is the Id used to identify the round to which this round detail record belongs.
      \return Type long.
     */
	public long getInternalRoundId() {
		return internalRoundId;
	}
	
    //! Set the identifier of the current round.
    /*!
      \param roundId Type long.
     */
	public void setInternalRoundId(long roundId) {
		this.internalRoundId = roundId;
	}
	
    //! The identifier of the object.
    /*!
      This is the Id of the specific object involved in this round detail record.
      \return Type long.
     */
	public long getObjectId() {
		return objectId;
	}
	
    //! Set the identifier of the object.
    /*!
      \param objectId Type long.
     */
	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}
	
    //! The identifier of the location.
    /*!
      This is the Id of the specific location involved in the round detail record.
      \return Type long.
     */
	public long getLocationId() {
		return locationId;
	}
	
    //! Set the identifier of the location
    /*!
      This allows for the setting of the specific location in which the core round detail occurs.
      \param locationId Type long.
     */
	public void setLocationId(long locationId) {
		this.locationId = locationId;
	}
	
    //! The barcode of the round detail event.
    /*!
      This is the barcode scanned at this particular record.
      \return Type String.
     */
	public String getBarcode() {
		return barcode;
	}
	
    //! Set the barcode for the object
    /*!
      \param barcode Type String.
     */
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	
    //! The latitude.
    /*!
      The latitude at which this record was created.
      \return Type double.
     */
	public double getLatitude() {
		return latitude;
	}
	
    //! Set the latitude.
    /*!
      \param latitude Type double.
     */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
    //! The longitude.
    /*!
      The longitude at which this record was created.
      \return Type double.
     */
	public double getLongitude() {
		return longitude;
	}
	
    //! Set the longitude.
    /*!
      \param longitude Type double.
     */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
    //! The scanType.
    /*!
      \return Type int.
     */	
	public int getScanType() {
		return this.scanType;
	}
	
    //! Set the scan type
    /*!
      \param scanType Type int.
     */
	public void setScanType(int scanType) {
		this.scanType = scanType;
	}

    //! Get the identifier for the user involved in this round detail
    /*!
      \return Type long.
     */
    public long getUserId() {
        return this.userId;
    }

    //! Set the identifier for the user involved in this round detail
    /*!
      \param userId Type long.
     */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    //! Get the identifier for the physical device involved in the recording of this detail
    /*!
      \return Type long.
     */
    public long getDeviceId() {
        return this.deviceId;
    }

    //! Set the identifier for the physical device involved in the recording of this detail
    /*!
      \param deviceId Type long.
     */
    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    //! Get the identifier for the vehicle on which this detail was recorded
    /*!
      \return Type long.
     */
    public long getVehicleId() {
        return this.vehicleId;
    }

    //! Set the identifier for the vehicle on which this detail was recorded
    /*!
      \param vehicleId Type long.
     */
    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    //! Get the identifier for the scan that produced this round detail
    /*!
      \return Type long.
     */
    public long getScanId() {
        return this.scanId;
    }

    //! Set the identifier for the scan that produced this round detail
    /*!
      \param scanId Type long.
     */
    public void setScanId(long scanId) {
        this.scanId = scanId;
    }

    //! Set the globally unique identifier for the report to which this round detail belongs
    /*!
      \param reportGuid Type UUID.
     */
    public void setReportGuid(UUID reportGuid) {
        this.reportGuid = reportGuid;
    }

    //! Set the globally unique identifier for the report to which this round detail belongs
    /*!
      An empty string clears the identifier.
      \param reportGuidString Type String.
     */
    public void setReportGuid(String reportGuidString) {
        // As with setGuid(String), null throws NullPointerException and only "" clears the value.
        if (!reportGuidString.isEmpty()) {
            // A malformed string throws IllegalArgumentException and leaves the previous
            // reportGuid in place.
            this.reportGuid = UUID.fromString(reportGuidString);
        } else {
            this.reportGuid = null;
        }
    }

    //! Get the globally unique identifier for the report to which this round detail belongs
    /*!
      \return Type UUID.
     */
    public UUID getReportGuid() {
        return this.reportGuid;
    }

    //! Get the identifier for the report to which this round detail belongs as a string.
    /*!
      \return Type String, empty if no identifier is set.
     */
    public String getReportGuidAsString() {
        // Empty string, not null, when no report is attached.
        if (this.reportGuid != null) {
            return this.reportGuid.toString();
        }
        else {
            return "";
        }
    }

    //! Return the distance to the object for this scan.
    /*!
      \return Type double.
     */
    public double getDistanceToObject() {
        return this.distanceToObject;
    }

    //! Set the distance to the object for this scan.
    /*!
      \param distanceToObject Type double.
     */
    public void setDistanceToObject(double distanceToObject) {
        this.distanceToObject = distanceToObject;
    }
	
}
