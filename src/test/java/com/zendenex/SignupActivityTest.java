/*
 * Drives SignupActivity through its form: fill builds the activity, types the email and both
 * passwords, clicks sign-up and returns the activity. A valid form leads to LogInActivity with the
 * credentials as extras, and the user id and email are saved in preferences. Invalid fields give a
 * toast and start nothing. A refused or failed request shows a message and enables the button
 * again, and back leads to InitialActivity.
 */
package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 2: sign-up checks its fields, registers and hands the credentials to login. */
public class SignupActivityTest extends AppTestBase {

    private Activity fill(String email, String password1, String password2) {
        Activity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtSignupUsername)).setText(email);
        ((EditText) activity.findViewById(R.id.txtSignupPassword1)).setText(password1);
        ((EditText) activity.findViewById(R.id.txtSignupPassword2)).setText(password2);
        activity.findViewById(R.id.btnSignup).performClick();
        return activity;
    }

    @Test
    public void signupOpensLoginWithTheNewCredentials() {
        fill("anna@example.com", "pw123", "pw123");
        Intent login = waitForStartedActivity();
        assertEquals(LogInActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("anna@example.com", login.getStringExtra("AUTO_USERNAME"));
        assertEquals("pw123", login.getStringExtra("AUTO_PASSWORD"));
        // signup_userid holds the id from the registration answer, which is expected to be 1001
        // here.
        assertEquals("1001", prefs().getString("signup_userid", ""));
        assertEquals("anna@example.com", prefs().getString("signup_auto_user", ""));
    }

    @Test
    public void fieldChecksStopBeforeAnyRequest() {
        fill("not-an-email", "pw123", "pw123");
        assertEquals(app.getString(R.string.signup_invalid_email), ShadowToast.getTextOfLatestToast());
        fill("anna@example.com", "", "");
        assertEquals(app.getString(R.string.signup_username_password_required), ShadowToast.getTextOfLatestToast());
        Activity activity = fill("anna@example.com", "pw123", "pw124");
        assertEquals(app.getString(R.string.signup_passwords_must_match), ShadowToast.getTextOfLatestToast());
        // After a field error the button stays enabled, unlike the request path, where it is
        // disabled until the answer arrives. None of the three attempts starts an activity.
        assertTrue(activity.findViewById(R.id.btnSignup).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedSignupShowsTheServerReasonOrAGeneralMessage() throws Exception {
        register("anna@example.com", "other");
        Activity activity = fill("anna@example.com", "pw123", "pw123");
        // The button is disabled as soon as the request goes out and is enabled again only once
        // the answer is handled. That is why the toast is read only after this wait.
        assertFalse(activity.findViewById(R.id.btnSignup).isEnabled());
        waitFor(() -> activity.findViewById(R.id.btnSignup).isEnabled());
        // The email was registered beforehand, so the toast carries the refusal text from the
        // answer.
        assertEquals("An account with this email address already exists.", ShadowToast.getTextOfLatestToast());

        // A 502 answer with an HTML body carries no reason the screen can show, so the general
        // message appears instead.
        pointAtServerAnswering(502, "<html>Bad Gateway</html>");
        Activity again = fill("bert@example.com", "pw123", "pw123");
        waitFor(() -> again.findViewById(R.id.btnSignup).isEnabled());
        assertEquals("Could not complete.  Try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backReturnsToTheStartScreenWithoutLoginCheck() {
        Activity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        activity.onBackPressed();
        Intent initial = waitForStartedActivity();
        assertEquals(InitialActivity.class.getName(), initial.getComponent().getClassName());
        // Going back must set the NOCHECK extra to true.
        assertTrue(initial.getBooleanExtra("NOCHECK", false));
    }
}
