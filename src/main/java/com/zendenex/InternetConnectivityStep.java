package com.zendenex;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Checks that the internet answers: one GET of the provider's public site. Any HTTP answer is
 * "OK", even an error status or a page that is not JSON; no answer within 10 s is "Failed".
 */
class InternetConnectivityStep extends DiagnosticStep {

    public InternetConnectivityStep() {
        description = "Checking internet connectivity";
    }

    public void run() {
        // OkHttp's own timeouts are 10 s, the same as the wait below.
        final CountDownLatch answered = new CountDownLatch(1);
        log("Starting request to https://www.provider.example/...");
        AndroidNetworking.get("https://www.provider.example/")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        log("Got success response");
                        status = "OK";
                        answered.countDown();
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Code 0 means no HTTP answer came at all.
                        log("Code: " + anError.getErrorCode());
                        log("Detail: " + anError.getErrorDetail());
                        status = anError.getErrorCode() != 0 ? "OK" : "Failed";
                        answered.countDown();
                    }
                });
        try {
            if (!answered.await(10, TimeUnit.SECONDS)) {
                log("Request timed out after 10 seconds.");
                status = "Failed";
            }
        } catch (InterruptedException e) {
            status = "Failed";
        }
    }
}
