// Part of the replacement for the OpenVPN for Android library (see VpnProfile): the current state
// of the VPN, handed on to the running OpenVPNService.
package de.blinkt.openvpn.core;

import android.util.Log;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_START,
        LEVEL_CONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String message, ConnectionStatus level);
    }

    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static StateListener listener;

    /**
     * There is one listener here, replaced by each call; the library keeps a list through
     * addStateListener and removeStateListener.
     */
    static synchronized void setListener(StateListener stateListener) {
        listener = stateListener;
    }

    /** resId is the string resource that describes the state, 0 for none. */
    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        Log.i("VpnStatus", state + " " + message + " " + resId + " " + level);
        lastLevel = level;
        if (listener != null) {
            listener.updateState(state, message, level);
        }
    }

    public static synchronized boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error " + resId);
    }
}
