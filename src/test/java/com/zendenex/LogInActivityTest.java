package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 3: login stores the session and opens the main screen, or says why not. */
public class LogInActivityTest extends AppTestBase {

    private Activity logIn(String email, String password) {
        Activity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtLoginEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.txtLoginPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    private void paidAccount(String email) throws Exception {
        register(email, "pw123");
        server.setPaidUntil(email, System.currentTimeMillis() + 60_000);
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() throws Exception {
        paidAccount("bob@example.com");
        prefs().edit().putString("affiliate_ref_id", "old").apply();
        logIn("bob@example.com", "pw123");
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertFalse(prefs().getString("api_key", "__NONE__").equals("__NONE__"));
        assertEquals(7, prefs().getInt("best_city", 0));
        assertFalse(prefs().getBoolean("disable_streaming", true));
        assertFalse(prefs().getBoolean("is_business", true));
        assertFalse(prefs().contains("affiliate_ref_id"));
        assertFalse(prefs().getString("uuid", "").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServerReason() throws Exception {
        paidAccount("bob@example.com");
        Activity activity = logIn("bob@example.com", "nope");
        waitFor(() -> activity.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("Wrong email address or password.", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getString("api_key", "__NONE__").equals("__NONE__"));
    }

    @Test
    public void accountWithoutSubscriptionGoesToCheckout() throws Exception {
        register("carl@example.com", "pw123");
        logIn("carl@example.com", "pw123");
        Intent purchase = waitForStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("carl@example.com", purchase.getStringExtra("USERNAME"));
        assertEquals("pw123", purchase.getStringExtra("PASSWORD"));
        assertEquals("1001", prefs().getString("signup_userid", ""));
    }

    @Test
    public void emptyFieldsAreRefused() {
        logIn("bob@example.com", "");
        assertEquals(app.getString(R.string.username_password_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void credentialsFromSignupLogInAtOnce() throws Exception {
        paidAccount("dana@example.com");
        Intent intent = new Intent(app, LogInActivity.class)
                .putExtra("AUTO_USERNAME", "dana@example.com").putExtra("AUTO_PASSWORD", "pw123");
        Activity activity = Robolectric.buildActivity(LogInActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loggingInOverlay).getVisibility());
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenTheBrowserAndSignup() {
        Activity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        activity.findViewById(R.id.lnkForgotPassword).performClick();
        Intent browser = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.provider.example/app/auth/forgotPassword/", browser.getDataString());
        activity.findViewById(R.id.lnkGetAccount).performClick();
        assertEquals(SignupActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tvGivesTheFormTheWholeScreen() {
        onTv();
        Activity activity = Robolectric.buildActivity(LogInActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottomLayout).getVisibility());
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) activity.findViewById(R.id.loginFormLayout).getLayoutParams();
        assertEquals(0.9f, params.matchConstraintPercentHeight, 0.001f);
    }
}
