// Part of the replacement for the OpenVPN for Android library (see VpnProfile). The tunnel is the
// device's part, so this service has a stand-in for it: a tun interface on this Linux host, made
// and held by socat (root), that carries no traffic. Each state change is broadcast as
// de.blinkt.openvpn.VPN_STATUS.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.concurrent.TimeUnit;

public class OpenVPNService extends VpnService implements VpnStatus.StateListener {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    static final String TUN_NAME = "tunvpn0";
    private static final String TUN_ADDRESS = "10.211.0.2/32";

    private final IBinder binder = new LocalBinder();
    private Management management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /** Controls the running tunnel. */
    public class Management {
        private final Process tunnel;

        Management(Process tunnel) {
            this.tunnel = tunnel;
        }

        /** replaceConnection: a new connection follows at once, so no NOPROCESS is reported. */
        public void stopVPN(boolean replaceConnection) {
            // stopVPN returns nothing here, while the library's stopVPN returns a boolean.
            tunnel.destroy();
            try {
                tunnel.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            management = null;
            if (!replaceConnection) {
                VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.setListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getInstance(this).get(intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (management != null) {
            management.stopVPN(true);
        }
        VpnStatus.updateStateString("CONNECTING", profile.mServerName + ":" + profile.mServerPort, 0,
                VpnStatus.ConnectionStatus.LEVEL_START);
        try {
            Process tunnel = new ProcessBuilder("socat", "-u",
                    "TUN:" + TUN_ADDRESS + ",tun-name=" + TUN_NAME + ",tun-type=tun,iff-up", "OPEN:/dev/null")
                    .redirectErrorStream(true).start();
            if (!waitForTunnel(tunnel)) {
                tunnel.destroy();
                throw new IOException("socat could not make " + TUN_NAME);
            }
            management = new Management(tunnel);
            ProfileManager.setConnectedVpnProfile(profile);
            VpnStatus.updateStateString("CONNECTED", TUN_NAME, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        } catch (IOException e) {
            Log.e("OpenVPNService", "no tunnel", e);
            VpnStatus.updateStateString("NOPROCESS", e.getMessage(), 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        return START_NOT_STICKY;
    }

    /** Waits up to 5 s for the interface, as long as socat runs. */
    private boolean waitForTunnel(Process tunnel) {
        for (int i = 0; i < 100 && tunnel.isAlive(); i++) {
            try {
                NetworkInterface tun = NetworkInterface.getByName(TUN_NAME);
                if (tun != null && tun.isUp()) {
                    return true;
                }
                Thread.sleep(50);
            } catch (IOException e) {
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public Management getManagement() {
        return management;
    }

    @Override
    public void updateState(String state, String message, VpnStatus.ConnectionStatus level) {
        sendBroadcast(new Intent("de.blinkt.openvpn.VPN_STATUS")
                .putExtra("status", level.name())
                .putExtra("detailstatus", state));
    }

    @Override
    public void onDestroy() {
        if (management != null) {
            management.stopVPN(false);
        }
        super.onDestroy();
    }
}
