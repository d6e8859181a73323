/*
 * Copies an installed app's apk, read from sourceDir, to the activity's save folder. The file name
 * is the app label plus BaseActivity's apk extension. backup copies the file directly, while
 * backupWithRootPermission runs cp under su.
 */
package com.syritix.apk.backup;

import android.content.pm.ApplicationInfo;

import com.syritix.apk.BaseActivity;

import java.io.File;
import java.io.IOException;

/** Saves an app's apk as Downloads/<app_name>/<label>.apk (used below API 24). */
public class ApkBackup {

    public void backup(ApplicationInfo app, BaseActivity activity) throws IOException {
        BaseActivity.copyFile(new File(app.sourceDir), target(app, activity));
    }

    /** The same copy through a root shell, for an apk that this app may not read. */
    public void backupWithRootPermission(ApplicationInfo app, BaseActivity activity) throws IOException, InterruptedException {
        Process su = Runtime.getRuntime().exec(new String[] {
                "su", "-c", "cp \"" + app.sourceDir + "\" \"" + target(app, activity) + "\"" });
        // Closing su's stdin signals that no further input follows, so the shell can finish.
        su.getOutputStream().close();
        // Any nonzero exit from su or cp becomes an IOException carrying that code.
        if (su.waitFor() != 0) {
            throw new IOException("root copy failed: " + su.exitValue());
        }
    }

    private File target(ApplicationInfo app, BaseActivity activity) {
        return new File(activity.getSaveDirectory(),
                app.loadLabel(activity.getPackageManager()) + BaseActivity.getApkExtension());
    }
}
