/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabase: SQLCipher's native library is built for
 * Android and can't load in this JVM; this hands on to android.database.sqlite, which Robolectric runs. The key is
 * taken and not applied, so the file is a plain SQLite database. rawExecSQL drops the KEY clause of ATTACH and
 * carries out sqlcipher_export('<schema>') itself by copying main's tables and indexes with their rows.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final Pattern ATTACH = Pattern.compile("^\\s*ATTACH\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern KEY_CLAUSE = Pattern.compile("\\s+KEY\\s+'(?:[^']|'')*'", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile(
            "^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'([^']+)'\\s*\\)\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
    // sqlite_master keeps CREATE statements normalised, with the object's name right after this prefix.
    private static final Pattern CREATE_PREFIX = Pattern.compile("^CREATE (?:UNIQUE )?(?:TABLE|INDEX) ");

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    /**
     * The arguments are bound with their own types (String, Long, Double, byte[], null ...).
     */
    public int delete(String table, String whereClause, Object[] whereArgs) {
        SQLiteStatement statement = mDb.compileStatement("DELETE FROM " + table
                + (whereClause != null && !whereClause.isEmpty() ? " WHERE " + whereClause : ""));
        try {
            if (whereArgs != null) {
                for (int i = 0; i < whereArgs.length; i++) {
                    DatabaseUtils.bindObjectToProgram(statement, i + 1, whereArgs[i]);
                }
            }
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    /**
     * Runs one statement. ATTACH loses its KEY clause (nothing is encrypted here) and
     * SELECT sqlcipher_export('schema') copies main into the attached schema.
     */
    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            exportTo(export.group(1));
        } else if (ATTACH.matcher(sql).matches()) {
            mDb.execSQL(KEY_CLAUSE.matcher(sql).replaceFirst(""));
        } else {
            mDb.execSQL(sql);
        }
    }

    /**
     * Creates every table of main in the given schema, copies their rows, then creates main's indexes there.
     */
    private void exportTo(String schema) {
        List<String> names = new ArrayList<>();
        List<String> tableSql = new ArrayList<>();
        List<String> indexSql = new ArrayList<>();
        Cursor c = mDb.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE type IN ('table', 'index') AND sql IS NOT NULL AND name NOT LIKE 'sqlite_%'", null);
        try {
            while (c.moveToNext()) {
                Matcher prefix = CREATE_PREFIX.matcher(c.getString(2));
                if (!prefix.find()) {
                    throw new android.database.SQLException("sqlcipher_export: unexpected schema entry " + c.getString(1));
                }
                String qualified = prefix.group() + quote(schema) + "." + c.getString(2).substring(prefix.end());
                if ("table".equals(c.getString(0))) {
                    names.add(c.getString(1));
                    tableSql.add(qualified);
                } else {
                    indexSql.add(qualified);
                }
            }
        } finally {
            c.close();
        }

        mDb.beginTransaction();
        try {
            for (int i = 0; i < names.size(); i++) {
                mDb.execSQL(tableSql.get(i));
                mDb.execSQL("INSERT INTO " + quote(schema) + "." + quote(names.get(i))
                        + " SELECT * FROM main." + quote(names.get(i)));
            }
            for (String sql : indexSql) {
                mDb.execSQL(sql);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }
}
