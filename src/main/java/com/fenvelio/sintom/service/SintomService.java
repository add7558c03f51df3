/*
 * Keeps a foreground service alive that runs timers, location tracking, the auto-lock alarm and
 * sounds while client screens come and go. Clients bind and send Messenger messages, which
 * IncommingHandler handles on the main looper; the service answers through SendMessageToClient to
 * every registered client Messenger. A Timer calls onTimerTick every 10 seconds to check the
 * notification window, unread messages and whether the notification is showing, to run periodic
 * planning syncs and to repeat pending beeps. Round start and stop messages set the
 * alive-notification flags and the minute-offset window fields that CheckNotification and InWindow
 * share. When no client is registered, bus events, the lock alarm and unread messages make the
 * service itself log out, clean up, alert or stop.
 */
package com.fenvelio.sintom.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.fenvelio.sintom.BuildConfig;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.classes.Cleanup;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.LogoutFinishedEvent;
import com.fenvelio.sintom.events.RoundChangeEvent;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.tools.AsyncCheckForAppUpdateTask;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import com.fenvelio.sintom.tools.SintomConstants;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SintomService extends Service {
    final String TAG="SintomService";
    /**
     * The handler runs on the main looper, but onTimerTick runs on the Timer's own thread, so the
     * synchronized methods on this service guard the client list and the window fields that both
     * threads touch.
     */
    final Messenger mMessenger = new Messenger(new IncommingHandler(Looper.getMainLooper()));
    static final String HEADSET_ACTION = "ACTION_HEADSET_PLUG";
    /**
     * A java.util.Timer can't be restarted once cancelled; onDestroy cancels it, and each new
     * service instance gets its own Timer through this field.
     */
    private final Timer mTimer = new Timer();
    /**
     * Counts 10-second ticks up to 15, so a planning sync is triggered about every 150 seconds.
     */
    private int mTimerCount = 0;
    /**
     * Counts those syncs; every 6th one is a full sync, about every 15 minutes (6 x 150 s).
     */
    private int mSyncPlanCount=0;
    /**
     * Registered client Messengers. Whether this list is empty decides, in several places, whether
     * the service does the work itself or leaves it to a client.
     */
    private final ArrayList<Messenger> mClients = new ArrayList<>();
    /**
     * Static count of how many times the current beep has played; prepareMediaPlayer resets it
     * before each beep.
     */
    private static int playCount=0;
    private MediaPlayer  mediaPlayer;
    /**
     * Time of the last reported interval; GetLastIntervalTime turns it into minutes after
     * midnight, and only if it falls on today.
     */
    private Date mLastIntervalSent;
    /**
     * Length in minutes of the notification window before each limit; 0 is replaced by 5.
     */
    private int mNotificationWindow;
    /**
     * Next limit as minutes after midnight: the current time rounded down to a multiple of the
     * timeout, plus one timeout.
     */
    private long mNextNotificationLimit;
    /**
     * Start of the next window: mNextNotificationLimit minus mNotificationWindow.
     */
    private long mNextNotificationWindow;
    /**
     * Start of the window that was last handled. InWindow and CheckNotification compare it with
     * mNextNotificationWindow to tell a new window from one already reported.
     */
    private long mLastNotificationWindow;
    /**
     * Alive-notification period in minutes, taken from the round type; 0 is replaced by 15.
     */
    private int mAliveNotificationTimeout;
    private boolean mAliveNotificationPlannedRoundEnabled;
    private boolean mAliveNotificationUnplannedRoundEnabled;
    /**
     * Planned round of the current round, or null for an unplanned round; it picks which enabled
     * flag applies and supplies the exclusion list.
     */
    private PlanningRound mPlanningRound;
    /**
     * Set after MSG_NOT_IN_WINDOW or MSG_WINDOW_PAST is sent so that they are not repeated on
     * every tick; an in-window state or a new interval clears it.
     */
    private boolean mClientNotified=false;
    /**
     * Static so IsRunning can report it without an instance; the tick, the location callback,
     * setAutoLock and the logout handler check it.
     */
    private static boolean mIsRunning=false;
    private Location mCurrentLocation;
    /**
     * While true, onTimerTick adds one beep on every tick, so the alarm sound repeats every 10
     * seconds until action 2 clears it.
     */
    private boolean playAlarmMessageBeep=false;
    /**
     * While true, onTimerTick adds two beeps per tick if the hour-report sound setting is "1";
     * CheckNotification sets it inside a window and clears it outside.
     */
    private boolean playHourNotificationBeep=false;
    private LocationListener mLocationListener;
    private LocationManager mLocationManager;
    /**
     * Receiver for the lock alarm broadcast; it is created once by initializeLockAlarm and removed
     * in finalizeLockAlarm.
     */
    private BroadcastReceiver mLockReceiver =null;
    /**
     * Stops onTimerTick from registering with the message bus again on every tick once
     * registration has succeeded.
     */
    private boolean mMBusRegistered=false;

    /**
     * Message codes shared with the client screens; some are sent by clients (register, round
     * start, cleanup), others only by the service (window states, sync, lock, logout).
     */
    public static final int HEADSET_STATE = 9;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_ROUND_ID = 3;
    public static final int MSG_ROUND_START = 4;
    public static final int MSG_ROUND_STOP = 5;
    public static final int MSG_SET_USER_INFO = 6;
    public static final int MSG_IN_WINDOW = 7;
    public static final int MSG_NOT_IN_WINDOW = 8;
    public static final int MSG_GET_ROUND_ID = 10;
    public static final int MSG_UPDATE_TRACK_TRACE_POSITION = 11;
    public static final int MSG_CHECK_FOR_APP_UPDATE=12;
    public static final int MSG_APP_UPDATE_FOUND=13;
    public static final int MSG_WINDOW_PAST=14;
    public static final int MSG_INTERVAL_SENT = 15;
    public static final int MSG_SERVERSIDE_ROUND_STOP=16;
    public static final int MSG_REVERT_TO_PREVIOUS_VERSION=17;
    public static final int MSG_APP_REVERT=18;
    public static final int MSG_DO_SYNC=19;
    public static final int MSG_UPDATE_MESSAGE_LABEL = 20;
    public static final int MSG_BROADCAST_LOCATION = 21;
    public static final int MSG_FORCE_EXIT = 22;
    public static final int MSG_USER_LOGGED_IN = 23;
    public static final int MSG_NO_LOCATION_PERMISSION = 24;
    public static final int MSG_AUTOLOCK = 25;
    public static final int MSG_RESET_AUTOLOCK = 26;
    public static final int MSG_LOGOUT = 27;
    public static final int MSG_CLEANUP = 28;
    public static final int MSG_DO_FIRST_SYNC = 29;
    public static final int MSG_PLAY_MESSAGE_BEEP = 30;
    public static final int MSG_OPEN_MESSAGE_FRAGMENT = 31;

    public static final int MSG_REQUEST_FIRST_SYNC = 32;
    public static final int MSG_PLAY_OBJECT_REQUIRED_BEEP = 33;
    /**
     * The same id is passed to every startForeground call, so each call replaces the single
     * ongoing notification instead of adding another.
     */
    public static final int APP_NOTIFICATION_ID = 1;


    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same Messenger binder; to receive replies, a client must still
        // send MSG_REGISTER_CLIENT with its own replyTo Messenger.
        Log.i(TAG, "OnBind called");
        return mMessenger.getBinder();
    }

    /**
     * The player is created once and reused; if loading the raw alarm fails it stays null. Each
     * call installs a new completion listener that captures count, so the sound plays count times
     * in total: for count 3, completions move playCount to 1 and 2, each followed by a restart,
     * and the third completion (playCount 3) stops it.
     */
    private void prepareMediaPlayer(int count){
        if (mediaPlayer==null){
            mediaPlayer = new MediaPlayer();
            // Plays on the alarm stream, so the alarm volume governs it rather than the media
            // volume.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            AssetFileDescriptor afd = this.getResources().openRawResourceFd(R.raw.alarm);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mediaPlayer.setVolume(1.0f,1.0f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                Log.w(TAG, e);
                mediaPlayer =null;
            }
        }
        playCount=0;
        if (mediaPlayer!=null){
            mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                // Rewinds after each completion so the next start plays the sound from the
                // beginning.
                mediaPlayer.seekTo(0);
                if (++playCount < count)
                    mediaPlayer.start();
            });
        }
    }
    /**
     * The count goes to the completion listener; the first play starts here.
     */
    private void playBeep(int count){
        prepareMediaPlayer(count);
        mediaPlayer.start();
    }

    /**
     * Acts only when no client is registered. The listed statuses lead to a logout, and only
     * status 11 also cleans the database and returns to the login screen; any other status is
     * ignored.
     */
    @Subscribe
    public void roundChangeEvent(RoundChangeEvent roundChangeEvent){
        if (roundChangeEvent==null || getRepository()==null)
            return;
        Log.d(TAG,"RoundChangeEvent");
        //We alleen iets uitvoeren als er geen client meer draait.
        if (mClients.isEmpty()){
            switch (roundChangeEvent.status){
                case 11:
                case 12:
                case 14:
                case 16:
                case 17:
                    // Clears the stored server-side stop event before logging out, so it is not
                    // handled a second time.
                    getRepository().getConfig().setServerSideRoundStopEvent(0);
                    boolean cleanDatabase=false;
                    boolean logoutToLogin=false;
                    if (roundChangeEvent.status==11) {
                        cleanDatabase = true;
                        logoutToLogin = true;
                    }
                    // An empty WeakReference is passed because no activity is available while no
                    // client is registered.
                    getRepository().logout(cleanDatabase,new WeakReference<>(null), true,logoutToLogin);
                    break;
            }
        }
    }

    @Subscribe
    public void LogoutFinishedEvent(LogoutFinishedEvent logoutFinishedEvent){

        if (mClients.isEmpty() && mIsRunning) {
            boolean deleteResult;
            if (logoutFinishedEvent.forceDeleteDB) {
                deleteResult=Repository.ForceDeleteDatabase(getApplication());
                if (deleteResult)
                    Log.i(TAG, "Database verwijderd");
                else
                    Log.e(TAG, "Database niet verwijderd");
                deleteResult=Repository.ForceDeleteImageCache();
                if (deleteResult)
                    Log.i(TAG, "Image cache verwijderd");
                else
                    Log.e(TAG, "Image cache niet verwijderd");
            }
            stopSelf();
        }
    }
    private void objectRequiredBeep(){
        // Vibration patterns alternate off and on durations in milliseconds, starting with an
        // initial delay of 0: here three 250 ms pulses with 50 ms gaps.
        long [] pattern = {0,250,50,250,50,250,50,0};
        Vibrate(pattern,-1);
        // Goes with the vibration and plays the alarm sound three times.
        playBeep(3);
    }
    /**
     * Action 0 beeps once, 1 beeps once and keeps the beep repeating on every tick, and 2 stops
     * that repeating beep without sound; any other action does nothing.
     */
    private void alarmMessageBeep(int action){
        switch (action){
            case 0:
                playBeep(1);
                break;
            case 1:
                playBeep(1);
                playAlarmMessageBeep=true;
                break;
            case 2:
                playAlarmMessageBeep=false;
                break;
        }
    }
    public void Vibrate(long[] pattern,int repeat)
    {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A repeat index of -1 plays the pattern once without looping.
        v.vibrate(pattern, repeat);
    }

    public static boolean IsRunning() {
        return mIsRunning;
    }
    private boolean isDebuggable() {
        // Tests the FLAG_DEBUGGABLE bit in the application flags.
        return  0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE );
    }

    @Override
    public void onCreate() {
        // Waits for a debugger only when the build is debuggable and the build config asks for it.
        if (isDebuggable()) {
            if (BuildConfig.WAIT_FOR_DEBUG)
                Debug.waitForDebugger();
        }

        // Set first so that every later log line from this service goes to the app's no-backup
        // directory.
        Log.setLogPath(getApplicationContext().getNoBackupFilesDir().getAbsolutePath());
        // Installs the uncaught exception handler and the trace reporter once per process, if the
        // activity has not done so already.
        if (!MainActivity.getExceptionHandlerSet()) {
            MainActivity.setDefaultUncaughtExceptionHandler();
            ExceptionHandler.register(getApplicationContext(), "https://staging.service.example/android/trace");
        }

        super.onCreate();
        // Goes to the foreground at once, which the platform requires soon after a service is
        // started in the foreground.
        addToNotificationBar();
        Log.i(TAG, "Service started");

        // When the user is still logged in but the database can't be opened, for example after the
        // process was recreated, it is reopened with the stored key; with an empty key this is
        // skipped.
        if (getRepository().isLoggedIn() && !getRepository().TryDatabaseOpen()){
            if (!getRepository().getConfig().getDatabaseKey().isEmpty()) {
                getRepository().initializeDatabase(getRepository().getConfig().getClientId(), getRepository().getConfig().getDatabaseKey());
                registerToMessageBus();
                getRepository().restoreRoundParameters();
            }
        }

        registerLocationListener();
        // The first run is immediate (delay 0) and then every 10 seconds on the Timer thread, not
        // the main thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        },0L,10000L);//every 10 seconds onTimerTick will be called
        // Set only after the timer has been scheduled, so an immediate first tick may still see
        // false and return early; setAutoLock checks this flag and so must come after it.
        mIsRunning=true;
        setAutoLock();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from outside the app from reaching this
            // receiver on API 33 and later.
            registerReceiver(receiverMessageBeep,new IntentFilter("com.fenvelio.sintom.event.messagebeep"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiverMessageBeep,new IntentFilter("com.fenvelio.sintom.event.messagebeep"));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so that a tick or location callback arriving during teardown returns
        // early.
        mIsRunning=false;
        finalizeLockAlarm();
        unregisterFromMessageBus();
        unregisterLocationListener();
        removeFromNotificationBar();
        mTimer.cancel();
        if (mediaPlayer !=null) {
            mediaPlayer.release();
            mediaPlayer =null;
        }

        // Balances the registration in onCreate.
        unregisterReceiver(receiverMessageBeep);
        Log.i(TAG, "Service stopped");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, " Received start id " + startId + ": " + intent + " with flags: " + flags);
        addToNotificationBar();
        return START_STICKY;
    }

    /**
     * A process-wide singleton obtained through the application context.
     */
    private Repository getRepository() {
        return Repository.getInstance(getApplicationContext());
    }

    /**
     * Iterates backwards so that removing a dead client at index i does not skip the next one. A
     * fresh Message is obtained for each client because a Message can't be sent twice.
     */
    public synchronized void SendMessageToClient(int MessageId, int param1,int param2){
        for (int i=mClients.size()-1;i>=0;i--) {
            try {
                mClients.get(i).send(Message.obtain(null, MessageId, param1, param2));

            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
            }
        }
    }
    /**
     * Same loop as above, but the value travels in msg.obj; callers here pass null or a Boolean.
     */
    public synchronized void SendMessageToClient(int MessageId,Object param){
        for (int i=mClients.size()-1;i>=0;i--) {
            try {
                mClients.get(i).send(Message.obtain(null, MessageId, param));
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                mClients.remove(i);
            }
        }
    }

    class IncommingHandler extends Handler                  {   //Handles messages from the clients on the main looper
        public IncommingHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Each incoming message retries registering the location listener, so location
            // tracking can begin once the permission is granted.
            if ((mLocationManager==null || mLocationListener ==null))
                registerLocationListener();
            switch (msg.what) {
                case MSG_FORCE_EXIT:
                    break;
                case MSG_REGISTER_CLIENT:
                    Log.i(TAG, "Register client: " + msg.replyTo);
                    synchronized (SintomService.this) {
                        // The contains check keeps a client that registers twice from getting
                        // every message twice.
                        if (!mClients.contains(msg.replyTo))
                            mClients.add(msg.replyTo);
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    synchronized (SintomService.this) {
                        mClients.remove(msg.replyTo);
                    }
                    break;
                case MSG_SET_ROUND_ID: {
                    break;
                }
                case MSG_ROUND_START: {
                    // arg1 is the round type id and arg2 the planned round id, where 0 or less
                    // means an unplanned round.
                    IntitializeRoundStart(msg.arg1, msg.arg2);
                    break;
                }
                case MSG_ROUND_STOP:
                    // With both flags false, CheckNotification returns at once and InWindow
                    // returns -1 until the next round start.
                    mAliveNotificationUnplannedRoundEnabled = false;
                    mAliveNotificationPlannedRoundEnabled = false;
                    playHourNotificationBeep=false;
                    break;
                case MSG_UPDATE_TRACK_TRACE_POSITION: {
                    UpdateTrackTracePosition((Location) msg.obj, msg.arg1);
                    break;
                }
                case MSG_CHECK_FOR_APP_UPDATE: {
                    DoCheckForAppUpdate(false);
                    break;
                }
                case MSG_INTERVAL_SENT: {
                    Date dateIntervalSent = (Date) msg.obj;
                    UpdateIntervalSent(dateIntervalSent);
                    break;
                }
                case MSG_SERVERSIDE_ROUND_STOP:  {
                    mAliveNotificationUnplannedRoundEnabled = false;
                    mAliveNotificationPlannedRoundEnabled = false;
                    playHourNotificationBeep=false;
                    // Relays the stop to every client with arg1 set to 0 and arg2 kept.
                    SendMessageToClient(MSG_SERVERSIDE_ROUND_STOP,0, msg.arg2);
                    break;
                }
                case MSG_REVERT_TO_PREVIOUS_VERSION:{
                    DoCheckForAppUpdate(true);
                    break;
                }
                case MSG_PLAY_OBJECT_REQUIRED_BEEP:
                    objectRequiredBeep();
                    break;
                case MSG_REQUEST_FIRST_SYNC:
                    addToNotificationBar();
                    // answered with 13 (update found) or 29 (first sync)
                    DoCheckForAppUpdate(false);
                    break;
                case MSG_PLAY_MESSAGE_BEEP:
                    alarmMessageBeep(msg.arg1);
                    break;
                case MSG_RESET_AUTOLOCK:
                    resetAutoLock();
                    break;
                case MSG_CLEANUP:
                    if (msg.obj!=null) {
                        Cleanup cleanupData = (Cleanup) msg.obj;
                        // SendRequestTerminate runs only as the last step, once the round and
                        // shift stop chain in cleanup has finished.
                        Runnable cleanupRunnable = () -> {
                            Log.d("SintomService","SendRequestTerminate");
                            getRepository().SendRequestTerminate(cleanupData.clearData);
                        };
                        cleanup(cleanupData.clearData, cleanupData.allowStateLoss, cleanupData.useDefaultWT, cleanupData.fromLockScreen, cleanupData.autoLogout, cleanupData.noObjectScan, cleanupRunnable);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
    

    /**
     * Worked example: at 10:07 with a timeout of 15 and a window of 5, current is 607 and offset
     * 7, so current becomes 600, the limit 615 and the window start 610, giving a window from
     * 10:10 to 10:15. At 23:50 the limit is 1440, one past the last minute of the day.
     */
    private void CalculateNotificationSettings()  {
        if ( mNotificationWindow == 0)
            mNotificationWindow = 5;
        if (mAliveNotificationTimeout==0)
            mAliveNotificationTimeout=15;
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        int current=hour*60+minute;
        int offset=minute%mAliveNotificationTimeout;
        current=current-offset;//round up on first notification timeout
        mNextNotificationLimit=(current+mAliveNotificationTimeout);
        mNextNotificationWindow=mNextNotificationLimit-mNotificationWindow;
    }

    /**
     * Sets the planned round and the alive-notification flags. A setting value of "0" enables both
     * round kinds, "1" only planned rounds and "2" only unplanned rounds; any other value leaves
     * the flags as they were, and a missing setting enables both.
     */
    private synchronized void IntitializeRoundStart(int RoundTypeId,int RoundPlanId){
        playHourNotificationBeep = false;
        Log.i(TAG, " Initialize Round Start type: "+ RoundTypeId + ", planned round: " + RoundPlanId);
        if (RoundTypeId < 0)
            return;
        RoundType roundType= getRepository().getRoundType(RoundTypeId);
        if (roundType==null) {
            Log.i(TAG, "Unkown round type");
            return;//Round Type not found
        }
        //Check if Round is a Planned Round...
        if (RoundPlanId>0)
            mPlanningRound=getRepository().getPlannedRound(RoundPlanId);
        else
            mPlanningRound=null;
        //Calculate Notifications only when roundtype has AliveNotification enabled
        if (roundType.getNotificationEnabled() ) {
            Setting sCCTMTypes = getRepository().getSetting("CCTM_ENABLE_CCTM_PLAN_TYPES");
            if (sCCTMTypes!=null) {
                String value=sCCTMTypes.getValue();
                if (value.equals("0") || value.equals("1"))
                    mAliveNotificationPlannedRoundEnabled = true;
                if (value.equals("0") || value.equals("2"))
                    mAliveNotificationUnplannedRoundEnabled = true;
            }
            else{
               mAliveNotificationPlannedRoundEnabled=true;
               mAliveNotificationUnplannedRoundEnabled=true;
            }
        } else {
            mAliveNotificationPlannedRoundEnabled = false;
            mAliveNotificationUnplannedRoundEnabled = false;
        }
        // Taken from the round type even when notifications are off; CalculateNotificationSettings
        // replaces 0 with 15.
        mAliveNotificationTimeout=roundType.getNotificationTimeout();
        if (getRepository().getCurrentRoundId()>-1) {
            // UpdateIntervalSent with the current time then counts the round start as a report,
            // which moves mLastNotificationWindow to the next window; CheckNotification then
            // evaluates the state right away.
            mLastNotificationWindow=0L; //0 = geen opgeslagen round
            CalculateNotificationSettings();
            mClientNotified = false;
            UpdateIntervalSent(new Date());
            CheckNotification();
        }
    }

    /**
     * Records the report time and marks the next window as the one already handled. Example: a
     * report at 10:12 with a timeout of 15 and a window of 5 gives a window start of 610 and a
     * last send of 612, so InWindow no longer returns 0 for that window.
     */
    private synchronized void UpdateIntervalSent(Date dateIntervalSent){
        mLastIntervalSent=dateIntervalSent;
        CalculateNotificationSettings();
        mLastNotificationWindow=mNextNotificationWindow;
        mClientNotified=false;
    }

    /**
     * Sends a position only for the first fix, after a move of more than MinDistance metres, or
     * when the fix is more than MinTime newer. With the defaults of 1000 m and 5 minutes (300000
     * ms), a fix 200 m away and 6 minutes newer is sent.
     */
    private void UpdateTrackTracePosition(Location location, int intCurrentRoundID){
        if(getRepository().isLoggedIn() &&
                Config.getInstance(getApplicationContext()).getTrackTraceEnabled()==1){

            Setting setting=getRepository().getSetting("SETTING_TRACK_TRACE_DISTANCE_INTERVAL");
            int MinDistance=1000;
            if (setting != null)
                MinDistance = Integer.parseInt(setting.getValue());

            setting=getRepository().getSetting("SETTING_TRACK_TRACE_TIME_INTERVAL");
            int MinTime=5;
            if (setting != null)
                MinTime = Integer.parseInt(setting.getValue());
            // The setting is in minutes; Location.getTime is in milliseconds, so the value is
            // converted.
            MinTime=MinTime*60*1000;

            boolean bUpdate = false;
            if (mCurrentLocation== null)
                bUpdate = true;
            else if (mCurrentLocation.distanceTo(location) > MinDistance )
                bUpdate = true;
            else if ((location.getTime()-mCurrentLocation.getTime())>MinTime)
                bUpdate = true;

            if (bUpdate){
                mCurrentLocation=location;
                getRepository().UpdateTrackTracePosition(mCurrentLocation, getBatteryLevel(), intCurrentRoundID);
            }
        }
    }

    private void DoCheckForAppUpdate(boolean disableWifiCheck) {
        // The task gets only a weak reference to the service; true skips the Wi-Fi check, which
        // the revert request uses.
        new AsyncCheckForAppUpdateTask(new WeakReference<>(this),disableWifiCheck).execute();
    }
    /**
     * Runs on every tick and at round start. It recomputes the window and then handles the -1, 0
     * and 1 results of InWindow.
     */
    private synchronized void CheckNotification()  {
        if (!getAliveNotificationEnabled())
            return;

        CalculateNotificationSettings();
        switch (InWindow()) {

            case -1:
                // Sent once, then held back by mClientNotified until an in-window state or a new
                // interval clears it.
                if (!mClientNotified) {
                    SendMessageToClient(MSG_NOT_IN_WINDOW, 0, 0);
                    Log.i(TAG,"Not In Window");
                    playHourNotificationBeep=false;
                    mClientNotified=true;
                }
                // Offsets start again at 0 after midnight, so a last window from the day before
                // can be larger than the new one. It is then reset to the new window.
                if (mLastNotificationWindow>mNextNotificationWindow) {
                    mLastNotificationWindow = mNextNotificationWindow;
                }
                break;
            case 0:
                // Sent again on every tick while inside the window, with the repeating hour beep
                // turned on; clearing mClientNotified allows the window-past alert to fire later.
                if (mLastNotificationWindow<=mNextNotificationWindow) {
                    SendMessageToClient(MSG_IN_WINDOW, 0, 0);
                    playHourNotificationBeep=true;
                    Log.i(TAG,"In Window");
                    mClientNotified=false;
                }
                break;
            case 1:
                // Fires once per missed window: five 200 ms vibration pulses with 100 ms gaps and
                // a double beep.
                if ((mLastNotificationWindow <= mNextNotificationWindow) && !mClientNotified) {
                    SendMessageToClient(MSG_WINDOW_PAST, 0, 0);
                    Log.i(TAG,"Window past");
                    long [] pattern = {0,200,100,200,100,200,100,200,100,200,100};
                    Vibrate(pattern,-1);
                    playBeep(2);
                    playHourNotificationBeep=false;
                    mClientNotified=true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Counts unread messages for today's weekday and current minute of the day. With clients, the
     * label counts are sent on every tick. Without clients, an alert is given only when the count
     * grows past the stored count; the new count is then stored so that the same count does not
     * alert again.
     */
    private void CheckNewMessages()  {
        if (getRepository().isLoggedIn() && getRepository().TryDatabaseOpen()) {
            int countUnread=getRepository().countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
            int countUnreadWithPlanning=getRepository().countUnreadMessagesWithPlanning(Helper.getPHPDayOfWeek(),Helper.getTimeInMinutes());
            if (countUnread>0) {
                    if (!mClients.isEmpty()){
                        SendMessageToClient(MSG_UPDATE_MESSAGE_LABEL,countUnread,countUnreadWithPlanning);
                    }
                    else {

                        if (countUnread>Config.getInstance(getApplicationContext()).getUnreadMessages()) {
                            Config.getInstance(getApplicationContext()).setUnreadMessages(countUnread);
                            Config.getInstance(getApplicationContext()).store();
                            long [] pattern = {0,500,50,500,50,500};
                            Vibrate(pattern, -1);
                            if (countUnreadWithPlanning > 0) {
                                Setting setting = getRepository().getSetting("SETTING_SOUND_NOTIFICATION_ON_ALARM");
                                // The beep needs both a message with planning and the alarm sound
                                // setting set to "1".
                                if (setting != null && setting.getValue().equals("1"))
                                    playBeep(1);
                                SendMessageToClient(MSG_OPEN_MESSAGE_FRAGMENT,0,0);
                            }
                        }
                    }
            }
        }
    }

    /**
     * registerToMessageBus returns whether registration worked, so a failed attempt is retried on
     * the next tick.
     */
    private void registerToMessageBus(){
        if (!mMBusRegistered)
            mMBusRegistered=getRepository().registerToMessageBus(this);
    }
    private void unregisterFromMessageBus(){
        // Cleared before unregistering, so a later registerToMessageBus call tries again.
        mMBusRegistered=false;
        getRepository().unregisterFromMessageBus(this);
    }
    /**
     * Everything runs inside a catch of Throwable because an exception escaping a TimerTask would
     * end the Timer thread and stop all later ticks.
     */
    private void onTimerTick() {
        if (!mIsRunning)
            return;
        try {
            if (getRepository().isLoggedIn()) {
                registerToMessageBus();
                mTimerCount++;
                CheckNotification();
                CheckNewMessages();
                CheckNotificationVisible();
                // mTimerCount is reset even without a token, so the next sync check comes another
                // 15 ticks later.
                if (mTimerCount >= 15) {  //Check every 15 ticks (150 seconds)
                    String strToken = getRepository().getTokenInstance();
                    if (strToken != null && !strToken.isEmpty()) {
                        boolean doFullSync = false;
                        mSyncPlanCount++;
                        if (mSyncPlanCount >= 6) { // full sync every 6th sync
                            doFullSync = true;
                            mSyncPlanCount = 0;
                        }
                        // With no client the service syncs itself; otherwise the first client to
                        // handle MSG_DO_SYNC does it, with the full-sync flag in obj.
                        if (mClients.isEmpty())
                            getRepository().SyncPlanning(doFullSync);
                        else {
                            SendMessageToClient(MSG_DO_SYNC, (Boolean) doFullSync);
                        }
                    }
                    mTimerCount = 0;
                }
                // The message alarm adds 1 beep and the hour report adds 2, so both together play
                // 3 beeps on this tick.
                int beepValue = 0;
                if (playAlarmMessageBeep)
                    beepValue = 1;
                if (playHourNotificationBeep) {
                    Setting setting = getRepository().getSetting("SETTING_SOUND_NOTIFICATION_HOUR_REPORT");
                    if (setting != null && setting.getValue().equals("1"))
                        beepValue += 2;
                }
                if (beepValue > 0)
                    playBeep(beepValue);
            }
        }
        catch (Throwable t){
            Log.e(TAG," Timer failed",t);
        }
    }

    /**
     * Returns 0 when now lies between the window start and the limit and nothing has been reported
     * since the start; 1 when a handled window start has passed without a report; otherwise -1.
     * Example with a window of 610–615: at 612 with no report today it returns 0. At 616, after
     * the window has moved to 625, a last window of 610 with no report gives 1; with a report at
     * or after 610 it moves the last window to 625 and returns -1.
     */
    public int InWindow()  {
        //0=In Window / 1=Window Past / -1=Not In Window,
        if (!getAliveNotificationEnabled())
            return -1;
        int offset=GetCurrentOffset();
        int lastsend = GetLastIntervalTime();
        int inwindow=-1;
        int exclude=0;

        if ((offset >= mNextNotificationWindow && offset <= mNextNotificationLimit) && lastsend < mNextNotificationWindow )
            inwindow=0;
        else if (offset > mLastNotificationWindow  && lastsend < mLastNotificationWindow )
            inwindow=1;
        else if (offset > mLastNotificationWindow && lastsend >= mLastNotificationWindow ) {
            // A side effect of the check: a window that has passed and was reported is marked as
            // handled, so calling InWindow can change state.
            mLastNotificationWindow = mNextNotificationWindow;
        }

        //check for exclusions
        if (inwindow>-1 && mPlanningRound!=null ) {
            String jsonString = mPlanningRound.getExcludeList();
            if (jsonString!=null && !jsonString.isEmpty()) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        if (jobj != null) {
                            int start = jobj.getInt("start");
                            int end = jobj.getInt("end");
                            if (exclude==0 && (offset >= start && offset < end)) {
                                Log.i(TAG, "Exclude because offset between start and end:: offset: " + offset + ", start: " + start + ", end: " + end);
                                exclude = 1;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            }
        if (exclude==0)
            return inwindow;
        else
            return -1;
    }

    /**
     * Minutes since local midnight, from 0 to 1439; 14:30 gives 870.
     */
    public int GetCurrentOffset(){
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        return hour*60 + minute;
    }

    /**
     * Returns 0 when no interval was recorded today, so any window start counts as not yet sent.
     * An interval sent yesterday at 23:00 gives 0, not 1380.
     */
    public int GetLastIntervalTime(){
        int retVal=0;
        // Compares local calendar days as yyyyMMdd strings.
        if (mLastIntervalSent!=null && Helper.dateToString("yyyyMMdd", mLastIntervalSent).equals(Helper.dateToString("yyyyMMdd", new Date()))) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mLastIntervalSent);
            int minute = calendar.get(Calendar.MINUTE);
            int hour=calendar.get(Calendar.HOUR_OF_DAY);
            retVal = hour*60 + minute;
        }
        return retVal;
    }

    /**
     * Builds an ongoing notification that opens MainActivity as a launcher intent when tapped, and
     * makes it the service's foreground notification.
     */
    public void addToNotificationBar() {
        Context c = getApplicationContext();
        Intent notificationIntent = new Intent(c, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates the same PendingIntent on
        // every call.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);



        Notification notification = new NotificationCompat.Builder(c, "Sintom")
                        .setContentTitle(c.getString(R.string.sintom_service_active_notification))
                        .setSmallIcon(R.drawable.fenvelio64)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                        .build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; the builder above and this call use the same channel id
            // "Sintom".
            NotificationChannel channel = new NotificationChannel("Sintom", getString(R.string.sintom_service_active_notification), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A plain assignment, so it replaces the flags the builder set instead of adding to
            // them.
            notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
        }
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground service type is given; the location type lets the service
            // keep receiving location while in the foreground.
            startForeground(APP_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(APP_NOTIFICATION_ID, notification);
        }
    }

    public void removeFromNotificationBar() {
        // true also removes the ongoing notification.
        stopForeground(true);
    }

    /**
     * getActiveNotifications lists only this app's own notifications. If none from the package is
     * found, the foreground notification is posted again; this runs on every tick.
     */
    public void CheckNotificationVisible() {
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifications = mNM.getActiveNotifications();
        for (StatusBarNotification sbN : activeNotifications)
        {
            if (sbN.getPackageName().equals("com.fenvelio.sintom")) {
                return;
            }
        }
        addToNotificationBar();
    }

    public float getBatteryLevel() {
        Intent batteryIntent ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Passing a null receiver just returns the current sticky battery broadcast without
            // registering anything.
            batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), 2);
        } else {
            batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Falls back to 50 when level or scale is missing; otherwise level 45 with scale 100 gives
        // 45.0.
        if(level == -1 || scale == -1) {
            return 50.0f;
        }

        return ((float)level / (float)scale) * 100.0f;
    }


    /**
     * Planned and unplanned rounds are enabled separately; mPlanningRound being null marks an
     * unplanned round.
     */
    private boolean getAliveNotificationEnabled(){
        if (mPlanningRound!=null)
            return mAliveNotificationPlannedRoundEnabled;
        else
            return mAliveNotificationUnplannedRoundEnabled;
    }


    /**
     * Needs the fine location permission; without it, a logged-in user's clients get
     * MSG_NO_LOCATION_PERMISSION, and because handleMessage calls this for every message, that
     * notice can repeat.
     */
    private void registerLocationListener(){
        if (Helper.CheckAppPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {
           mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (mLocationManager == null || mLocationListener == null) {
                mLocationListener = new LocationListener()  {
                    @Override
                    public void onLocationChanged(@NonNull Location location) {
                        determineNewLocation(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras){
                        Log.d(TAG, "Location status changed! Provider: " + provider + ", status: " + status);
                    }
                    public void onProviderEnabled(String provider){
                        Log.d(TAG, "Provider " + provider + " enabled.");
                    }
                    public void onProviderDisabled(String provider){
                        Log.d(TAG, "Provider " + provider + " disabled.");
                    }
                };
                // Network updates also require the coarse permission; returning here also skips
                // the GPS registration below.
                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        return;
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, SintomConstants.MIN_LOCATION_TIME_MS, SintomConstants.MIN_LOCATION_DISTANCE, mLocationListener);
                }

                if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, SintomConstants.MIN_LOCATION_TIME_MS, SintomConstants.MIN_LOCATION_DISTANCE, mLocationListener);
            }
        } else if (getRepository().isLoggedIn()) {
            SendMessageToClient(MSG_NO_LOCATION_PERMISSION,null);
        }
    }

    private void unregisterLocationListener(){
        // Clears both fields so registerLocationListener sets them up again later.
        if (mLocationManager!=null && mLocationListener !=null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener =null;
            mLocationManager =null;
        }
    }

    /**
     * Keeps a fix only when isBetterLocation ranks it above the last known one. If no round id is
     * set, it is recovered from the internal round id and stored. Clients are told about the new
     * location even when logged out.
     */
    private void determineNewLocation(Location location){
        if (mIsRunning && getRepository()!=null) {
            if (getRepository().isBetterLocation(location, Repository.getLastKnownLocation()) > 0) {
                Repository.setLastKnownLocation(location);
                if (getRepository().isLoggedIn()) {
                    int roundId = getRepository().getCurrentRoundId();
                    if (roundId == -1) {
                        long intId = getRepository().getCurrentInternalRoundId();
                        if (intId > 0) {
                            CurrentRound round = getRepository().getCurrentRoundByInternalRoundId(intId);
                            if (round != null) {
                                roundId = (int) round.getRoundId();
                                getRepository().setCurrentRoundId(roundId);
                            }
                        }
                    }
                    UpdateTrackTracePosition(Repository.getLastKnownLocation(), roundId);
                }
                SendMessageToClient(MSG_BROADCAST_LOCATION,null);
            }
        }
    }

    /**
     * The receiver is registered once. Each call cancels any pending alarm; a timeout of 0 leaves
     * the lock disabled, and when logged out the count is reset and no alarm is set. Otherwise one
     * alarm is set timeout minutes ahead: 5 gives 300000 ms.
     */
    private void initializeLockAlarm(int timeout){
        if (mLockReceiver == null) {
            mLockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // lockcount is the running count after this firing and lockCount the
                    // configured limit. Example with a limit of 3: the first firing locks, the
                    // second re-arms, and the third, while locked, sends MSG_LOGOUT and then stops
                    // re-arming.
                    int lockcount=getRepository().incrementLockCount();
                    boolean locked= getRepository().getLocked();
                    int lockCount= getRepository().getLockLogoutCount();
                    Log.i(TAG, "Receive lock broadcast "+ lockcount);
                    long [] pattern = {0,150,100,150,100,150};
                    Vibrate(pattern,-1);
                    if (lockcount >=1 && !locked) {
                        getRepository().setLocked(true);
                        Log.i(TAG, "Lock because of timeout. Lockcount: "+lockcount);
                        SendMessageToClient(MSG_AUTOLOCK,null);
                    }
                    else if (lockCount > 0 && lockcount >= lockCount && locked) {
                        Log.i(TAG, "Logout because of LOCK " + lockCount +"x");
                        SendMessageToClient(MSG_LOGOUT,null);
                        if (mClients.isEmpty()) {
                            getRepository().resetLockCount();
                            Runnable cleanupRunnable = () -> {
                                getRepository().SendRequestTerminate(false);
                                stopSelf();
                            };
                            // With no client to handle the logout, the service runs cleanup itself
                            // and stops once the terminate request has been sent.
                            cleanup(false,false,false,false,true,false,cleanupRunnable);
                        }
                    }

                    // At the limit the alarm is not set again; otherwise the settings are read
                    // again and the next alarm is scheduled.
                    if (lockCount!=0 && lockcount>=lockCount)
                        return;

                    Setting setting = getRepository().getSetting("SETTING_APP_LOGOUT_TIME");
                    int logoutTimeout=0;
                    // A missing logout time gives 0, which disables the next alarm.
                    if (setting!=null)
                        logoutTimeout =Integer.parseInt(setting.getValue());

                    setting = getRepository().getSetting("SETTING_APP_LOGOUT_COUNT");
                    if (setting!=null)
                        getRepository().setLockLogoutCount(Integer.parseInt(setting.getValue()));

                    initializeLockAlarm(logoutTimeout);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mLockReceiver, new IntentFilter("sintom-lock-message"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mLockReceiver, new IntentFilter("sintom-lock-message"));
            }
        }

        Intent i = new Intent("sintom-lock-message");
        // setPackage makes the broadcast explicit to this app, which the not-exported receiver
        // requires. The same action and request code 0 match the PendingIntent that
        // finalizeLockAlarm cancels.
        i.setPackage(this.getApplicationContext().getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelled first, so at most one lock alarm is pending.
        am.cancel(pi);

        if (timeout==0) {
            Log.i(TAG, "Autolock disabled, timeout = 0");
            return;
        }
        Log.i(TAG, "Lock timeout set to: " + timeout + " minutes");
        Log.i(TAG, "Lock logout count set to: " + getRepository().getLockLogoutCount() + ".");

        if (!getRepository().isLoggedIn()){
            getRepository().resetLockCount();
            return;
        }
        // ELAPSED_REALTIME_WAKEUP counts time while the device sleeps and wakes it up; set is
        // inexact from API 19, so the alarm can fire late.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000L * timeout,pi);
    }

    /**
     * Reads the lock timeout and the logout count from settings. Unreadable or non-numeric values
     * are logged and leave the timeout at 0, which turns the alarm off, as does being logged out.
     */
    private void setAutoLock() {
        if (!mIsRunning)
            return;
        int timeout = 0;
        if (getRepository().isLoggedIn()) {
            Setting s = getRepository().getSetting("SETTING_APP_LOGOUT_TIME");
            if (s != null && s.getValue()!=null ) {
                try {
                    timeout = Integer.parseInt(s.getValue());
                }
                catch(NumberFormatException nfe){
                    Log.e(TAG, nfe.getMessage(),nfe);
                }
            }
            else
                Log.e(TAG,"Can't read timeout from settings");
            s= getRepository().getSetting("SETTING_APP_LOGOUT_COUNT");
            if (s!=null && s.getValue()!=null) {
                try {
                    getRepository().setLockLogoutCount(Integer.parseInt(s.getValue()));
                }
                catch(NumberFormatException nfe){
                    Log.e(TAG, nfe.getMessage(),nfe);
                }
            }
            else
                Log.e(TAG,"Can't read timeout lockcount from settings");
        }
        else
            Log.e(TAG,"Can't read timeout, not logged in");
        initializeLockAlarm(timeout);
    }

    private void resetAutoLock() {
        // Clearing the count before re-arming restarts the full lock timeout from zero firings.
        getRepository().resetLockCount();
        setAutoLock();
    }

    public void stopAutoLock(){
        getRepository().resetLockCount();
        // A timeout of 0 cancels the pending alarm and sets no new one.
        initializeLockAlarm(0);
    }
    /**
     * Cancels the pending alarm and removes the lock receiver; any exception, such as one from a
     * receiver that was never registered, is logged.
     */
    public void finalizeLockAlarm() {
        try {
            Intent i = new Intent("sintom-lock-message");
            i.setPackage(this.getApplicationContext().getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(pi);
            unregisterReceiver(mLockReceiver);
            mLockReceiver = null;
        }
        catch (Exception e){
            Log.e(TAG,"Error while finalizing lock alarm",e);
        }
    }

    /**
     * Logged out: only cleanupRunnable runs. Logged in: the user is unassigned; with an active
     * round, the round is stopped and then the shift, unless the no-end-round setting is "1" and a
     * shift exists, in which case tryAndStopRoundAndShift decides. Without a round, only the shift
     * is stopped. Every path ends with cleanupRunnable.
     */
    private void cleanup(boolean clearData,boolean allowStateLoss,boolean useDefaultWT,boolean fromLockScreen,boolean autoLogout,boolean noObjectScan,Runnable cleanupRunnable){
        if (getRepository().isLoggedIn()) {
            getRepository().unassignCurrentUser(getApplicationContext(), true);
            if (getRepository().getCurrentRoundId() > -1) {
                boolean endRound=true;
                Setting setting = getRepository().getSetting("SETTING_SHIFT_NO_END_ROUND");
                if ((setting != null && setting.getValue().equals("1")))
                    endRound = false;
                if (endRound || getRepository().getCurrentShiftGuid()==null ) {
                    Runnable runnable = () -> {
                                Log.d(TAG, "stopShift runable");
                                // Resets both round ids and stores them before the shift stop, so
                                // a restored state does not bring back the stopped round.
                                getRepository().setCurrentRoundId(-1);
                                getRepository().setCurrentInternalRoundId(-1);
                                getRepository().storeRoundParameters();
                                tryAndStopShift(autoLogout, clearData, allowStateLoss, fromLockScreen, noObjectScan, cleanupRunnable);
                            };
                    // Automatic logouts and no-object-scan skip the incident report. When
                    // DoEndRoundIncidentReport returns true, the round stop is not started here
                    // and the runnable has been passed to it instead.
                    if ((autoLogout || noObjectScan || !getRepository().DoEndRoundIncidentReport(true, fromLockScreen, runnable))) {
                        getRepository().performRondeStop(null, runnable, allowStateLoss, useDefaultWT, autoLogout, noObjectScan);
                    }
                } else {
                    tryAndStopRoundAndShift(autoLogout, clearData, allowStateLoss, useDefaultWT, fromLockScreen, endRound, noObjectScan, cleanupRunnable);
                }
            } else {
                tryAndStopShift(autoLogout, clearData, allowStateLoss, fromLockScreen, noObjectScan, cleanupRunnable);
            }
        } else {
            cleanupRunnable.run();
        }
    }

    /**
     * Active means the portal flag is 1 and the last portal update is less than 10 minutes (600000
     * ms) old; an update 12 minutes ago gives false.
     */
    private boolean isShiftActiveInPortal(UUID uuidShift){
        Shift shift=getRepository().getShift(uuidShift);
        boolean result=false;
        if (shift!=null){
            if (shift.getActiveInPortal()==1){
                Date DatetimeLastUpdate = Helper.databaseDateToDate(shift.getPortalLastUpdate());
                Date CurrentDatetime = new Date();
                long milDiff = CurrentDatetime.getTime() - DatetimeLastUpdate.getTime();
                //10 minuten
                if (milDiff < (600000))
                   result=true;
            }
        }
        return result;
    }


    /**
     * When the shift is active in the portal, the repository is asked to confirm before the round
     * and shift are stopped; otherwise the stop runs at once. Without a shift, only
     * cleanupRunnable runs.
     */
    private void tryAndStopRoundAndShift(boolean autoLogout,boolean clearData,boolean allowStateLoss,boolean useDefaultWT,boolean fromLockScreen,boolean endRound,boolean noObjectScan,Runnable cleanupRunnable){
        if (getRepository().getCurrentShiftGuid()!=null) {
            boolean shiftActiveInPortal = isShiftActiveInPortal(getRepository().getCurrentShiftGuid());
            Runnable runnable = () -> {
                Log.d(TAG, "stopShift runable");
                getRepository().setCurrentRoundId(-1);
                getRepository().setCurrentInternalRoundId(-1);
                getRepository().storeRoundParameters();
                getRepository().getStopShiftRunnable(autoLogout, clearData, allowStateLoss, fromLockScreen, noObjectScan, cleanupRunnable).run();
            };

            Runnable run = () -> {
                if ((autoLogout || noObjectScan || !getRepository().DoEndRoundIncidentReport(true, fromLockScreen, runnable))) {
                    getRepository().performRondeStop(null, runnable, allowStateLoss, useDefaultWT, autoLogout, noObjectScan);
                }
            };

            if (shiftActiveInPortal)
                getRepository().AskForStopRoundAndShift(autoLogout || noObjectScan, clearData, allowStateLoss, fromLockScreen, endRound, run);
            else {
                run.run();
            }
        } else {
            cleanupRunnable.run();
        }
    }

    /**
     * Stops the shift directly when it is not active in the portal, asks first when it is, and
     * with no shift runs cleanupRunnable straight away.
     */
    private void tryAndStopShift(boolean autoLogout,boolean clearData,boolean allowStateLoss,boolean fromLockScreen,boolean noObjectScan,Runnable cleanupRunnable)
    {
        if (getRepository().getCurrentShiftGuid()!=null) {
            if (!isShiftActiveInPortal(getRepository().getCurrentShiftGuid())) {
                getRepository().getStopShiftRunnable(autoLogout, clearData, allowStateLoss, fromLockScreen, noObjectScan, cleanupRunnable).run();
                return;
            } else {
                getRepository().AskForStopShift(autoLogout, clearData, allowStateLoss, fromLockScreen, cleanupRunnable);
                return;
            }
        }
        cleanupRunnable.run();
    }

    private final BroadcastReceiver receiverMessageBeep = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "beepvalue" extra defaults to 2, which stops the repeating alarm beep.
            int value = intent.getIntExtra("beepvalue", 2);
            alarmMessageBeep(value);
        }
    };

}
