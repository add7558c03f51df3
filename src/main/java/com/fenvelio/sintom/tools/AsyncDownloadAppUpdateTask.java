/*
 * Downloads an APK for an update, or for a revert when the flag is set, and launches the system
 * installer. onPreExecute first exports any queued sync data when the main activity started the
 * task. doInBackground fetches the file over HTTPS into the app's external downloads folder and
 * fires the install intent. onProgressUpdate and onPostExecute then send percentages and failures
 * to the main activity's message bus or to the login activity. The activity is held only through a
 * weak reference.
 */
package com.fenvelio.sintom.tools;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.LoginActivity;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.classes.AppUpdate;
import com.fenvelio.sintom.events.SyncStatusEvent;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.DataLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.net.ssl.HttpsURLConnection;

public class AsyncDownloadAppUpdateTask extends AsyncTaskExecutorService<String, Long, Integer>
{
    private final AppUpdate mAppUpdate;
    /**
     * Makes doInBackground use the revert URL instead of the update URL; the login-activity
     * constructor always sets it to false.
     */
    private final boolean mRevert;
    private final WeakReference ref;
    private final String TAG = "AppUpdateTask";

    public AsyncDownloadAppUpdateTask(WeakReference<LoginActivity> loginActivity, AppUpdate appUpdate)
    {
        ref = loginActivity;
        mAppUpdate = appUpdate;
        mRevert = false;
    }

    public AsyncDownloadAppUpdateTask(WeakReference<MainActivity> mainActivity, AppUpdate appUpdate, boolean mRevert)
    {
        ref = mainActivity;
        mAppUpdate = appUpdate;
        this.mRevert = mRevert;
    }

    // Download and install the app update on a background thread
    @Override
    protected Integer doInBackground(String revert)
    {
        // Stays -1 unless every step up to starting the installer succeeds, and then becomes 1;
        // onPostExecute treats any negative value as a failure.
        int response = -1;
        try
        {
            String url = mRevert ? mAppUpdate.getRevertUrl() : mAppUpdate.getUpdateUrl();

            try
            {
                HttpsURLConnection httpsURLConnection = DataLoader.getHttpsUrlConnection(url, 30000);
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.connect();
                int responseCode = httpsURLConnection.getResponseCode();
                String responseMessage = httpsURLConnection.getResponseMessage();

                Activity ac = null;

                // Any referent that is not a LoginActivity is cast to MainActivity, so only the
                // two constructors' activity types are handled.
                if (ref.get() instanceof LoginActivity)
                    ac = ((LoginActivity)ref.get());
                else
                    ac = ((MainActivity)ref.get());

                // A non-200 response ends the task before anything is written to disk.
                if (responseCode != HttpsURLConnection.HTTP_OK)
                {
                    httpsURLConnection.disconnect();
                    Log.w(TAG, "Unable to get data from " + url + " code: " + responseCode + " message: " + responseMessage);
                    return -1;
                }

                File file = new File(ac.getExternalFilesDir(null), "downloads");

                // Create downloads folder
                if (!file.isDirectory())
                    file.mkdir();

                File target = new File(file, mAppUpdate.getFilename());
                // Comparing canonical paths rejects a file name that would resolve outside the
                // downloads folder, such as one containing ../, before the file is opened.
                if (!target.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator))
                {
                    httpsURLConnection.disconnect();
                    Log.w(TAG, "Invalid update file name: " + mAppUpdate.getFilename());
                    return -1;
                }
                file = target;

                try (FileOutputStream fos = new FileOutputStream(file);
                     InputStream is = httpsURLConnection.getInputStream())
                {
                    // This is -1 when the server sends no length, and then no progress is
                    // published during the copy.
                    long total = httpsURLConnection.getContentLength();

                    byte[] buf = new byte[1024];
                    int len = 0, progress = 0;
                    while ((len = is.read(buf)) > 0)
                    {
                        fos.write(buf, 0, len);
                        progress += len;
                        if (total > 0)
                            publishProgress(progress * 100L / total);
                    }
                }
                finally
                {
                    httpsURLConnection.disconnect();
                }

                // Install the package
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The installer gets a content URI from the FileProvider authority (package name
                // plus .provider) with read permission on it, because the file is in app-specific
                // storage.
                intent.setDataAndType(FileProvider.getUriForFile(ac, ac.getApplicationContext()
                        .getPackageName() + ".provider", file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ac.startActivity(intent);

                // If we have the main activity we logout
                if (ac instanceof MainActivity)
                {
                    ((MainActivity) ac).logout();
                }
                response = 1;
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Error connecting: " + ex.getMessage(), ex);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CheckNewVersion exception : " + e.getMessage(), e);
        }
        // Sent after success and failure alike, so the progress display always reaches 100.
        publishProgress((long)100);
        return response;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Sync all data before updating
        if (ref.get() instanceof MainActivity)
        {
            MainActivity ma = (MainActivity) ref.get();
            // The export runs here, before doInBackground starts the download, and only when the
            // queue holds at least one entry.
            int result = ma.getRepository().getDatabase().getSyncQueueCount();

            if(result > 0)
                ma.getRepository().ExportSyncQueue();
        }
    }

    @Override
    protected void onProgressUpdate(Long value)
    {
        if (ref.get() instanceof MainActivity)
        {
            MainActivity ma = (MainActivity) ref.get();
            if (ma.getMessageBus() != null)
            {
                try
                {
                    // Each percentage becomes a status event on the main activity's bus; errors
                    // while posting are swallowed so a progress update cannot stop the task.
                    ma.getMessageBus().post(new SyncStatusEvent(1, value.intValue(), ma.getString(R.string.asyncdownloadtask_sintom_update), 13, 2));
                }
                catch (Exception ignored) {}
            }
        }
        else if (ref.get() instanceof LoginActivity)
        {
            ((LoginActivity)ref.get()).UpdateProgress(value.intValue());
        }
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // Success needs no callback because the installer was already started in doInBackground.
        // Only failures are reported: as a finished status event with its own code on the main
        // activity, or as a full progress bar on the login activity.
        if (result  < 0) // Report the failed update
        {
            if (ref.get() instanceof MainActivity)
            {
                MainActivity ma = (MainActivity) ref.get();
                if (ma.getMessageBus() != null)
                {
                    try
                    {
                        ma.getMessageBus().post(new SyncStatusEvent(0, 100, ma.getString(R.string.asyncdownloadtask_sintom_update), 21, 2));
                    }
                    catch (Exception ignored) {}
                }
            }
            else if (ref.get() instanceof LoginActivity)
            {
                ((LoginActivity)ref.get()).UpdateProgress(100);
            }
        }
    }

}
