/* Stand-in for the OpenVPN engine's profile store: profiles kept in memory by UUID. */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    /** The profile stored under that UUID at the given version or later, else null. */
    public static VpnProfile get(Context context, String uuid, int version, int tries) {
        VpnProfile profile = uuid == null ? null : profiles.get(uuid);
        return profile != null && profile.mVersion >= version ? profile : null;
    }

    /** The stand-in keeps no list of recently used profiles. */
    public static void updateLRU(Context context, VpnProfile profile) {
    }

    /** The stand-in keeps no record of the connected profile to clear. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
