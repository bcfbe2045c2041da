/*
 * Checks whether the last remembered server answers ping, as one diagnostic step. run reads the
 * hostname and port from the shared preferences and treats a missing entry as nothing to test.
 * Otherwise it runs the system ping four times, logs its output and error text, and sets status
 * from the exit code.
 */
package com.zendenex;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class OpenVPNConnectivityStep extends DiagnosticStep {
    private SharedPreferences prefs;

    public OpenVPNConnectivityStep(SharedPreferences _prefs) {
        this.description = "Checking host connectivity";
        this.prefs = _prefs;
    }

    @Override
    public void run() {
        // "__none__" and 0 mark unset keys; the port only decides whether a check runs, since ping
        // is given just the host.
        String lastHostname = this.prefs.getString("last_hostname","__none__");
        int lastPort = this.prefs.getInt("last_port",0);
        log("Last hostname: "+lastHostname);
        if (lastHostname.equals("__none__") || lastPort==0) {
            // No last server is remembered, so there is nothing to check.
            this.status = "OK";
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        try {
            // The hostname is appended to one command string, which exec splits on whitespace into
            // arguments.
            Process pingProcess = runtime.exec("/system/bin/ping -c 4 " + lastHostname);
            // waitFor blocks until ping exits, and only exit code 0 is later treated as OK.
            int    result      = pingProcess.waitFor();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine())!=null) {
                log(line);
            }
            bufferedReader = new BufferedReader(new InputStreamReader(pingProcess.getErrorStream()));
            while ((line = bufferedReader.readLine())!=null) {
                log(line);
            }
            pingProcess.destroy();

            if (result == 0) {
                this.status = "OK";
            }
            else {
                this.status = "Failed";
            }
        } catch (IOException e) {
            // Ping could not be started.
            log("Could not run ping: " + e.getMessage());
            this.status = "Failed";
        } catch (InterruptedException e) {
            log("Interrupted while waiting for ping.");
            this.status = "Failed";
            // Catching InterruptedException cleared the thread's interrupt flag, so it is set
            // again for code further up the thread.
            Thread.currentThread().interrupt();
        }
    }
}
