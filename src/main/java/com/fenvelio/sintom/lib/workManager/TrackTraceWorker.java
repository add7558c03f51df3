/*
 * Records a tracking point in the background. doWork reads the last known location, the current
 * battery percentage and the current round id, then passes all three to the repository in one
 * update and always reports success to WorkManager. The battery value comes from getBatteryLevel,
 * which reads the sticky battery broadcast instead of keeping a receiver registered.
 */
package com.fenvelio.sintom.lib.workManager;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fenvelio.sintom.db.Repository;

public class TrackTraceWorker extends Worker
{
    private final Context context;

    public TrackTraceWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams)
    {
        super(appContext, workerParams);
        context = appContext;
    }

    @Override
    public Result doWork()
    {
        Repository.getInstance(context);
        Location location = Repository.getLastKnownLocation();
        float batteryLevel = getBatteryLevel();
        int roundId = Repository.getInstance(context).getCurrentRoundId();

        Repository.getInstance(context).UpdateTrackTracePosition(location, batteryLevel, roundId);

        return Result.success();
    }

    public float getBatteryLevel()
    {
        Intent batteryStatus = null;
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // leaving a registration behind; from Android 13 the call takes the exported-flag
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),Context.RECEIVER_EXPORTED);
        else
            batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Fall back to 50% when level or scale is unknown
        float batteryPct = 50;
        if (level != -1 && scale != -1)
        {
            // Scales the raw level to a percentage; for example, level 90 with scale 200 gives
            // 45.0.
            batteryPct = ((float) level / (float) scale) * 100.0f;
        }
        return batteryPct;
    }
}
