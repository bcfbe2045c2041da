package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 5: activation acknowledges the purchase with the store first. Without the Play Store billing
 * is unavailable, so the purchase stays pending and nothing is sent on.
 */
public class ActivationActivityTest extends AppTestBase {

    @Test
    public void pendingPurchaseWaitsForTheStore() throws Exception {
        prefs().edit().putString("pending_token", "tok-1").putString("pending_sku", "zendenex_monthly").apply();
        Robolectric.buildActivity(InitialActivity.class).setup();
        assertEquals(ActivationActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("tok-1", prefs().getString("pending_token", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
