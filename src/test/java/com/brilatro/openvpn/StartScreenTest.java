/*
 * Drives MainActivity's first screen under Robolectric: the sliding carousel, the two buttons that
 * swap in the sign-in and sign-up forms, the sign-in form's links, the back key, and signing in
 * with the keyboard's Done action. Each test starts from launch() and checks views found by id,
 * the intents the activity started, or the effect of moving the main looper's clock.
 */
package com.brilatro.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brilatro.openvpn.activities.MainActivity;

import org.junit.Test;

import java.time.Duration;

public class StartScreenTest extends AppTestBase {

    @Test
    public void startScreenSlidesEveryFourSecondsAndOpensTheForms() {
        MainActivity activity = launch();
        String[] titles = activity.getResources().getStringArray(R.array.sampleTitles);
        String[] texts = activity.getResources().getStringArray(R.array.sampletext);
        // The carousel's first page shows the first entry of each of the two sample arrays.
        assertEquals(titles[0], text(activity, R.id.labelTextView));
        assertEquals(texts[0], text(activity, R.id.textView12));
        // Moves the main looper's clock 4 s ahead and runs the tasks that fall due, which carries
        // the carousel one page on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(titles[1], text(activity, R.id.labelTextView));

        activity.findViewById(R.id.buttonexistuser).performClick();
        assertNotNull(activity.findViewById(R.id.apro_signin_id));

        // A fresh activity is needed, as the first one now shows the sign-in form in place of the
        // start buttons.
        activity = launch();
        activity.findViewById(R.id.button_free2222).performClick();
        assertNotNull(activity.findViewById(R.id.apro_signup_id));
    }

    @Test
    public void signInLinksOpenTheirPagesAndTheSignUpForm() {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonexistuser).performClick();
        activity.findViewById(R.id.buttonForgot).performClick();
        // getNextStartedActivity removes the intent it returns, so each link's page is read once
        // and in click order.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://service-host.example/lost-password/", page.getDataString());
        activity.findViewById(R.id.buttonTerms).performClick();
        assertEquals("https://service-host.example/terms-of-use/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.buttonSignUp).performClick();
        assertNotNull(activity.findViewById(R.id.apro_signup_id));
    }

    @Test
    public void backReturnsFromTheFormsAndElsewhereLeavesOnlyOnTheSecondPressWithinTwoSeconds() {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonexistuser).performClick();
        // Back from a form restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK instead of
        // finishing it.
        activity.onBackPressed();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        activity = launch();
        activity.findViewById(R.id.button_free2222).performClick();
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = launch();
        // On the start screen a press at 0 ms does not finish. The next press at 2100 ms falls
        // outside the 2 s window and counts as a first press again. Only the third press, inside
        // that window, finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse("the first press is forgotten after 2 s", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving this way starts no new activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void doneOnThePasswordSignsIn() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.buttonexistuser).performClick();
        TextView password = activity.findViewById(R.id.editText2);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The error text appears some time after the Done action, so the test polls until the
        // label is no longer empty.
        waitUntil(() -> !text(activity, R.id.textView2).isEmpty());
        assertEquals("Wrong e-mail | password!", text(activity, R.id.textView2));
    }
}
