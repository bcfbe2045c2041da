package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher stores the device's ids and routes the user. */
public class InitialActivityTest extends AppTestBase {

    private Activity launch() {
        return Robolectric.buildActivity(InitialActivity.class).setup().get();
    }

    @Test
    public void firstLaunchStoresDeviceAndInstallIds() {
        launch();
        String installId = prefs().getString("install_uid", "__NONE__");
        long installTime = prefs().getLong("install_time", 0);
        assertFalse(prefs().getString("uid", "").isEmpty());
        assertNotEquals("__NONE__", installId);
        assertTrue(installTime > 0);
        launch();
        assertEquals(installId, prefs().getString("install_uid", ""));
        assertEquals(installTime, prefs().getLong("install_time", 0));
    }

    @Test
    public void storedStateRoutesToLoginActivationOrMain() {
        prefs().edit().putString("api_key", "k1").putString("pending_token", "tok").apply();
        onTv();
        assertTrue(launch().isFinishing());
        assertEquals(LogInActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());

        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        launch();
        assertEquals(ActivationActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());

        prefs().edit().remove("pending_token").apply();
        launch();
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    /** A paying account whose credentials an earlier sign-up left for the automatic login. */
    private void savedPayingSignupUser() throws Exception {
        register("saved@example.com", "pw123");
        server.setPaidUntil("saved@example.com", System.currentTimeMillis() + 60_000);
        prefs().edit().putString("signup_auto_user", "saved@example.com").putString("signup_auto_password", "pw123").apply();
    }

    @Test
    public void savedSignupUserLogsInAndOpensMain() throws Exception {
        savedPayingSignupUser();
        launch();
        Intent main = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(prefs().getString("api_key", "__NONE__").equals("__NONE__"));
        assertEquals(7, prefs().getInt("best_city", 0));
    }

    @Test
    public void savedSignupUserWithoutSubscriptionGoesToPurchase() throws Exception {
        register("new@example.com", "pw123");
        prefs().edit().putString("signup_auto_user", "new@example.com").putString("signup_auto_password", "pw123").apply();
        launch();
        Intent purchase = waitForStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(1, purchase.getIntExtra("NOPRODUCT", 0));
        assertEquals("new@example.com", purchase.getStringExtra("USERNAME"));
        assertEquals("1001", prefs().getString("signup_userid", ""));
    }

    @Test
    public void wrongSavedPasswordShowsTheButtons() throws Exception {
        register("saved@example.com", "pw123");
        prefs().edit().putString("signup_auto_user", "saved@example.com").apply();
        Activity activity = launch();
        waitFor(() -> activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressOverlay).getVisibility());
    }

    @Test
    public void noAnswerOffersRetryThatAsksAgain() throws Exception {
        savedPayingSignupUser();
        pointAtClosedPort();
        Activity activity = launch();
        waitFor(() -> activity.findViewById(R.id.retryOverlay).getVisibility() == View.VISIBLE);
        assertFalse(activity.findViewById(R.id.btnNew).isEnabled());

        pointAtServerAnswering(502, "<html>Bad Gateway</html>");
        click(activity.getWindow().getDecorView(), "Retry");
        waitFor(() -> asked.containsKey("/api/session/login")
                && activity.findViewById(R.id.retryOverlay).getVisibility() == View.VISIBLE);

        System.setProperty("androidnetworking.baseUrl", server.baseUrl());
        click(activity.getWindow().getDecorView(), "Retry");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.retryOverlay).getVisibility());
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonsOpenSignupAndLogin() {
        Activity activity = launch();
        click(activity.getWindow().getDecorView(), "Get Started");
        assertEquals(SignupActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        click(launch().getWindow().getDecorView(), "Log In");
        assertEquals(LogInActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }
}
