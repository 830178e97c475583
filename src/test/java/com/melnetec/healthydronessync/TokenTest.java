/*
 * Robolectric tests of token verification through MyActivity's Verify button and of the Auto Sync
 * switch. Verification runs off the main thread against a SyncServer, a fixed-reply HTTPS server
 * or no server, and waitFor polls labels, dialogs and toasts until the result lands. The tests pin
 * what each outcome writes to HDPref: a verified token sets AuthAllowConnects, while a refused
 * token or a failed connection clears it, and a refused token also cancels the alarm. The switch
 * tests check that AutoSyncEnabled and the 60-second alarm are set and cleared together.
 */
package com.melnetec.healthydronessync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class TokenTest extends AppTestBase {

    @Test
    public void knownTokenIsVerifiedAndEnablesAutoSync() throws Exception {
        startServer();
        MyActivity activity = verify(launch(), TOKEN);
        // The request is in flight. A second tap only adds a dot and sends nothing.
        assertEquals("Wait...", label(activity, R.id.testbutton));
        activity.findViewById(R.id.testbutton).performClick();
        assertEquals("a second tap sends nothing", "Wait....", label(activity, R.id.testbutton));

        // Waits for the Auto Sync offer dialog, whose title confirms verification.
        waitFor(() -> "OK! Token Verified!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Success", label(activity, R.id.testbutton));
        assertEquals("OK! Token Verified!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("AuthAllowConnects", false));
        assertEquals(TOKEN, prefs().getString("usertoken", ""));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();

        // Accepting the offer turns the switch on, stores the flag and schedules exactly one
        // alarm.
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertTrue(((Switch) activity.findViewById(R.id.AutoSyncSwitch)).isChecked());
        assertTrue(prefs().getBoolean("AutoSyncEnabled", false));
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void replyBeginningWithOkVerifies() throws Exception {
        // A reply that begins with OK verifies, even with a trailing newline.
        startServerAnswering("/auth-api-syncapp", "OK\n");
        MyActivity activity = verify(launch(), TOKEN);
        waitFor(() -> label(activity, R.id.testbutton).equals("Success"));
        assertTrue(prefs().getBoolean("AuthAllowConnects", false));
    }

    @Test
    public void api19VerifiesThroughTLSSocketFactory() throws Exception {
        startServer();
        int sdk = Build.VERSION.SDK_INT;
        // Forces API 19 for this test. It is restored in finally because the static field is
        // shared across tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            MyActivity activity = verify(launch(), TOKEN);
            waitFor(() -> label(activity, R.id.testbutton).equals("Success"));
            assertTrue(prefs().getBoolean("AuthAllowConnects", false));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void unknownTokenRevokesAccessAndCancelsTheAlarm() throws Exception {
        startServer();
        verified(TOKEN);
        prefs().edit().putBoolean("AutoSyncEnabled", true).commit();
        MyActivity activity = launch();
        activity.setAlarm();
        // The token in the box changes, and the server refuses it.
        verify(activity, "unknown-token");

        waitFor(() -> label(activity, R.id.testbutton).equals("Verify"));
        assertEquals("Error - token is invalid! Please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("AuthAllowConnects", true));
        // The refused token is still saved.
        assertEquals("unknown-token", prefs().getString("usertoken", ""));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void serverDownRevokesAccess() throws Exception {
        // No server is started, so the connection fails.
        verified(TOKEN);
        MyActivity activity = verify(launch(), TOKEN);

        waitFor(() -> label(activity, R.id.testbutton).equals("Verify"));
        assertEquals("ERROR - failed to connect and authenticate token", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("AuthAllowConnects", true));
    }

    @Test
    public void switchNeedsVerifiedTokenAndKeepsFlagAndAlarmTogether() {
        MyActivity activity = launch();
        Switch autoSync = (Switch) activity.findViewById(R.id.AutoSyncSwitch);
        // Before verification the click toasts, leaves the switch off and sets no alarm.
        autoSync.performClick();
        assertEquals("Please enter a valid token first", ShadowToast.getTextOfLatestToast());
        assertFalse(autoSync.isChecked());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        verified(TOKEN);
        autoSync.performClick();
        assertTrue(prefs().getBoolean("AutoSyncEnabled", false));
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(MyWakefulReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(60000, alarm.interval);

        // A second click turns both the flag and the alarm off.
        autoSync.performClick();
        assertFalse(prefs().getBoolean("AutoSyncEnabled", true));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void startRestoresTheSwitchOrCancelsAStaleAlarm() {
        // An alarm with AutoSyncEnabled unset is stale, and the launch cancels it.
        Robolectric.buildService(MyService.class).create().get().setAlarm();
        launch();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        prefs().edit().putBoolean("AutoSyncEnabled", true).commit();
        // With the flag set, the launch restores the switch to on.
        assertTrue(((Switch) launch().findViewById(R.id.AutoSyncSwitch)).isChecked());
    }
}
