/*
 * Robolectric tests of the Account tab against the account-server stub. They cover the balance,
 * tariff and time left, the account page and sign-out, a subscription refresh at most every 30
 * seconds, and the payment dialog of a free account. Each test signs an account in or up through
 * the base helpers and selects a tab. It then polls with waitUntil for the text that background
 * calls fill in.
 */
package com.brilatro.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.brilatro.openvpn.activities.MainActivity;
import com.brilatro.openvpn.fragments.MyAccount;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccountTabTest extends AppTestBase {

    @Test
    public void accountTabShowsBalanceTariffAndTimeLeftAndSignsOut() throws Exception {
        // The end lies 2 days, 3 hours and 30 minutes ahead: ((2·24+3)·60+30)·60·1000 =
        // 185,400,000 ms.
        long end = System.currentTimeMillis() + ((2 * 24 + 3) * 60 + 30) * 60 * 1000L;
        MainActivity activity = paid(4, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(end)));
        // The stub delays every reply by 1 s, so a tab switch that returns in under 1 s shows the
        // account request is not made on the main thread.
        server.delayMillis = 1000;
        long start = System.nanoTime();
        selectTab(activity, 3);
        assertTrue("a slow server does not hold the tab up", System.nanoTime() - start < 1_000_000_000L);
        waitUntil(() -> text(activity, R.id.textView11).contains("days"));
        assertEquals("ann@example.com", text(activity, R.id.button2));
        assertEquals("12.5$", text(activity, R.id.textView7));
        assertEquals("QuadroVPN", text(activity, R.id.textView9));
        // The minutes may read 29 or 30, since time passes between computing the end and rendering
        // it.
        assertTrue(text(activity, R.id.textView11), text(activity, R.id.textView11).matches("2 days 3:(29|30):\\d+"));

        activity.findViewById(R.id.button5).performClick();
        assertEquals("https://service.example/account/", shadowOf(app).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.button3).performClick();
        // The default "x" tells a key set to empty apart from a missing one; sign-out must leave
        // empty strings.
        assertEquals("", prefs().getString("apro_email", "x"));
        assertEquals("", prefs().getString("apro_pass", "x"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void subscriptionIsRefreshedAtMostEveryThirtySeconds() throws Exception {
        MainActivity activity = paid(2, "unlim");
        selectTab(activity, 3);
        waitUntil(() -> text(activity, R.id.textView9).equals("DoubleVPN"));
        assertEquals("Unlimited", text(activity, R.id.textView11));

        // The stub now reports an ended subscription. Reopening the tab at once still shows
        // Unlimited, because the last sync is under 30 s old.
        server.account("ann@example.com").subscriptionEnd = "2020-01-01 00:00:00";
        selectTab(activity, 0);
        selectTab(activity, 3);
        assertEquals("Unlimited", text(activity, R.id.textView11));

        MyAccount account = (MyAccount) activity.getFragmentManager().findFragmentByTag("account");
        // Moving the sync time back by 31 s puts it past the 30 s limit, so the next visit fetches
        // again.
        account.account_synch_t = new Date(System.currentTimeMillis() - 31000);
        selectTab(activity, 0);
        selectTab(activity, 3);
        waitUntil(() -> text(activity, R.id.textView11).equals("Your subscription is over!"));
    }

    @Test
    public void freeAccountPaysThroughThePaymentDialog() throws Exception {
        MainActivity activity = signUp("free@example.com", "pw");
        selectTab(activity, 1);
        waitUntil(() -> text(activity, R.id.textView9).equals("FreeVPN"));
        assertEquals(activity.getString(R.string.account_btn1), text(activity, R.id.button5));

        activity.findViewById(R.id.button5).performClick();
        AlertDialog methods = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Eight payment methods are offered. Item 0 leads to a payment page whose URL carries the
        // URL-encoded e-mail, with @ as %40, and ends in paym=bitcoin.
        assertEquals(8, methods.getListView().getAdapter().getCount());
        shadowOf(methods).clickOnItem(0);
        String page = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(page, page.startsWith("https://service.example/clients/payments/create_tran_f_f?signup_email=free%40example.com"));
        assertTrue(page.endsWith("&paym=bitcoin"));
        // After the pick, a dialog newer than the method list is showing.
        assertTrue(ShadowAlertDialog.getLatestDialog() != methods && ShadowAlertDialog.getLatestDialog().isShowing());
    }
}
