/*
 * Defines the relationdocument table's columns and the static routines that create it with an
 * index on the id column, drop it, and rebuild it on upgrade. The rebuild is a drop followed by a
 * create, so stored document rows do not survive a version change.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class RelationDocumentHelper {

    /**
     * The remote id column is held in COLUMN_DID rather than COLUMN_RID, but the column name is
     * still id, as in the other tables.
     */
    public static final String TABLE_NAME = "relationdocument",
            TAG = RelationDocumentHelper.class.getSimpleName(),

            COLUMN_ID = "_id",
            COLUMN_DID = "id",
            COLUMN_RELATION_ID = "relation_id",
            COLUMN_LOCATION_ID = "location_id",
            COLUMN_DOCUMENT_ID = "document_id",
            COLUMN_TAB = "tab",
            COLUMN_FILENAME = "filename",
            COLUMN_CREATION_DATE = "creation_date",
            COLUMN_UPLOADED_BY = "uploaded_by",
            COLUMN_UNIQUE_DOCUMENT_ID = "unique_document_id",
            COLUMN_PATH = "path",
            COLUMN_NAME = "name";

    /**
     * Only location_id has a default (0), and no column is declared not null. Every other column,
     * including relation_id and document_id, is NULL when omitted.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_DID + " integer, "
                    + COLUMN_RELATION_ID + " integer,"
                    + COLUMN_LOCATION_ID + " integer default 0,"
                    + COLUMN_DOCUMENT_ID + " integer,"
                    + COLUMN_TAB + " integer,"
                    + COLUMN_FILENAME + " text,"
                    + COLUMN_CREATION_DATE + " text,"
                    + COLUMN_UPLOADED_BY + " integer,"
                    + COLUMN_UNIQUE_DOCUMENT_ID + " text,"
                    + COLUMN_PATH + " text,"
                    + COLUMN_NAME + " text);";


    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);

        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_DID + " ASC)");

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
