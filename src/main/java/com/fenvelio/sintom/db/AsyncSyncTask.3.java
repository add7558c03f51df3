package com.fenvelio.sintom.db;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.CodingTypes;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.IncidentReportListReportAnswer;
import com.fenvelio.sintom.dao.ObjectReport;
import com.fenvelio.sintom.dao.ObjectReportImage;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.SyncQueue;
import com.fenvelio.sintom.dao.datasources.CodingTypesDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListAnswerDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListReportAnswerDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectReportDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectReportImageDatasource;
import com.fenvelio.sintom.dao.datasources.RoundDetailDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads sync packages, planning data and report history into the local database and caches
 * report images on disk. Progress is reported through Step per package and SubStep per item.
 */
@SuppressWarnings("deprecation")
public class AsyncSyncTask extends AsyncTaskExecutorService<String, int[], String> {
    private static final Map<String, String> packageMap;
    private Context mContext;

    public Repository mRepository;

    private boolean mWifiOnly = false;

    /**
     * When true, status 7 for activeround also clears the stored round ids.
     */
    private boolean isFirstSync = false;

    /**
     * These packages are read in this order from the one planning response.
     */
    private final String[] planningPackages = {
            "planningrounds_full",
            "planningcontracts_full",
            "planningroundcontracts_full",
            "planningcontractobjects_full",
            "uncompletedrounds",
            "activeround",
            "activeshift",
            "roundhistory",
            "messages"
    };

    /**
     * Fetches the report history for one location and object, starting after the last_update
     * stored in the queue item. It returns -1 only when the server's reporthistory is null.
     */
    private int syncReportHistory(String authToken, SyncQueue syncQueueItem, Database database) {
        long customerId= 0;
        long customerLocationId= 0;
        String lastSyncDate = "";
        try {
            JSONObject jsonObjectUploadData = new JSONObject(syncQueueItem.getJsonObject());
            customerLocationId = jsonObjectUploadData.getLong("location_id");
            customerId = jsonObjectUploadData.getLong("object_id");
            lastSyncDate = jsonObjectUploadData.getString("last_update");
        } catch (JSONException je) {
            Log.e("SyncTask", je.getMessage(), je);
        }

        // An empty last_update sends "0" in the URL. If the queue JSON fails to parse, all three
        // values keep their defaults, so the URL ends in 0/0/0/.
        final String lastSyncDateText = lastSyncDate.isEmpty() ? "0" : Helper.databaseDateToString("yyyyMMddHHmmss", lastSyncDate);
        String url = "https://staging.service.example/android/" + "requestsyncreporthistory/" + "-" + "/" + customerLocationId + "/" + customerId + "/" + lastSyncDateText + "/";
        Log.i("SyncTask", "Partial sync URL: " + url);

        try {
            DataLoader dl = new DataLoader(authToken);
            JSONObject jsonData = dl.load(url);

            Log.i("SyncTask", "Finished downloading data");

            if (jsonData != null) {
                if (jsonData.getInt("status") == 1) {

                    if (jsonData.has("data")) {
                        JSONObject jsonNodeData = jsonData.getJSONObject("data");
                        if (jsonNodeData.has("reporthistory")) {
                            JSONArray reports = jsonNodeData.getJSONArray("reporthistory");
                            if (reports == null) {
                                return -1;
                            }
                            Log.i("SyncTask", reports.length() + " reports for object: " + customerId);

                            int idx = 0;
                            while (idx < reports.length()) {
                                SubStep(reports.length());
                                JSONObject jsonObjectReport = reports.getJSONObject(idx);
                                processObjectReport(authToken, jsonObjectReport, database);
                                idx++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e2) {
            Log.e("SyncTask", e2.getMessage() == null ? "Load data failed " : e2.getMessage(), e2);
        }
        // Download and parse errors are only logged, so this returns 1 after a failure as well.
        return 1;
    }

    private void processObjectReport(String authToken, JSONObject jsonObjectReport, Database database) {

        final ObjectReportDatasource objectReportDatasource = new ObjectReportDatasource(database);
        final IncidentReportListReportAnswerDatasource incidentReportListReportAnswerDatasource = new IncidentReportListReportAnswerDatasource(database);
        final IncidentReportListAnswerDatasource incidentReportListAnswerDatasource = new IncidentReportListAnswerDatasource(database);
        final ObjectReportImageDatasource objectReportImageDatasource = new ObjectReportImageDatasource(database);

        try {
            ObjectReport objectReport = new ObjectReport();
            objectReport.setRId(jsonObjectReport.getLong("id"));
            final String reportGuid = jsonObjectReport.getString("guid");
            UUID reportGuidUUID = null;
            // An empty guid is stored as null. A malformed one is logged and also stored as null,
            // and the report is still saved.
            if (!reportGuid.isEmpty()) {
                try {
                    reportGuidUUID = UUID.fromString(reportGuid);
                } catch (IllegalArgumentException iAe) {
                    Log.e("SyncTask", iAe.getMessage(), iAe);
                }
            }
            objectReport.setGuid(reportGuidUUID);
            objectReport.setReportDate(jsonObjectReport.getString("report_date"));
            objectReport.setTransactionId(jsonObjectReport.getString("transaction_id"));
            objectReport.setReportType(jsonObjectReport.getLong("report_type"));
            objectReport.setUserId(jsonObjectReport.getLong("user_id"));
            objectReport.setObjectId(jsonObjectReport.getLong("object_id"));
            objectReport.setLatitude(jsonObjectReport.getDouble("latitude"));
            objectReport.setLongitude(jsonObjectReport.getDouble("longitude"));
            objectReport.setReportCustomer(jsonObjectReport.getString("report_customer"));
            objectReport.setReportInternal(jsonObjectReport.getString("report_internal"));
            objectReport.setStatus(jsonObjectReport.getLong("status"));
            objectReport.setLastUpdate(jsonObjectReport.getString("last_update"));
            objectReport.setCompletedOn(jsonObjectReport.getString("completed_on"));
            objectReport.setCompletedBy(jsonObjectReport.getLong("completed_by"));
            objectReport.setScanId(jsonObjectReport.getLong("scan_id"));
            // The report row is written before its IR entries, answers and images, which all take
            // the report id from it. No transaction wraps these inserts, so a failure later on
            // leaves the earlier rows in place.
            objectReportDatasource.insert(objectReport, true);

            if (jsonObjectReport.has("IR")) {
                JSONArray jsonObjectReportIRs = jsonObjectReport.getJSONArray("IR");
                if (jsonObjectReportIRs != null) {
                    Log.i("SyncTask", jsonObjectReportIRs.length() + " ir for report: " + objectReport.getRId());

                    int idx = 0;
                    while (idx < jsonObjectReportIRs.length()) {
                        JSONObject jsonObjectReportIR = jsonObjectReportIRs.getJSONObject(idx);
                        IncidentReportListReportAnswer incidentReportListReportAnswer = new IncidentReportListReportAnswer();
                        incidentReportListReportAnswer.setReportId(objectReport.getRId());
                        incidentReportListReportAnswer.setDayReportId(jsonObjectReportIR.getLong("id"));
                        incidentReportListReportAnswer.setName(jsonObjectReportIR.getString("name"));
                        incidentReportListReportAnswer.setReportDate(jsonObjectReportIR.getString("date_created"));
                        incidentReportListReportAnswerDatasource.insert(incidentReportListReportAnswer, true);


                        // Every IR entry must hold an "ir" array. If it is missing, getJSONArray
                        // throws and the rest of this report is skipped, while rows inserted
                        // earlier stay in place.
                        JSONArray jsonObjectReportIRAnswers = jsonObjectReportIR.getJSONArray("ir");
                        if (jsonObjectReportIRAnswers != null) {
                            int jdx = 0;
                            while (jdx < jsonObjectReportIRAnswers.length()) {
                                JSONObject jsonObjectReportIRAnswer = jsonObjectReportIRAnswers.getJSONObject(jdx);
                                Log.i("SyncTask", "Processing IR anwser " + jsonObjectReportIRAnswer.getInt("id"));
                                IncidentReportListAnswer incidentReportListAnswer = new IncidentReportListAnswer();
                                incidentReportListAnswer.setrId(jsonObjectReportIRAnswer.getLong("id"));
                                incidentReportListAnswer.setReportId(jsonObjectReportIRAnswer.getLong("report_id"));
                                incidentReportListAnswer.setListDayreportId(jsonObjectReportIRAnswer.getLong("list_dayreport_id"));
                                incidentReportListAnswer.setListId(jsonObjectReportIRAnswer.getLong("list_id"));
                                incidentReportListAnswer.setListItemId(jsonObjectReportIRAnswer.getLong("listitem_id"));
                                incidentReportListAnswer.setUserId(jsonObjectReportIRAnswer.getLong("user_id"));
                                incidentReportListAnswer.setQuestion(jsonObjectReportIRAnswer.getString("question"));
                                incidentReportListAnswer.setAnswer(jsonObjectReportIRAnswer.getString("answer"));
                                incidentReportListAnswer.setRoundId(jsonObjectReportIRAnswer.getLong("round_id"));
                                incidentReportListAnswer.setCustomId(jsonObjectReportIRAnswer.getLong("custom_id"));
                                incidentReportListAnswer.setAnswerId(jsonObjectReportIRAnswer.getLong("answer_id"));
                                incidentReportListAnswer.setShiftGuid(jsonObjectReportIRAnswer.getString("shift_guid"));
                                incidentReportListAnswerDatasource.insert(incidentReportListAnswer, true);
                                jdx++;
                            }
                        }
                        idx++;
                    }
                }
            }

            if (jsonObjectReport.has("images")) {
                JSONArray jsonObjectReportImages = jsonObjectReport.getJSONArray("images");

                if (jsonObjectReportImages != null) {
                    int jdx = 0;
                    while (jdx < jsonObjectReportImages.length()) {
                        final JSONObject jsonObjectReportImage = jsonObjectReportImages.getJSONObject(jdx);
                        Log.i("SyncTask", "Processing image with id: " + jsonObjectReportImage.getLong("object_report_image_id"));
                        long objectReportId = jsonObjectReportImage.getLong("id");
                        ObjectReportImage objectReportImage = new ObjectReportImage();
                        objectReportImage.setRid(objectReportId);
                        objectReportImage.setObjectReportImageId(jsonObjectReportImage.getLong("object_report_image_id"));
                        objectReportImage.setReportId(jsonObjectReportImage.getLong("report_id"));
                        objectReportImage.setStatus(jsonObjectReportImage.getLong("status"));
                        objectReportImage.setImageFilename(jsonObjectReportImage.getString("image_filename"));
                        objectReportImage.setImageId(jsonObjectReportImage.getLong("image_id"));
                        objectReportImage.setPath(jsonObjectReportImage.getString("path"));
                        objectReportImage.setCached(false);
                        objectReportImageDatasource.insert(objectReportImage, true);
                        jdx++;
                    }
                    // Image downloads for this report start right after its image rows are
                    // written, so a cancel during downloading also stops the remaining reports.
                    checkObjectReportImageDownloads(authToken, database, objectReport.getRId());
                }
            }

            // The round detail with the same scan id is linked to this report's guid, which may be
            // null.
            final RoundDetailDatasource roundDetailDatasource = new RoundDetailDatasource(database);
            RoundDetail roundDetail= roundDetailDatasource.getItemByScanId(objectReport.getScanId());
            if (roundDetail != null) {
                roundDetail.setReportGuid(objectReport.getGuid());
                roundDetailDatasource.updateItem(roundDetail.getId(), roundDetail);
            }
        } catch (JSONException je) {
            Log.e("SyncTask", je.getMessage(), je);
        } catch (Exception e) {
            Log.e("SyncTask", e.getMessage(), e);
        }
    }

    /*
     * Downloads the uncached images of a report that are not on disk yet.
     */
    private void checkObjectReportImageDownloads(String authToken, Database database, long reportId) {

        final String messageText = "object report images";
        final String storagePath = Helper.imagePath(mContext, "sintomcache/reports/");
        File messageDir = new File(storagePath);
        messageDir.mkdirs();

        Log.i("SyncTask", "Checking for report images that need downloading");
        final ObjectReportImageDatasource objectReportImageDatasource = new ObjectReportImageDatasource(database);
        // Only uncached images of this report are listed. The image file names are appended
        // directly to storagePath, which ends in the cache folder name.
        List<ObjectReportImage> cache = objectReportImageDatasource.getUncachedObjectReportImagesForReport(reportId, 1L);
        final int cl = cache.size();
        Log.i("SyncTask", cache.size() + " non cached report images need downloading");
        int i = 0;
        // The loop stops on cancel, which the download can trigger for statuses 13, 21 and 27.
        // Step is still called afterwards.
        while (i < cache.size() && !isCancelled()) {
            ObjectReportImage objectReportImage = cache.get(i);
            File testFile = new File(storagePath + objectReportImage.getImageFilename());
            // A file already on disk only marks the row as cached. A failed download leaves the
            // row uncached, so a later sync tries it again.
            if (!testFile.exists()) {
                // need to download
                if (downloadObjectReportImage(authToken, storagePath, objectReportImage)) {
                    objectReportImage.setCached(true);
                    objectReportImageDatasource.update(objectReportImage.getId(), objectReportImage);
                    Log.i("SyncTask", "Image " + objectReportImage.getImageFilename() + " downloaded succesfully");
                }
            } else {
                objectReportImage.setCached(true);
                objectReportImageDatasource.update(objectReportImage.getId(), objectReportImage);
            }

            SubStep(cl);
            i++;
        }
        Step(messageText);
    }

    private boolean downloadObjectReportImage(String authToken, String storagePath, ObjectReportImage messageImage) {
        try {
            DataLoader dl = new DataLoader(authToken);
            String url = "https://staging.service.example/android/" + "getobjectreportimage/-/" + messageImage.getRid();
            Log.i("SyncTask", url);
            JSONObject result = dl.load(url);

            if (result != null) {
                if (result.getInt("status") == 1) {
                    mRepository.setNetwork(true, new Date(), 1);
                    JSONObject resultData = result.getJSONObject("data");
                    if (resultData.has("object_report_image")) {
                        String imageData = resultData.getString("object_report_image");
                        // A flag of 0 is Base64.DEFAULT.
                        byte[] mImageData = Base64.decode(imageData, 0);

                        File imageFile = new File(storagePath, messageImage.getImageFilename());
                        // The file name comes from the server, so a name such as "../a" that
                        // resolves outside the report folder is refused and nothing is written.
                        if (!isInsideFolder(new File(storagePath), imageFile)) {
                            Log.i("SyncTask", "Image filename outside of image folder: " + messageImage.getImageFilename());
                            return false;
                        }
                        Log.i("SyncTask", "Writing file");
                        return writeEncryptedFile(imageFile, mImageData);
                    }
                } else if (result.getInt("status") == 13) {
                    mRepository.setNetworkTimedout();
                    Log.i("SyncTask", "Connection timedout!");
                    AsyncSyncTask.this.cancel(true);
                } else if (result.getInt("status") == 21) {
                    mRepository.setNetwork(false, new Date(), 21);
                    Log.i("SyncTask", "Connection not secure!");
                    AsyncSyncTask.this.cancel(true);
                } else if (result.getInt("status") == 27) {
                    mRepository.setNetwork(false, new Date(), 27);
                    Log.i("SyncTask", "Connection exception!");
                    AsyncSyncTask.this.cancel(true);
                } else {
                    Log.i("SyncTask", "Response status not OK");
                }
            } else {
                Log.i("SyncTask", "Unable to download image from URL");
            }
        } catch (Exception e) {
            Log.e("SyncTask", "Error while downloading location image", e);
        }
        return false;
    }

    /**
     * Throws IOException when a canonical path cannot be resolved; callers handle it in their own
     * catch blocks.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        // A separator is appended before the prefix test, so for base "/x/reports" the path
        // "/x/reports2/a.jpg" is rejected. Canonical paths resolve ".." and symbolic links before
        // the comparison.
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private boolean cleanupObjectReportImages(Database database) {
        final ObjectReportImageDatasource objectReportImageDatasource = new ObjectReportImageDatasource(database);

        try {
            final String storagePath = Helper.imagePath(mContext, "sintomcache/reports/");
            File dir = new File(storagePath);
            if (!dir.exists() || !dir.isDirectory()) {
                return true;
            }

            // Only image files whose rows have status 0 and are not cached are deleted; the
            // database rows are left as they are. A missing folder counts as success, and any
            // exception returns false.
            List<ObjectReportImage> cache = objectReportImageDatasource.getObjectReportImagesByStatusAndCache(0L, false);
            if (cache != null) {
                int i = 0;
                while (i < cache.size()) {
                    ObjectReportImage objectReportImage = cache.get(i);
                    File f = new File(storagePath + objectReportImage.getImageFilename());
                    // Only files whose canonical path lies inside the report folder are deleted.
                    if (isInsideFolder(dir, f) && f.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            Log.e("SyncTask", e.getMessage(), e);
            return false;
        }

        return true;
    }

    private int syncPlanningPackages(String authToken, SyncQueue syncQueueItem, Database database) {
        String lastPlanningSync = "";
        try {
            JSONObject jsonObjectUploadData = new JSONObject(syncQueueItem.getJsonObject());
            lastPlanningSync = jsonObjectUploadData.getString("last_planning_sync");
        } catch (JSONException je) {
            Log.e("SyncTask", "Exception while getting last planning sync date: ", je);
        }

        final String lastSyncDateText = lastPlanningSync.isEmpty() ? "0" : lastPlanningSync;
        String url = "https://staging.service.example/android/" + "requestsyncplanning/" + "-" + "/" + lastSyncDateText + "/";
        Log.i("SyncTask", "Partial sync URL: " + url);
        try {
            DataLoader dl = new DataLoader(authToken);
            JSONObject jsonData = dl.load(url);

            Log.i("SyncTask", "Finished downloading data");

            if (jsonData != null) {
                // A single response serves every planning package, so the status is the same on
                // each pass. With status 1, each package takes its part from the same data node.
                for (String packageName : planningPackages) {
                    Step(packageMap.get(packageName));
                    int status = jsonData.getInt("status");
                    if (status == 1) {

                        if (jsonData.has("data")) {
                            JSONObject jsonNodeData = jsonData.getJSONObject("data");
                            processPartialSyncData(packageName, jsonNodeData, lastPlanningSync, false, database.getDatabase(), database);
                        }
                    } else {
                        // Status 7 for activeround clears the stored round ids to -1 on a first
                        // sync. If a round id above zero is still set, that round is then stopped.
                        if (status == 7 && Objects.equals(packageName, "activeround")) {
                            if (isFirstSync) {
                                mRepository.setCurrentRoundId(-1);
                                mRepository.setCurrentInternalRoundId(-1L);
                                mRepository.setCurrentRoundTypeId(-1);
                                mRepository.storeRoundParameters();
                            }
                            if (mRepository.getCurrentRoundId() > 0) {
                                mRepository.performServerSideRondeStop();
                            }
                        } else if (status == 7 && Objects.equals(packageName, "activeshift")) {
                            checkAndStopShift();
                        } else {
                            // Any status other than 1 ends the planning sync and is returned,
                            // except status 7 for activeround or activeshift.
                            return status;
                        }
                    }
                }
            } else {
                Log.i("SyncTask", "no response while loading plannings");
            }
        } catch (Exception jE) {
            String msg =  jE.getMessage() == null ? "Load data failed " : jE.getMessage();
            Log.e("SyncTask", msg, jE);
        }

        return 1;
    }

    /**
     * With an empty syncDate, "0" is sent, and every package is fetched page by page from index 0.
     */
    private void downloadPartialSyncPackages(String authToken, String syncDate, boolean doFirstSync) {
        String urlLastSync;

        final Database database = mRepository.getDatabase();
        SQLiteDatabase db = database.getDatabase();

        if (doFirstSync) {
            Log.i("SyncTask", "Dropping existing data");
            // On a first sync, all local data is dropped and the round ids are reset to -1 before
            // any package is downloaded. If the sync is then cancelled, the database stays partly
            // filled.
            database.dropAllData(false);
            mRepository.setCurrentInternalRoundId(-1L);
            mRepository.setCurrentRoundId(-1);
            mRepository.setCurrentPlannedRoundId(-1L);
        }

        int packageIndex;
        boolean cont;

        for (String packageName : packages) {
            if (isCancelled()) {
                Log.i("SyncTask", "Sync cancelled");
                break;
            }
            Step(packageMap.get(packageName));
            packageIndex = 0;
            cont = true;
            // keep requesting pages of this package until the server reports the last one
            while (cont) {
                Log.d("SyncTask", "urlLastSync: " + syncDate);
                urlLastSync = syncDate.isEmpty() ? "0" : syncDate;
                String url = "https://staging.service.example/android/" + "requestsync/" + "-" + "/" + urlLastSync + "/" + packageName + "/" + packageIndex;

                Log.i("SyncTask", "Partial sync URL: " + url);
                try {
                    DataLoader dl = new DataLoader(authToken);
                    JSONObject jsonData = dl.load(url);

                    Log.i("SyncTask", "Finished downloading data");

                    if (jsonData != null) {
                        int status = jsonData.getInt("status");
                        if (status == 1) {
                            mRepository.setNetwork(true, new Date(), 1);

                            if (jsonData.has("data")) {
                                JSONObject jsonNodeData = jsonData.getJSONObject("data");

                                processPartialSyncData(packageName, jsonNodeData, syncDate, doFirstSync, db, database);

                                // Another page is requested only while both keys are present and
                                // packageindex is below packagecount. For example, packageindex 2
                                // with packagecount 3 asks for one more page, and 3 of 3 stops.
                                // The page number sent is counted here, not taken from the server.
                                if (jsonNodeData.has("packageindex") && jsonNodeData.has("packagecount") && jsonNodeData.getInt("packageindex") < jsonNodeData.getInt("packagecount")) {
                                    cont = true;
                                } else {
                                    cont = false;
                                }
                                packageIndex++;
                            } else {
                                cont = false;
                            }
                        } else if (status == 7 && Objects.equals(packageName, "activeround")) {
                            mRepository.setNetwork(true, new Date(), 1);
                            if (isFirstSync) {
                                mRepository.setCurrentRoundId(-1);
                                mRepository.setCurrentInternalRoundId(-1L);
                                mRepository.setCurrentRoundTypeId(-1);
                                mRepository.storeRoundParameters();
                            }
                            if (mRepository.getCurrentRoundId() > 0) {
                                mRepository.performServerSideRondeStop();
                            }
                            cont = false;
                        } else if (status == 7 && Objects.equals(packageName, "activeshift")) {
                            checkAndStopShift();
                            cont = false;
                        } else if (status == 16) {
                            mRepository.setNetwork(true, new Date(), 1);
                            mRepository.performServerSideRondeStop("", 11);
                            AsyncSyncTask.this.cancel(true);
                            cont = false;
                        } else if (status == 13) {
                            mRepository.setNetworkTimedout();
                            AsyncSyncTask.this.cancel(true);
                            cont = true;
                        } else if (status == 21) {
                            mRepository.setNetwork(false, new Date(), 21);
                            AsyncSyncTask.this.cancel(true);
                            cont = true;
                        } else if (status == 27) {
                            mRepository.setNetwork(false, new Date(), 27);
                            AsyncSyncTask.this.cancel(true);
                            cont = true;
                        } else if (status == 4) {
                            mRepository.setNetwork(true, new Date(), 1);
                            mRepository.performServerSideRondeStop("", 16);
                            AsyncSyncTask.this.cancel(true);
                            cont = false;
                        } else if (status == 26) {
                            mRepository.setNetwork(true, new Date(), 1);
                            mRepository.performServerSideRondeStop("", 17);
                            AsyncSyncTask.this.cancel(true);
                            cont = false;
                        } else if (status == 2) {
                            mRepository.setNetwork(false, new Date(), 2);
                            AsyncSyncTask.this.cancel(true);
                            cont = true;
                        } else {
                            cont = false;
                        }
                    } else {
                        Log.i("SyncTask", "no response while loading syncpackage: " + packageName);
                        cont = false;
                    }
                } catch (Exception jE) {
                    String msg =  jE.getMessage() == null ? "Load data failed " : jE.getMessage();
                    Log.e("SyncTask", msg, jE);
                    cont = false;
                }

                // This check is what ends the page loop for statuses 13, 21, 27 and 2: they leave
                // cont true but cancel the task, so without it the same page would be requested
                // again.
                if (isCancelled()) {
                    break;
                }
            }
        }

        // Images are skipped after a cancel. With the wifi-only setting on, they are fetched only
        // over Wi-Fi or Ethernet; with it off, they are fetched on any network.
        if (!isCancelled()) {
            boolean connectedViaWifi = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            connectedViaWifi = true;
                        }
                    }
                }
            }
            // A config value of 1 means wifi-only; any other value allows downloads on any
            // connection.
            mWifiOnly = Config.getInstance(mContext.getApplicationContext()).getUserDownloadImagesWifiOnly() == 1;
            Step("Images");
            if (mWifiOnly && connectedViaWifi) {
                Log.i("SyncTask", "DOWNLOAD IMAGES FOR WIFI");
                checkDownloads(authToken);
            } else if (!mWifiOnly) {
                Log.i("SyncTask", "DOWNLOAD IMAGES FOR ALWAYS");
                checkDownloads(authToken);
            }
        }
        Step("Finised");
    }

    private void processSyncParameters(JSONObject jsonNodeData) {
        if (jsonNodeData == null) {
            return;
        }
        if (!jsonNodeData.has("parameters")) {
            return;
        }

        try {
            JSONArray paramArray = jsonNodeData.getJSONArray("parameters");
            if (paramArray == null) {
                return;
            }
            for (int i = 0; i < paramArray.length(); i++) {
                SubStep(paramArray.length());
                JSONObject jsonParam = paramArray.getJSONObject(i);

                // optString returns an empty string for a missing key, so entries without a name
                // or value never match.
                if (jsonParam.optString("name").equals("terminate")) {
                    if (jsonParam.optString("value").equals("1")) {
                        Log.i("SyncTask", "Terminate application");

                    }
                }
            }
        } catch (JSONException je) {
            Log.e("SyncTask", je.getMessage(), je);
        }
    }

    /**
     * Applies coding type inserts and deletes inside one database transaction.
     */
    private void processSyncCodingTypes(JSONObject jsonNodeData, boolean doFirstSync, SQLiteDatabase db, Database database) {
        if (jsonNodeData == null) {
            return;
        }
        if (!jsonNodeData.has("codingtypes")) {
            return;
        }

        try {
            JSONArray codingTypesArray = jsonNodeData.getJSONArray("codingtypes");
            if (codingTypesArray == null) {
                return;
            }

            db.beginTransaction();

            Log.i("SyncTask", codingTypesArray.length() + " codingTypes");
            final CodingTypesDatasource codingTypesDatasource = new CodingTypesDatasource(database);
            int i = 0;
            while (i < codingTypesArray.length()) {
                SubStep(codingTypesArray.length());
                JSONObject jsonCodingType = codingTypesArray.getJSONObject(i);
                // A status above zero inserts the coding type, and a missing status reads as 0
                // through optInt, so that row is deleted by id. During a first sync, insertItem
                // gets false as its second argument.
                if (jsonCodingType.optInt("status") > 0) {
                    CodingTypes codingTypes = new CodingTypes();
                    codingTypes.setId(jsonCodingType.optInt("id"));
                    codingTypes.setCodingTable(jsonCodingType.optString("coding_table"));
                    codingTypes.setCodingType(jsonCodingType.optString("coding_type"));
                    codingTypes.setDescription(jsonCodingType.optString("description"));
                    codingTypes.setStatus(jsonCodingType.optInt("status"));
                    codingTypesDatasource.insertItem(codingTypes, !doFirstSync);
                } else {
                    codingTypesDatasource.deleteItem(jsonCodingType.optInt("id"));
                }
                i++;
            }

            // This is only reached when every coding type was handled. A JSONException part way
            // skips it, so endTransaction drops the inserts and deletes made so far in this batch.
            db.setTransactionSuccessful();
        } catch (JSONException je) {
            Log.e("SyncTask", je.getMessage());
        } finally {
            db.endTransaction();
        }
    }
}
