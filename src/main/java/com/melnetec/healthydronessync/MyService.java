/*
 * Background service that watches three DJI FlightRecord folders on external storage and schedules
 * an upload alarm when a flight log is finished. For each folder, onStartCommand builds a
 * FixedFileObserver, keeps it in a static field and starts it. When a ".txt" file is closed after
 * writing, the observer reads the shared "HDPref" preferences and, if both AuthAllowConnects and
 * AutoSyncEnabled are true, calls setAlarm. That re-arms the repeating broadcast to
 * MyWakefulReceiver, which MyActivity also sets and cancels. START_STICKY asks the system to
 * restart the service after it is killed.
 */
package com.melnetec.healthydronessync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

/**
 * A service that runs the file observers
 */
public class MyService extends Service {

    /**
     * The static fields keep each observer reachable after onStartCommand returns, and every start
     * replaces them with new objects.
     */
    public static FixedFileObserver observer = null;
    public static FixedFileObserver observer4 = null;
    public static FixedFileObserver observerPilot = null;

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public IBinder onBind(Intent arg0) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        getApplicationContext();

        String pathToWatch = Environment.getExternalStorageDirectory().toString() + "/DJI/dji.pilot/FlightRecord/";
        String pathToWatch4 = Environment.getExternalStorageDirectory().toString() + "/DJI/dji.go.v4/FlightRecord/";
        String pathToWatchPilot = Environment.getExternalStorageDirectory().toString() + "/DJI/com.dji.industry.pilot/FlightRecord/";

        final MyService service = this;

        // The three observers differ only in the folder they watch.
        observer = new FixedFileObserver(pathToWatch) {

            @Override
            public void onEvent(int event, String file) {

                // Catch only CLOSE_WRITE
                if (event == FileObserver.CLOSE_WRITE) {

                    if (file.endsWith(".txt")) {

                        // Check the stored auth and auto sync flags
                        SharedPreferences sharedPref = service.getSharedPreferences("HDPref", Context.MODE_PRIVATE); // gets the shared preferences named HDPref
                        Boolean AuthAllowConnects = sharedPref.getBoolean("AuthAllowConnects", false);
                        if (AuthAllowConnects) {
                            Boolean AutoSyncEnabled = sharedPref.getBoolean("AutoSyncEnabled", false);
                            if (AutoSyncEnabled) {
                                setAlarm();
                            }
                        }
                    }
                }

            }
        };
        observer.startWatching(); //START OBSERVING

        observer4 = new FixedFileObserver(pathToWatch4) {

            @Override
            public void onEvent(int event, String file) {

                // Catch only CLOSE_WRITE
                if (event == FileObserver.CLOSE_WRITE) {

                    if (file.endsWith(".txt")) {

                        // Check the stored auth and auto sync flags
                        SharedPreferences sharedPref = service.getSharedPreferences("HDPref", Context.MODE_PRIVATE); // gets the shared preferences named HDPref
                        Boolean AuthAllowConnects = sharedPref.getBoolean("AuthAllowConnects", false);
                        if (AuthAllowConnects) {
                            Boolean AutoSyncEnabled = sharedPref.getBoolean("AutoSyncEnabled", false);
                            if (AutoSyncEnabled) {
                                setAlarm();
                            }
                        }
                    }
                }

            }
        };
        observer4.startWatching(); //START OBSERVING

        observerPilot = new FixedFileObserver(pathToWatchPilot) {

            @Override
            public void onEvent(int event, String file) {

                // Catch only CLOSE_WRITE
                if (event == FileObserver.CLOSE_WRITE) {

                    if (file.endsWith(".txt")) {

                        // Check the stored auth and auto sync flags
                        SharedPreferences sharedPref = service.getSharedPreferences("HDPref", Context.MODE_PRIVATE); // gets the shared preferences named HDPref
                        Boolean AuthAllowConnects = sharedPref.getBoolean("AuthAllowConnects", false);
                        if (AuthAllowConnects) {
                            Boolean AutoSyncEnabled = sharedPref.getBoolean("AutoSyncEnabled", false);
                            if (AutoSyncEnabled) {
                                setAlarm();
                            }
                        }
                    }
                }

            }
        };
        observerPilot.startWatching(); //START OBSERVING

        // START_STICKY makes the system recreate the service after it is killed, and the watchers
        // are rebuilt then.
        return START_STICKY;
    }

    /**
     * Cancels and then re-sets the same alarm that MyActivity uses (same receiver, request code
     * 0), so each finished log moves the first broadcast to 25000 ms from now, followed by repeats
     * every 60000 ms. For example, logs closed at t=0 and t=10 s give a first broadcast at t=35 s.
     * MyActivity.cancelAlarm stops this schedule too.
     */
    public void setAlarm() {

        Intent syncIntent = new Intent(this, MyWakefulReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(MyService.this, 0, syncIntent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Log.d("HDSync-service", "setAlarm] Cancelling first");
        try {
            alarmManager.cancel(pIntent);
        } catch (Exception e) { }
        Log.d("HDSync-service", "setAlarm] Set repeating");
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 25000), 60000, pIntent);

    }

}
