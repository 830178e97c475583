package com.melnetec.healthydronessync;

import static com.melnetec.healthydronessync.AppTestBase.label;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import syncserver.SyncServer;

/**
 * The start, not a test: Robolectric, the app's host here, launches MyActivity from the manifest
 * with the stand-in servers (stubs/) up, and this prints what the screen shows. With -Dtoken=T it
 * accepts the EULA, types T and taps Verify; with -Dlog=FILE too, it puts that DJI flight log in
 * the DJI GO 4 FlightRecord folder and taps Sync Now. README.md tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The one token that the stand-in accepts. */
    static final String DEMO_TOKEN = "hdsync-demo-token";

    @Test
    public void start() throws Exception {
        // A relative path under the working directory. Unlike the tests' temporary folder, it
        // keeps uploads after the run.
        File received = new File("target/stub-received");
        received.mkdirs();
        // The server accepts only DEMO_TOKEN, so any other -Dtoken is rejected.
        SyncServer server = SyncServer.start(received, DEMO_TOKEN);
        try {
            MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
            AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
            // The EULA may not be showing, so both places check for null and isShowing.
            if (eula != null && eula.isShowing()) {
                System.out.println("EULA dialog:    " + Shadows.shadowOf(eula).getTitle());
            }
            print(activity);
            String token = System.getProperty("token");
            if (token == null) {
                // Without a token, only the first screen is printed.
                return;
            }
            if (eula != null && eula.isShowing()) {
                // The EULA is accepted before verifying so it is not left open over the screen.
                AppTestBase.press(eula, AlertDialog.BUTTON_POSITIVE);
            }
            AppTestBase.verify(activity, token);
            // The Verify label starts with "Wait" while the check runs; the answer changes it.
            AppTestBase.waitFor(() -> !label(activity, R.id.testbutton).startsWith("Wait"));
            System.out.println("Toast:          " + ShadowToast.getTextOfLatestToast());
            print(activity);

            String log = System.getProperty("log");
            if (log == null) {
                return;
            }
            File folder = new File(Environment.getExternalStorageDirectory(), "DJI/dji.go.v4/FlightRecord");
            folder.mkdirs();
            File source = new File(log);
            // COPY_ATTRIBUTES keeps the log's modification time. A log changed only seconds ago
            // would be treated as still changing and not uploaded.
            Files.copy(source.toPath(), new File(folder, source.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            activity.findViewById(R.id.button_SyncNow).performClick();
            Intent sync = AppTestBase.startedSync();
            // Null when Sync Now started no pass, e.g. when the token was not verified.
            if (sync != null) {
                AppTestBase.runSync(sync);
            }
            print(activity);
            // After one more second the Sync button leaves its result text; SyncTest shows "Done".
            AppTestBase.idleFor(1);
            System.out.println("Sync button:    " + label(activity, R.id.button_SyncNow));
            System.out.println("The stand-in holds: " + Arrays.toString(received.list()) + " in " + received);
        } finally {
            // The server is stopped even if a step above throws.
            server.stop();
        }
    }

    private static void print(MyActivity activity) {
        System.out.println("Version:        " + label(activity, R.id.AppVerView));
        System.out.println("Token:          " + label(activity, R.id.edit_token));
        System.out.println("Verify button:  " + label(activity, R.id.testbutton));
        System.out.println("Auto Sync:      " + (((Switch) activity.findViewById(R.id.AutoSyncSwitch)).isChecked() ? "on" : "off"));
        System.out.println("Sync button:    " + label(activity, R.id.button_SyncNow));
        System.out.println("Uploaded logs:  " + label(activity, R.id.filescounter));
        System.out.println();
    }
}
