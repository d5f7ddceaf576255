/*
 * Starts the tunnel for a profile taken from the shortcut extra or, when there is none, for the
 * last connected profile. The profile is kept in mSelectedProfile between onCreate and
 * onActivityResult. If the system needs no VPN permission dialog, onCreate calls onActivityResult
 * directly with RESULT_OK. On a granted result the profile is recorded as last connected, status 1
 * is stored and TunnelService is started with the profile's UUID. The missing-profile path and
 * every START_VPN_PROFILE result clear the VPNStatus flag and finish the activity.
 */
package com.brilatro.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.brilatro.openvpn.core.ProfileManager;
import com.brilatro.openvpn.core.TunnelService;

import java.io.IOException;

// Starts the tunnel for the profile that the shortcut extra names, or for the one last started
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "com.brilatro.openvpn.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile mSelectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileManager profileManager = ProfileManager.getInstance(this);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        // A null uuid means a launch without a named profile. getLastConnectedProfile then looks
        // up the UUID stored by setConnectedVpnProfile, and a UUID that is not loaded yields null.
        mSelectedProfile = uuid != null ? profileManager.get(uuid) : profileManager.getLastConnectedProfile();
        if (mSelectedProfile == null) {
            VPNStatus.getInstance().setData(false);
            finish();
            return;
        }
        // VpnService.prepare returns null once permission is already granted, so the result
        // handler runs inline instead of waiting for a dialog.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE) return;
        if (resultCode == RESULT_OK) {
            try {
                // saveProfile, called inside, writes the profile file together with the
                // credentials and country set on the profile before launch. It also makes this
                // profile the one a later launch without an extra picks.
                ProfileManager.getInstance(this).setConnectedVpnProfile(mSelectedProfile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // commit writes synchronously, so the status is on disk before the service is started.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("apro_status", 1).commit();
            startService(new Intent(this, TunnelService.class).putExtra(EXTRA_KEY, mSelectedProfile.getUUID().toString()));
        }
        // the next server may be chosen now
        VPNStatus.getInstance().setData(false);
        finish();
    }
}
