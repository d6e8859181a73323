/*
 * Robolectric tests of the app-detail screen. Each test installs a fake package with Apps.install,
 * reads it back through AppHelper.loadApps the way the list does, and opens AppDetailActivity with
 * that AppInfo. The checks cover the shown fields, the permission rows, which buttons are visible
 * and the intents they start, copying the apk into the Downloads "APK Share" folder, and the
 * package-removed and back-button paths. Work that finishes on another thread is awaited with
 * Apps.idleUntil before asserting.
 */
package com.syritix.apk;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syritix.apk.common.Utility;
import com.syritix.apk.helper.AppHelper;
import com.syritix.apk.model.AppInfo;
import com.syritix.apk.share.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {
    /**
     * Share and save put the copied apk here. Tests expect the name to be the label plus
     * versionCode, e.g. "Cam25.apk" from Apps.install's fixed code 25, or only "Cam.apk" on the
     * below-Nougat path.
     */
    private final File saveFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "APK Share");

    /** What MainActivity has done before a details page opens: the remote config is applied. */
    @Before
    public void applyConfig() {
        // Defaults are set first, so that applyRemoteConfig works from the defaults file's values.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        Utility.applyRemoteConfig(FirebaseRemoteConfig.getInstance());
    }

    /** The app as the list reads it. */
    private static AppInfo listed(String packageName) {
        // Loads the whole list fresh on each call and returns the first entry whose package
        // matches. A package that is not there throws AssertionError with its name, so a failed
        // install shows up by name.
        List<AppInfo> apps = new ArrayList<>();
        new AppHelper(RuntimeEnvironment.getApplication()).loadApps(apps);
        for (AppInfo app : apps) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        throw new AssertionError(packageName);
    }

    private static AppDetailActivity open(AppInfo app) {
        // The AppInfo is passed under "app_detail", the same key MainActivityTest reads from the
        // row-tap intent. setup() drives the activity through create, start and resume before the
        // test touches any view.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("app_detail", app);
        return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
    }

    private static String text(AppDetailActivity activity, int id) {
        // The id must name a TextView; any other view throws ClassCastException here.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionsSizeAndPermissions() throws Exception {
        // The "+" prefix grants CAMERA and the "-" prefix leaves READ_CONTACTS ungranted, and
        // these should appear as "Allowed" and "Denied" rows.
        Apps.install("com.test.cam", "Cam", "+android.permission.CAMERA", "-android.permission.READ_CONTACTS");
        AppDetailActivity activity = open(listed("com.test.cam"));
        assertEquals("Cam", activity.getSupportActionBar().getTitle());
        assertEquals("2.5", text(activity, R.id.version_number));
        assertEquals("25", text(activity, R.id.versioncode_number));
        // The fake apk holds "apk of com.test.cam": 7 plus 12 characters, so 19 bytes.
        assertEquals("19 B", text(activity, R.id.appSize));
        List<String> rows = new ArrayList<>();
        // Rows are bound through Apps.rowViews, which binds every adapter position itself, so the
        // test does not depend on which children are laid out.
        for (View row : Apps.rowViews((RecyclerView) activity.findViewById(R.id.device_list))) {
            rows.add(((TextView) row.findViewById(R.id.permission_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.permission_status)).getText());
        }
        assertTrue(rows.contains("android.permission.CAMERA Allowed"));
        assertTrue(rows.contains("android.permission.READ_CONTACTS Denied"));
        assertEquals(View.GONE, activity.findViewById(R.id.permission_msg).getVisibility());
    }

    @Test
    public void appWithoutPermissionsShowsTheMessage() throws Exception {
        // With no permission arguments the requested arrays are empty, so the message replaces the
        // list header.
        Apps.install("com.test.calc", "Calc");
        AppDetailActivity activity = open(listed("com.test.calc"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_msg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.permissionlisttextview).getVisibility());
    }

    @Test
    public void appNoLongerInstalledIsReportedAndClosed() throws Exception {
        Apps.install("com.test.gone", "Gone");
        AppInfo app = listed("com.test.gone");
        // The package is deleted after it was listed, so the AppInfo is stale. On opening, the
        // page should toast app_not_installed and finish.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.test.gone");
        AppDetailActivity activity = open(app);
        assertEquals(activity.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsStartUninstallAndAppInfo() throws Exception {
        Apps.install("com.test.cam", "Cam");
        AppDetailActivity activity = open(listed("com.test.cam"));
        // The id "unistall" is used as it stands. Each click queues one started intent, and
        // getNextStartedActivity takes them off in order.
        activity.findViewById(R.id.unistall).performClick();
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.imageView).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:com.test.cam"), info.getData());
        // The fake package declares no activities, and the expected result of open is the error
        // toast rather than a started intent.
        activity.findViewById(R.id.open).performClick();
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownAndSystemAppsHideButtons() throws Exception {
        // The app's own package appears in the list, as "APK Share" in MainActivityTest. For it
        // the uninstall button is hidden and the app-info icon starts nothing.
        AppDetailActivity own = open(listed("com.example.apk.share"));
        assertEquals(View.GONE, own.findViewById(R.id.unistall).getVisibility());
        own.findViewById(R.id.imageView).performClick();
        assertEquals(null, shadowOf(own).getNextStartedActivity());

        // The flag is set on the returned PackageInfo after installPackage. The assertions below
        // expect it to take effect, hiding both uninstall and open.
        Apps.install("com.test.sys", "Sys").applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        AppDetailActivity system = open(listed("com.test.sys"));
        assertEquals(View.GONE, system.findViewById(R.id.unistall).getVisibility());
        assertEquals(View.GONE, system.findViewById(R.id.open).getVisibility());
    }

    @Test
    public void shareCopiesApkAndOffersItThroughTheFileProvider() throws Exception {
        Apps.install("com.test.cam", "Cam");
        // As on a device, Downloads lies inside external storage, where the provider's path points.
        ShadowEnvironment.setExternalStorageDirectory(saveFolder.getParentFile().getParentFile().toPath());
        // Without this grant the save path asks for permission instead; see
        // withoutStoragePermissionAsksForItAndSavesNothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AppDetailActivity activity = open(listed("com.test.cam"));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The copy runs off the main thread. peek is used in the wait so that the chooser intent
        // stays queued for the get below.
        Apps.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT, and the apk uri is that intent's
        // EXTRA_STREAM. A content scheme with the ".provider" authority means it goes through the
        // FileProvider, not as a file path.
        Uri apk = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", apk.getScheme());
        assertEquals("com.example.apk.share.provider", apk.getAuthority());
        assertTrue(new File(saveFolder, "Cam25.apk").isFile());
    }

    @Test
    public void saveCopiesApkAndTellsWhere() throws Exception {
        Apps.install("com.test.cam", "Cam");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AppDetailActivity activity = open(listed("com.test.cam"));
        activity.findViewById(R.id.fab_menu).performClick();
        // The save finishes asynchronously; waiting until any toast exists is enough, because each
        // test starts with no toast.
        Apps.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.apk_saved_location), ShadowToast.getTextOfLatestToast());
        // 19 bytes matches the source apk written by Apps.install, so the whole file was copied.
        assertEquals(19, new File(saveFolder, "Cam25.apk").length());
    }

    @Test
    public void withoutStoragePermissionAsksForItAndSavesNothing() throws Exception {
        Apps.install("com.test.cam", "Cam");
        AppDetailActivity activity = open(listed("com.test.cam"));
        activity.findViewById(R.id.fab_menu).performClick();
        // The permission toast, the pending request and the absent file together show that the
        // save stopped before copying.
        assertEquals(activity.getString(R.string.permissionError), ShadowToast.getTextOfLatestToast());
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(new File(saveFolder, "Cam25.apk").exists());
    }

    @Test
    public void saveBelowNougatTakesBackupThenOffersRoot() throws Exception {
        Apps.install("com.test.cam", "Cam");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AppDetailActivity activity = open(listed("com.test.cam"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 23 through reflection to reach the pre-Nougat branch. The finally
        // block restores it, so later tests in the same run see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            activity.findViewById(R.id.fab_menu).performClick();
            assertEquals(activity.getString(R.string.app_backed_up), ShadowToast.getTextOfLatestToast());
            // This branch names the copy without the version code.
            assertEquals(19, new File(saveFolder, "Cam.apk").length());

            // With the source apk deleted, the second save is expected to show a dialog. Its
            // positive button leads to the save_error toast once the main looper has run.
            new File(listed("com.test.cam").path).delete();
            activity.findViewById(R.id.fab_menu).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void removedPackageClosesThePage() throws Exception {
        Apps.install("com.test.cam", "Cam");
        AppDetailActivity activity = open(listed("com.test.cam"));
        // Removing the open package should finish the page and set appsChanged, which MainActivity
        // checks on resume to reload its list (see MainActivityTest).
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.test.cam")));
        Apps.idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertTrue(((MyApplication) activity.getApplication()).appsChanged);
    }

    @Test
    public void backShowsTheLoadedInterstitialAndFinishes() throws Exception {
        Apps.install("com.test.cam", "Cam");
        AppDetailActivity activity = open(listed("com.test.cam"));
        MyApplication application = (MyApplication) activity.getApplication();
        // Back is pressed only once the interstitial has loaded, so the ad path is taken rather
        // than a plain finish. googleAdClosed is then expected to turn true without further input,
        // and the activity to finish.
        Apps.idleUntil(application::hasLoadedInterstitial);
        activity.onBackPressed();
        Apps.idleUntil(() -> application.googleAdClosed);
        assertTrue(application.googleAdClosed);
        assertTrue(activity.isFinishing());
    }
}
