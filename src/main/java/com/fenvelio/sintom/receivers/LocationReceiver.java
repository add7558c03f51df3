/*
 * Logs an info line under its tag for each broadcast it receives and does not read the intent's
 * contents.
 */
package com.fenvelio.sintom.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvelio.sintom.tools.Log;

public class LocationReceiver extends BroadcastReceiver
{
    private final String TAG = "LocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, "Event received");
    }
}
