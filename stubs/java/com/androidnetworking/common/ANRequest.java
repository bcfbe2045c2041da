/*
 * Stand-in for Fast Android Networking's request and its builder (one class serves both, as the
 * app only chains the calls). The request runs on OkHttp's threads; its callback comes on the main
 * thread, where the app's listeners update views.
 *
 * Setting: the system property androidnetworking.baseUrl (for example http://127.0.0.1:8080)
 * replaces scheme, host and port of every request, so that runs and tests reach the API server
 * stand-in on this machine. Unset, URLs go out as written.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient sharedClient = new OkHttpClient();
    private static final Map<Object, List<Call>> callsByTag = new HashMap<>();

    private final String method;
    private final String url;
    private final Headers.Builder headers = new Headers.Builder();
    private JSONObject body;
    private Object tag;
    private OkHttpClient client;

    public ANRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public ANRequest addHeaders(String name, String value) {
        headers.add(name, value);
        return this;
    }

    public ANRequest addJSONObjectBody(JSONObject body) {
        this.body = body;
        return this;
    }

    public ANRequest setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** OkHttp runs requests in the order they come; the priority changes nothing here. */
    public ANRequest setPriority(Priority priority) {
        return this;
    }

    public ANRequest setOkHttpClient(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public ANRequest build() {
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        Request.Builder request = new Request.Builder().url(target(url)).headers(headers.build());
        if (method.equals("POST")) {
            request.post(RequestBody.create(body == null ? "{}" : body.toString(), JSON));
        }
        final Call call = httpClient().newCall(request.build());
        if (tag != null) {
            synchronized (callsByTag) {
                callsByTag.computeIfAbsent(tag, key -> new ArrayList<>()).add(call);
            }
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Here a request with no answer gets its exception text as the detail, where the
                // library uses connectionError.
                deliver(call, () -> listener.onError(new ANError(0, null, e.toString())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                String text = response.body().string();
                if (!response.isSuccessful()) {
                    // Here the detail is HTTP followed by the code, where the library gives
                    // responseFromServerError; the code and body fill the same fields.
                    deliver(call, () -> listener.onError(new ANError(code, text, "HTTP " + code)));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(text);
                    deliver(call, () -> listener.onResponse(json));
                } catch (JSONException e) {
                    // The library names this case parseError; here the detail starts with "Answer
                    // is not JSON".
                    deliver(call, () -> listener.onError(new ANError(code, text, "Answer is not JSON: " + e.getMessage())));
                }
            }
        });
    }

    private void deliver(Call call, Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (tag != null) {
                synchronized (callsByTag) {
                    List<Call> calls = callsByTag.get(tag);
                    if (calls != null) {
                        calls.remove(call);
                    }
                }
            }
            if (!call.isCanceled()) {
                callback.run();
            }
        });
    }

    public static void cancel(Object tag) {
        List<Call> calls;
        synchronized (callsByTag) {
            calls = callsByTag.remove(tag);
        }
        if (calls != null) {
            for (Call call : calls) {
                call.cancel();
            }
        }
    }

    private OkHttpClient httpClient() {
        return client != null ? client : sharedClient;
    }

    static HttpUrl target(String url) {
        HttpUrl given = HttpUrl.get(url);
        String base = System.getProperty("androidnetworking.baseUrl", "");
        if (base.isEmpty()) {
            return given;
        }
        HttpUrl local = HttpUrl.get(base);
        return given.newBuilder().scheme(local.scheme()).host(local.host()).port(local.port()).build();
    }
}
