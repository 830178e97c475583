/*
 * Shared fixture for Robolectric tests of the app. It can start a SyncServer that stores uploads
 * in a per-test folder and accepts one token, or an HTTPS server with a fixed reply, and stops
 * whichever was started after each test. Helpers seed and read the HDPref preferences, launch
 * MyActivity, write back-dated flight logs under external storage and drive the main looper.
 * waitFor and runSync poll while the app's background threads work, so tests can wait for results
 * posted back to the main thread.
 */
package com.melnetec.healthydronessync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import syncserver.SyncServer;

/** What the tests share: the stand-in server, HDPref, flight logs, and running the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The token the SyncServer accepts. Tests expect any other token, such as unknown-token, to be
     * refused.
     */
    static final String TOKEN = "good-token";
    /**
     * Indexed 0 to 2 by flightLog, and looped over by length in the observer test.
     */
    static final String[] FLIGHT_RECORDS = {"DJI/dji.pilot/FlightRecord", "DJI/dji.go.v4/FlightRecord", "DJI/com.dji.industry.pilot/FlightRecord"};

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    SyncServer server;
    File received;
    HttpsServer answering;

    void startServer() throws Exception {
        // SyncServer writes uploaded files here, and tests compare them byte for byte with the
        // originals.
        received = tmp.newFolder("received");
        server = SyncServer.start(received, TOKEN);
    }

    /** In place of the stand-in, a server that answers every request on this path with this body. */
    void startServerAnswering(String path, String body) throws Exception {
        // Binds loopback port 443. A backlog of 0 lets the system pick its default.
        answering = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        answering.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        answering.createContext(path, exchange -> {
            // A length of 0 means a chunked body of any size, so an empty body string still sends
            // a 200 with no content.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        answering.start();
    }

    @After
    public void stopServer() {
        // Either server is null when the test never started it.
        if (server != null) {
            server.stop();
        }
        if (answering != null) {
            answering.stop(0);
        }
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("HDPref", Context.MODE_PRIVATE);
    }

    void verified(String token) {
        // commit writes at once, so the app sees a verified token without any network round trip.
        prefs().edit().putString("usertoken", token).putBoolean("AuthAllowConnects", true).commit();
    }

    MyActivity launch() {
        // setup runs create, start, resume and makes the activity visible.
        return Robolectric.buildActivity(MyActivity.class).setup().get();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Types the token and taps Verify. */
    static MyActivity verify(MyActivity activity, String token) {
        ((EditText) activity.findViewById(R.id.edit_token)).setText(token);
        activity.findViewById(R.id.testbutton).performClick();
        return activity;
    }

    static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Writes a DJI flight log into one of the three FlightRecord folders, last changed ageSeconds ago. */
    static File flightLog(int folder, String name, long ageSeconds) throws Exception {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        File dir = new File(Environment.getExternalStorageDirectory(), FLIGHT_RECORDS[folder]);
        dir.mkdirs();
        File log = new File(dir, name);
        // E.g. DJIFlightRecord_a.txt gives "flight DJIFlightRecord_a.txt\n", 29 bytes, 200 times:
        // 5800 bytes.
        Files.write(log.toPath(), ("flight " + name + "\n").repeat(200).getBytes(StandardCharsets.UTF_8));
        // Back-dates the file, e.g. an ageSeconds of 60 sets it to now minus 60000 ms.
        log.setLastModified(System.currentTimeMillis() - ageSeconds * 1000);
        return log;
    }

    /** Runs the main looper until the condition holds, while the app's own threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Real-time deadline of 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling delivers whatever the background threads posted to the main looper since the
            // last poll.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so a condition met on the last poll
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Taps a dialog's button; the dialog runs the listener from the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so that anything the click posted to the main looper also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Moves Robolectric's clock forward, running messages delayed up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs SyncFlights for this intent as the system does, and waits until its pass has ended. */
    static void runSync(Intent intent) throws InterruptedException {
        // Creates the service, then delivers one start command with flags 0 and start id 1.
        ServiceController<SyncFlights> service = Robolectric.buildService(SyncFlights.class, intent).create().startCommand(0, 1);
        // stopSelf marks the end of the pass.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    static Intent startedSync() {
        // Returns the first SyncFlights start recorded, or null when none was.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(SyncFlights.class.getName())) {
                return intent;
            }
        }
        return null;
    }
}
