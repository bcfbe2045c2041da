/*
 * Stand-in for the OpenVPN engine's profile (de.blinkt.openvpn, not served here; the engine is a
 * device-like host that is not rebuilt): the fields the app sets and the check it runs before
 * a launch.
 */
package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.core.Connection;

import java.io.File;
import java.util.UUID;

public class VpnProfile {
    public static final int TYPE_USERPASS_CERTIFICATES = 1;

    public String mName;
    public Connection[] mConnections = {new Connection()};
    public int mAuthenticationType;
    public boolean mExpectTLSCert;
    public String mAuth;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mUsername;
    public String mPassword;
    public boolean mPersistTun;
    public String mRemoteCN;
    public int mTunMtu;
    public int mMssFix;
    public String mCustomConfigOptions;
    public String mCipher;
    public boolean mAllowLocalLAN;
    public String mIPv6Address;
    public boolean mUseDefaultRoute;
    public boolean mUseDefaultRoutev6;
    public int mVersion;
    private UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public void setUUID(UUID uuid) {
        mUuid = uuid;
    }

    public UUID getUUID() {
        return mUuid;
    }

    /**
     * R.string.no_error_found when a server is set and the CA, certificate and key files exist and
     * are not empty; otherwise the id of a string saying what is missing.
     */
    public int checkProfile(Context context) {
        String server = mConnections[0].mServerName;
        if (server == null || server.isEmpty()) {
            return R.string.no_remote_defined;
        }
        for (String path : new String[]{mCaFilename, mClientCertFilename, mClientKeyFilename}) {
            if (path == null || new File(path).length() == 0) {
                return R.string.missing_certificates;
            }
        }
        return R.string.no_error_found;
    }
}
