/*
 * Collects device, app and user details into the static fields of IM, installs
 * DefaultExceptionHandler as the process-wide default, and uploads crash files left by earlier
 * runs. register fills the fields and scans the files directory, then starts a thread that
 * installs the handler and calls submitStackTraces, which reuses the scanned list and clears it
 * when done. registerUserInfo, updateActiveFragment and updateCurrentActivity only change IM
 * fields, so they affect only what is written for crashes that happen after they run. Each file is
 * sent as a form-encoded HTTPS POST and deleted only on a 2xx reply.
 */
package com.fenvelio.sintom.lib.trace;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.lib.utils.RelaxedSSLContext;
import com.fenvelio.sintom.tools.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ExceptionHandler {
    public static String TAG = ExceptionHandler.class.getName();

    /**
     * Result of the last directory scan, shared between the thread calling register and the upload
     * thread; submitStackTraces resets it to null when its pass ends.
     */
    private static volatile String[] mStacktraceFileList;

    /**
     * Register default exception handler. This can be called from any activity.
     * @param pContext context used to read package and device info
     * @return true if there is an existing stacktrace found that can be sent to the trace server
     */
    public static boolean register(Context pContext) {
        Log.i(TAG, "Registering default exception handler");
        boolean retval = false;
        PackageManager pm = pContext.getPackageManager();
        PackageInfo pi;

        // Version info
        try {
            // If the package lookup throws, every field set in this block keeps its earlier value,
            // including FILES_PATH, which the crash writer and the scan below both build paths
            // from; FILES_PATH must therefore be set before the scan runs.
            pi = pm.getPackageInfo(pContext.getPackageName(), 0);
            IM.APP_VERSION = pi.versionName;
            IM.APP_VERSION_CODE = Integer.toString(pi.versionCode);
            IM.APP_PACKAGE = pi.packageName;
            IM.FILES_PATH = pContext.getFilesDir().getAbsolutePath();
            IM.PHONE_MODEL = Build.MODEL;
            IM.ANDROID_VERSION = Build.VERSION.RELEASE;
            IM.ANDROID_SSAID = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "TRACE_VERSION: " + IM.TRACE_VERSION);
        Log.d(TAG, "APP_VERSION: " + IM.APP_VERSION);
        Log.d(TAG, "APP_PACKAGE: " + IM.APP_PACKAGE);
        Log.d(TAG, "FILES_PATH: " + IM.FILES_PATH);
        Log.d(TAG, "TRACE URL: " + IM.TRACE_URL);
        // Search for traces
        if (searchForStacktraces().length > 0) {
            retval = true;
        }

        // Now submit stacktraces, if any
        new Thread() {
            @Override
            public void run() {
                // Runs on the new thread, so register returns before the handler is installed or
                // any upload finishes. If a DefaultExceptionHandler is already the default it is
                // kept rather than wrapped again, since nesting two would write each crash to two
                // files.
                Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
                if (currentHandler != null) {
                    Log.d(TAG, "Current handler class = " + currentHandler.getClass().getName());
                }
                // don't register again if already registered
                if (!(currentHandler instanceof DefaultExceptionHandler)) {
                    // Register default exceptions handler
                    Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
                }
                // Called whether or not a new handler was installed; because submitStackTraces is
                // synchronized, passes started by repeated register calls run one after another.
                submitStackTraces();
            }
        }.start();

        return retval;
    }

    public static void register(Context pContext, String pTraceUrl) {
        Log.i(TAG, "Registering default exception handler: " + pTraceUrl);
        // Set before delegating so the upload thread started by register already posts to this
        // address.
        IM.TRACE_URL = pTraceUrl;
        register(pContext);
    }


    public static void registerUserInfo(Config pConfig) {
        // Only crash files written after this call carry these values; files already on disk keep
        // the header they were written with. The device id is stored as its decimal text.
        IM.SINTOM_CLIENT_ID = pConfig.getUserCode();
        IM.SINTOM_USER_ID = pConfig.getUserName();
        IM.SINTOM_DEVICE_ID = Integer.toString(pConfig.getDeviceId());
    }

    public static void updateActiveFragment (int value) {
        // Either way PREVIOUS_FRAGMENT ends up holding the value ACTIVE_FRAGMENT had before the
        // call; the check only skips an assignment that would change nothing. Example: active "3",
        // previous "2", then updateActiveFragment(5) gives previous "3" and active "5".
        if (!IM.PREVIOUS_FRAGMENT.equals(IM.ACTIVE_FRAGMENT)) {
            IM.PREVIOUS_FRAGMENT = IM.ACTIVE_FRAGMENT;
        }
        IM.ACTIVE_FRAGMENT = String.valueOf(value);
    }

    public static void updateCurrentActivity (String simpleName, boolean inBackground) {
        // Moving to a different activity name resets both fragment fields to "unknown", so
        // fragment history never spans two activities. Calling again with the same name only
        // updates the background flag, stored as the text "true" or "false".
        if (!IM.CURRENT_ACTIVITY.equals(simpleName)) {
            IM.PREVIOUS_FRAGMENT = "unknown";
            IM.ACTIVE_FRAGMENT = "unknown";
            IM.CURRENT_ACTIVITY = simpleName;
        }
        IM.IN_BACKGROUND = inBackground ? "true" : "false";
    }

    private static String[] searchForStacktraces() {
        // A non-empty list is cached until an upload pass ends, so callers must check that each
        // file still exists. An empty or null list triggers a fresh scan.
        if (mStacktraceFileList != null && mStacktraceFileList.length > 0) {
            return mStacktraceFileList;
        }
        // Try to create the files folder if it doesn't exist
        File dir = new File(IM.FILES_PATH + "/");
        // The result of mkdir is ignored; when the directory already exists nothing changes and
        // the listing below proceeds.
        dir.mkdir();
        // Filter for ".stacktrace" files
        FilenameFilter filter = new FilenameFilter() {
             public boolean accept(File dir, String name) {
                 // Matches the names DefaultExceptionHandler writes; the list holds bare file
                 // names, not paths, so callers prefix FILES_PATH.
                 return name.endsWith(".stacktrace");
             }
        };
        // File.list returns null when the path is not a readable directory, and that null is
        // cached and returned as it is.
        mStacktraceFileList = dir.list(filter);
        return mStacktraceFileList;
    }

    /**
     * Look into the files folder to see if there are any "*.stacktrace" files.
     * If any are present, submit them to the trace server.
     */
    private static synchronized void submitStackTraces() {
        try {
            Log.d(TAG, "Searching for exceptions in: " + IM.FILES_PATH);
            // When called from register's thread this is the list cached there, so an entry may
            // already have been deleted by an earlier pass; the exists check below skips such
            // entries.
            String[] list = searchForStacktraces();
            if (list != null && list.length > 0) {
                Log.d(TAG, "Found " + list.length + " stacktrace(s)");
                for (String file : list) {
                    // We have found a stacktrace.
                    String filePath = IM.FILES_PATH + "/" + file;
                    // For a name like "2.4 - 517.stacktrace" this yields "2.4 " with its trailing
                    // space; the value is only logged.
                    String packageVersionName = file.split("-")[0];
                    Log.d(TAG, "Stacktrace in file " + filePath + " belongs to version " + packageVersionName);
                    File target = new File(filePath);
                    if (target.exists()) {
                        String androidSsaid = null;
                        String androidVersion = null;
                        String packageVersionCode = null;
                        String appVersion = null;
                        String phoneModel = null;
                        String sintomClientId = null;
                        String sintomUserId = null;
                        String sintomDeviceId = null;
                        String timeStamp = null;
                        String currentActivity = null;
                        String inBackground = null;
                        String activeFragment = null;
                        String previousFragment = null;

                        StringBuilder stacktrace = new StringBuilder();
                        String line = "";
                        BufferedReader buf = new BufferedReader(new FileReader(filePath));
                        try {
                        // Lines are assigned by position: the first thirteen fill the header
                        // fields in the order DefaultExceptionHandler wrote them, and every later
                        // line belongs to the trace. An empty line is not null, so it still fills
                        // a field.
                        while ((line = buf.readLine()) != null) {
                            if (androidVersion == null) {
                                androidVersion = line;
                            } else if (appVersion == null) {
                                // sent as the version name
                                appVersion = line;
                            } else if (packageVersionCode == null) {
                                packageVersionCode = line;
                            } else if (phoneModel == null) {
                                phoneModel = line;
                            } else if (androidSsaid == null) {
                                androidSsaid = line;
                            } else if (sintomClientId == null) {
                                sintomClientId = line;
                            } else if (sintomUserId == null) {
                                sintomUserId = line;
                            } else if (sintomDeviceId == null) {
                                sintomDeviceId = line;
                            } else if (timeStamp == null) {
                                timeStamp = line;
                            } else if (currentActivity == null) {
                                currentActivity = line;
                            } else if (inBackground == null) {
                                inBackground = line;
                            } else if (activeFragment == null) {
                                activeFragment = line;
                            } else if (previousFragment == null) {
                                previousFragment = line;
                            } else {
                                // Rejoined with the platform separator so the uploaded trace keeps
                                // one frame per line.
                                stacktrace.append(line);
                                stacktrace.append(System.lineSeparator());
                            }
                        }
                        } finally {
                            buf.close();
                        }
                        String mytrace = stacktrace.toString();
                        Log.d(TAG, "Transmitting stacktrace");

                        HttpsURLConnection urlRequest = DataLoader.getHttpsUrlConnection(IM.TRACE_URL);
                        try {
                        // Only query parameters are set, so getEncodedQuery below yields just the
                        // percent-encoded pairs, like package_name=...&stacktrace=..., which
                        // become the POST body. package_name is the one value taken from the
                        // running app rather than from the file.
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("package_name", IM.APP_PACKAGE)
                                .appendQueryParameter("package_version_name", appVersion)
                                .appendQueryParameter("package_version_code", packageVersionCode)
                                .appendQueryParameter("phone_model", phoneModel)
                                .appendQueryParameter("android_id", androidSsaid)
                                .appendQueryParameter("android_version", androidVersion)
                                .appendQueryParameter("sintom_client_id", sintomClientId)
                                .appendQueryParameter("sintom_user_id", sintomUserId)
                                .appendQueryParameter("sintom_device_id", sintomDeviceId)
                                .appendQueryParameter("timestamp", timeStamp)
                                .appendQueryParameter("current_activity", currentActivity)
                                .appendQueryParameter("in_background", inBackground)
                                .appendQueryParameter("active_fragment", activeFragment)
                                .appendQueryParameter("previous_fragment", previousFragment)
                                .appendQueryParameter("stacktrace", mytrace);
                        String query = builder.build().getEncodedQuery();

                        if (Objects.equals("staging", "local")) {
                            try {
                                SSLSocketFactory sslFactory = RelaxedSSLContext.getInstance().getSocketFactory();
                                urlRequest.setSSLSocketFactory(sslFactory);
                            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                            urlRequest.setHostnameVerifier(RelaxedSSLContext.allHostsValid);
                        }
                        // Output must be enabled before getOutputStream is called; the body is
                        // written as UTF-8 and the streams are closed before the response code is
                        // read.
                        urlRequest.setRequestMethod("POST");
                        urlRequest.setDoOutput(true);

                        OutputStream os = urlRequest.getOutputStream();
                        BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                        osw.write(query);
                        osw.flush();
                        osw.close();
                        os.close();

                        urlRequest.connect();
                        // The file is deleted only when a success response code arrives.
                        // An exception anywhere in the loop stops the remaining files and leaves
                        // them for the next run.
                        int responseCode = urlRequest.getResponseCode();
                        Log.i(TAG, "Responsecode: " + responseCode);
                        // Delete the stacktrace file
                        if (responseCode >= 200 && responseCode < 300) {
                            target.delete();
                        }
                        } finally {
                            // Runs even when writing the body or reading the response throws,
                            // after which the exception leaves the loop through the outer catch.
                            urlRequest.disconnect();
                        }
                    } else {
                        Log.d(TAG, "File " + filePath + " not found, skip...");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
        // Cleared after every pass, including one that threw, so the next scan reads the directory
        // afresh instead of returning names that were just deleted.
        mStacktraceFileList = null;
    }


}
