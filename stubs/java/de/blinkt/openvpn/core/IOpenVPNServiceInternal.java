/* Stand-in for the OpenVPN engine's service interface, as the app binds and calls it. */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal extends IInterface {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    /** When the connection came up, in ms since the epoch; 0 when not connected. */
    long getTime() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
