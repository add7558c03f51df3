/*
 * Immutable pair of an NFC value and an object id.
 */
package com.fenvelio.sintom.events;

public class NFCEvent {
    public final String NFC;
    public final long objectId;

    public NFCEvent(final String NFC, final long objectId) {
        this.NFC = NFC;
        this.objectId = objectId;
    }
}
