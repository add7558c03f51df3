/*
 * Downloads one file over HTTPS into a given local file on the background thread, then reports the
 * outcome. doInBackground sends a GET with the token as a Token header and streams the body to
 * disk. It publishes percentage progress, which onProgressUpdate forwards to the bus as status
 * events. onPostExecute reduces the result to 1 or -1, posts a final status event and calls the
 * delegate.
 */
package com.fenvelio.sintom.lib.downloadManager;

import android.content.Context;

import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.events.SyncStatusEvent;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class AsyncDownloadTask extends AsyncTaskExecutorService<String, Long, Integer> {
	private final String TAG = "DownloadTask";
	private AsyncDownloadResponse delegate = null;

	private final Bus mBus;
	private final int mDocumentId;
	private final String mUrl;
	private final File mDownloadFile;
	private final int mFileType;
	private final String mToken;

	public AsyncDownloadTask(final Context context, final Bus bus, final String token, final int documentId, final String url, final File downloadFile, final AsyncDownloadResponse delegate, int fileType) {
		mBus = bus;
		mDocumentId = documentId;
		mUrl = url;
		mDownloadFile = downloadFile;
		mFileType = fileType;
		mToken = token;

		this.delegate = delegate;
	}

	@Override
	protected Integer doInBackground(final String param) {
		// Worker result: 1 on success, -1 for a non-OK response, 0 when an exception was caught;
		// onPostExecute turns anything but 1 into -1.
		int result = 0;
		HttpsURLConnection conn = null;
		FileOutputStream fout = null;
		InputStream in = null;

		try {
			conn = DataLoader.getHttpsUrlConnection(mUrl, 30000);

			conn.setRequestMethod("GET");
			conn.setRequestProperty("Token", mToken);
			conn.connect();

			final int responseCode = conn.getResponseCode();
			final String responseMessage = conn.getResponseMessage();
			// On a non-OK reply no output stream has been opened yet, so the target file is not
			// touched.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				Log.w(TAG, "Unable to get data from " + this.mUrl + " code: " + responseCode + " message: " + responseMessage);
				return -1;
			}

			// Open output stream
			fout = new FileOutputStream(mDownloadFile);

			// Download file
			in = conn.getInputStream();
			final long fileLength = conn.getContentLength();

			final byte[] data = new byte[1024];
			int count;
			int total = 0;
			while ((count = in.read(data)) > 0) {
				fout.write(data, 0, count);
				total += count;
				if (fileLength > 0) {
					// Multiplying by 100L computes in long. With 2048 content bytes, the first
					// 1024-byte read publishes 1024*100/2048 = 50. When the length is unknown
					// (-1), nothing is published until the final 100.
					publishProgress(total * 100L / fileLength);
				}
			}

			fout.close();

			result = 1;
		} catch (Exception ex) {
			Log.e(TAG, "Error connecting: " + ex.getMessage(), ex);
			// A broken-off download leaves no partial file, so the next request downloads it again
			mDownloadFile.delete();
		} finally {
			DataLoader.closeQuietly(in);
			DataLoader.closeQuietly(fout);
			if (conn != null) {
				conn.disconnect();
			}
		}

		// Reached after success or a caught exception, but not after the early return for a non-OK
		// response.
		publishProgress(100L);
		return result;
	}

	@Override
	protected void onProgressUpdate(final Long progress) {
		if (mBus != null) {
			try {
				mBus.post(new SyncStatusEvent(1, progress.intValue(), "Download", 23, 4));
			} catch (final Exception ignore) {
			}
		}
	}

	@Override
	protected void onPostExecute(final Integer result) {
		int downloadResult;
		switch (result) {
			case 1:
				downloadResult = 1;
				break;
			default:
				downloadResult = -1;
		}

		if (mBus != null) {
			// Bus failures are swallowed so the delegate below is still called.
			try {
				mBus.post(new SyncStatusEvent(0, 100, "Download", downloadResult, 4));
			} catch (final Exception ignore) {
			}
		}

		if (delegate != null) {
			delegate.downloadComplete(mDocumentId, downloadResult, mFileType);
		}
	}
}
