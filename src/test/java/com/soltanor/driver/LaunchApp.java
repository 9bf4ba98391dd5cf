/*
 * Resolves the package manager's launch intent for the app, starts that activity, and follows at
 * most one activity it starts in turn. The screen reached this way has its view tree printed depth
 * first: visible TextViews that have text or a hint, each with its class name. No assertions are
 * made, so the test passes whenever the launch doesn't throw.
 */
package com.soltanor.driver;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: the launcher activity from the manifest, through App, against the
 * backend stand-in; prints what the first screen shows. Run: see README.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Only the first started activity is followed; if that screen starts another, the second
        // one is not opened.
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        Activity screen = launcher;
        if (next != null) {
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that isn't VISIBLE returns before its children are visited, so nothing under a
        // hidden group gets printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field that has a hint prints as its class name, a colon, and the hint in
            // brackets.
            if (text.length() > 0 || text.getHint() != null) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                        + (text.length() == 0 ? "[" + text.getHint() + "]" : ""));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
