package com.zendenex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: launches InitialActivity as Android would, against the API server
 * stand-in, and prints what its screen shows.
 */
public class StartAppTest extends AppTestBase {

    @Test
    public void startScreenOffersGetStartedAndLogIn() {
        Activity activity = Robolectric.buildActivity(InitialActivity.class).setup().get();
        String shown = screen(activity.getWindow().getDecorView());
        System.out.println("=== InitialActivity shows:\n" + shown + "===");
        assertTrue(shown.contains("Get Started [button, enabled]"));
        assertTrue(shown.contains("Log In [button, enabled]"));
    }
}
