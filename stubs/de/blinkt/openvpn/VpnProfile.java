// Part of the replacement for the OpenVPN for Android library, which no registry serves: a
// connection profile made from a parsed config.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {

    public String mName;
    public String mServerName;
    public String mServerPort;
    /**
     * mUuid is a public String here; the library keeps a UUID and gives its text through
     * getUUIDString().
     */
    public final String mUuid = UUID.randomUUID().toString();
}
