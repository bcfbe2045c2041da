/*
 * Stand-in for the OpenVPN engine's status hub: tells every state listener of each new state and
 * writes the engine's errors to the Android log.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final String TAG = "OpenVPN";
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    /**
     * Unlike the engine's real VpnStatus, which at once sends a newly added listener the last
     * state it recorded, this stub keeps no state, so a listener hears only later updates.
     */
    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, resId, level);
        }
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "Exception", e);
    }

    public static void logException(String context, Throwable e) {
        Log.e(TAG, context, e);
    }

    public static void logError(int resourceId) {
        Log.e(TAG, "Error, string resource 0x" + Integer.toHexString(resourceId));
    }
}
