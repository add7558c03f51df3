/*
 * Immutable update request carrying an event type and flags for full sync, showing a dialog,
 * outOnly and clearing data.
 */
package com.fenvelio.sintom.events;

public class UpdateRequestEvent {
    public final int eventType;
    public final boolean fullSync;
    public final boolean outOnly;
    public final boolean clearData;
    public final boolean showDialog;
    /**
     * showDialog comes before outOnly in the parameters, the reverse of the field order; this form
     * leaves clearData false.
     */
    public UpdateRequestEvent(final int eventType, final boolean fullSync, final boolean showDialog, final boolean outOnly) {
        this.eventType = eventType;
        this.fullSync = fullSync;
        this.outOnly = outOnly;
        this.clearData = false;
        this.showDialog = showDialog;
    }
    public UpdateRequestEvent(final int eventType, final boolean fullSync, final boolean showDialog, final boolean outOnly, final boolean clearData) {
        this.eventType = eventType;
        this.fullSync = fullSync;
        this.outOnly = outOnly;
        this.clearData = clearData;
        this.showDialog = showDialog;
    }
}
