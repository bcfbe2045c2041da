package com.zendenex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import example.api.ApiServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** Starts the API server stand-in for each test and points the app's networking at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected Application app;
    /** Requests per path that the server from pointAtServerAnswering got. */
    protected final Map<String, AtomicInteger> asked = new ConcurrentHashMap<>();
    private HttpServer answering;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The VPN permission is granted unless a test says otherwise.
        ShadowVpnService.setPrepareResult(null);
        server = new ApiServer(0, new File("stubs/api-data.json"));
        System.setProperty("androidnetworking.baseUrl", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        if (answering != null) {
            answering.stop(0);
        }
    }

    /** Points the app's networking at a server that gives every request this status and body. */
    protected void pointAtServerAnswering(int code, String body) throws IOException {
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", exchange -> {
            asked.computeIfAbsent(exchange.getRequestURI().getPath(), path -> new AtomicInteger()).incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        answering.start();
        System.setProperty("androidnetworking.baseUrl", "http://127.0.0.1:" + answering.getAddress().getPort());
    }

    /** Points the app's networking at a port where nothing answers. */
    protected void pointAtClosedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("androidnetworking.baseUrl", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("PREFS", 0);
    }

    /** Runs the main looper until the condition holds, as the app's callbacks come there. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("condition not met in time");
    }

    protected Intent waitForStartedActivity() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Posts straight to the server stand-in, as setup for a test. */
    protected JSONObject api(String path, JSONObject body, String apiKey) throws Exception {
        Request.Builder request = new Request.Builder().url(server.baseUrl() + "/api/" + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (apiKey != null) {
            request.header("X-Api-Key", apiKey);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    protected void register(String email, String password) throws Exception {
        api("account/register", new JSONObject().put("email", email).put("token", password).put("token2", password), null);
    }

    /** A paying account whose API key the app holds, as after a login. */
    protected String loggedIn(String email) throws Exception {
        register(email, "secret1");
        server.setPaidUntil(email, System.currentTimeMillis() + 3600_000);
        JSONObject data = api("session/login", new JSONObject().put("username", email).put("token", "secret1")
                .put("devicename", "device-1"), null).getJSONObject("data");
        prefs().edit().putString("api_key", data.getString("userApiKey")).putString("uuid", "device-1")
                .putInt("best_city", data.getInt("bestCity")).apply();
        return data.getString("userApiKey");
    }

    protected void onTv() {
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** Clicks the shown view that carries this text, as a user would. */
    protected static void click(View root, String label) {
        View view = find(root, label);
        if (view == null) {
            fail("nothing shows " + label);
        }
        view.performClick();
    }

    private static View find(View view, String label) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every shown text on the screen, buttons marked enabled or disabled. */
    protected static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText());
            if (view instanceof android.widget.Button) {
                out.append(view.isEnabled() ? " [button, enabled]" : " [button, disabled]");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(screen(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
