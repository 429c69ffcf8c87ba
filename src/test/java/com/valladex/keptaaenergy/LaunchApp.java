/*
 * Boots the app from its package's launch intent under Robolectric, then polls until the launcher
 * activity either starts another activity or shows an alert dialog, and prints which one it
 * reached. Sites.start() runs first so that requests made during startup have something to answer
 * them. The loop gives up after 100 rounds of idling plus a 100 ms sleep, about ten seconds, and
 * then prints that the app is still on the launcher.
 */
package com.valladex.keptaaenergy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does (the package's launch intent) and prints the screen it
 * reaches, with the stand-in server answering for the app's sites. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Sites.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent names the launcher only by class name, so the class is loaded by
        // reflection and narrowed to Activity for buildActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launched: " + launcher.getSimpleName());
        for (int i = 0; i < 100; i++) {
            // Idling runs the work queued on the main thread; without it, posted callbacks never
            // fire and nothing gets started.
            shadowOf(Looper.getMainLooper()).idle();
            // A started activity is checked before the dialog, so if both happen in the same
            // round, the activity is the one reported.
            Intent next = shadowOf(splash).peekNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (next != null) {
                System.out.println("Reached: " + next.getComponent().getShortClassName());
                return;
            }
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                // The alertTitle id belongs to the appcompat AlertDialog layout, which is why the
                // instanceof check comes first.
                TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
                System.out.println("Reached: dialog \"" + title.getText() + "\" over " + launcher.getSimpleName());
                return;
            }
            // The sleep gives work on other threads time to post its results before the next idle.
            Thread.sleep(100);
        }
        System.out.println("Still on: " + launcher.getSimpleName());
    }
}
