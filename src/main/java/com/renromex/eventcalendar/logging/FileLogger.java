/*
 * Writes timestamped log lines to a file on external storage and passes each message on to
 * Crashlytics. initialize must run first: it reads the storage state and, only when storage is
 * mounted read-write, creates the log file and records its path through EventUtils. Until logFile
 * is set, messages still reach Crashlytics but no file. Every public log method ends in logDebug
 * or logError, which append a line through writeLine and then send the text to Crashlytics; errors
 * also pass along the throwable.
 */
package com.renromex.eventcalendar.logging;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.renromex.eventcalendar.util.EventUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileLogger {
    /**
     * Null until createLogFile runs; writeLine treats null as no file logging and returns without
     * writing.
     */
    static File logFile;
    public static String logFileName = "er.log";
    static File logDirectory;

    static String storageState;
    /**
     * The hh and aa fields give a 12-hour clock with an AM or PM marker, in the device's default
     * locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", Locale.getDefault());

    static boolean sdCardReadable = false;
    static boolean sdCardWritable = false;

    public static void initialize(Context self) {
        logFileName = "er.log";

        storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // We can read and write the media
            sdCardWritable = true;
            sdCardReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            // We can only read the media
            sdCardReadable = true;
            sdCardWritable = false;
        } else {
            // We can neither read nor write
            sdCardWritable = false;
            sdCardReadable = false;
        }
        // Only the MEDIA_MOUNTED branch sets both flags, so read-only or absent storage leaves
        // logFile as it was before.
        if (sdCardReadable && sdCardWritable) {
            try {
                createLogFile();

            } catch (Exception e) {
                Log.e("ER_ERROR:---",
                        "Could not write file to SDCard" + e.getMessage());
            }
        }
        // logFile is assigned before the header is written, so its path is recorded even when
        // opening the file fails inside createLogFile.
        if (logFile!= null) {
            EventUtils.getInstance().setLogFilePath(self, logFile.getAbsolutePath());
        }

    }

    private static void createLogFile() {

        logDirectory = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/er");

        // Make sure the log directory exists.
        logDirectory.mkdirs();
        logFile = new File(logDirectory, logFileName);

        // Append a header to the log file
        FileOutputStream os;
        try {
            // Append mode keeps earlier entries, so every successful initialize adds another
            // header block to the same file.
            os = new FileOutputStream(logFile, true);
            PrintWriter pw = new PrintWriter(os);
            pw.println("ER Log");
            pw.println("------------");
            pw.flush();
            pw.close();
            os.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i("ERLog", "******* File not found. Did you" +
                    " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // synchronized like writeLine, which shares the formatter.
    public static synchronized String formatTimestamp(Calendar c) {
        return  dateFormat.format(c.getTime());
    }

    public static void logException(String tag, Exception e) {
        // A null exception gives an empty message text, and no throwable is sent to Crashlytics.
        logError(tag, "", e == null ? "": e.toString(), e);
    }
    public static void logException(String tag, String msg, Throwable e) {
        logThrowable(tag, msg, e);
    }
    public static void logThrowable(String tag,  String msg, Throwable e) {
        logError(tag, msg, e == null ? "": e.toString(), e);
    }
    public static void logInfo(String tag, String msg) {
        // Uses the debug path with an empty check field, so the file line reads "timestamp :  :
        // msg".
        logDebug(tag, "", msg);
    }
    public static void logMessage(String tag, String msg,  String s) {
        logDebug(tag, msg, s);
    }

    /**
     * Opens, writes and closes the file on each call, so no stream stays open between calls. The
     * class-level lock keeps lines from interleaving. Open or write failures are only printed to
     * logcat.
     */
    private static synchronized void writeLine(String check, String errorMessage) {
        FileOutputStream os;
        if (logFile != null) {
            try {
                String timestamp = dateFormat.format(
                        new Date(System.currentTimeMillis()));
                os = new FileOutputStream(logFile, true);
                PrintWriter pw = new PrintWriter(os);
                pw.append(timestamp + " : " + check + " : " + errorMessage + "\n");
                pw.flush();
                pw.close();
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.i("ERLog", "FileNotFoundException:" + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("ERLog", "IOException:" + e.toString());
            }
        }
    }

    private static void logDebug(String TAG, String check, String errorMessage) {

        writeLine(check, errorMessage);

        // The Crashlytics tag joins TAG and check with a colon; for example, TAG Main and check
        // filter become Main:filter.
        Crashlytics.log(Log.DEBUG, TAG + ":" + check, errorMessage);

    }
    private static void logError(String TAG, String check, String errorMessage, Throwable t) {

        writeLine(check, errorMessage);

        Crashlytics.log(Log.ERROR, TAG + ":" + check, errorMessage);
        // The text line above is always sent, and only a non-null throwable is reported in
        // addition.
        if (t != null) {
            Crashlytics.logException(t);
        }

    }



}
