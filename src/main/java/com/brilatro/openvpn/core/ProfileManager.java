/*
 * Holds one process-wide instance. Its map of profiles is keyed by UUID string, kept in insertion
 * order, and mirrors one serialized <uuid>.vp file per profile under files/profiles. The
 * constructor reads every file back, saveProfile updates map and file together and notifies
 * threads blocked in waitForProfile, and removeProfile drops both. The last connected profile is
 * remembered as a UUID in the default shared preferences. Every access to the map goes through
 * methods synchronized on the instance.
 */
package com.brilatro.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brilatro.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

// The imported profiles, each kept in a file of its own so that they outlive the app's process
public class ProfileManager {
    private static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";
    private static ProfileManager instance;

    private final File profilesDir;
    private final SharedPreferences prefs;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<String, VpnProfile>();

    private ProfileManager(Context context) {
        profilesDir = new File(context.getFilesDir(), "profiles");
        profilesDir.mkdirs();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A file that cannot be read or deserialized is deleted, so one bad file does not stop the
        // others from loading.
        for (File file : profilesDir.listFiles()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(profile.getUUID().toString(), profile);
            } catch (IOException | ClassNotFoundException e) {
                file.delete();
            }
        }
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to an activity.
            instance = new ProfileManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized VpnProfile getProfileByName(String name) {
        // A linear scan in insertion order; when names are duplicated, the entry inserted first
        // wins.
        for (VpnProfile profile : profiles.values()) {
            if (profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    public synchronized void saveProfile(VpnProfile profile) throws IOException {
        // Putting an existing UUID replaces the entry in place and rewrites the same file, so
        // saving a profile again never duplicates it.
        profiles.put(profile.getUUID().toString(), profile);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(profilesDir, profile.getUUID() + ".vp")))) {
            out.writeObject(profile);
        }
        // Wakes every waitForProfile caller so each one checks its name again.
        notifyAll();
    }

    // The profile of that name once its import has saved it; null when none comes within the time given
    public synchronized VpnProfile waitForProfile(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        VpnProfile profile;
        // The name is checked again after every wake-up. With 30000 ms and a save at 2 s,
        // notifyAll ends the wait and the next check returns the profile. Without a save, the loop
        // stops at the deadline and returns null.
        while ((profile = getProfileByName(name)) == null && System.currentTimeMillis() < end) {
            // Math.max keeps the timeout at least 1 ms, because wait(0) would block with no limit.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return profile;
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
        new File(profilesDir, profile.getUUID() + ".vp").delete();
    }

    public void setConnectedVpnProfile(VpnProfile profile) throws IOException {
        saveProfile(profile);
        prefs.edit().putString(LAST_CONNECTED_PROFILE, profile.getUUID().toString()).commit();
    }

    public VpnProfile getLastConnectedProfile() {
        // get returns null for any UUID that is not loaded, for example one whose file was deleted
        // as unreadable.
        return get(prefs.getString(LAST_CONNECTED_PROFILE, ""));
    }
}
