package com.fenvelio.sintom.events;

/**
 * Generic Eventbus message for data changes.
 * Due to a thread postMessage to the UI.
 */
public class DataChangedEvent {
    /**
     * The only data type constant here; dataId is the id of the changed item.
     */
    public static final int DATA_TYPE_OBJECT = 1;
    public final int dataType;
    public final long dataId;

    public DataChangedEvent(final int dataType, final long dataId) {
        this.dataType = dataType;
        this.dataId = dataId;
    }
}
