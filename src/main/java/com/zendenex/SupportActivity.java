/*
 * Runs two support diagnostics on background threads and lets the user review the output and send
 * it. The step run executes connectivity, API, VPN and extra-info steps in sequence, posting
 * status lines to the UI thread as each one progresses. The streaming run polls the kernel TCP
 * table once a second and records the remote endpoints of sockets owned by one app's uid; a
 * volatile flag stops it. Whichever run finished last fills diagToSend, which onSendClicked posts.
 * showDiag and hideDiag swap between the main layout and the result view.
 */
package com.zendenex;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportActivity extends AppCompatActivity {
    /**
     * The worker thread fills and iterates this list, and the UI thread reads it through
     * diagnosticStatusString in posted callbacks while the run is in progress.
     */
    private List<DiagnosticStep> steps = new ArrayList<DiagnosticStep>();
    private Thread diagnosticThread;
    private Thread streamingDiagnosticThread;
    private String diagLog = "";
    private String streamingDiagLog = "";
    /**
     * Volatile so that a stop from the UI thread or onDestroy is seen by the sampling loop on its
     * next pass.
     */
    private volatile Boolean streamingDiagnosticRunning = false;
    /**
     * Guarded by synchronizing on the list itself, because the sampler thread adds entries while
     * the UI thread reads them on finish.
     */
    private List<String> streamingPorts = new ArrayList<>();
    /**
     * Stays empty until a diagnostic run completes, so sending before any run posts an empty
     * "data" value.
     */
    private String diagToSend = "";

    @Override
    protected void onResume ()
    {
        super.onResume();
        // When the caller passes IS_CONNECTED=true, the step diagnostics cannot be started from
        // this screen.
        boolean connected = getIntent ().getBooleanExtra ("IS_CONNECTED", false);
        if (connected)
            findViewById(R.id.btnStartDiagnostics).setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.tab_background));
        }
        //disable the streaming diagnostics option if cannot even read from /proc/net/tcp
        File dat = new File("/proc/net/tcp");
        try {
            // Opening and closing the file only probes whether it can be read. Failure hides the
            // streaming section with INVISIBLE, which keeps its layout space.
            BufferedReader buf = new BufferedReader(new FileReader(dat));
            buf.close();

        } catch (IOException e) {
            //devices that cannot read the /proc tcp/udp files get the streaming diagnostics options
            //hidden completely (it won't work).
            findViewById(R.id.layoutStreaming).setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.support));

        //add up/back button to this activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        //close this activity on navigation click
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Clearing the flag lets the sampler thread leave its loop after its current pass and
        // sleep of up to one second.
        super.onDestroy();
        // Ends a sampling run that was not finished.
        streamingDiagnosticRunning = false;
    }

    public void onStartStreamingDiagnosticsClicked(View v)
    {
        // The button works as a toggle. The running branch stops sampling and appends each unique
        // endpoint seen, one per line, then shows the log and queues it for sending.
        if (streamingDiagnosticRunning) {
            streamingDiagnosticRunning = false;
            ((TextView) v).setText ("Start Streaming Diagnostics");
            ((TextView)findViewById (R.id.streaming_diag_status)).setText(getText(R.string.click_start_streaming_diagnostics));
            streamingDiagLog += "Netflix ports contacted:\n";
            synchronized (streamingPorts) {
                for (String s: streamingPorts) {
                    streamingDiagLog += s + "\n";
                }
            }
            showDiag(streamingDiagLog);
            diagToSend = streamingDiagLog;
        } else {
            // Resets the log and the endpoint list before the new thread starts, so results from
            // an earlier run are not carried over.
            streamingDiagLog = "";
            streamingDiagnosticRunning = true;
            streamingPorts.clear();
            ((TextView) v).setText ("Finish");
            ((TextView)findViewById (R.id.streaming_diag_status)).setText("Please now go to the Netflix app and attempt to stream.  Once done, please come back to the ZendeNex app and click the finish button above.");

            streamingDiagnosticThread = new Thread ()
            {
                @Override public void run ()
                {
                    // The package uid is looked up again on every pass, so the app being installed
                    // or removed during sampling takes effect on the next second.
                    while (streamingDiagnosticRunning) {
                        PackageManager pm = getPackageManager();
                        // If the package is not installed, uid stays -1, which no socket has.
                        int uid = -1;
                        try {
                            ApplicationInfo netflixInfo = pm.getApplicationInfo("com.netflix.mediaclient", PackageManager.GET_META_DATA);
                            uid = netflixInfo.uid;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        File dat = new File("/proc/net/tcp");
                        try {
                            BufferedReader buf = new BufferedReader(new FileReader(dat));
                            String line;
                            while ((line = buf.readLine()) != null) {
                                line = line.trim();
                                // Skips the header row, which starts with "sl".
                                if (!line.startsWith("sl")) {
                                    // Each line has following pattern:
                                    // sl  local_ip         remote_ip        st tx_q rx_q tr tm retrnsmt uid timeout inode ref pointer drops
                                    // 11: F806000A:8996 : 169.254.2.203:E62E 01 00000000:00000000 02:000A0CA8 00000000  1000 0 7338981 2 d0ef0e0c 20 4 27 3 -1
                                    //  |---------------|-------------------|---|---------------|--------------------|------| |-----------|
                                    //      '---- a ---'         '---b ---' c          d -------------------e-------------f------------
                                    //0    1                    2                 3  4             5                     6  7         8
                                    //170: A264A8C0:0035 0000000000000000FFFF00005587A8C0:8329 0A 00000000:00000000 00:00000000 00000000   999        0 9108500 2 af2b3100 30
                                    //    |a            | b                 |        |c       |          | d              | e        |   | f      | h        | i

                                    String[] spl = line.split("\\s+");
                                    // Column 7 holds the socket owner's uid, so only sockets
                                    // belonging to the looked-up app are kept.
                                    int uidCode = Integer.parseInt(spl[7]);
                                    if (uidCode != uid)
                                        continue;
                                    String[] sep = spl[2].split(":");
                                    String ip = sep[0];
                                    // Column 2 is "remoteaddr:port" in hex, and the port is parsed
                                    // with radix 16; for example, "0050" becomes 80.
                                    int port = Integer.parseInt(sep[1],16);
                                    String remoteIp = "";
                                    // The kernel writes the IPv4 address as hex in reversed byte
                                    // order, so the pairs are read from the end. For example,
                                    // "0100007F" becomes 127.0.0.1.
                                    remoteIp += "" + (Integer.parseInt(ip.substring(6,8), 16)) + ".";
                                    remoteIp += "" + (Integer.parseInt(ip.substring(4,6), 16)) + ".";
                                    remoteIp += "" + (Integer.parseInt(ip.substring(2,4), 16)) + ".";
                                    remoteIp += "" + (Integer.parseInt(ip.substring(0,2), 16));
                                    String uniqueEntry = remoteIp + ":" + port;
                                    synchronized (streamingPorts) {
                                        // Each address:port pair is recorded only once, however
                                        // many sockets or passes report it.
                                        if (streamingPorts.contains(uniqueEntry))
                                            continue;

                                        streamingPorts.add(uniqueEntry);
                                    }
                                }
                            }
                            buf.close();
                        } catch (IOException e) {
                            // A read failure is added to the log, and sampling carries on with the
                            // next pass.
                            streamingDiagLog += "Exception while getting sockets: " + e.getMessage() + "\n" + Log.getStackTraceString(e);
                        }
                        try {
                            // The table is polled once a second; an interrupt only shortens that
                            // sleep.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
            };

            streamingDiagnosticThread.start();
        }

    }
    /**
     * Posts {"type":"diagnostics","data":s} with the stored api_key as the X-Api-Key header, or
     * "__NONE__" when no key is stored. Every outcome is reported to the user only through a
     * toast.
     */
    public void postDiag(String s)
    {
        JSONObject vals = new JSONObject();
        try
        {
            vals.put("type", "diagnostics");
            vals.put("data", s);
        } catch (JSONException e) {
            // If the JSON body cannot be built, nothing is sent and no message appears.
            return;
        }


        SharedPreferences sharedPref = getSharedPreferences("PREFS", 0);
        String api_key = sharedPref.getString("api_key", "__NONE__");
        AndroidNetworking.post("https://api.account-service.example/api/account/notes/add")
                .addJSONObjectBody(vals)
                .addHeaders("X-Api-Key", api_key)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            //API returned successfully; check to see status.
                            if (response.getString("result").equals("fail")) {
                                try {
                                    //Some API failure; see if a reason is present and display that
                                    Toast.makeText(getApplicationContext(), response.getString("reason"), Toast.LENGTH_LONG).show();

                                } catch (JSONException ex) {
                                    //something went really wrong on the server end.
                                    Toast.makeText(getApplicationContext(), "Could not send diagnostics. Please check your internet connection.", Toast.LENGTH_LONG).show();
                                }
                            }
                            else if (response.getString("result").equals("success")) {
                                Toast.makeText(getApplicationContext(), "Diagnostic information was successfully sent.  Thank you.", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Could not send diagnostics. Please check your internet connection.", Toast.LENGTH_LONG).show();

                        }


                    }

                    @Override
                    public void onError(ANError anError) {

                        Toast.makeText(getApplicationContext(), "Could not send diagnostics. Please check your internet connection.", Toast.LENGTH_LONG).show();
                    }
                });
    }
    /**
     * Returns without changing the layouts when the result view is not in the current layout.
     */
    public void showDiag(String s)
    {
        TextView txt = (TextView)findViewById(R.id.txtDiagContent);
        if (null == txt)
            return;
        txt.setText(s);
        findViewById(R.id.layoutMain).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutView).setVisibility(View.VISIBLE);
    }
    public void onSendClicked(View v)
    {
        // Sends whatever the last finished run left in diagToSend, then returns to the main layout
        // straight away without waiting for the response.
        postDiag(diagToSend);
        hideDiag();
    }
    public void onCancelClicked(View v) { hideDiag(); }
    public void hideDiag()
    {
        if (null == findViewById(R.id.layoutMain))
            return;
        findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutView).setVisibility(View.INVISIBLE);
    }
    /**
     * The four steps are rebuilt on every run in a fixed order; OpenVPNConnectivityStep gets the
     * shared "PREFS" store and ExtraInfoStep gets this activity. The button stays disabled until
     * the final posted callback re-enables the clicked view.
     */
    public void onStartDiagnosticsClicked(View v)
    {
        findViewById(R.id.btnStartDiagnostics).setEnabled(false);
        diagLog = "";
        steps.clear();
        steps.add(new InternetConnectivityStep());
        steps.add(new APIAccessStep());
        steps.add(new OpenVPNConnectivityStep(getSharedPreferences("PREFS", 0)));
        steps.add(new ExtraInfoStep(this));

        diagnosticThread = new Thread () {
            @Override public void run ()
            {
                // Views can only be updated on the UI thread, so each status refresh is posted
                // through the clicked view.
                v.post(() -> updateStatus(diagnosticStatusString()));
                // Steps run one after another on this thread in start, run, stop order; the status
                // is posted once after start and once after stop. Each step's log is appended
                // under its description with a separator line.
                for (DiagnosticStep step: steps) {
                    step.start();
                    v.post(() -> updateStatus(diagnosticStatusString()));
                    step.run();
                    step.stop();
                    v.post(() -> updateStatus(diagnosticStatusString()));
                    diagLog += step.description + ":\n=============================\n" + step.diagLog + "\n\n";
                }
                // After every step has finished, this callback resets the status text, queues the
                // combined log for sending and shows it under the final status lines.
                v.post(() ->
                {
                        TextView txt = (TextView) findViewById(R.id.diag_status);
                        if (null != txt)
                            txt.setText(getText(R.string.click_start_diagnostics));
                        diagToSend = diagLog;
                        showDiag(diagnosticStatusString() + "\n-------------------------------\nThe following information will be sent to ZendeNex support:\n-------------------------------\n\n" + diagLog);
                        v.setEnabled(true);
                });
            }
        };

        diagnosticThread.start();
    }
    public void updateStatus(String s)
    {
        TextView txt = (TextView)findViewById (R.id.diag_status);
        if (null == txt)
            return;
        txt.setText(s);
    }
    /**
     * Joins each step's line() with a trailing newline in list order, and returns "" when the list
     * is empty.
     */
    public String diagnosticStatusString()
    {
        String ret = "";
        for (DiagnosticStep step: steps) {
            ret += step.line() + "\n";
        }
        return ret;
    }
}
