/*
 * Keeps a user id and a string called Crc; the no-argument constructor leaves them 0 and null
 * until the setters run.
 */
package com.fenvelio.sintom.dao;

public class User {

    private int Id;
    private String Crc;

    public User() {

    }

    public User(int id, String key) {
        Id = id;
        Crc = key;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getCrc() {
        return Crc;
    }

    public void setCrc(String key) {
        Crc = key;
    }

}
