/*
 * Plain holder for one incident report field type: a local int key, the server's id, a type
 * string, a name and a description. All values are set and read without checks or conversion.
 */
package com.fenvelio.sintom.dao;

public class IncidentReportFieldType {

    /**
     * Local row key (_id column); the server's id is kept in rid.
     */
    private int id;
    /**
     * A long while the local key is an int, so server ids beyond the int range still fit here.
     */
    private long rid;
    private String type;
    private String name;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
