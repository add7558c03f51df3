/*
 * Logs the user out in two phases. The background step waits out a running sync, clears documents
 * (when logged in) and captured images, and blanks and stores the pass key. Then, if a network is
 * present, it posts the installation id to the logout endpoint and logs the reply. onPostExecute
 * resets sync, token and token status, optionally drops all data, closes the application,
 * dismisses the progress dialog, destroys the config and posts a LogoutFinishedEvent. Both steps
 * read the repository from the same weak reference and skip this work once it is gone, but
 * Repository.close() still runs.
 */
package com.fenvelio.sintom.db;

import android.app.ProgressDialog;

import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.events.LogoutFinishedEvent;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.Compressor;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.tools.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task for logging out
 */
class AsyncLogoutTask extends AsyncTaskExecutorService<String, Integer, Integer> {
    private final String TAG = "AsyncLogoutTask";
    private final boolean clearData;
    private final boolean forceDeleteDB;
    /**
     * Each step fetches the repository anew, so each must handle it having been collected in
     * between.
     */
    private final WeakReference<Repository> repositoryRef;
    /**
     * Held strongly and dismissed in onPostExecute only while it is still showing.
     */
    private final ProgressDialog progressDialog;
    private final boolean remoteLogout;

    /**
     * Constructor
     *
     * @param repository      The repository to write to
     * @param clearData       True if all data should be cleared
     * @param progressDialog  The progress dialog to dismiss when finished
     * @param remoteLogout    True if remote logout was called
     * @param forceDeleteDB   Should delete all data hard
     */
    AsyncLogoutTask(final Repository repository,
                    final boolean clearData,
                    final boolean forceDeleteDB,
                    final boolean remoteLogout,
                    final ProgressDialog progressDialog) {
        super();

        this.repositoryRef = new WeakReference<>(repository);

        this.clearData = clearData;
        this.forceDeleteDB = forceDeleteDB;
        this.progressDialog = progressDialog;
        this.remoteLogout = remoteLogout;
    }

    /**
     * Run Logout task
     *
     *
     * @param params Argument passed to the DataLoader
     * @return Integer status value
     */
    @Override
    protected Integer doInBackground(String params) {
        final Repository repository = repositoryRef.get();

        if (repository != null) {
            // Blocks until a sync reporting RUNNING finishes, so the clearing below does not
            // overlap it.
            if (repository.getSyncTask() != null && repository.getSyncTask().getStatus() == Status.RUNNING) {
                repository.waitForSyncFinished();
            }
            if (repository.isLoggedIn()) {
                repository.clearDocuments();
            }
            repository.clearCapturedImages();

            Config config = repository.getConfig();
            // The installation id is sent to the server under the key "uiid" in the logout
            // request.
            String uiid = config.getInstallationId();

            // The pass key is blanked and stored before any network call, so the local logout
            // holds even when the device is offline or the request fails.
            config.setPassKey("");
            config.store();
            if (repository.HasNetwork()) {
               Log.i("LOGOUT", "Do in background");
                try {
                    final String strURL = "https://api.backend.example/android/logout/";
                    Log.d(TAG,"Logout: "+ strURL);

                    JSONObject juiid = new JSONObject();
                    juiid.put("uiid", uiid);

                    // params is handed to DataLoader unchanged; how it is used is up to
                    // DataLoader.
                    final DataLoader dl = new DataLoader(params);

                    final JSONObject o = dl.send(strURL, juiid);

                    // A null reply is skipped; otherwise "status" is read and logged, and a
                    // missing "status" or "compressed" key throws JSONException, which the catch
                    // below logs.
                    if (o != null) {
                        final String dataStatus = o.getString("status");
                        Log.i(TAG, "Data response status:" + dataStatus);
                        final boolean isCompressed = o.getBoolean("compressed");
                        if (isCompressed) {
                            try {
                                // The decompressed text is parsed only when it is non-empty; an
                                // IOException from decompression is logged and does not stop the
                                // logout.
                                String asString = Compressor.decompress(o.getString("data"));
                                if (!asString.isEmpty()) {
                                    final JSONObject data = new JSONObject(asString);
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "Unable to decompress data, message:" + e.getMessage(), e);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG,  e.getMessage(), e);
                    Log.e(TAG,  "");
                } catch (Exception e) {
                    Log.e(TAG,  e.getMessage(), e);
                }
            } else {
                Log.i(TAG,  "No network connection destected. Skipped Logout!");
            }
        }
        // Always 0; onPostExecute does not read it.
        return 0;
    }

    /**
     * After logout we can drop the data from databse and exit the application
     *
     * @param res Result (irrelevant here)
     */
    @Override
    protected void onPostExecute(final Integer res) {
        final Repository repository = repositoryRef.get();

        if (repository != null) {
            // Session state is reset before data is dropped and the application closed.
            repository.setSyncPending(false, "");
            repository.setToken("");
            repository.setTokenResponseStatus(0);
            if (clearData) {
                // forceDeleteDB is passed through here; when clearData is false, it only affects
                // the event posted below.
                repository.dropAllData(forceDeleteDB);
            }
            repository.closeApplication();
            // Dismissal errors are caught so that the config destroy and the finish event still
            // happen.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final Exception e) {
                Log.e(TAG,  e.getMessage(), e);
            }

            repository.getConfig().destroy(clearData);
            repository.postMessage(new LogoutFinishedEvent(remoteLogout, forceDeleteDB));
        }
        // This static close runs even when the repository reference has been cleared.
        Repository.close();
    }

    @Override
    protected void onProgressUpdate(final Integer i) {
        // nothing
    }
}
