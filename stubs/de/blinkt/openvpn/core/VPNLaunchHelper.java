// Part of the replacement for the OpenVPN for Android library (see VpnProfile).
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.mUuid);
        context.startService(intent);
    }
}
