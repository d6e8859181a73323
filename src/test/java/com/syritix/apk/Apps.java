/*
 * Helpers shared by the activity tests. install builds a PackageInfo with a fixed version 2.5/25
 * and a real temporary apk file, so size and copy checks have bytes to read. idleUntil polls the
 * main looper for work done on other threads. The row helpers bind a RecyclerView's adapter
 * positions directly to read what each row shows.
 */
package com.syritix.apk;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syritix.apk.share.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Puts apps into Robolectric's package manager and starts the list as the app does. */
public class Apps {

    /** Installs packageName labelled label, with an apk file; permissions "+name" granted, "-name" denied. */
    public static PackageInfo install(String packageName, String label, String... permissions) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Fixed for every package; tests rely on "2.5", "25" and the "25" in copied file names.
        info.versionName = "2.5";
        info.versionCode = 25;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // createTempFile gives each call its own file, even for repeated package names. The
        // content "apk of <package>" makes the length 7 plus the package name's length.
        File apk = File.createTempFile(packageName, ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(("apk of " + packageName).getBytes());
        }
        info.applicationInfo.sourceDir = apk.getPath();
        // Both arrays have one slot per argument; with no arguments they are empty rather than
        // null.
        info.requestedPermissions = new String[permissions.length];
        info.requestedPermissionsFlags = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // The first character is dropped whatever it is, and only "+" marks a grant, so any
            // other prefix counts as denied (flag 0). An empty argument makes substring(1) throw
            // StringIndexOutOfBoundsException.
            info.requestedPermissions[i] = permissions[i].substring(1);
            info.requestedPermissionsFlags[i] = permissions[i].startsWith("+") ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0;
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** Runs the main looper until a worker thread has brought about done. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Idling once before the loop runs work that is already posted, and returns at once if the
        // condition already holds.
        shadowOf(Looper.getMainLooper()).idle();
        // At most 500 rounds of 10 ms, about 5 seconds. On timeout it returns quietly, so the
        // caller's own assertion is what fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void waitForList(MainActivity activity) throws InterruptedException {
        // Either GONE or INVISIBLE counts as loaded.
        idleUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    /** Taps the positive button of the dialog shown for requestCode. */
    public static void clickPositive(FragmentActivity activity, int requestCode) {
        // Idling first commits pending fragment transactions, so the dialog can be found under
        // "alert" plus the code, e.g. "alert101". A missing dialog gives null and a
        // NullPointerException below, which fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert" + requestCode);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted, such as a started intent or finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<MainActivity> startList() throws InterruptedException {
        // setup() brings the activity to resumed, and the wait then covers the list's load off the
        // main thread.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForList(controller.get());
        return controller;
    }

    /** The views of a list's rows, bound as the list binds them. */
    public static List<View> rowViews(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every row is created with view type 0 and bound into its own new holder, so the
            // result does not depend on layout or recycling.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The app names that the list's rows show. */
    public static List<String> rows(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rowViews((RecyclerView) activity.findViewById(R.id.recycler_view))) {
            names.add(((TextView) row.findViewById(R.id.app_name)).getText().toString());
        }
        return names;
    }
}
