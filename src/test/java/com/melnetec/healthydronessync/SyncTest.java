/*
 * Robolectric tests of the upload flow: Sync Now and alarm-started SyncFlights passes against a
 * SyncServer or a fixed-reply HTTPS server, which logs are skipped, how a failure bans uploads,
 * and how MyService's folder observers set the alarm. Tests seed HDPref with verified tokens, ban
 * times and uploaded-log keys, and write back-dated logs. They then run SyncFlights until it stops
 * itself and check labels, preferences, the received folder and the scheduled alarms.
 */
package com.melnetec.healthydronessync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.FileObserver;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class SyncTest extends AppTestBase {

    @Test
    public void syncNowUploadsTheLogsOfAllThreeFolders() throws Exception {
        startServer();
        MyActivity activity = launch();
        activity.findViewById(R.id.button_SyncNow).performClick();
        // Without a verified token the button only toasts and starts no service.
        assertEquals("Please enter a valid token first", ShadowToast.getTextOfLatestToast());
        assertNull(startedSync());

        verified(TOKEN);
        // A ban set just now, which a manual Sync Now must clear to 0.
        prefs().edit().putLong("banTime", System.currentTimeMillis()).commit();
        // At 60 seconds old every log counts as finished.
        File[] logs = {flightLog(0, "DJIFlightRecord_a.txt", 60), flightLog(1, "DJIFlightRecord_b.txt", 60), flightLog(2, "DJIFlightRecord_c.txt", 60)};
        // Set first so the test can see the pass cancel it.
        activity.setAlarm();
        activity.findViewById(R.id.button_SyncNow).performClick();
        // The label changes on the click itself, before the pass runs.
        assertEquals("Wait...", label(activity, R.id.button_SyncNow));
        assertEquals(0, prefs().getLong("banTime", -1));

        runSync(startedSync());
        // Delivers the result broadcasts that update the labels.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("3 uploaded", label(activity, R.id.button_SyncNow));
        assertEquals("3", label(activity, R.id.filescounter));
        for (File log : logs) {
            assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(new File(received, log.getName()).toPath()));
            // The uploaded mark is a true boolean keyed by the file name.
            assertTrue(prefs().getBoolean(log.getName(), false));
        }
        assertTrue("nothing is left, so the alarm is cancelled", alarms().getScheduledAlarms().isEmpty());
        // Label timeline: 3 uploaded at once, Done after 1 s, Sync Now after 4 s.
        idleFor(1);
        assertEquals("Done", label(activity, R.id.button_SyncNow));
        idleFor(3);
        assertEquals("Sync Now", label(activity, R.id.button_SyncNow));
    }

    @Test
    public void uploadedLogIsNotSentAgainAndChangingLogWaits() throws Exception {
        startServer();
        verified(TOKEN);
        // The pre-set key marks this log as already uploaded.
        prefs().edit().putBoolean("DJIFlightRecord_old.txt", true).commit();
        flightLog(0, "DJIFlightRecord_old.txt", 60);
        // A log changed 5 seconds ago is still treated as being written.
        flightLog(1, "DJIFlightRecord_new.txt", 5);
        launch().setAlarm();

        // A plain intent, as the alarm path sends.
        runSync(new Intent(app, SyncFlights.class));
        assertEquals(0, received.list().length);
        assertFalse(prefs().getBoolean("DJIFlightRecord_new.txt", false));
        // One wait on the changing log is counted.
        assertEquals(1, prefs().getLong("timesWaitedForChangeToEnd", 0));
        assertEquals("the alarm stays for the changing log", 1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void failedUploadBansUploadsAndShowsError() throws Exception {
        startServer();
        // Stored as verified locally, but SyncServer does not know it, so the upload is refused.
        verified("unknown-token");
        flightLog(0, "DJIFlightRecord_a.txt", 60);
        flightLog(1, "DJIFlightRecord_b.txt", 60);
        MyActivity activity = launch();
        activity.findViewById(R.id.button_SyncNow).performClick();

        // Taken before the pass, so banTime at or after it proves the ban was set by this pass.
        long before = System.currentTimeMillis();
        runSync(startedSync());
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("ERROR", label(activity, R.id.button_SyncNow));
        // Two logs are waiting, yet only one error is counted.
        assertEquals("the pass stops after its first failure", 1, SyncFlights.SyncNowErrCount);
        assertTrue(prefs().getLong("banTime", 0) >= before);
        assertFalse(prefs().getBoolean("DJIFlightRecord_a.txt", false));
        idleFor(1);
        // Unlike Done, ERROR stays after a second.
        assertEquals("ERROR", label(activity, R.id.button_SyncNow));
    }

    @Test
    public void emptyUploadReplyIsAFailureAndEndsThePass() throws Exception {
        // Answers the upload with status 200 and an empty body.
        startServerAnswering("/upload-api-syncapp", "");
        verified(TOKEN);
        flightLog(0, "DJIFlightRecord_a.txt", 60);
        MyActivity activity = launch();
        activity.findViewById(R.id.button_SyncNow).performClick();

        runSync(startedSync());
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("ERROR", label(activity, R.id.button_SyncNow));
        assertTrue(prefs().getLong("banTime", 0) > 0);
        // The running flag is cleared even after a failure.
        assertFalse("a later pass may run", SyncFlights.SyncNowIsRunning);
    }

    @Test
    public void passWithinBanSendsNothingAndBroadcastsTheDelay() throws Exception {
        startServer();
        verified(TOKEN);
        // Banned 60 s ago. The 535 to 540 seconds expected later fit a 600-second ban: 600 − 60 =
        // 540, less a few seconds of test time.
        prefs().edit().putLong("banTime", System.currentTimeMillis() - 60000).commit();
        flightLog(0, "DJIFlightRecord_a.txt", 60);

        runSync(new Intent(app, SyncFlights.class));
        assertEquals(0, received.list().length);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // get throws if no delay broadcast was sent.
        Intent delay = broadcasts.stream().filter(i -> "com.melnetec.UpdateSyncNowButtonToDelay".equals(i.getAction())).findFirst().get();
        int seconds = Integer.parseInt(delay.getStringExtra("Seconds"));
        assertTrue("seconds left: " + seconds, seconds >= 535 && seconds <= 540);
    }

    @Test
    public void alarmStartsSyncUnderWakeLock() throws Exception {
        // Sets the alarm through MyService, without any activity.
        Robolectric.buildService(MyService.class).create().get().setAlarm();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Lets the receiver that the alarm reached run on the main looper.
        shadowOf(app.getMainLooper()).idle();

        Intent sync = startedSync();
        assertNotNull(sync);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held while the pass runs and released once it stops itself.
        assertTrue(wakeLock.isHeld());
        runSync(sync);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void closedFlightLogSetsTheAlarmOnlyWhenVerifiedAndAutoSyncOn() throws Exception {
        // A log in each of the three folders.
        for (int i = 0; i < FLIGHT_RECORDS.length; i++) {
            flightLog(i, "DJIFlightRecord_a.txt", 60);
        }
        // The start command creates the folder observers kept in MyService's static fields.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        // Ignored: no verified token yet.
        MyService.observer4.onEvent(FileObserver.CLOSE_WRITE, "DJIFlightRecord_b.txt");
        verified(TOKEN);
        // Ignored: verified, but Auto Sync is off.
        MyService.observer.onEvent(FileObserver.CLOSE_WRITE, "DJIFlightRecord_b.txt");
        prefs().edit().putBoolean("AutoSyncEnabled", true).commit();
        // Also ignored: a MODIFY event, and a CLOSE_WRITE on a .tmp name.
        MyService.observerPilot.onEvent(FileObserver.MODIFY, "DJIFlightRecord_b.txt");
        MyService.observerPilot.onEvent(FileObserver.CLOSE_WRITE, "DJIFlightRecord_b.txt.tmp");
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Only a CLOSE_WRITE on a log name, with a verified token and Auto Sync on, sets the
        // alarm.
        MyService.observerPilot.onEvent(FileObserver.CLOSE_WRITE, "DJIFlightRecord_b.txt");
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(MyWakefulReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Repeats every 60000 ms, one minute.
        assertEquals(60000, alarm.interval);
    }
}
