package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 7, 15 and 16: the main screen, its profile and locations, and the drawer. */
public class MainActivityTest extends AppTestBase {

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void choose(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void mainScreenLoadsProfileAndLocations() throws Exception {
        loggedIn("gus@example.com");
        MainActivity main = open();
        View root = main.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.txtCurrentLocation).equals("London, United Kingdom"));
        waitFor(() -> prefs().contains("affiliate_ref_id"));
        assertFalse(prefs().getBoolean("is_business", true));
        assertEquals(app.getString(R.string.tap_to_connect), text(root, R.id.txtButton));
        assertEquals(app.getString(R.string.disconnected_body), text(root, R.id.txtStatusBody));
        assertEquals(7, prefs().getInt("current_city", 0));
        assertEquals(9, new JSONArray(prefs().getString("locations", "[]")).length());
        assertTrue(main.mainFragment.hasStreamingLocations());
        assertFalse(main.locationUpdateThread.isAlive());
    }

    @Test
    public void cachedLocationsShowWithoutTheServer() throws Exception {
        loggedIn("gus@example.com");
        prefs().edit().putInt("current_city", 20).putString("affiliate_ref_id", "r1").putBoolean("is_business", true)
                .putString("locations", "[{\"cityId\":20,\"cityName\":\"Frankfurt\",\"countryName\":\"Germany\",\"isBestCity\":false}]")
                .apply();
        server.stop();
        MainActivity main = open();
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.txtCurrentLocation).equals("Frankfurt, Germany"));
        assertTrue(main.locationUpdateThread.isAlive());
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
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("ref=" + refId));
        assertTrue(share.isFinishing());

        choose(main, R.id.nav_rate);
        assertEquals("market://details?id=com.zendenex", waitForStartedActivity().getDataString());

        choose(main, R.id.nav_settings);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertFalse(settings.getBooleanExtra("IS_CONNECTED", true));

        choose(main, R.id.nav_logout);
        assertFalse(prefs().contains("api_key"));
        Intent login;
        while ((login = waitForStartedActivity()).getComponent() == null
                || !login.getComponent().getClassName().equals(LogInActivity.class.getName())) {
            assertFalse(login.getComponent() != null && login.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
        assertTrue(main.isFinishing());
    }
}
