/* Stand-in for the OpenVPN engine's managed-profile restrictions: nothing the app depends on, so it does nothing. */
package de.blinkt.openvpn.api;

import android.content.Context;

public class AppRestrictions {
    private static AppRestrictions instance;

    public static synchronized AppRestrictions getInstance(Context context) {
        if (instance == null) {
            instance = new AppRestrictions();
        }
        return instance;
    }

    public void checkRestrictions(Context context) {
    }
}
