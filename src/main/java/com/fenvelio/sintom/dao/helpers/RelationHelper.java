/*
 * Defines the relation table's schema and static create, drop and upgrade routines over an
 * SQLCipher database. createTable adds an index on id, and upgradeTable drops and recreates the
 * table, emptying it.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class RelationHelper {

    /**
     * COLUMN_RELATION_NUMBER maps to a column named relation_id and declared text. It is therefore
     * distinct both from the integer id column and from the integer relation_id column in
     * relationdocument.
     */
    public static final String TABLE_NAME = "relation",
            TAG = RelationHelper.class.getSimpleName(),

            COLUMN_ID = "_id",
            COLUMN_RID = "id",
            COLUMN_RELATION_NUMBER = "relation_id",
            COLUMN_RELATION_NAME = "relation_name",
            COLUMN_CREATED_ON = "created_on",
            COLUMN_LAST_UPDATE = "last_update",
            COLUMN_PRIMARY_LOCATION_ID = "primary_location_id",
            COLUMN_PRIMARY_CONTACT_ID = "primary_contact_id",
            COLUMN_STATUS = "status",
            COLUMN_RELATION_DOCUMENT_IDS = "relation_document_ids";


    /**
     * relation_name is the only not-null column, so any insert must supply it.
     * relation_document_ids is a single text column, with no link table behind it in this schema.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_RID + " integer, "
                    + COLUMN_RELATION_NUMBER + " text,"
                    + COLUMN_RELATION_NAME + " text not null,"
                    + COLUMN_CREATED_ON + " text,"
                    + COLUMN_LAST_UPDATE + " text,"
                    + COLUMN_PRIMARY_LOCATION_ID + " integer, "
                    + COLUMN_PRIMARY_CONTACT_ID + " integer , "
                    + COLUMN_STATUS + " integer, "
                    + COLUMN_RELATION_DOCUMENT_IDS + " text " + ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);

        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");


    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);
        dropTable(db);
        createTable(db);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
