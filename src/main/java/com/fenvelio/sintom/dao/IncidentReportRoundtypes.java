/*
 * Plain holder linking an incident report list to a round type by their ids, with a local int key
 * and the server's id. It never checks that the linked ids exist.
 */
package com.fenvelio.sintom.dao;

public class IncidentReportRoundtypes {

    /**
     * Local row key (_id column); the server's id is kept in rid.
     */
    private int id;
    private long rid;
    /**
     * A long, like roundtypeId and rid, while the local key is an int.
     */
    private long listId;
    private long roundtypeId;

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

    public long getListId() {
        return listId;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    public long getRoundtypeId() {
        return roundtypeId;
    }

    public void setRoundtypeId(long roundtypeId) {
        this.roundtypeId = roundtypeId;
    }
}
