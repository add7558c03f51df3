/*
 * Opens PDF documents stored under the app's private documents directory, downloading them first
 * when the file is not there yet. downloadAndOpenDocument handles relation documents looked up by
 * id, and downloadAndOpenShiftDocument handles shift planning documents. Each one either opens the
 * existing file through a FileProvider URI, or shows a progress dialog and starts an
 * AsyncDownloadTask with this object as delegate. When the task finishes, downloadComplete runs on
 * the main thread, looks the record up again by the id passed to the task, and opens the file or
 * shows an error toast. The activity is held only through a weak reference.
 */
package com.fenvelio.sintom.lib.downloadManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.RelationDocument;
import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.dao.datasources.RelationDocumentDatasource;
import com.fenvelio.sintom.dao.datasources.ShiftPlanningDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.lang.ref.WeakReference;

public class DownloadManager implements AsyncDownloadResponse {
	/**
	 * File type codes are passed to AsyncDownloadTask and returned to downloadComplete, which acts
	 * only on 1 and 12.
	 */
	public static final int FILE_TYPE_DOCUMENT_RELATION = 1;


	public static final int FILE_TYPE_IMAGE_REPORT = 2;
	public static final int FILE_TYPE_IMAGE_LOCATION = 3;
	public static final int FILE_TYPE_IMAGE_OBJECT = 4;
	public static final int FILE_TYPE_IMAGE_CONTACT = 5;
	public static final int FILE_TYPE_IMAGE_CLIENT_LOGO = 6;
	public static final int FILE_TYPE_IMAGE_RELATION = 7;
	public static final int FILE_TYPE_IMAGE_RELATION_LOGO = 8;
	public static final int FILE_TYPE_IMAGE_REPORT_CHAT = 9;
	public static final int FILE_TYPE_DOCUMENT_MESSAGE = 10;
	public static final int FILE_TYPE_DOCUMENT_COLLECTIVE_REPORT = 11;
	public static final int FILE_TYPE_DOCUMENT_SHIFT_DEFINITION = 12;

	private static String TAG = "DownloadManager";

	private final WeakReference<MainActivity> mainActivityWeakRef;

	public DownloadManager(final WeakReference<MainActivity> mainActivityWeakRef) {
		this.mainActivityWeakRef = mainActivityWeakRef;
	}

	public boolean downloadAndOpenShiftDocument(final ShiftPlanning shiftPlanning) {
		try {
			// The local file's existence is the cache check: once downloaded, later calls open it
			// directly until clearDownloads removes it.
			final File downloadFile = new File(getDocumentDirectory(mainActivityWeakRef.get()), shiftPlanning.getDocumentFilename());

			if (!downloadFile.exists()) {
				final String url = getUrlForShiftDocument(shiftPlanning);

				mainActivityWeakRef.get().showProgressDialog(4);

				// The id is narrowed to int to fit the task's document id; downloadComplete looks
				// the shift planning record up by that same value.
				new AsyncDownloadTask(
					mainActivityWeakRef.get(),
					Repository.getInstance(mainActivityWeakRef.get()).getMessageBus(),
					Repository.getInstance(mainActivityWeakRef.get()).getTokenInstance(),
					(int) shiftPlanning.getId(),
					url,
					downloadFile,
					this,
					FILE_TYPE_DOCUMENT_SHIFT_DEFINITION
				).execute();

				// True here means only that the download started; opening happens later in
				// downloadComplete.
				return true;
			} else {
				return openDocument(getUriForShiftDocument(shiftPlanning));
			}
		} catch (final Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			return false;
		}
	}

	public boolean downloadAndOpenDocument(int documentId) {
		try {
			final RelationDocument document = getRelationDocument(documentId);
			final File downloadFile = getDocument(document);


			if (!downloadFile.exists()) {
				final String url = getUrlForDocument(document);

				mainActivityWeakRef.get().showProgressDialog(4);

				new AsyncDownloadTask(
					mainActivityWeakRef.get(),
					Repository.getInstance(mainActivityWeakRef.get()).getMessageBus(),
					Repository.getInstance(mainActivityWeakRef.get()).getTokenInstance(),
					documentId,
					url,
					downloadFile,
					this,
					FILE_TYPE_DOCUMENT_RELATION
				).execute();

				return true;
			} else {
				return openDocument(getUriForDocument(document));
			}
		} catch (final Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			return false;
		}
	}

	private RelationDocument getRelationDocument(int documentId) {
		final RelationDocumentDatasource relationDocumentDatasource = new RelationDocumentDatasource(
			Repository.getInstance(mainActivityWeakRef.get()).getDatabase());

		return relationDocumentDatasource.getRelationDocument(documentId);
	}

	private String getUrlForShiftDocument(final ShiftPlanning shiftPlanning) {
		if (mainActivityWeakRef.get() != null) {
			// Spaces in the document name become underscores in the URL, so "Shift plan.pdf" is
			// requested as "Shift_plan.pdf".
			return "https://staging.service.example/downloadfile/-/12/" + shiftPlanning.getDocumentId() + "/" +
				shiftPlanning.getDocumentName().replace(" ", "_");
		} else {
			return "";
		}
	}

	private String getUrlForDocument(final RelationDocument document) {
		if (mainActivityWeakRef.get() != null) {
			return "https://staging.service.example/downloadfile/-/1/" + document.getDid() + "/" + document.getName().replace(" ", "_");
		} else {
			return "";
		}
	}

	private Uri getUriForShiftDocument(final ShiftPlanning shiftPlanning) {
		final File doc = getDocumentDirectory(mainActivityWeakRef.get());
		if (doc != null) {
			final File document = new File(doc, shiftPlanning.getDocumentFilename());

			// The authority must match a FileProvider declared for the app whose paths cover the
			// documents directory.
			return FileProvider.getUriForFile(mainActivityWeakRef.get(), "com.fenvelio.sintom.provider", document);
		} else {
			return null;
		}
	}

	private Uri getUriForDocument(final RelationDocument relationDocument) {
		final File document = getDocument(relationDocument);

		if (document != null) {
			return FileProvider.getUriForFile(mainActivityWeakRef.get(), "com.fenvelio.sintom.provider", document);
		} else {
			return null;
		}

	}

	private File getDocument(final RelationDocument relationDocument) {
		final File doc = getDocumentDirectory(mainActivityWeakRef.get());
		if (doc != null) {
			return new File(doc, relationDocument.getFilename());
		} else {
			return null;
		}
	}

	/**
	 * Creates the documents directory under the app's internal files directory on first use;
	 * returns null without a context.
	 */
	private static File getDocumentDirectory(final Context context) {
		if (context != null) {
			final File documentDirectory = new File(context.getFilesDir(), "documents");
			if (!documentDirectory.isDirectory()) {
				documentDirectory.mkdir();
			}
			return documentDirectory;
		} else {
			return null;
		}
	}

	private boolean openDocument(final Uri uri) {
		if (uri != null) {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				// The MIME type is fixed to PDF whatever the file holds, so only apps that handle
				// PDFs are offered.
				intent.setDataAndType(uri, "application/pdf");
				// FLAG_GRANT_READ_URI_PERMISSION lets the viewer app read the FileProvider content
				// URI; NEW_TASK starts the viewer in its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_GRANT_READ_URI_PERMISSION);

				mainActivityWeakRef.get().startActivity(intent);

				return true;
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, ex.getMessage(), ex);
				mainActivityWeakRef.get().Toast(mainActivityWeakRef.get().getString(R.string.downloadmanager_toast_adobe_not_installed), Toast.LENGTH_LONG, Color.RED);
				return false;
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				mainActivityWeakRef.get().Toast(mainActivityWeakRef.get().getString(R.string.downloadmanager_toast_adobe_error), Toast.LENGTH_LONG, Color.RED);
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Deletes each entry in the documents directory so later opens download again. Returns true
	 * whenever the directory exists, even if some deletions fail.
	 */
	public static boolean clearDownloads(final Context context) {
		final File doc = getDocumentDirectory(context);
		if (doc.isDirectory()) {
			final String[] children = doc.list();
			if (children != null) {
				for (final String child : children) {
					final File file = new File(doc, child);
					file.delete();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void downloadComplete(int documentId, int result, int fileType) {
		switch (result) {
			case 1:
				// A successful download of any other file type is ignored.
				switch (fileType) {
					case FILE_TYPE_DOCUMENT_RELATION:
						// Re-reads the record by id because the task carries only the id back.
						final Uri uri = getUriForDocument(getRelationDocument(documentId));
						if (uri != null) {
							openDocument(uri);
						} else {
							mainActivityWeakRef.get().Toast(mainActivityWeakRef.get().getString(R.string.downloadmanager_toast_error_download_pdf), Toast.LENGTH_LONG, Color.RED);
						}
						break;
					case FILE_TYPE_DOCUMENT_SHIFT_DEFINITION:
						final ShiftPlanningDatasource shiftPlanningDatasource = new ShiftPlanningDatasource(Repository.getInstance(mainActivityWeakRef.get()).getDatabase());
						final ShiftPlanning shiftPlanning = shiftPlanningDatasource.get(documentId);

						final Uri uri2 = getUriForShiftDocument(shiftPlanning);

						if (uri2 != null) {
							openDocument(uri2);
						} else {
							mainActivityWeakRef.get().Toast(mainActivityWeakRef.get().getString(R.string.downloadmanager_toast_error_download_pdf), Toast.LENGTH_LONG, Color.RED);
						}
						break;
				}
				break;
			default:
				mainActivityWeakRef.get().Toast(mainActivityWeakRef.get().getString(R.string.downloadmanager_toast_error_download_pdf), Toast.LENGTH_LONG, Color.RED);
		}
	}
}
