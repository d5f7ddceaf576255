/*
 * Robolectric tests of the three VPN tabs against the account server stub held in server. The
 * standard list connects the tapped row. Double and Quadro send their route to the server and
 * start profile d or q. A free account passes through the promo and payment screen first. A
 * refused permission, an unknown or removed profile, or a tariff too low starts no tunnel. The
 * helpers tap, chooseAndConnect and connect drive the UI and then wait for the expected tunnel
 * report.
 */
package com.brilatro.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.brilatro.openvpn.activities.MainActivity;
import com.brilatro.openvpn.activities.Mpromo;
import com.brilatro.openvpn.core.ProfileManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class VpnTabsTest extends AppTestBase {

    /**
     * Builds the row's view with a null convertView, so the adapter makes a new one, then clicks
     * it with the row number as both position and id.
     */
    private static void tap(MainActivity activity, int row) {
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * Polls until runStarted() gives nothing more and tunnelReport() starts with the expected
     * text. That text names the profile, address and port, user and country.
     */
    private void connect(String report) throws InterruptedException {
        waitUntil(() -> runStarted().isEmpty() && tunnelReport().startsWith(report));
    }

    @Test
    public void standardListConnectsTheTappedServerAndThenAnother() throws Exception {
        MainActivity activity = paid(1, "unlim");
        // A paid account lists all six of the stub's SERVERS lines, the "ded" one included.
        assertEquals(6, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        // Row 3 is Germany, so the tunnel goes to 127.0.0.14. Row 0, tapped next, is Czech at
        // 127.0.0.11. Port 40138 is the one in the stub's .ovpn files.
        tap(activity, 3);
        Thread.sleep(2500); // the import runs late: the launch waits for it
        connect("tunnel up: s 127.0.0.14:40138 user ann@example.com country Germany");
        assertEquals(1, prefs().getInt("apro_status", 0));
        tap(activity, 0);
        connect("tunnel up: s 127.0.0.11:40138 user ann@example.com country Czech");
    }

    @Test
    public void launchVpnStartsNoTunnelWithoutPermissionOrProfile() throws Exception {
        MainActivity activity = paid(1, "unlim");
        tap(activity, 0);
        // Builds LaunchVPN from the intent the tap started. The next intent the app started after
        // it is then answered RESULT_CANCELED, as a refused permission request would be.
        LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(launch).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(launch.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, prefs().getInt("apro_status", 0));
        // No service was started, apro_status keeps its default 0 and VPNStatus data stays false.
        assertFalse(VPNStatus.getInstance().getData());

        // An EXTRA_KEY that names no profile makes LaunchVPN finish during setup, before any
        // permission is asked.
        Intent unknown = new Intent(app, LaunchVPN.class).putExtra(LaunchVPN.EXTRA_KEY, "no-such-profile");
        assertTrue(Robolectric.buildActivity(LaunchVPN.class, unknown).setup().get().isFinishing());
        assertNull("no permission asked", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void freeTariffGoesThroughThePromoScreen() throws Exception {
        // A signed-up account keeps the stub's free tariff. Its list holds only the first
        // FREE_SERVERS = 2 lines, Czech and Canada, so row 1 is Canada at 127.0.0.12.
        MainActivity activity = signUp("free@example.com", "pw");
        runStarted();
        tap(activity, 1);
        List<Intent> started = new ArrayList<Intent>();
        // Adds whatever runStarted() gives on each poll and stops once anything has come. The
        // first intent collected must open Mpromo.
        waitUntil(() -> started.addAll(runStarted()) || !started.isEmpty());
        assertEquals(Mpromo.class.getName(), started.get(0).getComponent().getClassName());
        Mpromo promo = Robolectric.buildActivity(Mpromo.class, started.get(0)).setup().get();
        assertEquals(promo.getResources().getStringArray(R.array.sampleTitles1)[0], text(promo, R.id.labelTextView));

        promo.findViewById(R.id.button_free22221).performClick();
        AlertDialog methods = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Eight payment methods with PayPal at index 4. Choosing it opens a page carrying the
        // account's e-mail and paym=paypal, and a further dialog then shows.
        assertEquals(8, methods.getListView().getAdapter().getCount());
        assertEquals("PayPal", methods.getListView().getAdapter().getItem(4).toString());
        shadowOf(methods).clickOnItem(4);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().startsWith("https://vpn-provider.example/clients/payments/create_tran_f_f?signup_email=free@example.com"));
        assertTrue(page.getDataString().endsWith("&paym=paypal"));
        assertTrue(ShadowAlertDialog.getLatestDialog() != methods && ShadowAlertDialog.getLatestDialog().isShowing());

        promo.findViewById(R.id.buttonexistuser1).performClick();
        // The promo's other button connects the free key's Canada profile.
        connect("tunnel up: s 127.0.0.12:40138 user free@example.com country Canada");

        ProfileManager profiles = ProfileManager.getInstance(app);
        profiles.removeProfile(app, profiles.getProfileByName("s"));
        // With profile s removed, the same button in a new Mpromo starts no tunnel and no
        // activity.
        Robolectric.buildActivity(Mpromo.class, started.get(0)).setup().get().findViewById(R.id.buttonexistuser1).performClick();
        assertFalse("no profile s: another try may follow", VPNStatus.getInstance().getData());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Sets the first servers.length spinners in order, so at most four fit the spinners array. It
     * idles the main looper 100 ms so the selections are handled, then clicks button4.
     */
    private void chooseAndConnect(MainActivity activity, int... servers) {
        int[] spinners = {R.id.spinner, R.id.spinner1, R.id.spinner2, R.id.spinner3};
        for (int i = 0; i < servers.length; i++) ((Spinner) activity.findViewById(spinners[i])).setSelection(servers[i]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.findViewById(R.id.button4).performClick();
    }

    @Test
    public void doubleAndQuadroSaveTheirRoutesAndStartTheirProfiles() throws Exception {
        MainActivity activity = paid(4, "unlim");
        selectTab(activity, 1);
        chooseAndConnect(activity, 3, 1);
        connect("tunnel up: d 127.0.0.14:40238 user ann@example.com country Germany");
        // The stub keeps each save_route request's all-digit parameter as "id=value" under
        // "double" or "quad". 14 is Germany's route id.
        assertEquals("14=1", server.account("ann@example.com").routes.get("double"));

        selectTab(activity, 2);
        // Quadro's spinner leaves out the "ded" line, giving 5 of the 6 servers, so index 4 is
        // Netherlands with route id 15.
        assertEquals("ded servers left out", 5, ((Spinner) activity.findViewById(R.id.spinner)).getAdapter().getCount());
        // Every stub answer now sleeps 1000 ms first, so a click that returns within 0.9 s cannot
        // have waited for one.
        server.delayMillis = 1000;
        long start = System.nanoTime();
        chooseAndConnect(activity, 4, 0, 1, 2);
        assertTrue("a slow server does not hold the button up", System.nanoTime() - start < 900_000_000L);
        Thread.sleep(3000); // the import runs late: the launch waits for it
        connect("tunnel up: q 127.0.0.15:40338 user ann@example.com country Netherlands");
        assertEquals("15=2-1-0", server.account("ann@example.com").routes.get("quad"));

        ProfileManager profiles = ProfileManager.getInstance(app);
        profiles.removeProfile(app, profiles.getProfileByName("q"));
        // With profile q removed, the click ends with VPNStatus data false and starts no activity.
        activity.findViewById(R.id.button4).performClick();
        waitUntil(() -> !VPNStatus.getInstance().getData());
        assertNull("no profile q: nothing launched", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void doubleAndQuadroRefuseATariffTooLow() throws Exception {
        MainActivity activity = paid(1, "unlim");
        // The page each refusal dialog's positive button opens: Double's first, then Quadro's.
        String[] pages = {"https://service-host.example/account/", "https://vpn-provider.example/account/"};
        for (int tab = 1; tab <= 2; tab++) {
            selectTab(activity, tab);
            chooseAndConnect(activity, 0);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main looper's pending tasks so the activity started by the button is
            // recorded before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pages[tab - 1], shadowOf(app).getNextStartedActivity().getDataString());
        }
        // Neither tab saved a route, and nothing else was started.
        assertTrue(server.account("ann@example.com").routes.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
