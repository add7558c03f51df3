/*
 * Plain holder for one object report image: a local key, the server's id, the image's own id, the
 * report it belongs to, a status, a file name, an image id, a path and a cached flag. Each setter
 * stores its value unchanged. Nothing ties path or cached to the file actually on disk.
 */
package com.fenvelio.sintom.dao;

public class ObjectReportImage {

    /**
     * Local row key (_id column); the server's id is kept in rid.
     */
    private long id;
    private long rid;
    /**
     * A fourth numeric id, separate from id, rid and imageId; none is derived from another here.
     */
    private long objectReportImageId;
    private long reportId;
    private long status;
    /**
     * This name and path are separate strings, and neither is built from the other here.
     */
    private String imageFilename;
    private long imageId;
    private String path;
    /**
     * True once the image file is on the device.
     */
    private boolean cached;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

    public long getObjectReportImageId() {
        return objectReportImageId;
    }

    public void setObjectReportImageId(long objectReportImageId) {
        this.objectReportImageId = objectReportImageId;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
