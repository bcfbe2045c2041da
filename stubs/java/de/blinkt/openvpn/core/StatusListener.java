/* Stand-in for the OpenVPN engine's status logger: nothing the app depends on, so it does nothing. */
package de.blinkt.openvpn.core;

import android.content.Context;

public class StatusListener {
    public void init(Context context) {
    }
}
