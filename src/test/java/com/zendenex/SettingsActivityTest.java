/*
 * Opens the settings screen with or without a live connection. It checks the VPN port and protocol
 * spinners, the feature switches loaded from and sent to the server, and account deletion through
 * its two dialogs. Server state is read back through the base class's api call using the user's
 * key. A stale api key forces the failure paths.
 */
package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 12: VPN settings, server features and deleting the account. */
public class SettingsActivityTest extends AppTestBase {

    /**
     * IS_CONNECTED decides whether port and protocol can be changed.
     */
    private Activity open(boolean connected) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("IS_CONNECTED", connected);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static ViewGroup features(Activity activity) {
        return activity.findViewById(R.id.featuresContainer);
    }

    /**
     * Asks the server for the user's features and returns the default_state of the one at the
     * given index.
     */
    private String serverFeatureState(String key, int index) throws Exception {
        return api("session/features", new JSONObject(), key).getJSONArray("data").getJSONObject(index).getString("default_state");
    }

    @Test
    public void settingsAreSavedAndFeaturesToggleOnTheServer() throws Exception {
        String key = loggedIn("lea@example.com");
        Activity activity = open(false);
        // The container holds a TextView when loading fails, so the wait also checks that the
        // first child is a switch.
        waitFor(() -> features(activity).getChildCount() == 2 && features(activity).getChildAt(0) instanceof SwitchPlus);
        SwitchPlus adblock = (SwitchPlus) features(activity).getChildAt(0);
        SwitchPlus malware = (SwitchPlus) features(activity).getChildAt(1);
        assertEquals("Block ads and trackers", adblock.getText().toString());
        assertTrue(adblock.isChecked());
        assertFalse(malware.isChecked());

        ((Spinner) activity.findViewById(R.id.spnOpenVpnPort)).setSelection(3);
        ((Spinner) activity.findViewById(R.id.spnOpenVpnProto)).setSelection(1);
        // The spinner choices are saved asynchronously, hence the wait; protocol index 1 is saved
        // as TCP.
        waitFor(() -> prefs().getInt("openvpn_port_idx", 0) == 3 && "TCP".equals(prefs().getString("openvpn_proto", "")));
        // Port index 3 saves port 0, while index 1 below saves 443.
        assertEquals(0, prefs().getInt("openvpn_port", -1));
        ((Spinner) activity.findViewById(R.id.spnOpenVpnPort)).setSelection(1);
        waitFor(() -> prefs().getInt("openvpn_port", -1) == 443);

        // Turning on the second switch sets its server state to 1 and leaves the first one at 1.
        malware.performClick();
        waitFor(() -> {
            try {
                return serverFeatureState(key, 1).equals("1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("1", serverFeatureState(key, 0));
    }

    @Test
    public void whileConnectedPortAndProtocolAreLocked() {
        // A stored protocol index of 1 is still shown as TCP while both spinners are locked.
        prefs().edit().putInt("openvpn_proto_idx", 1).apply();
        Activity activity = open(true);
        assertFalse(activity.findViewById(R.id.spnOpenVpnPort).isEnabled());
        assertFalse(activity.findViewById(R.id.spnOpenVpnProto).isEnabled());
        assertEquals("TCP", ((Spinner) activity.findViewById(R.id.spnOpenVpnProto)).getSelectedItem());
    }

    @Test
    public void featuresThatCannotLoadSaySo() {
        // A stale key makes the feature request fail, so the container shows the could-not-load
        // message.
        prefs().edit().putString("api_key", "stale").apply();
        Activity activity = open(false);
        waitFor(() -> ((TextView) features(activity).getChildAt(0)).getText().toString()
                .equals(app.getString(R.string.could_not_load_features)));
    }

    @Test
    public void confirmedDeletionClearsTheAccountAndOpensLogin() throws Exception {
        loggedIn("max@example.com");
        Activity activity = open(false);
        click(activity.getWindow().getDecorView(), app.getString(R.string.delete_my_account));
        // Confirms the deletion dialog; a second dialog then reports success.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> app.getString(R.string.delete_account_success_message).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Dismissing the success dialog leads to the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogInActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("api_key"));
        // The deleted account can no longer log in.
        assertEquals("Wrong email address or password.", api("session/login",
                new JSONObject().put("username", "max@example.com").put("token", "secret1"), null).getString("reason"));
    }

    @Test
    public void refusedDeletionShowsTheReason() {
        // The stale key makes the server refuse deletion.
        prefs().edit().putString("api_key", "stale").apply();
        Activity activity = open(false);
        click(activity.getWindow().getDecorView(), app.getString(R.string.delete_my_account));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal reason appears as a toast, and the screen stays open.
        waitFor(() -> "Invalid API key. Please log in again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
