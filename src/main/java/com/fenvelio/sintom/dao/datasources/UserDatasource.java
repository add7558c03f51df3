package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.User;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Reads and writes rows of the user table, which links a user id to the crc of its credentials.
 */
public class UserDatasource {

    private static String TAG = "UserDatasource";

    private Database mDatabase;

    private String[] ALL = { "id", "crc" };

    public UserDatasource(Database database) {
        this.mDatabase = database;
    }

    private ContentValues getContentValues(User item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("crc", item.getCrc());
        return values;
    }

    /**
     * With updateIfExists and the id already stored, the row is updated instead: the stored id is
     * returned when a row changed, 0 when none did. Otherwise it returns the row ID from the insert.
     */
    public long insertItem(User item, boolean updateIfExists) {
        SQLiteDatabase db = mDatabase.getDatabase();
        ContentValues values = getContentValues(item);

        if (updateIfExists) {
            User dbUser = getItem("id= ?", new String[] { Integer.toString(item.getId()) });
            if (dbUser != null) {
                long rowCount = db.update("user", values, "id= ?", new String[] { Integer.toString(dbUser.getId()) });
                if (rowCount > 0) {
                    return dbUser.getId();
                }
                else {
                    return 0;
                }
            }
        }

        return db.insert("user", null, values);
    }

    /**
     * Returns the user stored with this crc, or null when there is none.
     */
    public User getItemByCrc(String crc) {
        return getItem("crc= ?", new String[] { crc });
    }

    private User getItem(String where, String[] whereArgs) {
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("user", ALL, where, whereArgs, null, null, null);

        User item = null;

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return item;
    }

    private User cursorToObject(Cursor cursor) {
        User item = new User();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setCrc(cursor.getString(cursor.getColumnIndex("crc")));
        return item;
    }
}
