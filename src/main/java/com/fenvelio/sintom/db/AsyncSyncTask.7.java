package com.fenvelio.sintom.db;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.LocationImage;
import com.fenvelio.sintom.dao.ObjectImage;
import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.dao.datasources.LocationImageDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectImageDatasource;
import com.fenvelio.sintom.dao.datasources.ShiftPlanningDatasource;
import com.fenvelio.sintom.dao.datasources.SyncQueueDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.SyncStatusEvent;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.Crypto;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSyncTask extends AsyncTaskExecutorService<String, int[], String> {
    private Context mContext;

    public Repository mRepository;
    private Date mStartTime;

    private boolean mOutOnly;
    private float currentProgress = 0;

    private Bus mBus;

    private boolean mWifiOnly = false;

    private String syncText = "";
    private int currentSyncType = -1;  //-1 = none

    private boolean isFirstSync = false;

    private boolean finishedAfterCancel = false;

    private boolean processSyncQueueBeforeCancel = false;

    private void processShiftPlanning (JSONObject data, boolean replace, Database db)
    {

        if (data == null || !data.has("shiftplanning"))
        {
            return;
        }

        try
        {
            ShiftPlanningDatasource sds = new ShiftPlanningDatasource(db);
            if (replace) sds.deleteAll();

            JSONArray a = data.getJSONArray("shiftplanning");
            if (a != null)
            {
                Log.i("SyncTask", a.length() + " shiftplanning");
                for (int i = 0; i < a.length(); i++) {
                    SubStep(a.length());
                    JSONObject jo = a.getJSONObject(i);

                    ShiftPlanning t = new ShiftPlanning();

                    t.setId(jo.getLong("id"));
                    t.setName(jo.getString("name"));
                    t.setStatus(jo.getLong("status"));
                    t.setShiftDefinitionId(jo.getLong("shift_definition_id"));
                    t.setStartTime(jo.getString("start_time"));
                    t.setEndTime(jo.getString("end_time"));
                    t.setVehicleId(jo.getLong("vehicle_id"));
                    t.setUserId(jo.getLong("user_id"));
                    t.setDescription(jo.getString("description"));
                    t.setDocumentId(jo.getLong("document_id"));
                    t.setDocumentFilename(jo.getString("document_filename"));
                    t.setDocumentName(jo.getString("document_name"));
                    t.setEventId(jo.getLong("event_id"));
                    t.setEventPlanningId(jo.getLong("event_planning_id"));
                    t.setEventName(jo.getString("event_name"));

                    sds.insert(t, true);

                }
            }
        }
        catch (JSONException e1) {
            Log.e("SyncTask", e1.getMessage(), e1);
        }
    }

    private void processPartialSyncData(String packageType, JSONObject data, String token, boolean fullSync, SQLiteDatabase ad, Database db){

        if (isCancelled())
        {
            Log.i("SyncTask", "Sync cancelled");
            return;
        }

        Log.i("SyncTask", "Process partial sync data for package " + packageType);
        switch (packageType){
            case "reportstatusdefinition":
                processReportStatusDefinition(data, fullSync, db);
                break;

            case "deviceinfo":
                processSyncDeviceInfo(data, token);
                break;

            case "locationcoding":
                processSyncLocationCoding(data, fullSync, ad, db);
                break;

            case "activeshift":
                processSyncActiveShift(data, fullSync, db);
                break;

            case "activeround":
                processSyncActiveRound(data, fullSync, db);
                break;

            case "incidentreportfieldtype":
                processSyncIncidentReportFieldType(data, fullSync, db);
                break;
                
            case "codingtypes":
                processSyncCodingTypes(data, fullSync, ad, db);
                break;

            case "settings":
                processSyncSettings(data, fullSync, ad, db);
                break;

            case "locations_full":
                processSyncLocations(data, fullSync, ad, db);
                break;

            case "user":
                processSyncUser(data);
                break;

            case "objects_full":
                processSyncObjects(data, token, fullSync, ad, db);
                break;

            case "objectimages_full":
                processSyncObjectImages(data, ad, db);
                break;

            case "locationimages_full":
                processSyncLocationImages(data, ad, db);
                break;

            case "contacts_full":
                processSyncContacts(data, fullSync, ad, db);
                break;

            case "messages":
                processSyncMessages(data, fullSync, db);
                break;

            case "worktimelist":
                processSyncWorkTimeList(data, db);
                break;

            case "worktimelistitem":
                processSyncWorkTimeListItem(data, db);
                break;

            case "incidentreportlist":
                processSyncIncidentReportList(data, fullSync, db);
                break;

            case "incidentreportlistitem":
                processSyncIncidentReportListItem(data, fullSync, db);
                break;

            case "userlocationauthorizations":
                processSyncUserLocationAutherization(data, fullSync, db);
                break;

            case "roundtypes":
                processSyncRoundTypes(data, ad, db);
                break;

            case "relations_full":
                processSyncRelations(data, fullSync, ad, db);
                break;

            case "roundhistory":
                processSyncRoundHistory(data, ad, db);
                break;

            case "relationdocuments":
                processSyncRelationDocuments(data, fullSync, db);
                break;

            case "incidentreportroundtypes":
                processSyncIncidentReportRoundtypes(data, db);
                break;

            case "planningroundcontracts_full":
                processSyncPlanningRoundContracts(data, fullSync, db);
                break;

            case "shiftplanning":
                processShiftPlanning(data, fullSync, db);
                break;


            case "predefinedtext":
                processSyncPredefinedText(data, fullSync, ad, db);
                break;

            case "parameters":
                processSyncParameters(data);
                break;


            case "alarmnotificationtype":
                processAlarmNotificationType(data, fullSync, db);
                break;

            case "attentionlabels":
                processAttentionLabels(data, fullSync, db);
                break;


            case "servicedevicegroups":
                processServiceDeviceGroups(data, fullSync, db);
                break;

            case "planningcontracts_full":
                processSyncPlanningContracts(data, fullSync, db);
                break;

            case "uncompletedrounds":
                processSyncUncompletedRounds(data, fullSync, db);
                break;

            case "planningrounds_full":
                processSyncPlanningRounds(data, fullSync, ad, db);
                break;

            case "planningcontractobjects_full":
                processSyncPlanningContractObjects(data, fullSync, db);
                break;
        }

    }

    @Override
    protected String doInBackground(String param) {

        int permissionCheckPhone = Helper.CheckAppPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        int permissionCheckStorage = Helper.CheckAppPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheckPhone == -1 || permissionCheckStorage == -1){
            currentSyncType = -5;
            cancel(true);
        }

        if (!isCancelledBeforeQueue()) {

            mStartTime = new Date(); //get the start time of calling the function to get all the mutations AFTER this date

            Log.d("SyncTask", "Start sync for time: " + param);

            calculateMaxSteps(mOutOnly);

            Step("Create data loader");     //next step

            Log.d("SyncTask", "Create data loader");

            Config config = mRepository.getConfig();

            try {

                String token = mRepository.getTokenInstance();

                if (token == null || token.isEmpty()) {

                    token = mRepository.getToken(config.getUserCode(), config.getUserName(), config.getPasskey(), config.getInstallationId());


                    if (token != null) {
                        mRepository.setToken(token);

                        config.setLastValidated(Helper.dateToString("yyyyMMddHHmmss", mStartTime));

                    } else
                    {
                        Log.e("SyncTask", "Unable to get token from server");

                        if (mRepository.getTokenResponseStatus() == 16)
                        {
                            mRepository.performServerSideRondeStop("", 11);
                            cancel(true);
                        }
                        else if (mRepository.getTokenResponseStatus() == 17)
                        {
                            mRepository.performServerSideRondeStop("", 12);
                            cancel(true);
                        }
                        else if (mRepository.getTokenResponseStatus() == 4)
                        {
                            mRepository.performServerSideRondeStop("", 16);
                            cancel(true);
                        }
                        else if (mRepository.getTokenResponseStatus() == 26)
                        {
                            mRepository.performServerSideRondeStop("", 17);
                            cancel(true);
                        }

                    }
                }


                //only upload if a token is provided!

                if (token != null && !token.isEmpty() && mRepository.isLoggedIn()) {   //if there is a token and we are logged in than we can sync

                    Log.i("SyncTask", "Token accuired");


                    processSyncQueue(token);

                    Step("Queue proccessed");       //next step



                    if (!mOutOnly && !isCancelled()) {

                        currentSyncType = 10;

                        if (param == null) {
                            param = "";
                            downloadPartialSyncPackages(token, param, true);
                        } else {
                            downloadPartialSyncPackages(token, param, false);
                        }

                        if (isCancelled()){
                            Log.i("SyncTask", "Sync cancelled");
                        }
                        else
                        {
                            //update last sync in configuration
                            Log.i("SyncTask", "Updating last sync time in config");
                            Config c = Config.getInstance(mContext.getApplicationContext());
                            c.setLastSynchronized(Helper.dateToString("yyyyMMddHHmmss", mStartTime));
                            c.setLastPlanningSynchronized(Helper.dateToString("yyyyMMddHHmmss", mStartTime));
                            c.store();

                            //process the queue items again unless this was the first sync
                            if (!isFirstSync) {
                                processSyncQueue(token);
                            }
                        }

                    } else {
                        if (isCancelled()){
                            Log.i("SyncTask", "Sync cancelled");
                        }
                    }


                } else {
                    Log.i("SyncTask", "Unable to get token from server");
                }


            }
            catch (Exception e)
            {
                Log.e("SyncTask", e.getMessage(), e);
            }

        }

        //last call for progress updates and publish progress related functions
        publishProgress(new int[] {100, 100});

        if (isCancelled())
        {
            Log.i("SyncTask", "Sync cancelled and finished");
            finishedAfterCancel = true;
        }

        //everything processed
        return null;
    }

    private boolean downloadLocationImage (String token, String sCacheDir, LocationImage locationImage)
    {

        try{
            DataLoader dl = new DataLoader(token);

            String f = "https://staging.service.example/android/getlocationimage/-/" + locationImage.getRid();
            Log.i("SyncTask", f );

            JSONObject data = dl.load("https://staging.service.example/android/getlocationimage/-/" + locationImage.getRid());

            if (data != null)
            {

                if (data.getInt("status") == 1) //succesful
                {
                    mRepository.setNetwork(true, new Date(), 1);    //mark repository as up... download worked

                    JSONObject objectdata = data.getJSONObject("data");

                    if (objectdata.has("location_image"))
                    {
                        String rawdata = objectdata.getString("location_image");

                        byte[] data64 = Base64.decode(rawdata, Base64.DEFAULT);

                        File imageFile = new File(sCacheDir, locationImage.getFilename());

                        if (!isInsideDirectory(new File(sCacheDir), imageFile))
                        {
                            Log.i("SyncTask", "Invalid image filename");
                            return false;
                        }

                        Log.i("SyncTask", "Writing file");

                        //now write to encrypted file
                        return writeEncryptedFile(imageFile, data64);
                    }
                }
                else if (data.getInt("status") == 13) //timed out
                {
                    mRepository.setNetworkTimedout();

                    Log.i("SyncTask", "Connection timedout!");

                    cancel(true);
                }
                else if (data.getInt("status") == 21)
                {
                    mRepository.setNetwork(false, new Date(), 21);

                    Log.i("SyncTask", "Connection not secure!");

                    cancel(true);
                }
                else if (data.getInt("status") == 27)
                {
                    mRepository.setNetwork(false, new Date(), 27);

                    Log.i("SyncTask", "Connection exception!");

                    cancel(true);
                }
                else
                    Log.i("SyncTask", "Response status not OK");
            }
            else
                Log.i("SyncTask", "Unable to download image from URL");
        }
        catch (Exception e)
        {
            Log.e("SyncTask", "Error while downloading location image", e);
        }

        return false;
    }

    private static boolean isInsideDirectory (File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    private boolean writeEncryptedFile (File file, byte[] b)
    {
        try
        {
            String customKey = Build.MODEL + "|" + Build.MANUFACTURER + "|" + Build.PRODUCT + "|" + "SINTOM";
            SecretKey key = Crypto.generateKey(customKey); //device specific key

            if (key != null) {

                byte[] encrypted = Crypto.encryptByteArray(key, b);

                FileOutputStream os = new FileOutputStream(file);
                os.write(encrypted);
                os.close();

                return true;

            }
        }
        catch (Exception e)
        {
            Log.e("SyncTask", e.getMessage(), e);
        }

        return false;
    }

    private boolean downloadObjectImage (String token, String sCacheDir, ObjectImage objectImage)
    {

        try{
            DataLoader dl = new DataLoader(token);

            String f = "https://staging.service.example/android/getobjectimage/-/" + objectImage.getRid();
            Log.i("SyncTask", f );

            JSONObject data = dl.load("https://staging.service.example/android/getobjectimage/-/" + objectImage.getRid());

            if (data != null)
            {

                if (data.getInt("status") == 1) //succesful
                {
                    mRepository.setNetwork(true, new Date(), 1);    //mark repository as up... download worked

                    JSONObject objectdata = data.getJSONObject("data");

                    if (objectdata.has("object_image"))
                    {
                        String rawdata = objectdata.getString("object_image");

                        byte[] data64 = Base64.decode(rawdata, Base64.DEFAULT);

                        File imageFile = new File(sCacheDir, objectImage.getFilename());

                        if (!isInsideDirectory(new File(sCacheDir), imageFile))
                        {
                            Log.i("SyncTask", "Invalid image filename");
                            return false;
                        }

                        Log.i("SyncTask", "Writing file");

                        //now write to encrypted file
                        return writeEncryptedFile(imageFile, data64);
                    }
                }
                else if (data.getInt("status") == 13) //timed out
                {
                    mRepository.setNetworkTimedout();

                    Log.i("SyncTask", "Connection timedout!");

                    cancel(true);
                }
                else if (data.getInt("status") == 21)
                {
                    mRepository.setNetwork(false, new Date(), 21);

                    Log.i("SyncTask", "Connection not secure!");

                    cancel(true);
                }
                else if (data.getInt("status") == 27)
                {
                    mRepository.setNetwork(false, new Date(), 27);

                    Log.i("SyncTask", "Connection exception!");

                    cancel(true);
                }
                else
                    Log.i("SyncTask", "Response status not OK");
            }
            else
                Log.i("SyncTask", "Unable to download image from URL");
        }
        catch (Exception e)
        {
            Log.e("SyncTask", "Error while downloading object image", e);
        }

        return false;
    }

    private void checkLocationImageDownloads (String token)
    {
        Database db = mRepository.getDatabase();
        String sCacheDir = Helper.imagePath(mContext, "sintomcache/locations/");

        //create directory if necessary
        new File(sCacheDir).mkdirs();


        Log.i("SyncTask", "Checking for location images that need downloading");
        LocationImageDatasource lds = new LocationImageDatasource(db);
        List<LocationImage> a = lds.getNonCachedLocationImages();  //only non cached images
        int iTotal = a.size();

        Log.i("SyncTask", a.size() + " non cached images need downloading");
        for (int i = 0; (i < a.size()) && !isCancelled(); i++){

            LocationImage li = a.get(i);

            File fEncryptedImage = new File(sCacheDir + li.getFilename());

            if (!fEncryptedImage.exists())
            {
                if (downloadLocationImage(token, sCacheDir, li)) //had been download... now set to cached...
                {
                    lds.setCachedStatus(li.getId(), true);

                    Log.i("SyncTask", "Image " + li.getFilename() + " downloaded succesfully");
                }

            }
            else //not downloaded but already exists... than also mark as downloaded...
            {
                lds.setCachedStatus(li.getId(), true);
            }

            SubStep(iTotal);

        }

        Step("location images");

        //also check all location images

        a = lds.getAllObjects();
        iTotal = a.size();
        Log.i("SyncTask", a.size() + " location images to check");
        for (int i = 0; (i < a.size()) && !isCancelled(); i++){

            LocationImage oi = a.get(i);

            File fEncryptedImage = new File(sCacheDir + oi.getFilename());

            if (!fEncryptedImage.exists())
            {
                if (downloadLocationImage(token, sCacheDir, oi)) //had been download... now set to cached...
                {
                    lds.setCachedStatus(oi.getId(), true);

                    Log.i("SyncTask", "Image " + oi.getFilename() + " downloaded succesfully");
                }

            }
            else //not downloaded but already exists... than also mark as downloaded...
            {
                lds.setCachedStatus(oi.getId(), true);
            }

            SubStep(iTotal);
        }

        Step("location images");
    }

    private void checkObjectImageDownloads(String token){
        Database db = mRepository.getDatabase();
        String sCacheDir = Helper.imagePath(mContext, "sintomcache/objects/");

        //create directory if necessary
        new File(sCacheDir).mkdirs();

        Log.i("SyncTask", "Checking for object images that need downloading");
        ObjectImageDatasource ds = new ObjectImageDatasource(db);
        List<ObjectImage> a = ds.getNonCachedObjectImages();  //only non cached

        int iTotal = a.size();

        Log.i("SyncTask", a.size() + " non cached images need downloading");
        for (int i = 0; (i < a.size()) && !isCancelled(); i++){

            ObjectImage oi = a.get(i);

            File fEncryptedImage = new File(sCacheDir + oi.getFilename());

            if (!fEncryptedImage.exists()) {

                Log.i("SyncTask", "Must download: " + oi.getFilename());

                if (downloadObjectImage(token, sCacheDir, oi)) //had been download... now set to cached...
                {
                    ds.setCachedStatus(oi.getId(), true);   //cached

                    Log.i("SyncTask", "Image " + oi.getFilename() + " downloaded succesfully");
                }

            } else //not downloaded but already exists... than also mark as downloaded...
            {
                ds.setCachedStatus(oi.getId(), true);   //cached
            }

            SubStep(iTotal);

        }

        Step("object images");

        a = ds.getAllObjects();
        Log.i("SyncTask", a.size() + " object images to check");

        iTotal = a.size();
        for (int i = 0; (i < a.size()) && !isCancelled(); i++){

            ObjectImage oi = a.get(i);

            File fEncryptedImage = new File(sCacheDir + oi.getFilename());

            if (!fEncryptedImage.exists())
            {

                Log.i("SyncTask", "Must download: " + oi.getFilename());

                if (downloadObjectImage(token, sCacheDir, oi)) //had been download... now set to cached...
                {
                    ds.setCachedStatus(oi.getId(), true);   //cached

                    Log.i("SyncTask", "Image " + oi.getFilename() + " downloaded succesfully");
                }
            }
            else //not downloaded but already exists... than also mark as downloaded...
            {
                ds.setCachedStatus(oi.getId(), true);   //cached
            }

            SubStep(iTotal);

        }

        Step("object images");
    }

    private void checkDownloads(String token)
    {

        checkLocationImageDownloads(token);

        checkObjectImageDownloads(token);

    }

    @Override
    protected void onPostExecute(String param) {
        if (mBus != null) {
            //maybe app is dead an we just started....
            try {
                Log.i("SyncTask", "Set sync status to 0");
                mBus.post(new SyncStatusEvent(0, 100, 100, "", currentSyncType, 1)); //1 = sync

                currentSyncType = -1;

            } catch (Exception e) {
            }
        }

        mRepository.setSynchronizing(false);
    }

    @Override
    protected void onCancelled(){
        handleOnCancelled();
    }

    protected void handleOnCancelled() {
        Log.i("SyncTask", "Sync Cancelled!");
        if (mBus != null) {
            //maybe app is dead an we just started....
            try {
                Log.i("SyncTask", "Set sync status to 0");
                mBus.post(new SyncStatusEvent(0, 100, 100, "", currentSyncType, 1)); //1 = sync
                currentSyncType = -1;
            } catch (Exception e) {
            }
        }

        mRepository.setSynchronizing(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        currentProgress = 0;

        mRepository.setSynchronizing(true);

        if (mBus != null) {
            //maybe app is dead an we just started....
            try {
                mBus.post(new SyncStatusEvent(1, 0, 0, "", currentSyncType, 1));
            } catch (Exception e) {
            }
        }
    }


    @Override
    protected void onProgressUpdate(int[] values) {

        if (mBus != null)
        {
            try {
                mBus.post(new SyncStatusEvent(1, values[0], values[1], syncText, currentSyncType, 1));
            }
            catch (Exception e){
                Log.e("SyncTask", e.getMessage(), e);
            }
        }

    }

    public void setWifiOnly(boolean value){
        mWifiOnly = value;
    }

    public void setOutOnly(boolean param){
        mOutOnly = param;
    }

    public boolean isFinishedAfterCancel () {
        return finishedAfterCancel;
    }

    public boolean cancel (boolean mayInterruptIfRunning, boolean processSyncQueue){

        processSyncQueueBeforeCancel = processSyncQueue;

        return cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelledBeforeQueue () {

        if (!processSyncQueueBeforeCancel) {
            return isCancelled();
        }

        return false;
    }

    //stops the current shift when no shift sync is queued
    private void checkAndStopShift()
    {
        mRepository.setNetwork(true, new Date(), 1);

        SyncQueueDatasource tds = new SyncQueueDatasource(mRepository.getDatabase());

        if (mRepository.getShiftEnabled() > 0 &&
                mRepository.getCurrentShiftGuid() != null &&
                !tds.hasShiftSync()) {

            if (isFirstSync)
            {
                mRepository.getConfig().setCurrentShiftGuid(null);
            }
            else
            {
                mRepository.performServerSideRondeStop("", 14);
            }
        }

    }
}
