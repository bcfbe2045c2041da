package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8, 9 (applied by the main screen) and 17: connecting, disconnecting, changing city. */
public class ConnectTest extends AppTestBase {
    private ServiceController<OpenVPNService> vpn;
    private View screen;

    /** The main screen, with the VPN service bound as Android would bind it. */
    private MainActivity openMain() {
        vpn = Robolectric.buildService(OpenVPNService.class).create();
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), vpn.get().onBind(bind));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen = main.getWindow().getDecorView();
        waitFor(() -> !text(screen, R.id.txtCurrentLocation).isEmpty());
        return main;
    }

    /** The next VPN service start the app asked Android for; bindings and notice starts are recorded there too. */
    private Intent nextServiceStart() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(OpenVPNService.class.getName())
                    && !OpenVPNService.START_SERVICE.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service start the app asked Android for. */
    private void runStartedVpnService() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextServiceStart()) != null);
        vpn.withIntent(started[0]).startCommand(0, 1);
    }

    private void connect() {
        screen.findViewById(R.id.btnConnect).performClick();
        assertEquals(app.getString(R.string.connecting_title), text(screen, R.id.txtButton));
        runStartedVpnService();
        waitFor(() -> text(screen, R.id.txtButton).equals(app.getString(R.string.tap_to_disconnect)));
    }

    @Test
    public void connectShowsConnectedAndDisconnectReturns() throws Exception {
        loggedIn("hal@example.com");
        MainActivity main = openMain();
        connect();
        assertEquals(app.getString(R.string.connected_body), text(screen, R.id.txtStatusBody));
        assertTrue((Boolean) ReflectionHelpers.getField(main.mainFragment, "isGreen"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtConnectionTime).getVisibility());
        waitFor(() -> text(screen, R.id.txtConnectionTime).startsWith("00:00:0"));
        assertEquals(NetworkMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices();

        screen.findViewById(R.id.btnConnect).performClick();
        waitFor(() -> text(screen, R.id.txtButton).equals(app.getString(R.string.tap_to_connect)));
        assertEquals(NetworkMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.disconnected_body), text(screen, R.id.txtStatusBody));
        assertFalse((Boolean) ReflectionHelpers.getField(main.mainFragment, "isGreen"));
    }

    @Test
    public void profileComesFromTheConfigAndTheSettings() throws Exception {
        loggedIn("hal@example.com");
        prefs().edit().putInt("openvpn_port", 0).putString("openvpn_proto", "TCP").apply();
        MainActivity main = openMain();
        connect();
        VpnProfile profile = main.mainFragment.mSelectedProfile;
        String files = app.getFilesDir().getPath();
        assertEquals("gb-london.vpn.provider.example", profile.mConnections[0].mServerName);
        assertEquals("gb-london.vpn.provider.example", profile.mRemoteCN);
        assertEquals("hal@example.com", profile.mUsername);
        assertFalse(profile.mConnections[0].mUseUdp);
        int port = Integer.parseInt(profile.mConnections[0].mServerPort);
        assertTrue(port >= 7000 && port <= 8000);
        assertEquals(port, prefs().getInt("last_port", 0));
        assertEquals(files + "/ca.crt", profile.mCaFilename);
        String ca = new String(Files.readAllBytes(new File(files, "ca.crt").toPath()));
        String key = new String(Files.readAllBytes(new File(files, "user.key").toPath()));
        assertTrue(ca.startsWith("-----BEGIN CERTIFICATE-----\n") && ca.endsWith("-----END CERTIFICATE-----\n"));
        assertFalse(ca.contains("<ca>"));
        assertTrue(key.startsWith("-----BEGIN PRIVATE KEY-----\n") && key.endsWith("-----END PRIVATE KEY-----\n"));
        assertTrue(new File(files, "user.crt").length() > 100);
    }

    @Test
    public void endedSubscriptionSendsConnectToCheckout() throws Exception {
        loggedIn("ida@example.com");
        MainActivity main = openMain();
        server.setPaidUntil("ida@example.com", System.currentTimeMillis() - 1000);
        screen.findViewById(R.id.btnConnect).performClick();
        Intent purchase = waitForStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(1, purchase.getIntExtra("EXPIRED", 0));
        assertEquals("1001", prefs().getString("signup_userid", ""));
        assertTrue(main.isFinishing());
    }

    @Test
    public void vanishedLocationIsNotConnected() throws Exception {
        loggedIn("hal@example.com");
        openMain();
        prefs().edit().putInt("current_city", 999).apply();
        screen.findViewById(R.id.btnConnect).performClick();
        assertEquals("This location is no longer available.  Please choose another.", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.tap_to_connect), text(screen, R.id.txtButton));
    }

    @Test
    public void disconnectWhileConnectingCancelsTheRequest() throws Exception {
        loggedIn("hal@example.com");
        openMain();
        screen.findViewById(R.id.btnConnect).performClick();
        screen.findViewById(R.id.btnConnect).performClick();
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertNull(nextServiceStart());
    }

    @Test
    public void cityChosenWhileConnectedWaitsForTheDisconnect() throws Exception {
        loggedIn("jon@example.com");
        MainActivity main = openMain();
        connect();
        screen.findViewById(R.id.currentLocationContainer).performClick();
        ShadowActivity.IntentForResult selector = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectorTabsActivity.class.getName(), selector.intent.getComponent().getClassName());
        assertEquals(0, selector.intent.getIntExtra("MAIN_FRAGMENT_LASTLEVEL", 5));
        assertTrue(selector.intent.getStringExtra("LOCATIONS").contains("11,New York City,United States,normal,"));

        shadowOf(main).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().putExtra("cmd", "setcity,11,normal"));
        assertEquals(7, prefs().getInt("current_city", 0));
        screen.findViewById(R.id.btnConnect).performClick();
        waitFor(() -> text(screen, R.id.txtCurrentLocation).equals("New York City, United States"));
        assertEquals(11, prefs().getInt("current_city", 0));
        assertNull(nextServiceStart());

        connect();
        shadowOf(main).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().putExtra("cmd", "connectcity,20,normal"));
        waitFor(() -> text(screen, R.id.txtCurrentLocation).equals("Frankfurt, Germany"));
        runStartedVpnService();
        waitFor(() -> text(screen, R.id.txtButton).equals(app.getString(R.string.tap_to_disconnect)));
        assertEquals("de-frankfurt.vpn.provider.example", main.mainFragment.mSelectedProfile.mRemoteCN);
    }

    @Test
    public void streamingLocationShowsItsService() throws Exception {
        loggedIn("hal@example.com");
        prefs().edit().putInt("current_city", 50).putString("current_city_type", "streaming_netflix_au").apply();
        openMain();
        waitFor(() -> text(screen, R.id.txtCurrentLocation).equals("Netflix Australia"));
    }

    @Test
    public void disconnectActionFromOutsideStopsTheVpn() throws Exception {
        loggedIn("kim@example.com");
        openMain();
        connect();
        IOpenVPNServiceInternal service = IOpenVPNServiceInternal.Stub.asInterface(
                vpn.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
        assertTrue(service.getTime() > 0);
        Intent action = new Intent(MainFragment.DISCONNECT_VPN);
        ComponentName target = action.resolveActivity(app.getPackageManager());
        assertNotNull(target);
        Activity activity = Robolectric.buildActivity(DisconnectVPN.class, action.setComponent(target)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(0, service.getTime());
        waitFor(() -> text(screen, R.id.txtButton).equals(app.getString(R.string.tap_to_connect)));
    }
}
