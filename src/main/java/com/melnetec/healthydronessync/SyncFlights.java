/*
 * Uploads flight-record text logs from three external-storage folders to a remote sync service,
 * one gzipped file per multipart request. onHandleIntent makes sure the cache folder exists, keeps
 * the intent and calls SyncNow, which runs the scan on a new thread and here waits for it. The
 * thread lists matching logs and skips any already marked uploaded in the "HDPref" preferences or
 * modified within the last 20 seconds. Each remaining log is compressed into the cache folder and
 * posted, and a success marks it uploaded. Shared static counters and the stored "banTime" link
 * runs: a failure stops the current pass and pauses uploads for a while, broadcasts report
 * progress, and the alarm is cancelled once nothing is left pending.
 */
package com.melnetec.healthydronessync;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * An {@link IntentService} subclass that uploads DJI flight logs on a separate
 * handler thread.
 */
public class SyncFlights extends IntentService {
    private static final String LOG_TAG = "ForegroundService";
    public static final String PATHPARAM = "pathparam";
    /**
     * Set to the external storage root plus "/HDSync" by onHandleIntent, or from the PATHPARAM
     * extra in onStartCommand2; SyncNow writes its compressed copies here.
     */
    public static String cacheFolder;
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    private static boolean StartedLoop= false;
    private static boolean RunningThread= false;
    public static boolean IS_SERVICE_RUNNING = false;

    public static String STARTFOREGROUND_ACTION = "action.startforeground";
    public static String STOPFOREGROUND_ACTION = "action.stopforeground";

    public static int CheckForFilesEvery = 60 * 5;
    public static int CheckForFilesEveryAcceleratedDefault = 30;
    public static int CheckForFilesEveryAccelerated = 0;
    /**
     * Set by the worker thread when it starts and cleared when it ends; while true, SyncNow starts
     * no new thread.
     */
    public static volatile boolean SyncNowIsRunning = false;
    /**
     * Both counters are reset at every SyncNow call: the first counts successful uploads for the
     * UI broadcasts, the second makes the file loop do nothing more after the first failure.
     */
    public static volatile int SyncNowRunCount = 0;
    public static volatile int SyncNowErrCount = 0;

    /**
     * Kept so SyncNow can pass it to MyWakefulReceiver.completeWakefulIntent when it finishes.
     */
    public Intent SyncFlightIntent;


    /**
     * IntentService uses this name for its worker thread.
     */
    public SyncFlights() {
        super("SyncFlights");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The folder must exist before gzipFile writes into it; mkdir creates only the last level,
        // and a failure is printed and ignored.
        cacheFolder = Environment.getExternalStorageDirectory()+"/HDSync";
        File folderName = new File(cacheFolder);

        try {
            if(!folderName.exists()){
                folderName.mkdir();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        SyncFlightIntent = intent;
        // Passing true makes SyncNow join the upload thread, so the work ends before
        // onHandleIntent returns.
        SyncNow(true);
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Needs a non-null intent with a non-null action, or getAction().equals throws. The start
     * action only replaces the cache path; the stop action leaves foreground and stops the
     * service.
     */
    public int onStartCommand2(Intent intent, int flags, int startId) {
        if (intent.getAction().equals(STARTFOREGROUND_ACTION)) {
            cacheFolder = intent.getStringExtra(PATHPARAM);
            if (StartedLoop == false) {
                StartedLoop = true;
            }
        } else if (intent.getAction().equals(STOPFOREGROUND_ACTION)) {
            StartedLoop = false;
            stopForeground(true);
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * An equal intent with request code 0 rebuilds a matching PendingIntent, which is what lets
     * AlarmManager.cancel find and drop the alarm aimed at MyWakefulReceiver.
     */
    public void cancelAlarm() {
        Intent intent = new Intent(this, MyWakefulReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Falls back to the text "null" when the package lookup fails, and String.valueOf also gives
     * "null" for a missing versionName; the result goes into the upload URL unencoded.
     */
    private String getAppVersionName(Context mContext) {
        String version = "null";
        try {
            String packageName = mContext.getPackageName();
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            version = String.valueOf(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    /**
     * The result type comes from the first array's component type, so at least one non-null array
     * is needed. Example: lengths 2 and 3 give a 5-slot array, the second copied at offset 2.
     */
    static <T> T[] joinArrayGeneric(T[]... arrays) {
        //Get Length of merged array
        int length =0;
        for(T[] array:arrays){
            length+=array.length;
        }
        //Create new array
        @SuppressWarnings("unchecked")
        T[] result = (T[])Array.newInstance(arrays[0].getClass().getComponentType(), length);

        //Copy elements from arrays to result
        int offset = 0;
        for(T[] array:arrays){
            System.arraycopy(array, 0, result ,offset, array.length);
            offset +=array.length;
        }
        return result;
    }


    /**
     * The counters are reset before the running check, so a call made during a run clears the
     * running thread's counts too. With JoinThread false the method returns at once while the
     * upload continues.
     */
    public void SyncNow(boolean JoinThread) {
        final Context ctx = getApplicationContext();
        final SharedPreferences prefs = getSharedPreferences("HDPref", MODE_PRIVATE);

        SyncNowRunCount = 0;
        SyncNowErrCount = 0;

        if (!SyncNowIsRunning) {
            // A log name from the merged list is later resolved against these folders in this same
            // order.
            final String path = Environment.getExternalStorageDirectory() + "/DJI/dji.pilot/FlightRecord/";
            final String path4 = Environment.getExternalStorageDirectory() + "/DJI/dji.go.v4/FlightRecord/";
            final String pathPilot = Environment.getExternalStorageDirectory() + "/DJI/com.dji.industry.pilot/FlightRecord/";
            Thread t = new Thread() {
                public void run() {
                    File[] file3;
                    int FilesNeedToBeSyncedLater = 0;
                    long Newest_Timestamp = 0;
                    SyncNowIsRunning = true;

                    // With connections not allowed, nothing is listed, and the thread only clears
                    // the running flag and exits.
                    String usertoken = prefs.getString("usertoken", "");
                    Boolean AuthAllowConnects = prefs.getBoolean("AuthAllowConnects", false);

                    if (AuthAllowConnects) {
                        File f = new File(path);
                        // The filter keeps names that begin with the fixed prefix (case-sensitive)
                        // and end in ".txt" in any case; listFiles gives null when the folder does
                        // not exist.
                        file3 = f.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                if (name.startsWith("DJIFlightRecord")) {
                                    return name.toLowerCase().endsWith(".txt");
                                } else {
                                    return false;
                                }
                            }
                        });

                        // ---
                        File f4 = new File(path4);
                        File[] file4 = f4.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                if (name.startsWith("DJIFlightRecord")) {
                                    return name.toLowerCase().endsWith(".txt");
                                } else {
                                    return false;
                                }
                            }
                        });

                        // ---
                        File fPilot = new File(pathPilot);
                        File[] filePilot = fPilot.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                if (name.startsWith("DJIFlightRecord")) {
                                    return name.toLowerCase().endsWith(".txt");
                                } else {
                                    return false;
                                }
                            }
                        });

                        // ---
                        File[] file = null;
                        // Null listings are dropped rather than merged. Example: the first folder
                        // is missing, the second has 2 logs and the third 1, so file ends as those
                        // 3 entries.
                        if ((file3 != null) && (file4 != null)) {
                            file = joinArrayGeneric(file3, file4);
                        } else if (file3 != null) {
                            file = file3;
                        } else if (file4 != null) {
                            file = file4;
                        }

                        // ---
                        if ((file != null) && (filePilot != null)) {
                            file = joinArrayGeneric(file, filePilot);
                        } else if (filePilot != null) {
                            file = filePilot;
                        }



                        if (file != null) {

                            // Seconds, to compare with lastModified divided by 1000.
                            long unixTime = System.currentTimeMillis() / 1000L;

                            // Milliseconds since the last failure; with no stored banTime this
                            // equals the current time, so the pause check passes.
                            long timeFromLastBan = System.currentTimeMillis() - prefs.getLong("banTime", 0);
                            Boolean gotAnyNewFiles = false;

                            // Uploads are paused for 10 minutes after a failure
                            if (timeFromLastBan > (10 * 60000)) {
                                // The loop goes over every entry, but after one error its body is
                                // skipped, so the rest wait for a later run.
                                for (int i = 0; i < file.length; i++) {
                                    if (SyncNowErrCount == 0) {
                                        long fileLastModified = file[i].lastModified() / 1000;
                                        if (fileLastModified > Newest_Timestamp) {
                                            Newest_Timestamp = fileLastModified;
                                        }

                                        // The uploaded flag is keyed by bare file name, so equal
                                        // names in two folders count as one log.
                                        Boolean flightAlreadyUploaded = prefs.getBoolean(file[i].getName(), false);
                                        if (flightAlreadyUploaded == false) {

                                            // A log changed within the last 20 seconds is taken to
                                            // be still written and is left for later.
                                            if (unixTime - fileLastModified > 20) {
                                                String charset = "UTF-8";

                                                // Find which DJI app folder holds the flight log file
                                                File uploadFile1 = new File(path + file[i].getName());
                                                if (!uploadFile1.exists()) {
                                                    uploadFile1 = new File(path4 + file[i].getName());
                                                }
                                                if (!uploadFile1.exists()) {
                                                    uploadFile1 = new File(pathPilot + file[i].getName());
                                                }

                                                File outputDir = new File(cacheFolder);
                                                File compressedFile1 = new File(outputDir.toString() + "/" + file[i].getName() + ".gz");
                                                // An existing archive is reused unless it is older
                                                // than 12 hours (43200 s); one made 13 hours ago is
                                                // deleted and rebuilt from the current log.
                                                if (compressedFile1.exists()) {
                                                    long fileModified = compressedFile1.lastModified() / 1000;
                                                    if (unixTime - fileModified > (60 * 60 * 12)) {
                                                        compressedFile1.delete();
                                                        gzipFile(uploadFile1.toString(), compressedFile1.toString());
                                                    }
                                                } else {
                                                    gzipFile(uploadFile1.toString(), compressedFile1.toString());
                                                }


                                                String appversion = getAppVersionName(ctx);

                                                // Only the token is URI-encoded; the version is
                                                // appended as is.
                                                String requestURL = "https://sync-service.example/upload-api-syncapp?usertoken=" + Uri.encode(usertoken) + "&appver=" + appversion;

                                                try {
                                                    MultipartUtility multipart = new MultipartUtility(requestURL, charset);

                                                    multipart.addHeaderField("User-Agent", "HD Sync Android Airdata 1.0");
                                                    multipart.addFilePart("file", compressedFile1);

                                                    List<String> response = multipart.finish();

                                                    // The archive is removed after any completed
                                                    // request, success or not, so a retry compresses the
                                                    // log again.
                                                    compressedFile1.delete();

                                                    for (String line : response) {
                                                    }



                                                    // Treats the upload as successful only when the last
                                                    // response line contains "SUCCESS". An empty
                                                    // response counts as a failure.
                                                    String lastline = response.isEmpty() ? "" : response.get(response.size() - 1);
                                                    if (lastline.contains("SUCCESS")) {
                                                        compressedFile1.delete();

                                                        SyncNowRunCount++;
                                                        Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction("com.melnetec.UpdateSyncNowButton");
                                                        broadcastIntent.putExtra("UploadedNowCount", String.valueOf(SyncNowRunCount));
                                                        sendBroadcast(broadcastIntent);

                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putBoolean(file[i].getName(), true);
                                                        editor.commit();

                                                    } else {
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putLong("banTime", System.currentTimeMillis());
                                                        editor.commit();

                                                        SyncNowErrCount++;
                                                        FilesNeedToBeSyncedLater++;
                                                    }
                                                } catch (UnknownHostException ex) {
                                                    // UnknownHostException extends IOException, so it
                                                    // must be caught first. The ban is dated two minutes
                                                    // back, so only about eight more minutes remain: now
                                                    // minus 120000 ms needs another 480000 ms to pass
                                                    // the 600000 ms check.
                                                    long NewBanTime = (System.currentTimeMillis() - ((60000 * 10) - (60000 * 8)));
                                                    SyncNowErrCount++;
                                                    System.err.println(ex);
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putLong("banTime", NewBanTime);
                                                    editor.commit();
                                                    FilesNeedToBeSyncedLater++;
                                                } catch (IOException ex) {
                                                    SyncNowErrCount++;
                                                    System.err.println(ex);

                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putLong("banTime", System.currentTimeMillis());
                                                    editor.commit();
                                                    FilesNeedToBeSyncedLater++;
                                                }

                                                // The count is 1 only right after the first failure
                                                // of this run, so the error state is broadcast once;
                                                // otherwise the counter is refreshed and a 200 ms
                                                // pause spaces out the uploads.
                                                if (SyncNowErrCount == 1) {
                                                    Intent broadcastIntent = new Intent();
                                                    broadcastIntent.setAction("com.melnetec.UpdateSyncNowButtonToError");
                                                    sendBroadcast(broadcastIntent);
                                                } else {

                                                    if (SyncNowRunCount > 0) {
                                                        Intent broadcastIntent = new Intent();
                                                        broadcastIntent.setAction("com.melnetec.UpdateUICounter");
                                                        sendBroadcast(broadcastIntent);
                                                    }

                                                    try {
                                                        Thread.sleep(200L);
                                                    } catch (InterruptedException e) {
                                                    }

                                                }

                                            } else {
                                                // Remembers that a log was too fresh, so the wait
                                                // counter below is advanced.
                                                gotAnyNewFiles = true;
                                            }
                                        }
                                    }
                                }
                                if (gotAnyNewFiles) {
                                    // a flight log is still being written; count the waits and reset after 120
                                    long howManyTimes = prefs.getLong("timesWaitedForChangeToEnd", 0);
                                    // Stored values 0 through 120 go up by one and mark the run as
                                    // pending. At 121 the counter goes back to 0 without marking
                                    // anything pending, so that run may cancel the alarm.
                                    if (howManyTimes > 120) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putLong("timesWaitedForChangeToEnd", 0);
                                        editor.commit();
                                    } else {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putLong("timesWaitedForChangeToEnd", howManyTimes + 1);
                                        editor.commit();
                                        FilesNeedToBeSyncedLater++;
                                    }
                                } else {
                                    // No fresh log was seen, so the wait count starts again from
                                    // zero.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("timesWaitedForChangeToEnd", 0);
                                    editor.commit();
                                }
                            } else {
                                // Inside the pause the run stays pending, and the broadcast gives
                                // the remaining seconds. Example: 240000 ms after a ban, (600000 -
                                // 240000) / 1000 gives 360.
                                FilesNeedToBeSyncedLater++;
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.melnetec.UpdateSyncNowButtonToDelay");
                                broadcastIntent.putExtra("Seconds", String.valueOf(Math.round(((60000 * 10) - timeFromLastBan) / 1000)));
                                sendBroadcast(broadcastIntent);
                            }

                            // The alarm is cancelled only when the merged list existed and nothing
                            // was left for later; with no folders found or connections not allowed
                            // it is left alone.
                            if (FilesNeedToBeSyncedLater == 0) {
                                cancelAlarm();
                            }
                        }
                    }

                    // Cleared before the last broadcast, so a new SyncNow call may start another
                    // thread from here on.
                    SyncNowIsRunning = false;

                    if (SyncNowRunCount > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.melnetec.UpdateUICounter");
                        sendBroadcast(broadcastIntent);
                    }
                }
            };
            t.start();

            // Joining keeps the caller's thread busy until the upload thread has finished.
            if (JoinThread) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
        // This runs whether or not a thread was started, and with JoinThread false it runs before
        // the uploads end.
        MyWakefulReceiver.completeWakefulIntent(SyncFlightIntent);
    }


    /**
     * Copies the source through a 1 KB buffer into a gzip stream until read returns -1 at end of
     * file. Errors are printed and do not reach the caller, which goes on to use the destination
     * path.
     */
    public static void gzipFile(String source_filepath, String destinaton_zip_filepath) {
        byte[] buffer = new byte[1024];
        try (FileOutputStream fileOutputStream = new FileOutputStream(destinaton_zip_filepath);
             GZIPOutputStream gzipOuputStream = new GZIPOutputStream(fileOutputStream);
             FileInputStream fileInput = new FileInputStream(source_filepath)) {

            int bytes_read;

            while ((bytes_read = fileInput.read(buffer)) > 0){
                gzipOuputStream.write(buffer, 0, bytes_read);
            }

            // finish writes the gzip trailer; the try closes the three streams.
            gzipOuputStream.finish();
        } catch (IOException ex){
            ex.printStackTrace();
            // A partial archive is deleted, so it is neither uploaded nor reused later.
            new File(destinaton_zip_filepath).delete();
        }
    }


    /**
     * Makes an HTTPS GET and returns the response stream only for status 200; any other status, a
     * non-HTTPS URL or a caught exception gives null. Closing the returned stream is up to the
     * caller.
     */
    private static InputStream openHttpConnection(String urlStr) {
        InputStream in = null;
        int resCode = -1;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the default key managers, trust managers and
            // random source.
            sslContext.init(null, null, null);
            SSLSocketFactory noSSLv3Factory;

            // API level 19 and below use TLSSocketFactory, and newer levels use the default TLS
            // context's factory.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            {
                noSSLv3Factory = new TLSSocketFactory();
            }
            else
            {
                noSSLv3Factory = sslContext.getSocketFactory();
            }
            URL url = new URL(urlStr);
            URLConnection urlConn = url.openConnection();
            if (!(urlConn instanceof HttpsURLConnection)) {
                throw new IOException("URL is not an Http URL");
            }
            HttpsURLConnection httpConn = (HttpsURLConnection)urlConn;
            httpConn.setSSLSocketFactory(noSSLv3Factory);
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            resCode = httpConn.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return in;
    }

}
