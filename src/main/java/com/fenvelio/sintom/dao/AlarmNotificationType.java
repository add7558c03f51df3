/*
 * Plain holder for one alarm notification type: a local key, the server's id, a name and a numeric
 * status. Each value is stored exactly as given, with no checks.
 */
package com.fenvelio.sintom.dao;

public class AlarmNotificationType {

    /**
     * Local row key (_id column); the server's id is kept in rId.
     */
    private long id;
    private long rId;
    private String name;
    /**
     * A long with no range checked here.
     */
    private long status;

    public void setId(long id) {
        this.id = id;
    }

    public long getRId() {
        return rId;
    }

    public void setRId(long rId) {
        this.rId = rId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }
}
