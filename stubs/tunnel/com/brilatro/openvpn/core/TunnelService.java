// Stand-in for the VPN tunnel, a device here (the phone's VPN interface and the openvpn process
// behind it): it reads the profile that LaunchVPN starts it with and reports the tunnel up for it
// in the log (tag TunnelService). It opens no connection to anything.
package com.brilatro.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.brilatro.openvpn.LaunchVPN;
import com.brilatro.openvpn.VpnProfile;

public class TunnelService extends VpnService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.getInstance(this).get(intent.getStringExtra(LaunchVPN.EXTRA_KEY));
        if (profile != null) {
            Log.i("TunnelService", "tunnel up: " + profile.getName() + " " + profile.mServerName + ":" + profile.mServerPort
                    + " user " + profile.mUsername + " country " + profile.mCountry);
        }
        return START_NOT_STICKY;
    }
}
