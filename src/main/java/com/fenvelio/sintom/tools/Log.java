package com.fenvelio.sintom.tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Logging utility class for SinTom project
 * <p>
 * The class is basically a Wrapper for the {@link android.util.Log} class; it routes all logging messages at or above
 * the {@link #releaseModeConsoleLogLevel} field to the Android's console, and all messages at or above
 * the level defined in {@link #fileLogLevel} (and only if a path has been defined in {@link #setLogPath(String)}
 * as well) to a text file.
 * <p>
 * The message format is (text sent to the log file):
 * <pre>
 *  {@code YYYY-MM-DD HH:mm:ss|LogLevel|Tag|Loggermessage|ExceptionMessage}
 * </pre>
 */
public class Log {
    private static final boolean isInDebugMode = false;
    private static String logPath, logFile = null;
    private static int releaseModeConsoleLogLevel = android.util.Log.ASSERT + 1;
    private static int fileLogLevel = android.util.Log.ASSERT + 1;

    private Log() {
    }

    /**
     * To be used to define a Log file path
     * This is only useful if messages should be logged to a local file.
     * <p>
     *
     * @param logPath full path to the location of the Log file; it is assumed that the folder hierarchy already exists
     */
    public static void setLogPath(String logPath) {
        Log.logPath = logPath;
    }

    /**
     * Return the log file path already configured (only path!)
     *
     * @return the path to the log file if set - null otherwise
     */
    public static String getLogPath() {
        return logPath;
    }

    /**
     * @return the name of the current log file we are logging to
     */
    public static String logFileName() {
        return logFile;
    }

    /**
     * Resets the log file. The name of the log file is generated when the first log entry that needs to be written is processed/a log file path has been specified.
     * After that, until the next reset, there will be no other new log files generated.
     */
    public static void resetLog() {
        logFile = null;
    }

    /**
     * To define the console (Android log) logging level: only messages whose level is greater than or equal
     * to the given value are sent to the Android console; values greater than {@link android.util.Log#ASSERT} disable it totally.
     * <p>
     * This isn't a persistent setting.
     *
     * @param logLevel to decide what will be "allowed" to log to the console; it is suggested to use something between
     *                 {@link android.util.Log#VERBOSE Log.VERBOSE} and {@link android.util.Log#ASSERT Log.ASSERT}, higher values mean LOG LESS DATA
     */
    public static void setReleaseModeConsoleLogLevel(int logLevel) {
        releaseModeConsoleLogLevel = logLevel;
    }

    /**
     * This method set the log level of the applications for the logging file; values greater than {@link android.util.Log#ASSERT} will disable it totally!
     *
     * @param logLevel to decide what will be "allowed" to log to the file; it is suggested to use something between
     *                 {@link android.util.Log#VERBOSE Log.VERBOSE} and {@link android.util.Log#ASSERT Log.ASSERT}, higher values mean LOG LESS DATA
     */
    public static void setFileLogLevel(int logLevel) {
        fileLogLevel = logLevel;
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Here under are the full set of methods that allow logging messages just as you would do with Android's system class;
    // try to always use LAZY LOGGING (not using Java string concatenation when invoking log calls)
    //----------------------------------------------------------------------------------------------------------------------

    /**
     * Log a 'VERBOSE' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message
     * @param msg is the logging message to be printed
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int v(String tag, String msg) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.VERBOSE))
            result = android.util.Log.v(tag, msg);

        logToFile(android.util.Log.VERBOSE, tag, msg, null);

        return result;
    }

    /**
     * Log a 'VERBOSE' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed
     * @param tr  is an exception to print, may be null
     * @return the number of bytes written to the console, 0 if not logged there
     */

    public static int v(String tag, String msg, Throwable tr) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.VERBOSE))
            result = android.util.Log.v(tag, msg, tr);

        logToFile(android.util.Log.VERBOSE, tag, msg, tr);

        return result;
    }

    /**
     * Log a 'DEBUG' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int d(String tag, String msg) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.DEBUG))
            result = android.util.Log.d(tag, msg);

        logToFile(android.util.Log.DEBUG, tag, msg, null);

        return result;
    }

    /**
     * Log a 'DEBUG' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed<br>
     * @param tr  is an exception to print, may be null
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int d(String tag, String msg, Throwable tr) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.DEBUG))
            result = android.util.Log.d(tag, msg, tr);

        logToFile(android.util.Log.DEBUG, tag, msg, tr);

        return result;
    }

    /**
     * Log a 'INFO' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int i(String tag, String msg) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.INFO))
            result = android.util.Log.i(tag, msg);

        logToFile(android.util.Log.INFO, tag, msg, null);

        return result;
    }

    /**
     * Log a 'INFO' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed<br>
     * @param tr  is an exception to print, may be null
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int i(String tag, String msg, Throwable tr) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.INFO))
            result = android.util.Log.i(tag, msg, tr);

        logToFile(android.util.Log.INFO, tag, msg, tr);

        return result;
    }

    /**
     * Log a 'WARNING' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int w(String tag, String msg) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.WARN))
            result = android.util.Log.w(tag, msg);

        logToFile(android.util.Log.WARN, tag, msg, null);

        return result;
    }

    /**
     * Log a 'WARNING' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed<br>
     * @param tr  is an exception to print, may be null
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int w(String tag, String msg, Throwable tr) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.WARN))
            result = android.util.Log.w(tag, msg, tr);

        logToFile(android.util.Log.WARN, tag, msg, tr);

        return result;
    }

    /**
     * Log a 'WARNING' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param tr  is an exception to print, may be null
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int w(String tag, Throwable tr) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.WARN))
            result = android.util.Log.w(tag, tr);

        logToFile(android.util.Log.WARN, tag, "", tr);

        return result;
    }

    /**
     * Log a 'ERROR' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int e(String tag, String msg) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.ERROR))
            result = android.util.Log.e(tag, msg);

        //log this to file.

        logToFile(android.util.Log.ERROR, tag, msg, null);

        return result;
    }

    /**
     * Log a 'ERROR' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed<br>
     * @param tr  is an exception to print, may be null
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int e(String tag, String msg, Throwable tr) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.ERROR))
            result = android.util.Log.e(tag, msg, tr);

        //log this to file.

        logToFile(android.util.Log.ERROR, tag, msg, tr);

        return result;
    }

    /**
     * Log a 'ASSERT' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int wtf(String tag, String msg) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.ASSERT))
            result = android.util.Log.wtf(tag, msg);

        logToFile(android.util.Log.ASSERT, tag, msg, null);

        return result;
    }

    /**
     * Log a 'ASSERT' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param tr  is an exception to print, may be null
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int wtf(String tag, Throwable tr) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.ASSERT))
            result = android.util.Log.wtf(tag, tr);

        logToFile(android.util.Log.ASSERT, tag, "", tr);

        return result;
    }

    /**
     * Log a 'ASSERT' message to the Android console and to the text file, based on the configured log levels.
     *
     * @param tag is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg is the logging message to be printed<br>
     * @param tr  is an exception to print, may be null
     * @return the number of bytes written to the console, 0 if not logged there
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        int result = 0;

        if (consoleLoggingAllowed(android.util.Log.ASSERT))
            result = android.util.Log.wtf(tag, msg, tr);

        logToFile(android.util.Log.ASSERT, tag, msg, tr);

        return result;
    }

    /**
     * Tells whether a message of the given level may be sent to the Android console
     *
     * @param level for this specific log occurrence
     * @return true if the level is at or above the configured console log level
     */
    private static boolean consoleLoggingAllowed(int level) {
        return isInDebugMode || (!isInDebugMode && level >= releaseModeConsoleLogLevel);
    }

    /**
     * Tells whether a message of the given level may be written to the log file
     *
     * @param level for this specific log occurrence
     * @return true if the level is at or above the configured file log level
     */
    private static boolean fileLoggingAllowed(int level) {
        return level >= fileLogLevel;
    }

    /**
     * Really write the text to the file, FINALLY! : )
     *
     * @param level for this specific log occurrence
     * @param tag   is to identify the class from which the message has been invoked; nothing to do with the 'semantic' of the message<br>
     * @param msg   is the logging message to be printed<br>
     * @param tr    is an exception to print, may be null
     */
    private static void logToFile(int level, String tag, String msg, Throwable tr) {
        if (!fileLoggingAllowed(level))
            return;

        //check we have all required parameters for the parameter
        if (logPath == null || logPath.isEmpty())
            return;

        if (logFile == null || logFile.isEmpty())
            logFile = "appTM-" + Helper.dateToString("yyyy-MM-dd HH-mm-ss", new Date()) + ".log";    //log file MUST end with .log

        //date and time
        String line = Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()) + "|";
        switch (level) {
            case android.util.Log.VERBOSE: //spit out REALLY EXTENSIVE info, this should ppear only on internal release
                line += "VERBOSE";
                break;
            case android.util.Log.DEBUG: //must be along the sequence of a DEBUG/VERBOSE session
                line += "DEBUG";
                break;
            case android.util.Log.INFO: //ideally this should be applied in a standard/publicly released environment
                line += "INFO";
                break;
            case android.util.Log.WARN: //must appear only if something NOT AS EXPECTED happened, still not fatal
                line += "WARN";
                break;
            case android.util.Log.ERROR: //there started to be problems...
                line += "ERROR";
                break;
            case android.util.Log.ASSERT: //houston, we've got a problem!!
                line += "ASSERT";
                break;
            default:
                line += "UNKNOWN"; //should never show up in a output file
                break;
        }

        line += "|" + tag + "|" + msg + "|";
        //Add the message (if any) of the exception
        if (tr != null) line += tr.getMessage();

        try {
            File logHandle = new File(logPath + "/" + logFile);

            // if file doesn't exists, then create it
            if (!logHandle.exists())
                logHandle.createNewFile();

            //use buffer writer rather than pure FileWriter
            try (BufferedWriter bufW = new BufferedWriter(new FileWriter(logHandle, true))) {
                bufW.append(line);
                bufW.newLine();
            }
        } catch (IOException e) {
            android.util.Log.wtf("Sintom Logger", "Error writing logfile, filelogging disabled", e);

            //disable file logging to prevent recursive exception
            setFileLogLevel(android.util.Log.ASSERT + 1);
        }
    }
}
