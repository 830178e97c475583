/*
 * Main screen that checks a user token against a remote HTTPS endpoint, lets the user start a
 * one-off upload, and turns on or off a repeating alarm that broadcasts to MyWakefulReceiver.
 * onCreate restores the saved token and auto-sync switch from the "HDPref" preferences, asks for
 * read-storage permission, shows the EULA and starts MyService. onResume registers a receiver for
 * four custom actions that refresh the file counter and the Sync Now label, and onPause
 * unregisters it. The "AuthAllowConnects" flag that checkAuth writes gates both manual sync and
 * enabling auto sync. The Sync Now button's label doubles as state, so several methods branch on
 * its text.
 */
package com.melnetec.healthydronessync;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MyActivity extends AppCompatActivity {

    public static final String EXTRA_MESSAGE = "com.mycompany.myfirstapp.MESSAGE";

    /**
     * Built with the activity when the field is initialised, but only installed when onCreate
     * calls initialize().
     */
    protected PostMortemReportExceptionHandler mDamageReport = new PostMortemReportExceptionHandler(this);
    private Bitmap bitmap = null;
    private PackageInfo info = null;
    private String versionName;
    private TextView AppVerView;
    private EditText tokenEditText;

    /**
     * The three button actions only relabel Sync Now while its text contains "..." or "uploaded",
     * which means a sync started from this screen is in progress. When it shows "Sync Now",
     * "Done", "ERROR" or "Delayed …", these broadcasts are ignored. For example, "Wait..." plus
     * UploadedNowCount "3" becomes "3 uploaded", and because that still contains "uploaded", a
     * later count can replace it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.melnetec.UpdateUICounter")) {
                countAndUpdateFiles();
            }
            if (intent.getAction().equals("com.melnetec.UpdateSyncNowButton")) {
                if (((Button) findViewById(R.id.button_SyncNow)).getText().toString().contains("...") ||
                    ((Button) findViewById(R.id.button_SyncNow)).getText().toString().contains("uploaded")) {
                    updateSyncNowButton(intent.getStringExtra("UploadedNowCount") + " uploaded");
                }
            }
            if (intent.getAction().equals("com.melnetec.UpdateSyncNowButtonToDelay")) {
                if (((Button) findViewById(R.id.button_SyncNow)).getText().toString().contains("...") ||
                    ((Button) findViewById(R.id.button_SyncNow)).getText().toString().contains("uploaded")) {
                    // The "Seconds" extra is used as a string in both the label and the toast. A
                    // value of "30" gives "Delayed 30 sec", and because that text has neither
                    // "..." nor "uploaded", later count broadcasts leave it alone.
                    updateSyncNowButton("Delayed " + intent.getStringExtra("Seconds") + " sec");
                    showToast("To protect the server from a previous error, sync is delayed for " + intent.getStringExtra("Seconds") + " seconds");
                }
            }
            if (intent.getAction().equals("com.melnetec.UpdateSyncNowButtonToError")) {
                if (((Button) findViewById(R.id.button_SyncNow)).getText().toString().contains("...") ||
                    ((Button) findViewById(R.id.button_SyncNow)).getText().toString().contains("uploaded")) {
                    updateSyncNowButton("ERROR");
                }
            }
        }
    };
    private IntentFilter mIntentFilter;
    Handler mHandler;

    /**
     * Posts to the UI thread, so checkAuth's background thread can call it directly.
     * updateTestButton and updateSyncNowButton below work the same way.
     */
    public void showToast(String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MyActivity.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void updateTestButton(String label) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Button TestButton = (Button) findViewById(R.id.testbutton);
                TestButton.setText(label);
            }
        });
    }

    public void updateSyncNowButton(String label) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Button SyncButton = (Button) findViewById(R.id.button_SyncNow);
                SyncButton.setText(label);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = getSharedPreferences("HDPref", Context.MODE_PRIVATE); // gets the shared preferences named HDPref
        super.onCreate(savedInstanceState);

        mDamageReport.initialize(); // Handler for the crash report

        mHandler = new Handler();
        setContentView(R.layout.activity_my);

        // Get our App version
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // String.valueOf turns a null versionName into "null", and the catch sets the same
            // text, so versionName is never null when checkAuth appends it as appver.
            versionName = String.valueOf(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "null";
        }

        // Create our work folder
        String AppStorageFolder = Environment.getExternalStorageDirectory() + "/HDSync";
        File folder = new File(AppStorageFolder);
        try {
            // mkdir creates only the last path element, and its result is not checked.
            if(!folder.exists()){folder.mkdir();} // creates the folder if it does not exists
        } catch (Exception e) { e.printStackTrace(); }

        // Show our App version
        AppVerView = (TextView) findViewById(R.id.AppVerView);
        AppVerView.setText(versionName);

        // Reset the Verify button whenever the token text changes
        tokenEditText = (EditText) findViewById(R.id.edit_token);
        // The listener is attached before the saved token is written into this field, so restoring
        // the token also fires onTextChanged and sets the test button to "Verify" at startup.
        tokenEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the token clears a previous "Success" label, so the button always
                // reflects whether the current text has been checked.
                updateTestButton("Verify");
            }
        });

        // Check/Grant for permissions
        int requestCode = 1;
        // Request code 1 is the only code onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }

        // Show the AppEULA dialog
        AppEULA EULA = new AppEULA(this);
        EULA.show();

        String usertoken = sharedPref.getString("usertoken", "");
        EditText tokenField = (EditText) findViewById(R.id.edit_token);
        tokenField.setText(usertoken);

        Boolean AutoSyncEnabled = sharedPref.getBoolean("AutoSyncEnabled", false);
        // With auto sync stored as enabled, the switch is only set to checked, and any existing
        // alarm stays as it is. Otherwise the alarm is cancelled, so the stored setting and the
        // alarm agree.
        if (AutoSyncEnabled) {
            Switch AutoSyncSwitch = (Switch) findViewById(R.id.AutoSyncSwitch);
            AutoSyncSwitch.setChecked(true);
        } else {
            cancelAlarm(); // just in case there's already an alarm
        }

        // Registered in onResume and unregistered in onPause, so these broadcasts only reach the
        // screen while it is in the foreground.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.melnetec.UpdateUICounter");
        mIntentFilter.addAction("com.melnetec.UpdateSyncNowButton");
        mIntentFilter.addAction("com.melnetec.UpdateSyncNowButtonToDelay");
        mIntentFilter.addAction("com.melnetec.UpdateSyncNowButtonToError");

        // Start our file observer Service
        startService(new Intent(getApplicationContext(), MyService.class));

        // Keep the keyboard hidden on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request 1 is handled. An empty result array (a cancelled request) falls into the
        // error label.
        switch (requestCode) {
            case 1: { // The 1 request
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // "Sync Now" is the exact text syncNowActivity requires before it will start a
                    // sync.
                    updateSyncNowButton("Sync Now");

                } else {

                    updateSyncNowButton("Permissions Error");

                }
                return;
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Recounts on resume because counter broadcasts sent while paused were never received.
        countAndUpdateFiles();

        registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    protected void onPause()
    {
        unregisterReceiver(mReceiver);

        super.onPause();
    }

    /**
     * Counts every preference key that ends in ".txt", whatever its value. For example, keys
     * usertoken, AutoSyncEnabled, a.txt and b.txt give 2.
     */
    public void countAndUpdateFiles() {
        SharedPreferences sharedPref = getSharedPreferences("HDPref", Context.MODE_PRIVATE); // gets the shared preferences named HDPref

        Map<String,?> keys = sharedPref.getAll();

        int counter = 0;
        for(Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().endsWith(".txt")) { counter++; }
        }

        TextView text = (TextView)findViewById(R.id.filescounter);
        text.setText(String.valueOf(counter));
    }

    /**
     * Fires the first broadcast after 1000 ms and then every 60000 ms, waking the device
     * (RTC_WAKEUP). The PendingIntent has request code 0 and the same target as cancelAlarm and
     * MyService.setAlarm, so all three refer to one alarm and a new call replaces the earlier
     * schedule.
     */
    public void setAlarm() {

        Intent syncIntent = new Intent(this, MyWakefulReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(MyActivity.this, 0, syncIntent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 1000), 60000, pIntent);



    }
    public void cancelAlarm() {
        Intent intent = new Intent(this, MyWakefulReceiver.class);
        // Must match setAlarm's intent and request code, or cancel would not find the alarm.
        PendingIntent sender = PendingIntent.getBroadcast(MyActivity.this, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless a token has been verified and the label is exactly "Sync Now", so taps
     * during "Wait..." or "3 uploaded" are ignored. If SyncFlights is already running, for example
     * started by the alarm, it is not started again, but the label still switches to monitoring.
     */
    public void syncNowActivity(View view) {
        SharedPreferences sharedPref = getSharedPreferences("HDPref", Context.MODE_PRIVATE); // gets the shared preferences named HDPref
        Boolean AuthAllowConnects = sharedPref.getBoolean("AuthAllowConnects", false);
        if (!AuthAllowConnects) {
            showToast("Please enter a valid token first");
        } else {
            final Button SyncButton = (Button) findViewById(R.id.button_SyncNow);
            if (SyncButton.getText().toString().equals("Sync Now")) {
                updateSyncNowButton("Wait...");
                if (!SyncFlights.SyncNowIsRunning) {
                    // Clear "Ban time" if any
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // banTime is reset to 0 here, as it is after a successful token check, before
                    // the service is started.
                    editor.putLong("banTime", 0);
                    editor.commit();
                    // Start the SyncFlights service to do the uploading
                    startService(new Intent(getApplicationContext(), SyncFlights.class));
                }
                // Start a timer to monitor if the SyncFlights Service is still running in 1 second
                Handler handler = new Handler();
                // The first check comes 1000 ms later. If SyncFlights.SyncNowIsRunning is not yet
                // true by then, that first check already takes the finished branch.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        isSyncNowStillRunning();
                    }
                }, 1000);
            }
        }
    }
    /**
     * Polls SyncFlights.SyncNowIsRunning every 1000 ms while it is true. When it becomes false,
     * the label becomes "Done" unless it shows "ERROR" or "Delayed …", and 3000 ms later it is set
     * back to "Sync Now" in every case. For example, "5 uploaded" becomes "Done", then "Sync Now"
     * after 3 s, while "ERROR" stays for 3 s before the reset.
     */
    public void isSyncNowStillRunning() {
        if (SyncFlights.SyncNowIsRunning) { // Still running
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    isSyncNowStillRunning(); // Check again in 1 second
                }
            }, 1000);
        } else { // Not running no more, either successful or some kind of error (e.g. unauthenticated/unauthorized)
            if (!(((Button) findViewById(R.id.button_SyncNow)).getText().toString().contains("ERROR")) &&
                    !(((Button) findViewById(R.id.button_SyncNow)).getText().toString().contains("Delayed "))) {
                updateSyncNowButton("Done");
            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    updateSyncNowButton("Sync Now"); // reset button
                }
            }, 3000);
        }
    }

    public void testToken(View view) {
        EditText editText = (EditText) findViewById(R.id.edit_token);
        final String usrToken = editText.getText().toString();



        // A label containing "..." means a check is still running. The "Wait...." written in the
        // else branch still contains "...", so repeated taps keep being refused until checkAuth
        // relabels the button.
        if (!((Button) findViewById(R.id.testbutton)).getText().toString().contains("...")) {

            // Hide the keyboard in case it's still open
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }

            updateTestButton("Wait...");

            checkAuth(usrToken);
        } else {
            updateTestButton("Wait....");
        }
    }

    /**
     * The switch's state has already changed by the time this runs, so isChecked gives the new
     * position.
     */
    public void SyncOnOffButtonAction(View view) {

        SharedPreferences sharedPref = getSharedPreferences("HDPref", Context.MODE_PRIVATE); // gets the shared preferences named HDPref

        boolean on = ((Switch) view).isChecked();

        if (on) {
            Boolean AuthAllowConnects = sharedPref.getBoolean("AuthAllowConnects", false);
            // Turning auto sync on before a token is verified switches it straight back off, so no
            // alarm is set and the preference stays unchanged.
            if (!AuthAllowConnects) {
                showToast("Please enter a valid token first");
                Switch AutoSyncSwitch = (Switch) findViewById(R.id.AutoSyncSwitch);
                AutoSyncSwitch.setChecked(false);
            } else {

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("AutoSyncEnabled", true);
                // The preference is committed before setAlarm, so observers that read
                // AutoSyncEnabled after this already see true.
                editor.commit();

                setAlarm();
                showToast("Automatic Sync Is Now Enabled");
            }
        } else {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("AutoSyncEnabled", false);
            editor.commit();

            cancelAlarm();
            showToast("Automatic Sync Is Now Disabled");
        }
    }

    /**
     * Sends a GET request with the URL-encoded token and the app version, on a new thread, because
     * network access cannot run on the UI thread. A 200 response leads to the token being saved,
     * and its body decides AuthAllowConnects. Any other response or a failed connection clears
     * AuthAllowConnects without saving the token or cancelling the alarm. All UI changes go
     * through the runOnUiThread helpers or mHandler.
     */
    private void checkAuth(final String usrToken) {
        // The token is encoded, so characters like '&' or spaces don't change the query.
        final String url = "https://sync.example/auth-api-syncapp?usertoken=" + Uri.encode(usrToken) + "&appver=" + versionName;
        final SharedPreferences sharedPref = getSharedPreferences("HDPref", Context.MODE_PRIVATE); // gets the shared preferences named HDPref

        final Thread thread = new Thread() {
            @Override
            public void run() {
                // The body is read in chunks of up to 200 chars. A 450-char reply arrives as 200,
                // 200 and 50, then -1 ends the loop.
                int BUFFER_SIZE = 200;
                Message msg = Message.obtain();
                msg.what = 2;

                try {
                    final InputStream in = openHttpConnection(url);
                    if (in != null)
                    {
                        final InputStreamReader isr = new InputStreamReader(in);
                        String text = "";
                        char[] inputBuffer = new char[BUFFER_SIZE];
                        // Starts at 1 only so the loop runs at least once.
                        int i = 1;

                        Callable<Integer> readTask = new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                return isr.read(inputBuffer);
                            }
                        };
                        // Each read runs on this single worker, so future.get can give up on it
                        // after 5 s.
                        ExecutorService executor = Executors.newFixedThreadPool(1);

                        // *** BEGIN Loop for the data and store into String
                        while (i >= 0) { // all until -1 when it is the end
                            // Each read times out after 5 seconds
                            try {
                                Future<Integer> future = executor.submit(readTask);
                                // A timeout or any other failure sets i to -1, so the loop ends
                                // and keeps whatever text was read before.
                                i = future.get(5000, TimeUnit.MILLISECONDS);

                                if (i >= 0) {
                                    // Only the i chars just read are copied. A read that returns 0
                                    // adds nothing, and the loop reads again.
                                    String readString = String.copyValueOf(inputBuffer, 0, i);
                                    text = text + readString;
                                }
                            } catch (Exception ex) {
                                i = -1;
                            }
                        }
                        // *** END Loop for the data and store into String
                        executor.shutdown();

                        // Store info into a bundle that can be transported to Handler which will update the main thread
                        Bundle bBundle = new Bundle();

                        // Save token with preferences
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Stored before the body is checked, so a token the server rejects is
                        // still remembered as long as the server answered 200.
                        editor.putString("usertoken", usrToken);
                        editor.commit();

                        // True when the body begins with "OK", whatever follows, a newline included.
                        if (text.startsWith("OK")) {
                            showToast("OK! Token Verified!");
                            updateTestButton("Success");

                            SharedPreferences.Editor editor2 = sharedPref.edit();
                            editor2.putBoolean("AuthAllowConnects", true);
                            editor2.putLong("banTime", 0); // make sure there is no banTime still saved
                            // AuthAllowConnects is committed before the dialog appears, so
                            // enabling auto sync from the dialog passes the switch's token check.
                            editor2.commit();

                            Boolean AutoSyncEnabled = sharedPref.getBoolean("AutoSyncEnabled", false);
                            if (!AutoSyncEnabled) {
                                // mHandler was created in onCreate on the UI thread, so the dialog
                                // is built and shown there rather than on this worker thread.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        AlertDialog alertDialog = new AlertDialog.Builder(MyActivity.this, R.style.CustomDialog).create();
                                        alertDialog.setTitle("OK! Token Verified!");
                                        alertDialog.setMessage("Do you want to enable Auto Sync? This will upload new 'DJI GO' App log files as soon as you are done flying, as well as all of your current flight logs.");

                                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Enable Auto Sync",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Switch AutoSyncSwitch = (Switch) findViewById(R.id.AutoSyncSwitch);
                                                        // performClick toggles the switch and runs its click
                                                        // handling, just as a tap would.
                                                        AutoSyncSwitch.performClick();
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No thanks, later",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                    }
                                });
                            }
                        } else {
                            showToast("Error - token is invalid! Please try again");

                            SharedPreferences.Editor editor2 = sharedPref.edit();
                            editor2.putBoolean("AuthAllowConnects", false);
                            editor2.commit();

                            // A rejected token also stops any repeating sync alarm.
                            cancelAlarm(); // just in case there's already an alarm

                            updateTestButton("Verify");
                        }

                        // Add the text/icon to the bundle
                        bBundle.putString("text", text);
                        msg.setData(bBundle);

                        // Close the stream
                        in.close();
                    }
                    else
                    {
                        // A null stream covers every failure in openHttpConnection: a non-200
                        // status, a non-HTTPS URL, a timeout or an SSL setup error.
                        showToast("ERROR - failed to connect and authenticate token");

                        SharedPreferences.Editor editor2 = sharedPref.edit();
                        editor2.putBoolean("AuthAllowConnects", false);
                        editor2.commit();

                        updateTestButton("Verify");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                messageHandler.sendMessage(msg);
            }
        };
        thread.start();
    }
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Returns the response body only when the status is 200. Every other outcome returns null, and
     * checkAuth treats null as a failed connection. The caller must close the stream. The connect
     * timeout is 7000 ms and the read timeout is 8000 ms.
     */
    private InputStream openHttpConnection(String urlStr) {
        InputStream in = null;
        int resCode = -1;
        try {

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null managers make the context use the platform's default key and trust managers and
            // its default random source.
            sslContext.init(null, null, null);
            SSLSocketFactory noSSLv3Factory;
            // On API level 19 (KITKAT) and below, a TLSSocketFactory is used instead of the
            // context's factory.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                noSSLv3Factory = new TLSSocketFactory();
            } else {
                noSSLv3Factory = sslContext.getSocketFactory();
            }

            URL url = new URL(urlStr);
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(7000); //milliseconds
            urlConn.setReadTimeout(8000); //milliseconds
            // check it is a https connection
            if (!(urlConn instanceof HttpsURLConnection)) {
                // A URL that opens as plain HTTP is refused, and the catch below turns this into a
                // null return.
                throw new IOException("URL is not an Https URL");
            }

            HttpsURLConnection httpConn = (HttpsURLConnection)urlConn;
            httpConn.setSSLSocketFactory(noSSLv3Factory);
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            resCode = httpConn.getResponseCode();
            // A 401, or a redirect that was not followed, leaves the result null.
            if (resCode == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (KeyManagementException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }
}
