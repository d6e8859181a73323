package com.syritix.apk.backup;

import android.content.pm.ApplicationInfo;

import com.syritix.apk.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Saves an app's apk as Downloads/<app_name>/<label>.apk (used below API 24). */
public class ApkBackup {

    public void backup(ApplicationInfo app, BaseActivity activity) throws IOException {
        InputStream in = new FileInputStream(app.sourceDir);
        try {
            OutputStream out = new FileOutputStream(target(app, activity));
            try {
                byte[] buffer = new byte[64 << 10];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** The same copy through a root shell, for an apk that this app may not read. */
    public void backupWithRootPermission(ApplicationInfo app, BaseActivity activity) throws IOException, InterruptedException {
        Process su = Runtime.getRuntime().exec(new String[] {
                "su", "-c", "cp \"" + app.sourceDir + "\" \"" + target(app, activity) + "\"" });
        su.getOutputStream().close();
        if (su.waitFor() != 0) {
            throw new IOException("root copy failed: " + su.exitValue());
        }
    }

    private File target(ApplicationInfo app, BaseActivity activity) {
        return new File(activity.getSaveDirectory(),
                app.loadLabel(activity.getPackageManager()) + BaseActivity.getApkExtension());
    }
}
