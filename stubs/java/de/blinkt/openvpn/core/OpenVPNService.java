/*
 * Stand-in for the OpenVPN engine's VPN service, a device-like host that is not rebuilt: no
 * tunnel is opened. Started for a profile, it reports the states of a connection through
 * VpnStatus, ending connected, and remembers when; bound with START_SERVICE, it stops and tells
 * the time. Each state goes to <files dir>/openvpn_current.log; a new start moves the previous
 * connection's log to openvpn_last.log.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";

    private volatile long connectedSince = 0;

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            connectedSince = 0;
            report("NOPROCESS", "Disconnected", ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }

        @Override
        public long getTime() {
            return connectedSince;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID), 0, 1);
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        File current = new File(getFilesDir(), "openvpn_current.log");
        File last = new File(getFilesDir(), "openvpn_last.log");
        if (current.exists()) {
            last.delete();
            current.renameTo(last);
        }
        Connection server = profile.mConnections[0];
        report("START", "Starting " + profile.mName, ConnectionStatus.LEVEL_START);
        report("CONNECTING", server.mServerName + ":" + server.mServerPort + (server.mUseUdp ? " udp" : " tcp"),
                ConnectionStatus.LEVEL_CONNECTING);
        report("AUTH", "User " + profile.mUsername + ", remote " + profile.mRemoteCN, ConnectionStatus.LEVEL_AUTHENTICATING);
        connectedSince = System.currentTimeMillis();
        report("CONNECTED", "Connected to " + profile.mName, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    private void report(String state, String message, ConnectionStatus level) {
        try (FileWriter log = new FileWriter(new File(getFilesDir(), "openvpn_current.log"), true)) {
            log.write(new Date() + " " + state + " " + message + "\n");
        } catch (IOException e) {
            VpnStatus.logException("Writing the log", e);
        }
        VpnStatus.updateStateString(state, message, 0, level);
    }
}
