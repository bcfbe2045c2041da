package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** Job 6: without the VPN permission the main screen sends the user to ask for it. */
public class AuthActivityTest extends AppTestBase {

    private Activity askForPermission() throws Exception {
        loggedIn("fay@example.com");
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PERMISSION"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent auth = waitForStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AuthActivity.class, auth).setup().get();
        assertEquals("android.net.vpn.PERMISSION", shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        return activity;
    }

    @Test
    public void grantedPermissionReturnsToMain() throws Exception {
        Activity auth = askForPermission();
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        shadowOf(auth).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    @Test
    public void refusedPermissionJustCloses() throws Exception {
        Activity auth = askForPermission();
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        shadowOf(auth).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(auth.isFinishing());
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
