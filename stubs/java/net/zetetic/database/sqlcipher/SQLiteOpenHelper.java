/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteOpenHelper: SQLCipher's native library is built for
 * Android and can't load in this JVM; this hands on to android.database.sqlite.SQLiteOpenHelper, which Robolectric
 * runs, so versioning, onCreate/onUpgrade and the minimum supported version behave as on the platform. The password
 * is taken and not applied; the hook's preKey and postKey are called when each connection is configured.
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    public SQLiteOpenHelper(Context context, String name, String password, CursorFactory factory, int version,
                            int minimumSupportedVersion, DatabaseErrorHandler errorHandler,
                            final SQLiteDatabaseHook hook, boolean enableWriteAheadLogging) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version,
                minimumSupportedVersion, errorHandler) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                if (hook != null) {
                    SQLiteConnection connection = new SQLiteConnection();
                    hook.preKey(connection);
                    // SQLCipher applies the key here.
                    hook.postKey(connection);
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
        mHelper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase() {
        return new SQLiteDatabase(mHelper.getWritableDatabase());
    }

    public void close() {
        mHelper.close();
    }
}
