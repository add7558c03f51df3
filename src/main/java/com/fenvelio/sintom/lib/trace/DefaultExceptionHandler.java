/*
 * Records an uncaught exception to a file before handing it to the handler that was the default
 * before this one. uncaughtException renders the stack trace, writes thirteen header lines taken
 * from the static fields of IM followed by the trace into the FILES_PATH directory, and then
 * forwards the same thread and throwable to the wrapped handler.
 * ExceptionHandler.submitStackTraces later reads these files back by line position, so the header
 * order here and the parse order there must stay the same.
 */
package com.fenvelio.sintom.lib.trace;

import com.fenvelio.sintom.tools.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Random;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UNHANDLED_EXCEPTION";

    /**
     * Every exception is forwarded to this handler after the file is written, so the earlier crash
     * behaviour still runs.
     */
    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    // constructor
    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        mDefaultExceptionHandler = pDefaultExceptionHandler;
    }

    /**
     * Write the unhandled exception with device and app info to a stacktrace file,
     * then pass it on to the previous handler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StringWriter result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            Random generator = new Random();
            // A value from 0 to 99998. It is the only part of the file name that differs between
            // crashes of one app version, as in "2.4 - 517.stacktrace".
            int random = generator.nextInt(99999);
            Date now = new Date();
            String time = now.toString();
            String filename = IM.APP_VERSION + " - " + random;
            Log.d(TAG," Writing unhandled exception to: " + IM.FILES_PATH + "/" + filename + ".stacktrace");
            BufferedWriter bos = new BufferedWriter(new FileWriter(IM.FILES_PATH + "/" + filename + ".stacktrace"));
            bos.write(IM.ANDROID_VERSION + "\n");
            bos.write(IM.APP_VERSION + "\n");
            bos.write(IM.APP_VERSION_CODE + "\n");
            bos.write(IM.PHONE_MODEL + "\n");
            bos.write(IM.ANDROID_SSAID + "\n");
            bos.write(IM.SINTOM_CLIENT_ID + "\n");
            bos.write(IM.SINTOM_USER_ID + "\n");
            bos.write(IM.SINTOM_DEVICE_ID + "\n");
            bos.write(time + "\n");
            bos.write(IM.CURRENT_ACTIVITY + "\n");
            bos.write(IM.IN_BACKGROUND + "\n");
            bos.write(IM.ACTIVE_FRAGMENT + "\n");
            bos.write(IM.PREVIOUS_FRAGMENT + "\n");
            bos.write(result.toString());
            bos.flush();
            bos.close();
            Log.d(TAG, result.toString());
        } catch (Exception ebos) {
            Log.e(TAG, ebos.getMessage(), ebos);
            ebos.printStackTrace();
        }

        // Reached whether or not the file was written, because the catch above only logs, so the
        // previous handler still sees every crash.
        mDefaultExceptionHandler.uncaughtException(t, e);
    }
}
