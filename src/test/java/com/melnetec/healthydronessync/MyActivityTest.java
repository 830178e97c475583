/*
 * Robolectric tests of MyActivity: what a launch shows and starts, the EULA dialog's accept and
 * decline paths, the Sync Now label after a storage permission answer, the uploaded-log counter,
 * the crash handler chain and the options menu. Each test seeds HDPref as needed, launches through
 * AppTestBase and checks labels, preferences and Robolectric shadows.
 */
package com.melnetec.healthydronessync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class MyActivityTest extends AppTestBase {

    @Test
    public void startShowsTheScreenAndStartsTheWatcher() {
        // Seeded before launch to show the activity loads the saved token into the edit box.
        prefs().edit().putString("usertoken", "saved-token").commit();
        MyActivity activity = launch();

        assertEquals("1.0", label(activity, R.id.AppVerView));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "HDSync").isDirectory());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is also what the permission test passes back.
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The latest dialog after a first launch is the EULA.
        assertEquals("HD Sync v1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("saved-token", label(activity, R.id.edit_token));
        assertEquals("Verify", label(activity, R.id.testbutton));
        // Off because AutoSyncEnabled was never set.
        assertFalse(((Switch) activity.findViewById(R.id.AutoSyncSwitch)).isChecked());
        // getNextStartedService takes the first queued start, so MyService must be the first
        // service started.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.melnetec.UpdateSyncNowButton")));
        // No uploaded-log keys yet, so the count is 0.
        assertEquals("0", label(activity, R.id.filescounter));
    }

    @Test
    public void eulaIsAcceptedOnceOrClosesTheActivity() {
        MyActivity declined = launch();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // The message is Spanned, so its links survive as URLSpans, listed in text order.
        Spanned text = (Spanned) shadowOf(eula).getMessage();
        assertTrue(text.toString().startsWith("HD Sync uploads the DJI flight logs"));
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals("http://acmeflight.example/terms-of-service", links[0].getURL());
        assertEquals("http://acmeflight.example/privacy-policy", links[1].getURL());
        // Declining finishes the activity and stores no appeula key.
        press(eula, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertFalse(prefs().contains("appeula"));

        // With appeula still absent, the dialog shows again on this launch.
        launch();
        eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        press(eula, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("appeula", false));
        // Clears the record of the latest dialog, so a null after the third launch proves no
        // dialog was shown.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void permissionAnswerSetsTheSyncNowLabel() {
        MyActivity activity = launch();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 1 matches the request made at launch.
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions Error", label(activity, R.id.button_SyncNow));
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Sync Now", label(activity, R.id.button_SyncNow));
    }

    @Test
    public void counterShowsUploadedLogsOnResumeAndOnProgress() {
        // Three true booleans, but only the two keys named like flight logs are counted, so the
        // label reads 2.
        prefs().edit().putBoolean("DJIFlightRecord_a.txt", true).putBoolean("DJIFlightRecord_b.txt", true)
                .putBoolean("AutoSyncEnabled", true).commit();
        MyActivity activity = launch();
        assertEquals("2", label(activity, R.id.filescounter));

        prefs().edit().putBoolean("DJIFlightRecord_c.txt", true).commit();
        // The receiver registered at launch runs once the main looper is idled.
        app.sendBroadcast(new Intent("com.melnetec.UpdateUICounter"));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("3", label(activity, R.id.filescounter));
    }

    @Test
    public void crashWritesReportAndReachesThePreviousHandler() throws Exception {
        // Saved and restored in finally so later tests keep the JVM's handler.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handed = new AtomicReference<>();
        // Set before launch so the activity's handler records this lambda as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.set(e));
        try {
            MyActivity activity = launch();
            RuntimeException crash = new RuntimeException("flight log parser crashed");
            // Calls the installed handler directly instead of throwing, so the test thread
            // survives.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            String report = new String(Files.readAllBytes(new File(activity.getFilesDir(), PostMortemReportExceptionHandler.REPORT_FILE).toPath()));
            assertTrue(report.contains("1.0"));
            assertTrue(report.contains("flight log parser crashed"));
            // The very same Throwable must reach the previous handler.
            assertSame(crash, handed.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void optionsMenuHoldsSettings() {
        MyActivity activity = launch();
        // A standalone menu for the activity to inflate into.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        // True means the activity handled the item.
        assertTrue(activity.onOptionsItemSelected(settings));
    }
}
