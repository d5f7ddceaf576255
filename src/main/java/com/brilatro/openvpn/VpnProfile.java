package com.brilatro.openvpn;

import java.io.Serializable;
import java.util.UUID;

// One imported .ovpn file: what the tunnel needs from it, and who connects through it
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID mUuid = UUID.randomUUID();
    private final String mName;
    public String mConfig;
    public String mServerName;
    public String mServerPort;
    public String mUsername;
    public String mPassword;
    public String mCountry;

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getName() {
        return mName;
    }
}
