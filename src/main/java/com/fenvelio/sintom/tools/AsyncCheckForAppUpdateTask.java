package com.fenvelio.sintom.tools;

import com.fenvelio.sintom.activities.LoginActivity;
import com.fenvelio.sintom.classes.AppUpdate;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.service.SintomService;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AsyncCheckForAppUpdateTask extends AsyncTaskExecutorService<String, Integer, AppUpdate>
{
    final String TAG = "CheckForAppUpdate";
    private final WeakReference<?> ref;
    private final boolean mRevert;

    public AsyncCheckForAppUpdateTask(WeakReference<LoginActivity> loginActivityWeakReference)
    {
        mRevert = false;
        ref = loginActivityWeakReference;
    }

    public AsyncCheckForAppUpdateTask(WeakReference<SintomService> sintomService, boolean mRevert)
    {
        this.mRevert = mRevert;
        ref = sintomService;
    }

    // Check on a background thread for new app updates
    @Override
    protected AppUpdate doInBackground(String intros)
    {
        Log.i("AppUpdate", "Do in background");
        return CheckNewVersion();
    }

    // Check for a new app version
    private AppUpdate CheckNewVersion()
    {
        AppUpdate update = null;
        try
        {
            JSONObject message = new DataLoader().load("https://staging.download.vendor.example/android/version.txt");
            if (message != null)
            {
                JSONObject data = message.getJSONObject("data");
                update = new AppUpdate(data);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "CheckNewVersion exception : " + e.getMessage(), e);
        }
        return update;
    }

    // Show new update
    @Override
    protected void onPostExecute(AppUpdate result)
    {
        if (result != null) // Is there a newer version available
        {
            try
            {
                // If it's the service we ask the UI for acknowledgement before installing a new version
                if (ref.get() instanceof SintomService)
                {
                    if (!mRevert)
                        ((SintomService) ref.get()).SendMessageToClient(SintomService.MSG_APP_UPDATE_FOUND, result); // Ask the UI if we want the update
                    else
                        ((SintomService) ref.get()).SendMessageToClient(SintomService.MSG_APP_REVERT, result);
                }
                else if (ref.get() instanceof LoginActivity)
                {
                    ((LoginActivity)ref.get()).AppUpdateFound(result);
                }
            }
            catch (Exception ex)
            {
                Log.i(TAG,"DoCheckForAppUpdate: " + ex.getMessage(), ex);
            }
        }
        else if (ref.get() instanceof SintomService) // Notify that there is no new app update
            ((SintomService) ref.get()).SendMessageToClient(SintomService.MSG_DO_FIRST_SYNC, result);
    }
}
