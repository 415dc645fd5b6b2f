/*
 * Starts the app the way the launcher would and prints the visible views of the first screen with
 * their ids, classes, texts and hints. The launcher activity is looked up through the package
 * manager and taken through its full start-up. The main looper is drained before the view tree is
 * walked depth first.
 */
package com.telderen.meterapp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would (README: mvn -B test -Dtest=StartApp): the server stand-in on
 * localhost, then the manifest's launcher activity, and prints what its screen shows.
 * Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Reading TestSupport.server starts the server and sets meter.api before the activity is
        // built.
        System.out.println("Server stand-in at " + TestSupport.server.base());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Loads the class named in the launch intent, so the run follows whatever the manifest
        // declares as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed on, so the activity receives the same intent as a real
        // launch.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs posted work such as fragment commits, so the printed tree is the settled screen.
        shadowOf(getMainLooper()).idle();
        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only views with a resource id are printed, because the name comes from that id;
        // containers without an id are still descended into.
        if (view.getId() > 0 && view.getResources() != null) {
            // A TextView prints its text and then its hint; a missing hint shows as " null" and is
            // stripped below, so text "Go" with no hint prints as "Go".
            String text = view instanceof TextView ? ((TextView) view).getText() + " " + ((TextView) view).getHint() : "";
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " "
                    + view.getClass().getSimpleName() + " " + text.replace(" null", ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
