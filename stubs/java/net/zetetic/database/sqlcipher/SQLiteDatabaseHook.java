/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabaseHook: SQLCipher's native library is built
 * for Android and can't load in this JVM. SQLiteOpenHelper here calls preKey and then postKey when a connection is
 * configured; no key is applied between them.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteConnection connection);

    void postKey(SQLiteConnection connection);
}
