/*
 * Base for the Robolectric tests. Before each test it starts an AccountServer stub, sets the
 * brilatro.server property to its URL and simulates a fresh process; after each test it stops the
 * stub. Helpers launch MainActivity, fill in and submit the sign-in and sign-up forms, and poll
 * the main looper until a condition holds. Robolectric only records started activities and
 * services, so runStarted plays them in queue order: imports, VPN launches with permission
 * granted, and the TunnelService starts they cause.
 */
package com.brilatro.openvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brilatro.openvpn.activities.ConfigConverter;
import com.brilatro.openvpn.activities.MainActivity;
import com.brilatro.openvpn.core.ProfileManager;
import com.brilatro.openvpn.core.TunnelService;
import com.brilatro.openvpn.stub.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

// Starts the account-server stub for each test and plays the phone's part: it launches what the app started
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AccountServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer(0);
        System.setProperty("brilatro.server", server.url());
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // What a restart of the app's process forgets: the profiles in memory and the VPN flag
    protected static void newProcess() throws Exception {
        // Reflection clears the private singleton, so the next getInstance rebuilds it from the
        // profile files as a new process would. Preferences and files are kept.
        Field instance = ProfileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Without this, the connect-in-progress flag would carry over between tests and make
        // DoubleFrag ignore connect taps.
        VPNStatus.getInstance().setData(false);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    protected MainActivity launch() {
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // A launch with a saved account: the main window opens once the server has answered
    protected MainActivity launchSignedIn() throws InterruptedException {
        MainActivity activity = launch();
        waitUntil(() -> activity.getActionBar().getTabCount() > 0);
        return activity;
    }

    protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times every 50 ms, about 10 s in all. Each round idles the main looper
        // so that UI updates posted from background threads run. The final assert reports a
        // timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected MainActivity submitSignIn(String email, String password) {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonexistuser).performClick();
        ((TextView) activity.findViewById(R.id.editText)).setText(email);
        ((TextView) activity.findViewById(R.id.editText2)).setText(password);
        activity.findViewById(R.id.button).performClick();
        return activity;
    }

    protected MainActivity signIn(String email, String password) throws InterruptedException {
        MainActivity activity = submitSignIn(email, password);
        // Returns once tabs exist or the sign-in button is visible, so tests that expect a refusal
        // can then read the message.
        waitUntil(() -> activity.getActionBar().getTabCount() > 0
                || activity.findViewById(R.id.button) != null && activity.findViewById(R.id.button).getVisibility() == View.VISIBLE);
        return activity;
    }

    protected MainActivity signUp(String email, String password) throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.button_free2222).performClick();
        ((TextView) activity.findViewById(R.id.editTextup)).setText(email);
        ((TextView) activity.findViewById(R.id.editText2up)).setText(password);
        activity.findViewById(R.id.buttonup).performClick();
        // Ends on tabs or on a non-empty sign-up message, covering both accepted and refused
        // sign-ups.
        waitUntil(() -> activity.getActionBar().getTabCount() > 0 || !text(activity, R.id.textView2up).isEmpty());
        return activity;
    }

    protected MainActivity paid(int tariff, String subscriptionEnd) throws InterruptedException {
        // The stub account gets the given tariff code, balance 12.5 and subscription end.
        // runStarted then plays the imports that the sign-in started.
        server.setPaid("ann@example.com", "secret", tariff, "12.5", subscriptionEnd);
        MainActivity activity = signIn("ann@example.com", "secret");
        runStarted();
        return activity;
    }

    protected static void selectTab(MainActivity activity, int tab) {
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(tab));
        // Idling for 100 ms runs the tab's fragment work that was posted to the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Launches the imports, VPN launches and tunnels that the app started; returns the other activity starts
    protected List<Intent> runStarted() {
        List<Intent> others = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // An intent without a component, such as a browser view, gets an empty name and is
            // returned among the others.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(ConfigConverter.class.getName())) {
                Robolectric.buildActivity(ConfigConverter.class, intent).setup();
            } else if (name.equals(LaunchVPN.class.getName())) {
                LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, intent).setup().get();
                // LaunchVPN has already finished when it found no profile or needed no permission.
                // Otherwise it asked for permission, and the next started activity is that
                // request, answered here with RESULT_OK.
                if (!launch.isFinishing()) {
                    // the VPN permission asked for: granted
                    shadowOf(launch).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, null);
                }
            } else {
                others.add(intent);
            }
            // Services are drained after each activity because a granted LaunchVPN starts
            // TunnelService; startCommand runs its start handler.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(TunnelService.class, intent).create().startCommand(0, 1);
            }
        }
        return others;
    }

    protected static String tunnelReport() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TunnelService");
        // The latest message TunnelService logged, or an empty string when it has logged nothing.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }
}
