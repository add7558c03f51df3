/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteConnection: SQLCipher's native library is built
 * for Android and can't load in this JVM. The app only receives it in SQLiteDatabaseHook.preKey/postKey and does
 * nothing with it, so this is a placeholder for the connection being opened.
 */
package net.zetetic.database.sqlcipher;

public final class SQLiteConnection {
    SQLiteConnection() {
    }
}
