/*
 * Carries a connection state change: whether connected, a time for a timeout check and an integer
 * reason; its fields are public and mutable.
 */
package com.fenvelio.sintom.events;

import java.util.Date;

public class ConnectionChangedEvent {
    public boolean connected;
    public Date timeoutCheckTime;
    public int reason;

    public ConnectionChangedEvent(boolean connected, Date timeoutCheckTime, int reason) {
        this.connected = connected;
        this.timeoutCheckTime = timeoutCheckTime;
        this.reason = reason;
    }
}
