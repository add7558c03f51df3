/*
 * Callback that receives a finished download's document id, result code and file type.
 */
package com.fenvelio.sintom.lib.downloadManager;

public interface AsyncDownloadResponse {
	void downloadComplete(int documentId, int result, int fileType);
}
