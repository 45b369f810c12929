/*
 * Mirrors each log call to Android's logcat and appends a timestamped line to a text file. init
 * must run first: it prunes the log folder and picks per-session file names for the general, user
 * and parking logs. Until then the static File fields are null and only logcat receives messages.
 * The level methods i, d, e, v and w write to the general file, u to the user file and h to the
 * parking file, all through the four-argument write.
 */
package de.dallatix.gps.mde.tools;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;

public class Logger {

    private static File log = null;
    private static File userlog = null;
    private static File handyparkLog = null;

    public static File getCurrentFile() {
        return log;
    }

    /**
     * mkdir creates only the last directory, so the parent of path must already exist; calling
     * init again starts new files stamped with the current time.
     */
    public static void init(Context context, File path) {

        path.mkdir();

        // Delete log files older than 90 days
        Calendar cal = Calendar.getInstance();
        // Every file in the folder, not only log files, is deleted once its last-modified time is
        // more than 90 days before now.
        cal.add(Calendar.DATE, -90);

        File[] files = path.listFiles();
        if(files != null) {
            for(File f : files) {
                Date d = new Date(f.lastModified());
                if(d.before(cal.getTime())) f.delete();
            }
        }

        Calendar c = Calendar.getInstance();
        Date date = c.getTime();

        // Names follow serial_ddMMyy_kkmmss_ plus a suffix, so each session gets its own files;
        // two inits within the same second get the same names and append to the same files.
        String name = Consts.getSerial(context) + "_" + DateFormat.format("ddMMyy", date) + "_" + DateFormat.format("kkmmss", date) + "_";

        log = new File(path, name + "log.txt");
        userlog = new File(path, name + "user.txt");
        // The parking log is not created here; FileWriter in append mode creates it on the first h
        // call.
        handyparkLog = new File(path, name + "handyparken.txt");

        try {
            log.createNewFile();
            userlog.createNewFile();
            Logger.i("Logger", "MDE v1.17.8.a2dfcc23 (11708) on API " + android.os.Build.VERSION.SDK_INT + " log start at " + log.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing to release, because each write opens and closes its own FileWriter.
     */
    public static void close() {
    }

    public static int i(String tag, String msg) {
        write("INFO", tag, msg);
        return Log.i(tag, msg);
    }

    public static int d(String tag, String msg) {
        write("DEBUG", tag, msg);
        return Log.d(tag, msg);
    }

    public static int e(String tag, String msg) {
        write("ERROR", tag, msg);
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Exception e) {
        write("ERROR", tag, msg, e);
        return Log.e(tag, msg, e);
    }

    public static int e(String tag, String msg, Throwable tr) {
        write("ERROR", tag, msg, tr);
        return Log.e(tag, msg, tr);
    }

    public static int v(String tag, String msg) {
        write("VERBOSE", tag, msg);
        return Log.v(tag, msg);
    }

    public static int w(String tag, String msg) {
        write("WARN", tag, msg);
        return Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Exception e) {
        write("WARN", tag, msg, e);
        return Log.w(tag, msg, e);
    }

    /* User actions, written to the separate user log: */
    public static int u(String tag, String msg) {
        write(userlog, "USER", tag, msg);
        return Log.v(tag, msg);
    }

    public static int h(String tag, String msg) {
        write(handyparkLog, "HANDYPARKEN", tag, msg);
        return Log.d(tag, msg);
    }

    /**
     * The stack trace follows a CRLF inside the same message, so the file entry spans several
     * lines, while logcat receives the Throwable separately.
     */
    private static void write(String level, String tag, String msg, Exception tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        write(level, tag, msg + "\r\n" + sw.toString());
    }

    private static void write(String level, String tag, String msg, Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        write(level, tag, msg + "\r\n" + sw.toString());
    }

    private static void write(String level, String tag, String msg) {
        write(log, level, tag, msg);
    }

    private static void write(File file, String level, String tag, String msg) {

        if(file == null) return;

        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        // Gives lines such as "[dd.MM.yy - kk:mm:ss | INFO] Logger: message", using the current
        // local time.
        msg = "[" + DateFormat.format("dd.MM.yy", date) + " - " + DateFormat.format("kk:mm:ss", date) + " | " + level + "] " + tag + ": " + msg;

        // Append mode keeps earlier lines, and the file is closed after each line; an IOException
        // is only printed and never reaches the caller.
        try (FileWriter wr = new FileWriter(file, true)) {
            wr.write(msg + "\r\n");
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }
}
