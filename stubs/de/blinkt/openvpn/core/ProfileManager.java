// Part of the replacement for the OpenVPN for Android library (see VpnProfile): the profiles of
// this run, and which of them is connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {

    private static ProfileManager instance;
    private static VpnProfile connectedProfile;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    /**
     * The context is ignored here, while the library's getInstance uses it to load saved profiles.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.mUuid, profile);
    }

    public VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    static void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    public static VpnProfile getConnectedVpnProfile() {
        return connectedProfile;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
