/*
 * Immutable status update for a report image, carrying its file name, request code, an integer
 * status and the image id.
 */
package com.fenvelio.sintom.events;

public class ReportImageStatusUpdateEvent {
    public final String fileName;
    public final int requestCode;
    public final int status;
    public final int imageId;
    public ReportImageStatusUpdateEvent(final String fileName, final int requestCode, final int status, final int imageId) {
        this.fileName = fileName;
        this.requestCode = requestCode;
        this.status = status;
        this.imageId = imageId;
    }
}
