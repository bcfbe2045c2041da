/*
 * Stops the running VPN as soon as it is shown, with no UI of its own. onResume binds to
 * OpenVPNService with the START_SERVICE action. When the binder arrives, the connected profile is
 * marked disconnected and stopVPN(false) is called through the internal interface before the
 * activity finishes.
 */
package com.zendenex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class DisconnectVPN extends Activity {

    /**
     * Set from the binder on connect and cleared on disconnect. asInterface returns null for a
     * null binder, and then stopVPN is skipped.
     */
    private IOpenVPNServiceInternal mService;

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = new Intent(this, OpenVPNService.class);
        i.setAction(OpenVPNService.START_SERVICE);
        // The activity finishes once the service is connected and stopped, or at once when the
        // bind fails. onPause then unbinds.
        if (!bindService(i, mConnection, Context.BIND_AUTO_CREATE)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Unbinding here pairs with the bind in onResume.
        super.onPause(); unbindService(mConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
            ProfileManager.setConntectedVpnProfileDisconnected(DisconnectVPN.this.getApplicationContext());
            if (mService != null) {
                try {
                    mService.stopVPN(false);
                }
                catch (RemoteException ex) {
                    // A failed remote call is only logged through VpnStatus, and finish still
                    // follows.
                    VpnStatus.logException(ex);
                }
            }
            finish();
        }
        @Override public void onServiceDisconnected(ComponentName arg0) { mService = null; }
    };
}
