package com.melnetec.healthydronessync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * The alarm target. It starts SyncFlights while holding a wake lock so the device stays awake
 * until the service starts.
 */
public class MyWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the SyncFlights service while holding a wake lock
        Intent service = new Intent(context, SyncFlights.class);
        startWakefulService(context, service);
    }
}
