package com.zallatia.android.audiojack.tools;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log: Android's log, plus a text file while one is open. Info lines reach Android's log only
 * in verbose mode; the file gets every line.
 */
public class UMLog
{
    private static boolean verbose = false;
    private static PrintWriter file = null;

    public static void setEnableVerbose(boolean enable)
    {
        verbose = enable;
    }

    public static void i(String tag, String msg)
    {
        if (verbose) Log.i(tag, msg);
        toFile("I", tag, msg);
    }

    public static void w(String tag, String msg)
    {
        Log.w(tag, msg);
        toFile("W", tag, msg);
    }

    /**
     * Opens (appending) the file prefix + time + ".txt" in dir; the file open before is closed.
     */
    public static synchronized void open(File dir, String prefix)
    {
        close();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try
        {
            file = new PrintWriter(new FileWriter(new File(dir, prefix + time + ".txt"), true), true);
        } catch (IOException e)
        {
            Log.w("UMLog", "cannot open log file: " + e);
        }
    }

    public static synchronized void close()
    {
        if (file != null) file.close();
        file = null;
    }

    /**
     * Deletes the files in dir whose names start with prefix.
     *
     * @return how many were deleted
     */
    public static int deleteLogs(File dir, String prefix)
    {
        int n = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return 0;
        for (File f : files)
            if (f.getName().startsWith(prefix) && f.delete()) n++;
        return n;
    }

    private static synchronized void toFile(String level, String tag, String msg)
    {
        if (file == null) return;
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        file.println(time + " " + level + "/" + tag + ": " + msg);
    }
}
