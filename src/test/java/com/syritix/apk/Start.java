/*
 * Runs as a command-line launcher rather than a check: it asserts nothing and only prints what the
 * list shows.
 */
package com.syritix.apk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (kept out of `mvn test`): installs the packages given in
 * -Dpackages as the device's apps, starts the launcher activity that the manifest names and
 * prints the rows of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The property is split on whitespace; an absent or empty property yields only "", which
        // is skipped. The label is the text after the last dot, e.g. "com.test.cam" gives "cam",
        // and a name without a dot keeps the whole name.
        for (String name : System.getProperty("packages", "").split("\\s+")) {
            if (!name.isEmpty()) {
                Apps.install(name, name.substring(name.lastIndexOf('.') + 1));
            }
        }
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launcher is cast to MainActivity, so a manifest naming another launcher throws
        // ClassCastException here.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        Apps.waitForList(activity);
        System.out.println(app.getClass().getSimpleName() + " started " + launcher.getSimpleName() + "; the list shows:");
        for (String row : Apps.rows(activity)) {
            System.out.println("  " + row);
        }
    }
}
