/*
 * Drives the main screen through Robolectric against the API server held by the base class. It
 * checks what the screen stores in preferences and shows once the profile and location list
 * arrive, what it does with cached data when the server is stopped, and how it retries a failed
 * profile request. The drawer test follows each menu action to the intent it starts. Cached data
 * is written to preferences before the activity is built, because the screen reads it while
 * starting. Stopping or replacing the server likewise happens before launch.
 */
package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import example.api.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7, 15 and 16: the main screen, its profile and locations, and the drawer. */
public class MainActivityTest extends AppTestBase {

    /**
     * setup() runs create, start and resume, so the screen's first requests have already been sent
     * when this returns.
     */
    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fires the drawer item's action directly, as tapping that menu entry would, without opening
     * the drawer.
     */
    private void choose(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void mainScreenLoadsProfileAndLocations() throws Exception {
        loggedIn("gus@example.com");
        MainActivity main = open();
        View root = main.getWindow().getDecorView();
        // The server's data makes city 7 the current one, shown as the city and country joined by
        // a comma.
        waitFor(() -> text(root, R.id.txtCurrentLocation).equals("London, United Kingdom"));
        waitFor(() -> prefs().contains("affiliate_ref_id"));
        assertFalse(prefs().getBoolean("is_business", true));
        assertEquals(app.getString(R.string.tap_to_connect), text(root, R.id.txtButton));
        assertEquals(app.getString(R.string.disconnected_body), text(root, R.id.txtStatusBody));
        assertEquals(7, prefs().getInt("current_city", 0));
        assertEquals(9, new JSONArray(prefs().getString("locations", "[]")).length());
        assertTrue(main.mainFragment.hasStreamingLocations());
        // After the list has loaded from the server, the location update thread has ended; in the
        // cached-data test below it is still running.
        assertFalse(main.locationUpdateThread.isAlive());
    }

    @Test
    public void cachedLocationsShowWithoutTheServer() throws Exception {
        loggedIn("gus@example.com");
        // current_city 20 matches the one cached location, so the screen can show Frankfurt with
        // no server answer.
        prefs().edit().putInt("current_city", 20).putString("affiliate_ref_id", "r1").putBoolean("is_business", true)
                .putString("locations", "[{\"cityId\":20,\"cityName\":\"Frankfurt\",\"countryName\":\"Germany\",\"isBestCity\":false}]")
                .apply();
        // With the server stopped, the location update thread cannot finish, so it is still alive
        // below.
        server.stop();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.txtCurrentLocation).equals("Frankfurt, Germany"));
        assertTrue(main.locationUpdateThread.isAlive());

        // Tearing the activity down must end all three worker threads, each within five seconds.
        controller.pause().stop().destroy();
        Thread countdown = ReflectionHelpers.getField(main.mainFragment, "longTimeThread");
        Thread time = ReflectionHelpers.getField(main.mainFragment, "timeUpdateThread");
        for (Thread thread : new Thread[] {main.locationUpdateThread, countdown, time}) {
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
        // A status change after destroy must not reach the fragment, whose last level stays
        // not-connected.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, main.mainFragment.lastLevel);
    }

    @Test
    public void cachedCityWithOnlyAStreamingEntryBecomesCurrent() throws Exception {
        loggedIn("gus@example.com");
        // No current_city is stored, so the only cached entry, a streaming one, is made current
        // together with its type.
        prefs().edit().putString("affiliate_ref_id", "r1").putBoolean("is_business", false).putString("locations",
                "[{\"cityId\":7,\"cityName\":\"London\",\"countryName\":\"United Kingdom\",\"isBestCity\":true,\"type\":\"streaming\"}]")
                .apply();
        server.stop();
        MainActivity main = open();
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.txtCurrentLocation).equals("London, United Kingdom"));
        assertEquals(7, prefs().getInt("current_city", 0));
        assertEquals("streaming", prefs().getString("current_city_type", ""));
    }

    @Test
    public void serverCityWithoutTypesIsListedAsNormal() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api-data.json")), "UTF-8"));
        // Drops the types array of the first city of the fourth country (index 3), so the app
        // meets a city with no type at all.
        data.getJSONArray("countries").getJSONObject(3).getJSONArray("cities").getJSONObject(0).remove("types");
        File file = File.createTempFile("api-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        server.stop();
        // The new server serves the edited file, and the base URL property is set before login and
        // launch so the app's calls reach it.
        server = new ApiServer(0, file);
        System.setProperty("androidnetworking.baseUrl", server.baseUrl());
        loggedIn("gus@example.com");
        open();
        waitFor(() -> prefs().contains("locations"));
        // The typeless city is saved with type normal.
        assertTrue(prefs().getString("locations", "").contains(
                "{\"cityId\":20,\"cityName\":\"Frankfurt\",\"countryName\":\"Germany\",\"isBestCity\":false,\"type\":\"normal\"}"));
    }

    @Test
    public void failedProfileIsAskedForAgainAfterTenSeconds() throws Exception {
        pointAtServerAnswering(503, "{\"result\":\"fail\",\"reason\":\"Please try again later.\"}");
        open();
        waitFor(() -> asked.containsKey("/api/session/get/profile"));
        // Pumps the main looper for one real second; the failed profile request must not be sent
        // again during that time.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, asked.get("/api/session/get/profile").get());
        // Moving the looper clock ten seconds forward runs the delayed retry, which brings the
        // request count to two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> asked.get("/api/session/get/profile").get() == 2);
    }

    @Test
    public void drawerSharesRatesAndLogsOut() throws Exception {
        loggedIn("gus@example.com");
        MainActivity main = open();
        waitFor(() -> prefs().contains("affiliate_ref_id"));
        String refId = prefs().getString("affiliate_ref_id", "");

        choose(main, R.id.nav_share);
        Intent refer = waitForStartedActivity();
        assertEquals(ReferAFriendActivity.class.getName(), refer.getComponent().getClassName());
        Activity share = Robolectric.buildActivity(ReferAFriendActivity.class, refer).setup().get();
        Intent chooser = waitForStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text carries the referral id that was saved from the profile.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("ref=" + refId));
        // The refer screen only hands off to the chooser and then finishes itself.
        assertTrue(share.isFinishing());

        choose(main, R.id.nav_rate);
        assertEquals("market://details?id=com.zendenex", waitForStartedActivity().getDataString());

        choose(main, R.id.nav_settings);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is started for a result and is told the VPN is not connected.
        assertFalse(settings.getBooleanExtra("IS_CONNECTED", true));

        choose(main, R.id.nav_logout);
        // Logging out removes the stored api key at once.
        assertFalse(prefs().contains("api_key"));
        Intent login;
        // Skips other started intents until the login screen appears; none of them may relaunch
        // the main screen.
        while ((login = waitForStartedActivity()).getComponent() == null
                || !login.getComponent().getClassName().equals(LogInActivity.class.getName())) {
            assertFalse(login.getComponent() != null && login.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
        assertTrue(main.isFinishing());
    }
}
