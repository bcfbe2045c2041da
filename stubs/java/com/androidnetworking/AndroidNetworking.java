/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves:
 * only the members the app calls, written from its callers. Each request is handed on to OkHttp,
 * which does the work (see ANRequest).
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    /** Nothing to set up: requests share one OkHttp client unless they bring their own. */
    public static void initialize(Context context) {
    }

    public static ANRequest get(String url) {
        return new ANRequest("GET", url);
    }

    public static ANRequest post(String url) {
        return new ANRequest("POST", url);
    }

    /** Cancels the requests made with this tag; they call back nothing. */
    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }
}
