package com.zendenex;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 20: the settings fragment, where a screen hosts it. */
public class SettingsFragmentTest extends AppTestBase {

    @Test
    public void hostedSettingsLoadFeaturesAndRecordLogout() throws Exception {
        loggedIn("ola@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settings).commitNow();
        ViewGroup features = settings.settingsView.findViewById(R.id.featuresContainer);
        waitFor(() -> features.getChildCount() == 2 && features.getChildAt(1) instanceof SwitchPlus);

        ((Spinner) settings.settingsView.findViewById(R.id.spnOpenVpnPort)).setSelection(2);
        waitFor(() -> prefs().getInt("openvpn_port", 0) == 53);
        settings.settingsView.findViewById(R.id.btnLogout).performClick();
        assertEquals("logout", main.mainFragment.selectorCmd);
    }
}
