/*
 * Checks two start paths. With a user logged in, building MainActivity starts
 * NetworkMonitorService. The test then runs that service itself and checks its ongoing foreground
 * notice, which opens InitialActivity, and the main_channel channel. The second test runs the
 * application's onCreate with a device-like build fingerprint and checks the importance of the
 * three OpenVPN channels.
 */
package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 18 and 19: the not-connected notice and the application's start-up. */
public class StartUpAndNoticeTest extends AppTestBase {

    @Test
    public void mainScreenNotConnectedStartsTheNoticeThatOpensTheApp() throws Exception {
        loggedIn("noa@example.com");
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent[] start = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. getNextStartedService
        // removes each intent it returns, so the wait skips other services until one targets
        // NetworkMonitorService.
        waitFor(() -> (start[0] = shadowOf(app).getNextStartedService()) != null
                && start[0].getComponent().getClassName().equals(NetworkMonitorService.class.getName()));
        // Robolectric does not run started services, so the service is built from the captured
        // intent and its start command is run by hand.
        NetworkMonitorService service = Robolectric.buildService(NetworkMonitorService.class, start[0]).create().startCommand(0, 1).get();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals("VPN is not connected.", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(InitialActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("main_channel"));
    }

    @Test
    public void startUpCreatesTheChannelsOnADevice() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // No openvpn_bg channel exists before onCreate runs here, so the later checks show that
        // this call created it.
        assertNull(notifications.getNotificationChannel("openvpn_bg"));
        String fingerprint = Build.FINGERPRINT;
        // FINGERPRINT is set to a device-like value for this one onCreate call, because the test
        // expects channels to be created only on a device. The finally block restores the value so
        // later tests see the original.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "device/build");
        try {
            app.onCreate();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", fingerprint);
        }
        assertEquals(NotificationManager.IMPORTANCE_MIN, notifications.getNotificationChannel("openvpn_bg").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("openvpn_newstat").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("openvpn_userreq").getImportance());
    }
}
