/*
 * Immutable sync progress message with a status, progress, an optional sub-progress, text, the
 * sync type and a dialog id.
 */
package com.fenvelio.sintom.events;

/**
 * Eventbus message class for syncing purposes.
 * used for progress and type updates.
 */
public class SyncStatusEvent {
    public final int status;
    public final int progress;
    public final int subProgress;
    public final int syncType;
    public final String text;
    public final int dialogId;

    /**
     * Without a sub-progress argument, subProgress is set to -1, which receivers can test to tell
     * the two forms apart.
     */
    public SyncStatusEvent(final int status, final int progress, final String text, final int syncType, final int dialogId) {
        this.status = status;
        this.progress = progress;
        this.subProgress = -1;
        this.text = text;
        this.syncType = syncType;
        this.dialogId = dialogId;
    }

    /**
     * Arguments put text before syncType, unlike the field order.
     */
    public SyncStatusEvent(final int status, final int progress, final int subProgress, final String text, final int syncType, final int dialogId) {
        this.status = status;
        this.progress = progress;
        this.subProgress = subProgress;
        this.text = text;
        this.syncType = syncType;
        this.dialogId = dialogId;
    }

}
