/*
 * Holds the schema of the objectimage table, where each row ties a filename, description and
 * creation date to an object_id. It runs the SQL that builds, rebuilds and removes the table, with
 * indexes on id and object_id.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the object image table.
 */
public class ObjectImageHelper {
    public static final String TABLE_NAME = "objectimage";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RID = "id";
    public static final String COLUMN_OBJECT_ID = "object_id";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_CACHED = "cached";
    public static final String COLUMN_CREATIONDATE = "creationdate";

    /**
     * filename is required, and cached defaults to 0 when an insert leaves it out.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_RID + " integer, " +
            COLUMN_OBJECT_ID + " integer, " +
            COLUMN_DESCRIPTION + " text, " +
            COLUMN_FILENAME + " text not null, " +
            COLUMN_CACHED + " integer default 0, " +
            COLUMN_CREATIONDATE + " text);";

    public static final String TAG = ObjectImageHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
        database.execSQL("CREATE INDEX \"ix_objectimage_original_id\" on objectimage (id ASC)");
        // The index is on object_id, the column used to fetch the rows of one object. Its name
        // must stay distinct from every other index name in the database, since SQLite keeps them
        // in one namespace.
        database.execSQL("CREATE INDEX \"ix_objectimage_location_id\" on objectimage (object_id ASC)");
    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table "+TABLE_NAME+" from version " + oldVersion + " to " + newVersion);
        dropTable(database);
        createTable(database);
    }

    public static void dropTable(SQLiteDatabase database){
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }


}
