/* Stand-in for the OpenVPN engine's launcher: starts OpenVPNService for the profile. */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString());
        context.startService(intent);
    }
}
