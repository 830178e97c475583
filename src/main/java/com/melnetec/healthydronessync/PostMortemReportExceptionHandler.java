package com.melnetec.healthydronessync;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes a crash report (app version and stack trace) to the app's files folder when an exception
 * is not caught, then hands the exception on to the handler that was installed before.
 */
public class PostMortemReportExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String REPORT_FILE = "postmortem.trace";

    private Activity mAct;
    private Thread.UncaughtExceptionHandler mDefaultUEH;

    public PostMortemReportExceptionHandler(Activity aAct) {
        mAct = aAct;
    }

    /**
     * Installs this handler as the default one and keeps the handler that was there.
     */
    public void initialize() {
        // The previous handler is kept before this one replaces it; it may be null.
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread aThread, Throwable aThrowable) {
        // The text "null" is written if the package lookup fails.
        String versionName = "null";
        try {
            versionName = String.valueOf(mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // FileWriter without append overwrites, so the file holds only the latest crash.
            PrintWriter report = new PrintWriter(new FileWriter(new File(mAct.getFilesDir(), REPORT_FILE)));
            report.println("App version: " + versionName);
            report.println("Thread: " + aThread.getName());
            aThrowable.printStackTrace(report);
            // Closing flushes the report; the previous handler may end the process right after.
            report.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If there was no previous handler, nothing else handles the exception.
        if (mDefaultUEH != null) {
            mDefaultUEH.uncaughtException(aThread, aThrowable);
        }
    }
}
