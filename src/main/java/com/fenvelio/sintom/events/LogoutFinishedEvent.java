/*
 * Immutable notice that logout finished, telling receivers whether it was remote and whether the
 * database was force-deleted.
 */
package com.fenvelio.sintom.events;

public class LogoutFinishedEvent {
    public final boolean remoteLogout;
    public final boolean forceDeleteDB;
    public LogoutFinishedEvent(final boolean remoteLogout, final boolean forceDeleteDB) {
        this.remoteLogout = remoteLogout;
        this.forceDeleteDB = forceDeleteDB;
    }
}
