/*
 * Checks that the API session endpoint answers with JSON holding a boolean data.isSecure, as one
 * diagnostic step. run starts an asynchronous GET on its own OkHttp client with 10-second
 * timeouts, then blocks the calling thread by polling the volatile done flag. The response and
 * error callbacks write status and then set done. Whichever side sets done first decides status,
 * and the other side returns without changing it.
 */
package com.zendenex;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

class APIAccessStep extends DiagnosticStep {
    /**
     * Shared between the networking callback and the thread running run. It is volatile so the
     * polling loop sees the callback's write.
     */
    private volatile Boolean done;

    public APIAccessStep() {
        done = false;
        description = "Checking API access";
    }

    public void run() {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        log("Starting API request to https://api.vpn-provider.example/api/session/ipcheck...");
        AndroidNetworking.get("https://api.vpn-provider.example/api/session/ipcheck")
                .setOkHttpClient(client)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply after the timeout leaves the result as it is.
                        if (done) return;
                        log("Got success response");
                        try {
                            JSONObject data = response.getJSONObject("data");
                            // The value is discarded. The call only checks that isSecure exists
                            // and is a boolean, throwing JSONException otherwise, so a reply
                            // without it ends as Failed.
                            data.getBoolean("isSecure");
                            log("Got JSON: "+data.toString());
                        }
                        catch ( JSONException ex) {
                            log("JSON failure: "+ex.getMessage()+"\n"+Log.getStackTraceString(ex));
                            status = "Failed";
                            done = true;
                            return;
                        }
                        // status is written before the volatile done, so once the poll reads done
                        // as true, status already holds the outcome.
                        status = "OK";
                        done = true;
                    }
                    @Override
                    public void onError(ANError anError) {
                        if (done) return;
                        log("Got error response:");
                        log("Code: "+anError.getErrorCode());
                        log("Body: "+anError.getErrorBody());
                        log("Detail: "+anError.getErrorDetail());
                        status = "Failed";
                        done = true;
                    }
                });
        // Wait up to 10 seconds for the callback to finish
        int counter = 0;
        // 20 passes of 500 ms make up the 10 seconds. An interrupted sleep just ends that pass
        // early, so the real window can be shorter.
        while (done == false && counter < 20) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
            counter += 1;
        }
        // The callback never set done inside the window.
        if (done == false) {
            log("API request timed out after 10 seconds.");
            status = "Failed";
            done = true;
        }
    }
}
