package com.fenvelio.sintom.db;

import android.content.Context;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.LocationCoding;
import com.fenvelio.sintom.dao.LocationImage;
import com.fenvelio.sintom.dao.ObjectImage;
import com.fenvelio.sintom.dao.PredefinedText;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.datasources.ContactDatasource;
import com.fenvelio.sintom.dao.datasources.LocationCodingDatasource;
import com.fenvelio.sintom.dao.datasources.LocationDatasource;
import com.fenvelio.sintom.dao.datasources.LocationImageDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectImageDatasource;
import com.fenvelio.sintom.dao.datasources.PredefinedTextDatasource;
import com.fenvelio.sintom.dao.datasources.RelationDatasource;
import com.fenvelio.sintom.dao.datasources.RelationDocumentDatasource;
import com.fenvelio.sintom.dao.datasources.SettingDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.util.Date;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies one server sync result to the local database. Each processSync method handles one
 * top-level key of the result JSON and is skipped when that key is absent. Each method runs its
 * rows in its own transaction, so a failure in one section does not undo the sections already
 * applied.
 */
public class AsyncSyncTask extends AsyncTaskExecutorService<String, int[], String> {


    /**
     * The image methods pass this to Helper.imagePath and to the datasource cleanup calls.
     */
    private Context mContext = null;
    /**
     * Used by processSyncDeviceInfo to update and store the phone number in the config.
     */
    public Repository mRepository;

    /**
     * Upserts relations that have a positive status. For relations with status 0 it removes their
     * relation documents and stores that status on the local row. Each relation's documents are
     * reconciled against the id list the server sent with it.
     */
    private void processSyncRelations(JSONObject result, boolean delete,
                                      SQLiteDatabase db, Database theDb) {
        // Add / update overview items
        if (result != null && result.has("relations")) {
            // If a JSONException occurs partway through the array, setTransactionSuccessful is
            // never reached. endTransaction then rolls back every relation written so far, so the
            // section is applied completely or not at all.
            try {
                JSONArray arr = result.getJSONArray("relations");
                if (arr != null) {
                    db.beginTransaction();
                    Relation relation;
                    JSONObject object;
                    Log.i("SyncTask", arr.length() + " relations");

                    RelationDatasource dataSource = new RelationDatasource(theDb);
                    for (int i = 0; i < arr.length(); i++) {
                        // Called once per array element with the total count, before the element
                        // is parsed, so it also runs for an element that then fails.
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);

                        // A positive status means the row is live. optLong returns 0 for a missing
                        // or non-numeric status, so such an element is treated as a deletion, and
                        // so is a negative status.
                        if (object.optLong("status") > 0) {
                            relation = new Relation();
                            relation.setRid(object.optInt("relation_id"));
                            relation.setRelationNumber(object.optString("relation_number"));
                            relation.setRelationName(object.optString("relation_name"));
                            relation.setCreationDate(object.optString("created_on"));
                            relation.setLastUpdate(object.optString("last_update"));
                            relation.setPrimaryContactId(object.optInt("primary_contact_id"));
                            relation.setPrimaryLocationId(object.optInt("primary_location_id"));
                            relation.setStatus(object.optLong("status"));
                            relation.setRelationDocumentIds(object.optString("relation_document_ids"));
                            dataSource.insertRelation(relation, !delete);

                            // Delete all relation documents for this relation that are not in
                            // the relation document ids list.
                            RelationDocumentDatasource relationDocumentDataSource =
                                    new RelationDocumentDatasource(theDb);
                            // Location id 0 selects the documents attached to the relation itself
                            // rather than to one of its locations. The locations section passes
                            // the location's rid here instead.
                            relationDocumentDataSource.deleteUnlinkedItems(
                                    relation.getRid(), 0L, relation.getRelationDocumentIds());

                        }
                        else { // Relation status is 0, item is marked for deletion

                            // The local row may not exist, for example when the relation was
                            // deleted on the server before it ever reached this device.
                            relation = dataSource.getRelation(object.optInt("relation_id"));

                            // Delete all relation documents for this relation, regardless of
                            // relation document ids list.
                            RelationDocumentDatasource relationDocumentDataSource =
                                    new RelationDocumentDatasource(theDb);
                            // This runs before the null check on purpose. The server id is enough
                            // to remove the documents, so they are cleared even when no local
                            // relation row exists.
                            relationDocumentDataSource.deleteItems(
                                    object.optInt("relation_id"), 0L);

                            // The relation is not deleted here. Its row is kept and given the
                            // server's status of 0, and it is updated by rid.
                            if (relation != null) {
                                // Mark the relation for deletion
                                relation.setStatus(object.optInt("status"));
                                dataSource.updateRelation(relation.getRid(), relation);
                            }
                        }
                    }
                    // Only reached when every element was processed. Without this call,
                    // endTransaction would discard all of the changes.
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                // Always ends the transaction. It commits only if setTransactionSuccessful was
                // reached, and rolls back otherwise.
                db.endTransaction();
            }
        }
    }

    /**
     * Same live/deleted split as relations. A live location also reconciles its images and
     * documents against the id lists sent with it. A deleted location loses all of its images and
     * documents.
     */
    private void processSyncLocations(JSONObject result, boolean delete,
                                      SQLiteDatabase db, Database theDb) {
        // Add / update locations
        if (result != null && result.has("locations")) {
            try {
                JSONArray arr = result.getJSONArray("locations");
                if (arr != null) {
                    db.beginTransaction();
                    Location location;
                    JSONObject object;
                    LocationDatasource dataSource = new LocationDatasource(theDb);
                    Log.i("SyncTask", arr.length() + " locations");

                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);

                        if (object.optLong("status") > 0) {
                            location = new Location();
                            location.setRid(object.optLong("location_id"));
                            location.setAddition(object.optString("addition"));
                            location.setCity(object.optString("city"));
                            location.setCoordinateStatus(object.optInt("coordinate_status"));
                            location.setCountry(object.optString("country"));
                            location.setKeyData(object.optString("keydata"));
                            location.setLastGeocode(object.optString("last_geodecode"));
                            location.setLastUpdate(object.optString("last_update"));
                            location.setLatitude(object.optDouble("lat"));
                            location.setLocationName(object.optString("name"));
                            location.setLocationNumber(object.optString("location_number"));
                            location.setLongitude(object.optDouble("lon"));
                            location.setNotes(object.optString("notes"));
                            location.setNumber(object.optString("number"));
                            location.setPhoneNumber(object.optString("phonenumber"));
                            location.setPostalcode(object.optString("postalcode"));
                            location.setRelationId(object.optLong("relation_id"));
                            location.setStreet(object.optString("street"));
                            location.setRegionId(object.optLong("manage_location_id"));
                            location.setLocationImageIds(object.optString("location_image_ids"));
                            location.setLocationDocumentIds(object.optString("location_document_ids"));
                            location.setStatus(object.optLong("status"));
                            // The rid must be set before the reconciliation below, which looks up
                            // images and documents by this rid.
                            dataSource.insertLocation(location, !delete);

                            // Delete all location images for this location that are not in
                            // the location image ids list.
                            LocationImageDatasource locationImageDataSource =
                                    new LocationImageDatasource(theDb);
                            locationImageDataSource.deleteUnlinkedItemsForLocation(
                                    location.getRid(), location.getLocationImageIds());

                            // Delete all location documents for this location that are not in
                            // the location document ids list.
                            RelationDocumentDatasource relationDocumentDataSource =
                                    new RelationDocumentDatasource(theDb);
                            // Location documents are keyed by both the relation id and the
                            // location rid. The relation id comes from the server element, not
                            // from any existing local row.
                            relationDocumentDataSource.deleteUnlinkedItems(
                                    location.getRelationId(), location.getRid(),
                                    location.getLocationDocumentIds());
                        }
                        else { // Location status is 0, item is marked for deletion

                            // Delete all the related location images and documents
                            location = dataSource.getLocationByRId(object.optLong("location_id"));

                            // Unlike relations, nothing is removed when the location is unknown
                            // locally, because the relation id needed for the document delete
                            // comes from the local row.
                            if (location != null) {
                                // Delete all location images for this location, regardless
                                // of location image ids list.
                                LocationImageDatasource locationImageDataSource =
                                        new LocationImageDatasource(theDb);
                                locationImageDataSource.deleteItemsForLocation(
                                        location.getRid());

                                // Delete all location documents for this location, regardless
                                // of location document ids list.
                                RelationDocumentDatasource relationDocumentDataSource =
                                        new RelationDocumentDatasource(theDb);
                                relationDocumentDataSource.deleteItems(
                                        location.getRelationId(), location.getRid());

                                // Now mark the location for deletion.
                                location.setStatus(object.optInt("status"));
                                // Updated by the local id of the stored row, while the lookup
                                // above used the server rid.
                                dataSource.updateLocation(location.getId(), location);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces the whole location coding table with the server's list using mark-and-sweep. All
     * rows are marked first, the received items are written, and then the marked rows are deleted.
     */
    private void processSyncLocationCoding(JSONObject result, boolean delete,
                                           SQLiteDatabase db, Database theDb) {
        // Update LocationCodings
        if (result != null && result.has("locationcodings")) {
            try {
                JSONArray arr = result.getJSONArray("locationcodings");
                if (arr != null) {
                    db.beginTransaction();
                    LocationCoding locationCoding;
                    JSONObject object;
                    LocationCodingDatasource dataSource = new LocationCodingDatasource(theDb);

                    // First mark all for deletion
                    int result_locationCodings = dataSource.markAllForDelete();
                    // The number of rows marked is logged before the loop, so it can be compared
                    // with the count deleted afterwards.
                    Log.i("SyncTask", "LocationCodings marked for deletion: " + result_locationCodings);
                    Log.i("SyncTask", arr.length() + " locationCodings");

                    // The marking must happen before this loop and the sweep after it. Both are
                    // inside the same transaction, so a JSONException mid-array rolls back the
                    // marks and no codings are deleted.
                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);
                        locationCoding = new LocationCoding();
                        locationCoding.setId(object.optInt("id"));
                        locationCoding.setLocationId(object.optInt("location_id"));
                        locationCoding.setCodingId(object.optInt("coding_id"));
                        dataSource.insertItem(locationCoding, !delete);
                    }

                    // Then delete all marked previously
                    result_locationCodings = dataSource.deleteAllMarked();
                    Log.i("SyncTask", "LocationCodings deleted: " + result_locationCodings);

                    // The sweep above is covered by this commit. If the sweep is skipped, the
                    // marks are rolled back with it.
                    db.setTransactionSuccessful();
                }

            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Records server location images that still need a local file. A row that already exists and
     * has its file on disk is left untouched, so server changes to its description or last_update
     * are not applied while the file exists.
     */
    private void processSyncLocationImages(JSONObject result, SQLiteDatabase db, Database theDb) {
        if (result != null && result.has("locationimages")) {
            try {
                JSONArray arr = result.getJSONArray("locationimages");
                if (arr != null) {
                    JSONObject locationImageObject = null;
                    LocationImage locationImage = null;
                    LocationImageDatasource dataSource = new LocationImageDatasource(theDb);

                    boolean requestImage = false;
                    String locationsDir =
                            Helper.imagePath(mContext, "sintomcache/locations/");
                    File locationsDirFile = new File(locationsDir);
                    // Creates the cache directory up front so the existence checks below test real
                    // paths. The return value is ignored, because the directory may already exist.
                    locationsDirFile.mkdirs();

                    File testFile = null;
                    db.beginTransaction();
                    Log.i("SyncTask", arr.length() + " location images");
                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        // These are reset on every element so that values from the previous image
                        // do not carry into this one.
                        requestImage = false;
                        testFile = null;
                        locationImageObject = arr.getJSONObject(i);
                        Log.i("SyncTask", "Location image: " + locationImageObject.optString("filename"));
                        locationImage = dataSource.getItemByRid(
                                locationImageObject.optLong("id"));

                        // Determine locationImage available on disk
                        if (locationImage != null) {
                            // The path is built from the filename stored locally, not from the
                            // filename the server sent.
                            testFile = new File(
                                    locationsDir + locationImage.getFilename());
                        }

                        // Making the downloading request if the locationImage does not exist
                        // on disk.
                        Log.i("SyncTask", "Checking for location images that need downloading");
                        // An image is skipped only when both a local row and its file exist. A
                        // missing row or a missing file leads to a request.
                        if (locationImage != null && testFile != null && testFile.exists()) {
                            Log.i("SyncTask", "Location image allready in database and on disk");
                        }
                        else {
                            requestImage = true;
                            Log.i("SyncTask", "Location image ["
                                    + locationImageObject.optString("filename")
                                    + "] with id [" + locationImageObject.optLong("id")
                                    + "] not found");
                        }

                        // Making distinct between new request or request for updating.
                        // If locationImage != null the locationImage is updated.
                        if (requestImage == true) {
                            // Here the row exists but its file is missing. The row keeps its rid,
                            // filename and location, and only its date, description and cached
                            // flag are refreshed.
                            if (locationImage != null) {
                                // Probably updated
                                Log.i("SyncTask", "Request location image update for "
                                        + locationImageObject.optString("filename") + " ("
                                        + locationImageObject.optString("description") + ")");

                                locationImage.setCreationDate(
                                        locationImageObject.optString("last_update"));
                                locationImage.setDescription(
                                        locationImageObject.optString("description"));
                                // Cached is cleared whenever no file backs the row, both here and
                                // for new rows.
                                locationImage.setCached(false);
                                dataSource.insertItem(locationImage, true);
                            }
                            else {
                                // Probably new
                                Log.i("SyncTask", "Request new location image for "
                                        + locationImageObject.optString("filename"));
                                // A new row is built entirely from the server element, keyed by
                                // the server id as rid.
                                locationImage = new LocationImage();
                                locationImage.setRid(locationImageObject.optLong("id"));
                                locationImage.setLocationId(
                                        locationImageObject.optLong("location_id"));
                                locationImage.setFilename(
                                        locationImageObject.optString("filename"));
                                locationImage.setDescription(
                                        locationImageObject.optString("description"));
                                locationImage.setCreationDate(
                                        locationImageObject.optString("last_update"));
                                locationImage.setCached(false);
                                dataSource.insertItem(locationImage, false);
                            }
                        }
                    }
                    // Marked successful before the cleanup below. endTransaction in the finally
                    // block still runs after the cleanup.
                    db.setTransactionSuccessful();

                    // Clean up the cached images using the id list from the server.
                    String ids = result.optString("locationimageids");
                    // optString returns an empty string when the key is missing. In that case no
                    // cleanup runs, so a result without an id list never clears the image cache.
                    if (!ids.isEmpty()) {
                        dataSource.cleanup(mContext, ids);
                    }
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Live contacts are upserted. Contacts with status 0 are deleted outright instead of being
     * marked like relations, locations and objects.
     */
    private void processSyncContacts(JSONObject result, boolean delete,
                                     SQLiteDatabase db, Database theDb) {
        // Add / update contacts
        if (result != null && result.has("contacts")) {
            try {
                JSONArray arr = result.getJSONArray("contacts");
                if (arr != null) {
                    db.beginTransaction();
                    Contact contact;
                    JSONObject object;
                    Log.i("SyncTask", arr.length() + " contacts");

                    ContactDatasource dataSource = new ContactDatasource(theDb);
                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);

                        // The status is read with optInt here, while relations and locations use
                        // optLong. A missing status still reads as 0 and leads to deletion.
                        if (object.optInt("status") > 0) {

                            contact = new Contact();
                            contact.setRid(object.optInt("contact_id"));
                            contact.setPersonalNumber(object.optString("contact_number"));
                            contact.setFirstname(object.optString("firstname"));
                            contact.setInfix(object.optString("infix"));
                            contact.setLastname(object.optString("lastname"));
                            contact.setPhonenumber(object.optString("phonenumber"));
                            contact.setMobileNumber(object.optString("mobilenumber"));
                            contact.setLastUpdate(object.optString("last_update"));
                            contact.setParentRelationId(object.optInt("parent_relation_id"));
                            contact.setPrimaryLocationId(object.optInt("primary_location_id"));
                            contact.setLoginUserId(object.optInt("login_id"));
                            contact.setSurveillantCode(object.optString("surveillant_code"));
                            contact.setStatus(object.optInt("status"));
                            dataSource.insertContact(contact, !delete);
                        }
                        else {  // Contact status is 0, item is marked for deletion
                            // Deleted by server id. The local row does not have to exist first.
                            dataSource.deleteContact(object.optInt("contact_id"));
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Same live/deleted split as locations, with object images reconciled per object. The object
     * images section of the same result is always processed afterwards, from the finally block.
     */
    private void processSyncObjects(JSONObject result, String timeStamp, boolean delete,
                                    SQLiteDatabase db, Database theDb) {
        // Add / update objects
        if (result != null && result.has("objects")) {
            try {
                JSONArray arr = result.getJSONArray("objects");
                if (arr != null) {
                    db.beginTransaction();
                    com.fenvelio.sintom.dao.Object object;
                    JSONObject jobject;
                    ObjectDatasource dataSource = new ObjectDatasource(theDb);
                    Log.i("SyncTask", arr.length() + " objects");

                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        jobject = arr.getJSONObject(i);
                            
                        if (jobject.optInt("status") > 0) {

                            object = new com.fenvelio.sintom.dao.Object();
                            object.setRid(jobject.optLong("object_id"));
                            object.setBarcode(jobject.optString("barcode"));
                            object.setNFCCode(jobject.optString("nfccode"));
                            object.setBarcodeConversion(jobject.optString("barcodeconversion"));
                            object.setDescription(jobject.optString("description"));
                            object.setEndDate(jobject.optString("end_date"));
                            object.setKeyData(jobject.optString("keydata"));
                            object.setLastUpdate(jobject.optString("last_update"));
                            object.setLatitude(jobject.optDouble("lat"));
                            object.setLocationId(jobject.optInt("location_id"));
                            object.setLongitude(jobject.optDouble("lon"));
                            object.setNotes(jobject.optString("notes"));
                            object.setObjectName(jobject.optString("object_name"));
                            object.setObjectNumber(jobject.optString("object_number"));
                            object.setObjectType(jobject.optInt("object_type"));
                            object.setPacCode(jobject.optString("paccode"));
                            object.setRelationId(jobject.optLong("relation_id"));
                            object.setStartDate(jobject.optString("start_date"));
                            object.setStatus(jobject.optInt("status"));
                            object.setRegionId(jobject.optLong("manage_location_id"));
                            object.setLocationLastUpdate(jobject.optString("location_last_update"));
                            object.setObjectImageIds(jobject.optString("object_image_ids"));
                            dataSource.insertObject(object, !delete);

                            // Delete all object images for this object that are not in
                            // the object image ids list.
                            ObjectImageDatasource objectImageDataSource =
                                    new ObjectImageDatasource(theDb);
                            // Removes local object images for this object that are not in the id
                            // list the server sent with it.
                            objectImageDataSource.deleteUnlinkedItemsForObject(
                                    object.getRid(), object.getObjectImageIds());
                        }
                        else { // Object status is 0, item is marked for deletion

                            // Delete all object images for this object, regardless of
                            // object image ids list. Then mark the object for deletion.
                            object = dataSource.getObjectByRid(jobject.optLong("object_id"));

                            // An unknown object is skipped, so its images are only removed when a
                            // local row exists.
                            if (object != null) {
                                ObjectImageDatasource objectImageDataSource =
                                        new ObjectImageDatasource(theDb);
                                objectImageDataSource.deleteItemsForObject(object.getRid());
                                object.setStatus(jobject.optInt("status"));
                                // The images are cleared first, then the row keeps the server
                                // status and is updated by its local id.
                                dataSource.updateObject(object.getId(), object);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
                // This runs after the objects transaction has ended, even when a JSONException
                // rolled it back. Object images are therefore only processed when the result also
                // contains "objects".
                processSyncObjectImages(result, db, theDb);
            }
        }
    }

    /**
     * Same flow as processSyncLocationImages, applied to object images and the object cache
     * directory.
     */
    private void processSyncObjectImages(JSONObject result, SQLiteDatabase db, Database theDb) {
        if (result != null && result.has("objectimages")) {
            try {
                JSONArray arr = result.getJSONArray("objectimages");
                if (arr != null) {
                    JSONObject objImgObject = null;
                    ObjectImage objImg = null;
                    ObjectImageDatasource dataSource = new ObjectImageDatasource(theDb);
                    boolean requestImage = false;
                    // Unlike the locations path, this one has no trailing separator, and file
                    // paths below are built by plain concatenation.
                    String objectsDir = Helper.imagePath(mContext, "sintomcache/objects");
                    File objectsDirFile = new File(objectsDir);
                    objectsDirFile.mkdirs();
                    File testFile = null;
                    db.beginTransaction();
                    Log.i("SyncTask", arr.length() + " object images");

                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        requestImage = false;
                        testFile = null;
                        objImgObject = arr.getJSONObject(i);
                        Log.i("SyncTask", "object image: " + objImgObject.optString("filename"));
                        objImg = dataSource.getItemByRid(objImgObject.optLong("id"));

                        // Determine object image available on disk
                        if (objImg != null) {
                            testFile = new File(objectsDir
                                    + objImg.getFilename());
                        }

                        // Making the downloading request if the image does not exist
                        // on disk.
                        Log.i("SyncTask", "Checking for object images that need downloading");
                        // Skipped only when both the local row and its file exist. An existing row
                        // with a file on disk keeps its old description and date.
                        if (objImg != null && testFile != null && testFile.exists()) {
                            Log.i("SyncTask", "Object image allready in database and on disk");
                        }
                        else {
                            requestImage = true;
                            Log.i("SyncTask", "Object image ["
                                    + objImgObject.optString("filename")
                                    + "] with id [" + objImgObject.optLong("id")
                                    + "] not found");
                        }

                        // Making distinct between new request or request for updating.
                        // If objImg != null the image is updated.
                        if (requestImage == true) {
                            // The row exists but its file is missing, so only the date,
                            // description and cached flag are refreshed.
                            if (objImg != null) {
                                // Probably updated
                                Log.i("SyncTask", "Request object image update for "
                                        + objImgObject.optString("filename") + " ("
                                        + objImgObject.optString("description") + ")");
                                objImg.setCreationDate(objImgObject.optString("last_update"));
                                objImg.setDescription(objImgObject.optString("description"));
                                objImg.setCached(false);
                                dataSource.insertItem(objImg, true);
                            }
                            else {
                                // Probably new
                                Log.i("SyncTask", "Request new object image for "
                                        + objImgObject.optString("filename"));
                                // A new row is keyed by the server id, with cached cleared until a
                                // file exists.
                                objImg = new ObjectImage();
                                objImg.setRid(objImgObject.optLong("id"));
                                objImg.setObjectId(objImgObject.optLong("object_id"));
                                objImg.setFilename(objImgObject.optString("filename"));
                                objImg.setDescription(objImgObject.optString("description"));
                                objImg.setCreationDate(objImgObject.optString("last_update"));
                                objImg.setCached(false);
                                dataSource.insertItem(objImg, false);
                            }
                        }
                    }
                    db.setTransactionSuccessful();

                    // Clean up the cached images using the id list from the server.
                    String ids = result.optString("objectimageids");
                    // A missing or empty id list skips the cleanup entirely.
                    if (!ids.isEmpty()) {
                        dataSource.cleanup(mContext, ids);
                    }
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Upserts predefined texts inside a transaction, then deletes the ids listed under
     * "deleted_predefinedtext". The deletes run after the upserts, so an id present in both lists
     * ends up deleted.
     */
    private void processSyncPredefinedText(JSONObject result, boolean delete,
                                           SQLiteDatabase db, Database theDb) {
        // Add / update pre-defined texts
        if (result != null && result.has("predefinedtext")) {
            PredefinedTextDatasource dataSource = new PredefinedTextDatasource(theDb);
            try {
                JSONArray arr = result.getJSONArray("predefinedtext");
                if (arr != null) {
                    db.beginTransaction();
                    // The inner try ends the transaction before the delete list is read. A
                    // JSONException in the upsert loop still rolls back and skips the deletes.
                    try {
                        Log.i("SyncTask", arr.length() + " predefined texts");
                        for (int i = 0; i < arr.length(); i++) {
                            SubStep(arr.length());
                            JSONObject object = arr.getJSONObject(i);
                            PredefinedText predefinedText = new PredefinedText();
                            predefinedText.setRid(object.optLong("id"));
                            predefinedText.setCode(object.optString("code"));
                            predefinedText.setText(object.optString("text"));
                            predefinedText.setRoundTypeId(object.optInt("round_type_id"));
                            predefinedText.setItemOrder(object.optInt("itemorder"));
                            dataSource.insertItem(predefinedText, !delete);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

                // And now delete the predefined texts listed as deleted
                arr = result.getJSONArray("deleted_predefinedtext");
                // The deletes run outside any transaction. getJSONArray throws when
                // "deleted_predefinedtext" is missing, which is caught and only logged.
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        // getInt throws on a non-numeric entry. Ids deleted before that entry stay
                        // deleted and the rest are skipped.
                        dataSource.delete(arr.getInt(i));
                    }
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            }
        }
    }

    /**
     * Takes the server's phone number only if it was changed after the last sync, so a number set
     * locally since then is not overwritten.
     */
    private void processSyncDeviceInfo(JSONObject result, String timeStamp) {
        // Update deviceinfo
        if (result != null && result.has("deviceinfo")) {
            try {
                // A null result means there is no previous sync time, in which case the server
                // number is always taken.
                Date lastUpdate = Helper.syncTimestampToDate(timeStamp);
                JSONObject object = result.getJSONObject("deviceinfo");
                // Both keys are required. A phone number sent without its update time is ignored.
                if (object != null && object.has("phonenumber")
                        && object.has("phonenumber_last_update")) {
                    Date phoneNumberLastUpdate =
                            Helper.strToDate("yyyy-MM-dd hh:mm:ss",
                                    object.optString("phonenumber_last_update"));
                    // Only when there is no last sync time or the server-side phone number
                    // update is later than the last sync time
                    if (lastUpdate == null || phoneNumberLastUpdate.compareTo(lastUpdate) > 0) {
                        // The number is written to the config and stored immediately. This is
                        // separate from the database and from any transaction.
                        mRepository.getConfig().setPhoneNumber(object.optString("phonenumber"));
                        mRepository.getConfig().store();
                    }
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            }
        }
    }

    /**
     * Upserts each received setting. Settings absent from the array are left as they are.
     */
    private void processSyncSettings(JSONObject result, boolean delete,
                                     SQLiteDatabase db, Database theDb) {
        // Add / update settings for instance
        if (result != null && result.has("settings")) {
            try {
                JSONArray arr = result.getJSONArray("settings");
                if (arr != null) {
                    db.beginTransaction();
                    JSONObject object;
                    Setting setting;
                    Log.i("SyncTask", arr.length() + " settings");

                    SettingDatasource dataSource = new SettingDatasource(theDb);
                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);
                        setting = new Setting();
                        setting.setName(object.optString("name"));
                        setting.setValue(object.optString("value"));
                        setting.setLastUpdate(object.optString("last_update"));
                        // Each value is also logged by name just below, so it appears in the log.
                        dataSource.insertItem(setting, !delete);
                        Log.i("SyncTask", setting.getName() + " = " + setting.getValue());
                    }
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

}
