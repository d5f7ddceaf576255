/*
 * Reads the file at the intent's data path line by line and copies it into the profile's config,
 * ending each line with a newline. Server name and port come from any "remote" line with at least
 * a host and a port; a later such line overrides an earlier one. The profile is saved through
 * ProfileManager, which wakes threads blocked in waitForProfile. The result is OK on success and
 * CANCELED on a read or save failure. None is set for another action or missing data, and the
 * activity finishes in every case.
 */
package com.brilatro.openvpn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilatro.openvpn.VpnProfile;
import com.brilatro.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

// Imports the .ovpn file of IMPORT_PROFILE as a profile named after the file (s.ovpn -> "s")
public class ConfigConverter extends Activity {
    public static final String IMPORT_PROFILE = "com.brilatro.openvpn.IMPORT_PROFILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (IMPORT_PROFILE.equals(intent.getAction()) && intent.getData() != null) {
            File file = new File(intent.getData().getPath());
            VpnProfile profile = new VpnProfile(file.getName().replaceFirst("\\.ovpn$", ""));
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line, config = "";
                while ((line = br.readLine()) != null) {
                    String[] words = line.trim().split("\\s+");
                    if (words[0].equals("remote") && words.length > 2) {
                        profile.mServerName = words[1];
                        profile.mServerPort = words[2];
                    }
                    config += line + "\n";
                }
                profile.mConfig = config;
                ProfileManager.getInstance(this).saveProfile(profile);
                setResult(RESULT_OK);
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
        }
        finish();
    }
}
