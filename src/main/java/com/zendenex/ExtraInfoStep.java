/*
 * Collects extra diagnostic text rather than testing anything. It appends the current and previous
 * OpenVPN log files from the app's private files directory, then device and OS build properties,
 * all through log into diagLog. A missing or unreadable log file only adds an error line, and
 * status ends as OK either way.
 */
package com.zendenex;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class ExtraInfoStep extends DiagnosticStep {

    Context context;

    public ExtraInfoStep(Context theContext) {
        description = "Gathering extra information";
        context = theContext;
    }

    public void run() {
        log("OpenVPN logs:");
        String path = context.getFilesDir().getPath();
        try {
            log("*** Current:");
            // try-with-resources closes the reader even if readLine throws. Each file has its own
            // outer try, so a failure on the current log still lets the last log be read.
            try (BufferedReader br = new BufferedReader(new FileReader(path+"/"+"openvpn_current.log"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    log(line);
                }
            }
        }
        catch (IOException ex) {
            log("IOException while reading log file: "+ex.getMessage());
        }
        try {
            log("*** Last:");
            try (BufferedReader br = new BufferedReader(new FileReader(path+"/"+"openvpn_last.log"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    log(line);
                }
            }
        }
        catch (IOException ex) {
            log("IOException while reading log file: "+ex.getMessage());
        }
        log("");
        log("Device information:");
        log("API Level: "+Build.VERSION.SDK_INT);
        log("Android version: "+Build.VERSION.RELEASE);
        log("OS version: "+System.getProperty("os.version"));
        log("Device: "+Build.DEVICE);
        log("Model: "+Build.MODEL);
        log("Manufacturer: "+Build.MANUFACTURER);
        log("Product: "+Build.PRODUCT);
        log("Brand: "+Build.BRAND);
        log("Hardware: "+Build.HARDWARE);
        log("Board: "+Build.BOARD);
        log("Bootloader: "+Build.BOOTLOADER);
        // Reached whether or not either log file could be read.
        status = "OK";
    }
}
