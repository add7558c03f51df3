/*
 * Plain holder for one coding type: an int id, the coding table and coding type as strings, a
 * description and an int status. It has only this single id, with no separate server id beside it,
 * and every value is stored as given.
 */
package com.fenvelio.sintom.dao;

public class CodingTypes {

    private int id;
    private String codingTable;
    private String codingType;
    private String description;
    /**
     * An int with no range checked here.
     */
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCodingTable() {
        return codingTable;
    }

    public void setCodingTable(String codingTable) {
        this.codingTable = codingTable;
    }

    public String getCodingType() {
        return codingType;
    }

    public void setCodingType(String codingType) {
        this.codingType = codingType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
