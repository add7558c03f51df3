/*
 * Plain holder for one relation document: a local key, the server's id, the relation and location
 * it belongs to, a document id, a tab number, file details, who uploaded it and when, a unique
 * string id, a path and a display name. Each setter stores its value unchanged, and nothing checks
 * that the linked ids exist.
 */
package com.fenvelio.sintom.dao;

public class RelationDocument {

    /**
     * Local row key (_id column); the server's id is kept in did.
     */
    private long id;
    private long did;
    private long relationId;
    private long locationId;
    /**
     * Separate from did and id; the class keeps three numeric ids and never derives one from
     * another.
     */
    private long documentId;
    /**
     * An int with no range checked here.
     */
    private int tab;
    /**
     * This name, path and name are three separate strings; none is built from another here.
     */
    private String filename;
    /**
     * Text that is never parsed here.
     */
    private String creationDate;
    private long uploadedBy;
    /**
     * A string id kept alongside the numeric ones.
     */
    private String uniqueDocumentId;
    private String path;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDid() {
        return did;
    }

    public void setDid(long did) {
        this.did = did;
    }

    public long getRelationId() {
        return relationId;
    }

    public void setRelationId(long relationId) {
        this.relationId = relationId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public int getTab() {
        return tab;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public long getUploadedBy() {
        return uploadedBy;
    }

    public void setUploadedBy(long uploadedBy) {
        this.uploadedBy = uploadedBy;
    }

    public String getUniqueDocumentId() {
        return uniqueDocumentId;
    }

    public void setUniqueDocumentId(String uniqueDocumentId) {
        this.uniqueDocumentId = uniqueDocumentId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
