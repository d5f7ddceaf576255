/*
 * Robolectric tests of sign-in, sign-up and launching with a saved account, run against the
 * account-server stub. They check the tabs opened for each tariff, the saved preferences, and the
 * generated configs with their imported profiles. They also check that profiles survive a
 * simulated process restart and which messages appear for refused or failed calls. Finally they
 * check that a VPN left on is started again on the next launch.
 */
package com.brilatro.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.brilatro.openvpn.activities.ConfigConverter;
import com.brilatro.openvpn.activities.MainActivity;
import com.brilatro.openvpn.core.ProfileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class SignInTest extends AppTestBase {

    static String tabs(ActionBar bar) {
        String names = "";
        // Joins the tab titles with commas, for example "Standard VPN,Account", so a whole tab set
        // is compared in one assert.
        for (int i = 0; i < bar.getTabCount(); i++) names += (i > 0 ? "," : "") + bar.getTabAt(i).getText();
        return names;
    }

    private String config(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "config/" + name).toPath()));
    }

    @Test
    public void paidSignInGeneratesAndImportsTheKeyAndOpensFourTabs() throws Exception {
        server.setPaid("ann@example.com", "secret", 4, "12.5", "unlim");
        MainActivity activity = submitSignIn("ann@example.com", "secret");
        // Polling the stub without idling the looper shows that the key request runs on a
        // background thread while the main thread is not pumped.
        for (int i = 0; i < 200 && server.account("ann@example.com").key == null; i++) Thread.sleep(50);
        assertNotNull("the server is called while the main thread is left free", server.account("ann@example.com").key);
        waitUntil(() -> activity.getActionBar().getTabCount() > 0);

        assertEquals("Standard VPN,Double VPN,Quadro VPN,Account", tabs(activity.getActionBar()));
        assertEquals("ann@example.com", prefs().getString("apro_email", ""));
        assertEquals("secret", prefs().getString("apro_pass", ""));
        assertEquals(4, prefs().getInt("apro_tariff", 0));
        assertTrue(prefs().getString("apro_servbase", "").startsWith("Czech;std;127.0.0.11;flag_cz;11"));
        String key = server.account("ann@example.com").key;
        assertNotNull("please_gen made a key", key);
        // Each config's remote line has its own host and port, which lets the imported profiles be
        // told apart below.
        assertTrue(config("s.ovpn").contains("remote 127.0.0.11 40138 udp"));
        assertTrue(config("d.ovpn").contains("remote 127.0.0.12 40238 udp"));
        assertTrue(config("q.ovpn").contains("remote 127.0.0.13 40338 udp"));

        List<Intent> others = runStarted();
        // After sign-in, only imports and VPN launches were started; no other activity.
        assertTrue(others.isEmpty());
        ProfileManager profiles = ProfileManager.getInstance(app);
        assertEquals("127.0.0.11:40138", profiles.getProfileByName("s").mServerName + ":" + profiles.getProfileByName("s").mServerPort);
        assertEquals("127.0.0.12:40238", profiles.getProfileByName("d").mServerName + ":" + profiles.getProfileByName("d").mServerPort);
        assertEquals("127.0.0.13:40338", profiles.getProfileByName("q").mServerName + ":" + profiles.getProfileByName("q").mServerPort);
        String uuid = profiles.getProfileByName("s").getUUID().toString();

        // the app started anew, signed in again with the same key: nothing imported, the profiles kept
        newProcess();
        // Clearing the preferences drops the saved account, so the launch shows the sign-in form
        // again. The profile files stay.
        prefs().edit().clear().commit();
        signIn("ann@example.com", "secret");
        // Nothing was imported. The existing profiles are reused with the same key, as the
        // unchanged UUID of s confirms.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(key, server.account("ann@example.com").key);
        assertEquals(uuid, ProfileManager.getInstance(app).getProfileByName("s").getUUID().toString());
        assertNotNull(ProfileManager.getInstance(app).getProfileByName("q"));
    }

    @Test
    public void wrongPasswordEmptyFieldAndOtherAnswersAreShown() throws Exception {
        server.setPaid("ann@example.com", "secret", 4, "12.5", "unlim");
        MainActivity activity = signIn("ann@example.com", "wrong");
        assertEquals("Wrong e-mail | password!", text(activity, R.id.textView2));
        // An empty e-mail or an empty password gets the same message as a wrong one, and no e-mail
        // is saved.
        activity = signIn("", "secret");
        assertEquals("Wrong e-mail | password!", text(activity, R.id.textView2));
        activity = signIn("ann@example.com", "");
        assertEquals("Wrong e-mail | password!", text(activity, R.id.textView2));
        assertEquals("", prefs().getString("apro_email", ""));

        // With the property pointing at a path under the stub, sign-in ends with the connect
        // error.
        System.setProperty("brilatro.server", server.url() + "/elsewhere");
        activity = signIn("ann@example.com", "secret");
        assertEquals("Connect error!", text(activity, R.id.textView2));
    }

    @Test
    public void subscriptionOverOffersTheAccountPage() throws Exception {
        // With a subscription end in the past, no tabs open, and the dialog's positive button
        // opens the account page.
        server.setPaid("ann@example.com", "secret", 4, "0", "2020-01-01 00:00:00");
        MainActivity activity = signIn("ann@example.com", "secret");
        assertEquals("podpiska_end", text(activity, R.id.textView2));
        assertEquals(0, activity.getActionBar().getTabCount());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://service-host.example/account/", page.getDataString());
    }

    @Test
    public void freeAccountSigningInTakesTheFreePath() throws Exception {
        MainActivity activity = signUp("free@example.com", "pw");
        assertEquals("Standard VPN,Account", tabs(activity.getActionBar()));
        assertEquals("yes", prefs().getString("free_acc", ""));
        // A free account is stored with free_acc "yes" and tariff code 88. Only profile s is
        // imported, not d.
        assertEquals(88, prefs().getInt("apro_tariff", 0));
        runStarted();
        assertEquals("127.0.0.11", ProfileManager.getInstance(app).getProfileByName("s").mServerName);
        assertNull(ProfileManager.getInstance(app).getProfileByName("d"));
        newProcess();
        // After a simulated restart with the account still saved, the launch again opens only the
        // free tabs and shows no reply dialog.
        assertEquals("launched again: the free path", "Standard VPN,Account", tabs(launchSignedIn().getActionBar()));
        assertNull("no dialog of the server's reply", ShadowAlertDialog.getLatestDialog());

        newProcess();
        prefs().edit().clear().commit();
        activity = signIn("free@example.com", "pw");
        assertEquals("Standard VPN,Account", tabs(activity.getActionBar()));
        // A fresh free sign-in stores two server lines.
        assertEquals(2, prefs().getString("apro_servbase", "").split("\n").length);
    }

    @Test
    public void signUpRefusesATakenEmailAndAnEmptyField() throws Exception {
        signUp("free@example.com", "pw");
        prefs().edit().clear().commit();
        MainActivity activity = signUp("free@example.com", "other");
        assertEquals("Wrong e-mail | password!", text(activity, R.id.textView2up));
        activity = signUp("new@example.com", "");
        assertEquals("Wrong e-mail | password!", text(activity, R.id.textView2up));
        // The refused empty-password sign-up creates no account on the stub.
        assertNull(server.account("new@example.com"));
        System.setProperty("brilatro.server", server.url() + "/elsewhere");
        activity = signUp("new@example.com", "pw");
        assertEquals("Connect error!", text(activity, R.id.textView2up));
    }

    @Test
    public void launchWithASavedAccountOpensTheMainWindowAndRestartsTheVpn() throws Exception {
        server.setPaid("ann@example.com", "secret", 2, "1", "unlim");
        signIn("ann@example.com", "secret");
        runStarted();
        newProcess();
        // With the stub delaying replies by 500 ms, launch must return within 1 s, so the start-up
        // request runs off the main thread.
        server.delayMillis = 500;
        long start = System.nanoTime();
        MainActivity activity = launch();
        assertTrue("a slow server does not hold the launch up", System.nanoTime() - start < 1_000_000_000L);
        waitUntil(() -> activity.getActionBar().getTabCount() > 0);
        assertEquals("Standard VPN,Double VPN,Quadro VPN,Account", tabs(activity.getActionBar()));
        assertTrue(runStarted().isEmpty());

        // the VPN was on: LaunchVPN without a profile named starts the one last started
        activity.check_serv_conf_ip(1);
        // Each poll plays any newly started activities and services, and ends once none remain and
        // the tunnel has logged the address.
        waitUntil(() -> runStarted().isEmpty() && tunnelReport().contains("127.0.0.12"));
        // LaunchVPN stored status 1 after the granted launch.
        assertEquals(1, prefs().getInt("apro_status", 0));
        newProcess();
        launchSignedIn();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent relaunch = shadowOf(app).peekNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), relaunch.getComponent().getClassName());
        assertNull(relaunch.getStringExtra(LaunchVPN.EXTRA_KEY));
        // Clearing the log makes tunnelReport return only this start's message.
        ShadowLog.clear();
        runStarted();
        assertTrue(tunnelReport(), tunnelReport().startsWith("tunnel up: s 127.0.0.12:40138 user ann@example.com country Canada"));
    }
}
