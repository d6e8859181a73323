/*
 * Abstract base activity that gives its subclasses ways to copy an installed app's apk into a
 * folder under the public Downloads directory, share it, back it up, and open or close screens
 * with slide animations. saveApk and shareApkInBackground run copyApkFile on a new thread; it
 * records its target in savedFile, and the thread then posts a code to messageHandler on the main
 * looper. The handler either shows a toast or builds an ACTION_SEND chooser, using a FileProvider
 * content URI on API 24 and later and a file URI before that. shareApk instead shares the
 * installed apk in place, and backupApp hands the work to ApkBackup and offers a root-permission
 * retry when that fails. Because the class is abstract, concrete subclasses must supply the
 * PackageChangeListener callbacks.
 */
package com.syritix.apk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.syritix.apk.backup.ApkBackup;
import com.syritix.apk.model.AppInfo;
import com.syritix.apk.common.Utility;
import com.syritix.apk.share.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements InstallUninstallEventReceiver.PackageChangeListener {
    protected AdView adView;
    protected com.facebook.ads.AdView facebookAdView;
    /**
     * Set by copyApkFile on a worker thread and read by messageHandler on the main thread; a share
     * message carries its own copied file, so a concurrent save can't swap it.
     */
    private volatile File savedFile;
    protected List<ApplicationInfo> installedApps;
    // Message codes: 1 = apk saved, 10 = error, anything else = share the copied apk
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
            // Messages are acted on only once some copy has set savedFile; until then every
            // message is dropped, including code 10.
            if (savedFile != null) {
                Utility.logDebug("BaseActivity", "handleMessage " + inputMessage.what + ", path " + savedFile.getPath());
                if (inputMessage.what == 1) {
                    Utility.showToast(BaseActivity.this, getString(R.string.apk_saved_location));
                } else if (inputMessage.what == 10) {
                    Utility.showToast(BaseActivity.this, getString(R.string.error));
                } else {
                    // The share branch reads the file carried in the message rather than the
                    // field, shadowing it, so it shares exactly the copy that its own thread made.
                    File savedFile = (File) inputMessage.obj;
                    Uri apkFileUri;
                    // From API 24 a file URI passed outside the app throws, so a content URI is
                    // built instead; the authority packageName + ".provider" must match the
                    // provider declared for this app.
                    if (isNougatOrLater()) {
                        apkFileUri = FileProvider.getUriForFile(BaseActivity.this, getPackageName() + ".provider", savedFile);
                    } else {
                        apkFileUri = Uri.fromFile(savedFile);
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, savedFile.getName());
                    intent.putExtra(Intent.EXTRA_STREAM, apkFileUri);
                    intent.setType("application/zip");

                    // Permissions are granted before the chooser starts, so whichever target the
                    // user picks can already read the URI.
                    grantUriPermissions(BaseActivity.this, apkFileUri, intent);
                    startActivity(Intent.createChooser(intent, getString(R.string.share_apk_dialog_title)));
                }
            }
        }
    };

    /**
     * Grants read access on the URI to every package with an activity that resolves the send
     * intent with MATCH_DEFAULT_ONLY. Before API 24 it does nothing, because file URIs need no
     * grant.
     */
    private void grantUriPermissions(Context context, Uri uri, Intent intent) {
        if (isNougatOrLater()) {
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    private static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static String getApkExtension() {
        return ".apk";
    }

    /**
     * With animRight true the new screen slides in from the right and the current one leaves to
     * the left; with false the directions are reversed. overridePendingTransition is called right
     * after starting the activity, so it applies to that transition.
     */
    public void startActivityWithTransition(Intent intent, Boolean animRight) {
        super.startActivity(intent);

        int inAnim;
        int outAnim;

        if (animRight) {
            inAnim = R.anim.activity_on_from_right;
            outAnim = R.anim.activity_off_to_left;
        } else {
            inAnim = R.anim.activity_in_from_left;
            outAnim = R.anim.activity_out_to_right;
        }

        overridePendingTransition(inAnim, outAnim);
    }

    /**
     * Runs on the caller's thread and copies nothing. It reloads the installed-app list on every
     * call, keeps the sourceDir of the last package whose name matches ignoring case, and shares
     * that path as a file URI with the apk MIME type.
     */
    public void shareApk(AppInfo appInfo) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        installedApps = BaseActivity.this.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        String apkPath = null;
        for (ApplicationInfo packageInfo : installedApps) {
            if (packageInfo.packageName.equalsIgnoreCase(appInfo.packageName)) {
                apkPath = packageInfo.sourceDir;
            }
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(apkPath)));
        shareIntent.setType("application/vnd.android.package-archive");
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_apk_dialog_title)));
    }

    public void shareApkInBackground(AppInfo appInfo) {
        Utility.logDebug("BaseActivity", "shareApkNougat");

        // The copy runs off the main thread. The message with what 0 and the file in obj takes the
        // share branch of messageHandler.
        new Thread() {
            @Override
            public void run() {
                try {
                    File apkFile = copyApkFile(appInfo);

                    if (savedFile != null) {
                        messageHandler.obtainMessage(0, apkFile).sendToTarget();
                    }
                } catch (Throwable ex) {
                    Utility.logErrorWithException("BaseActivity", "shareApkNougat User apps error found! " + ex.getMessage(), ex);
                    messageHandler.sendEmptyMessage(10);
                }
            }
        }.start();
    }

    /**
     * Returns Downloads/<app_name> and creates it if needed. If mkdirs fails, the FileOutputStream
     * opened in copyFile throws, and the calling thread turns that into code 10.
     */
    public File getSaveDirectory() {
        File downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadPath = new File(downloadPath, getString(R.string.app_name));

        if (!downloadPath.exists()) {
            downloadPath.mkdirs();
        }
        return downloadPath;
    }

    public void saveApk(AppInfo appInfo) {
        Utility.logDebug("BaseActivity", "saveApk");

        // Same flow as shareApkInBackground, but code 1 only shows the saved-location toast.
        new Thread() {
            @Override
            public void run() {
                try {
                    copyApkFile(appInfo);
                    if (savedFile != null) {
                        messageHandler.sendEmptyMessage(1);
                    }
                } catch (Throwable ex) {
                    Utility.logErrorWithException("BaseActivity", "saveApkNougat User apps error found! " + ex.getMessage(), ex);
                    messageHandler.sendEmptyMessage(10);
                }
            }
        }.start();
    }

    /**
     * The interstitial is requested before finish() when the config enables it. The exit uses the
     * left-in and right-out animations, the same pair that startActivityWithTransition uses with
     * animRight false.
     */
    protected void finishWithAd() {
        if (Utility.config.isInterstitialAdsEnable()) {
            ((MyApplication) getApplication()).showInterstitial();
        }
        finish();
        overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
    }

    /**
     * The name is appName + versionCode + ".apk", so appName "Maps" with versionCode 42 gives
     * "Maps42.apk" in the save folder. savedFile is assigned before the copy, so the handler will
     * act on later messages even when this copy then throws. An existing file with that name is
     * deleted first, so every save or share replaces it.
     */
    public File copyApkFile(AppInfo appInfo) throws IOException {
        Utility.logDebug("BaseActivity", "executeBackground");

        File sourceFile = new File(appInfo.path);

        File saveFolder = getSaveDirectory();
        File apkFile = new File(saveFolder, appInfo.appName + appInfo.versionCode + getApkExtension());
        savedFile = apkFile;
        if (apkFile.exists()) {
            apkFile.delete();
        }

        copyFile(sourceFile, apkFile);
        return apkFile;
    }

    /** Copies source to target; both streams are closed even when a read or write fails. */
    public static void copyFile(File source, File target) throws IOException {
        // 200 << 10 gives a buffer of 204,800 bytes, which every read reuses.
        byte[] buffer = new byte[200 << 10];
        int length;

        try (InputStream isApk = new FileInputStream(source);
             OutputStream osSDCard = new FileOutputStream(target)) {
            // read returns -1 at end of file. Writing only length bytes keeps leftover bytes from
            // an earlier, longer read out of the output.
            while ((length = isApk.read(buffer)) != -1) {
                osSDCard.write(buffer, 0, length);
            }
            osSDCard.flush();
        }
    }

    /**
     * Runs on the caller's thread. For a package whose name matches ignoring case, it tries
     * ApkBackup.backup; on success it shows a toast and returns. On an exception it asks whether
     * to retry with root permission.
     */
    public void backupApp(String apkPackageName) {
        installedApps = BaseActivity.this.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (final ApplicationInfo packageInfo : installedApps) {
            if (packageInfo.packageName.equalsIgnoreCase(apkPackageName)) {
                final ApkBackup apkBackup = new ApkBackup();
                try {
                    apkBackup.backup(packageInfo, BaseActivity.this);
                    Toast.makeText(BaseActivity.this, getString(R.string.app_backed_up), Toast.LENGTH_LONG).show();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The OK button retries with backupWithRootPermission and shows a toast for
                    // either outcome; Cancel only closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.root_permission))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        apkBackup.backupWithRootPermission(packageInfo, BaseActivity.this);
                                        Toast.makeText(BaseActivity.this, getString(R.string.saved_successful), Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(BaseActivity.this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .show();
                }
            }
        }
    }
}
