/*
 * Builds MainActivity with Robolectric's setup(), which takes it through create, start and resume.
 * It then prints the texts depth first from the decor view. Nothing is asserted, so the test fails
 * only if the launch throws.
 */
package com.brilatro.openvpn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilatro.openvpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The app's start under Robolectric: launches MainActivity and prints the texts of the screen it shows
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown() needs the view and every ancestor to be visible, so texts in hidden views are
        // skipped. Buttons extend TextView, so their labels print too.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
