/*
 * Wraps the PackageManager for the app list and the details page. loadApps builds one AppInfo per
 * installed package and sorts the batch by label, ignoring case. It then appends the batch to the
 * caller's list. loadPermissions fills an AppInfo's permission lists. The icon and install checks
 * look a package up by name and fall back when it is gone.
 */
package com.syritix.apk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import com.syritix.apk.model.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Reads the installed apps, their icons and permissions from the PackageManager. */
public class AppHelper {
    private final Context context;
    private final PackageManager packageManager;

    public AppHelper(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    /** Adds every installed app to apps, sorted by name; runs off the UI thread. */
    public void loadApps(List<AppInfo> apps) {
        // The apps are built in a local list and added with a single addAll after sorting, so apps
        // receives only the finished batch; it is appended to, not cleared.
        List<AppInfo> loaded = new ArrayList<>();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Packages without applicationInfo are skipped, since the label, path and flags all
            // come from it.
            if (applicationInfo == null) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.packageName = packageInfo.packageName;
            app.appName = applicationInfo.loadLabel(packageManager).toString();
            app.path = applicationInfo.sourceDir;
            app.versionName = packageInfo.versionName;
            app.versionCode = packageInfo.versionCode;
            app.installTime = packageInfo.firstInstallTime;
            app.updateTime = packageInfo.lastUpdateTime;
            // The size is the apk file's length; File.length gives 0 for a missing file, the same
            // 0 used for a null path.
            app.size = app.path == null ? 0 : new File(app.path).length();
            // Tests the FLAG_SYSTEM bit of the application flags.
            app.isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            loaded.add(app);
        }
        Collections.sort(loaded, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // compareToIgnoreCase puts "apple" before "Banana", whereas plain compareTo would
                // put "Banana" first because 'B' sorts before 'a'.
                return a.appName.compareToIgnoreCase(b.appName);
            }
        });
        apps.addAll(loaded);
    }

    public boolean isAppInstalled(String packageName) {
        try {
            // Only whether the call throws matters; flags of 0 request no extra data.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Drawable getAppIcon(String packageName) {
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // A package removed since listing still gets the generic icon rather than none.
            return packageManager.getDefaultActivityIcon();
        }
    }

    /** "1.20 MB" and the like; empty for an unknown (zero) size. */
    public String formatSize(long size) {
        // Negative sizes also give empty text; otherwise Formatter picks the unit and uses the
        // device locale.
        return size > 0 ? Formatter.formatFileSize(context, size) : "";
    }

    /** Splits the app's requested permissions into granted and denied. */
    public void loadPermissions(AppInfo appInfo) {
        // The lists are cleared first, so a repeated call replaces rather than appends, and a
        // failed lookup leaves both lists empty.
        appInfo.allowedPermissions.clear();
        appInfo.deniedPermissions.clear();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            // The flags array runs parallel to the permissions: flags[i] describes permissions[i].
            int[] flags = packageInfo.requestedPermissionsFlags;
            // requestedPermissions is null when the app requests none, and the loop condition
            // covers that case.
            for (int i = 0; permissions != null && i < permissions.length; i++) {
                // When flags is null, every permission is counted as denied.
                if (flags != null && (flags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    appInfo.allowedPermissions.add(permissions[i]);
                } else {
                    appInfo.deniedPermissions.add(permissions[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Gone since the list was read: no permissions to show.
        }
    }
}
