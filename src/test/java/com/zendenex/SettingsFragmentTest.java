/*
 * Checks the settings fragment inside MainActivity's fragment container. There it fills the
 * features list, stores a chosen OpenVPN port in preferences and logs out, and it shows a port
 * index picked earlier in SettingsActivity. Both tests mark a user as logged in before building a
 * screen. The shared preferences carry what one screen writes over to what the fragment reads.
 */
package com.zendenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 20: the settings fragment, where a screen hosts it. */
public class SettingsFragmentTest extends AppTestBase {

    /** The fragment hosted where its casts require it: MainActivity's fragment container. */
    private SettingsFragment showInMainActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        // commitNow attaches the fragment synchronously, so it has gone through view creation
        // before the tests read settingsView.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settings).commitNow();
        return settings;
    }

    @Test
    public void hostedSettingsLoadFeaturesAndLogOutFromTheMainScreen() throws Exception {
        loggedIn("ola@example.com");
        SettingsFragment settings = showInMainActivity();
        MainActivity main = (MainActivity) settings.requireActivity();
        ViewGroup features = settings.settingsView.findViewById(R.id.featuresContainer);
        // The features load after setup returns, so the test waits until there are two children
        // and the second is a SwitchPlus.
        waitFor(() -> features.getChildCount() == 2 && features.getChildAt(1) instanceof SwitchPlus);

        ((Spinner) settings.settingsView.findViewById(R.id.spnOpenVpnPort)).setSelection(2);
        // Spinner position 2 is expected to store port 53 under openvpn_port.
        waitFor(() -> prefs().getInt("openvpn_port", 0) == 53);
        settings.settingsView.findViewById(R.id.btnLogout).performClick();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, main.mainFragment).commitNow();
        assertEquals(LogInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs().contains("api_key"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void randomPortChosenInSettingsShowsInTheFragment() throws Exception {
        loggedIn("ola@example.com");
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spnOpenVpnPort)).setSelection(3);
        waitFor(() -> prefs().getInt("openvpn_port_idx", 0) == 3);
        SettingsFragment settings = showInMainActivity();
        // Idling the main looper runs the posted work, so the spinner's selection is final before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((Spinner) settings.settingsView.findViewById(R.id.spnOpenVpnPort)).getSelectedItemPosition());
        // Index 3 leaves openvpn_port at 0 while the fragment still shows position 3, so the
        // fragment takes its selection from openvpn_port_idx rather than from the port.
        assertEquals(0, prefs().getInt("openvpn_port", -1));
    }
}
