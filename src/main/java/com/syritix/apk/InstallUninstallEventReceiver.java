/*
 * Turns package install and removal broadcasts into calls on the PackageChangeListener given to
 * the constructor. The package name comes from the intent's data URI and is null when the intent
 * has no data.
 */
package com.syritix.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syritix.apk.common.Utility;

class InstallUninstallEventReceiver extends BroadcastReceiver {
    private PackageChangeListener activity;

    public InstallUninstallEventReceiver(PackageChangeListener context) {
        activity = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String packageName = null;
        if (intent.getData() != null) {
            // A data string such as "package:com.example.app" becomes "com.example.app".
            packageName = intent.getDataString().replace("package:", "");
        }
        Utility.logDebug("InstallUninstallEventReceiver", "InstallUninstallEventReceiver action " + action + ", packageName " + packageName);
        // REMOVED and FULLY_REMOVED both call onPackageRemoved, so if both actions are registered,
        // one uninstall can reach the listener twice.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) || Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
            activity.onPackageRemoved(packageName);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            activity.onPackageAdded(packageName);
        }
    }

    public interface PackageChangeListener {
        void onPackageAdded(String packageName);

        void onPackageRemoved(String packageName);
    }
}
