/*
 * Shows the details of one installed app, passed in as an AppInfo parcel, and lets the user open,
 * uninstall, back up or share its APK. onCreate reads the parcel and sets up banner ads. onStart
 * fills the screen through loadAppDetails, which checks the app is still installed and then builds
 * the permission list. onResume registers a package broadcast receiver; closeActivity and
 * onDestroy unregister it. A removal of the shown package closes the screen, and any add or
 * removal flags the application's app list as changed.
 */
package com.syritix.apk;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.syritix.apk.apps.AppGlobals;
import com.syritix.apk.helper.AppHelper;
import com.syritix.apk.helper.PermissionAdapter;
import com.syritix.apk.helper.PermissionItem;
import com.syritix.apk.model.AppInfo;
import com.syritix.apk.common.Utility;
import com.syritix.apk.share.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends BaseActivity, which supplies finishWithAd, backupApp, saveApk, shareApkInBackground and
 * the adView and facebookAdView fields used below.
 */
public class AppDetailActivity extends BaseActivity {

    /**
     * Built lazily on the first registration and then reused, so repeated resume cycles register
     * the same receiver instance.
     */
    private InstallUninstallEventReceiver packageReceiver;
    private AppHelper appHelper;
    private AppInfo appInfo;
    private PackageManager packageManager = null;
    /**
     * Guards against registering twice and against unregistering a receiver that was never
     * registered, since both registerPackageReceiver and unregisterPackageReceiver check it first.
     */
    private boolean receiverRegistered;

    /**
     * True only between onResume and onPause.
     */
    private boolean resumed;

    /**
     * Binds every view from appInfo. It needs onCreate to have set appInfo and appHelper, and it
     * runs on each onStart, so listeners and texts are set again every time the screen becomes
     * visible.
     */
    private void loadAppDetails() {

        boolean isAppInstalled;


        // Start mark for the elapsed-time debug log at the end of this method.
        long start_time = System.currentTimeMillis();

        isAppInstalled = appHelper.isAppInstalled(appInfo.packageName);

        // If the package is gone, for example uninstalled while the screen was stopped, the user
        // gets a message and the screen closes before any view is bound.
        if (!isAppInstalled) {
            Utility.showMessage(AppDetailActivity.this, getString(R.string.app_not_installed));
            closeActivity();

        }
        else {

            // Action bar errors are only logged, so a missing toolbar does not stop the rest of
            // the screen from loading.
            try {
                if (getSupportActionBar() != null) {
                    final ActionBar ab = getSupportActionBar();
                    ab.setDisplayHomeAsUpEnabled(true);
                    ab.setTitle(appInfo.appName);
                }
            }
            catch (Exception e) {
                Utility.logError("AppDetailActivity", "inside the error getSupportActionBar");
            }

            ImageView imageView = (ImageView) findViewById(R.id.imageView);
            imageView.setImageDrawable(appHelper.getAppIcon(appInfo.packageName));
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Tapping the icon opens the system app-info page, except when the shown app
                    // is this app itself.
                    if (!getPackageName().equals(appInfo.packageName)) {
                        Utility.showAppInfo(AppDetailActivity.this, appInfo.packageName);
                    }
                }

            }

            );


            // The second clause compares two fixed strings, so the branch depends only on whether
            // the package name contains com.example. In that branch uninstall is always hidden,
            // and Open is hidden only for system apps.
            if (appInfo.packageName.contains("com.example") && !("com.example.apk.share").equals("com.example.apk.uninstall")) {
                //disable uninstall button
                findViewById(R.id.unistall).setVisibility(View.GONE);
                if (appInfo.isSystemApp) {
                    findViewById(R.id.open).setVisibility(View.GONE);
                }
                else {
                    findViewById(R.id.open).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Utility.launchApp(AppDetailActivity.this, appInfo.packageName);
                        }
                    }

                    );
                }

            }
            else {
                // System apps get neither button. For other apps both buttons stay visible unless
                // the next check hides uninstall.
                if (appInfo.isSystemApp) {
                    findViewById(R.id.unistall).setVisibility(View.GONE);
                    findViewById(R.id.open).setVisibility(View.GONE);
                }
                else {
                    // The uninstall button is hidden when the shown package equals the fixed name
                    // compared here. Open stays available in both cases.
                    if(!("com.example.apk.share").equals(appInfo.packageName)){
                        findViewById(R.id.unistall).setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {


                                Utility.uninstallApp(AppDetailActivity.this, appInfo.packageName);

                            }

                        });
                    }
                    else{
                        findViewById(R.id.unistall).setVisibility(View.GONE);
                    }
                    findViewById(R.id.open).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Utility.launchApp(AppDetailActivity.this, appInfo.packageName);
                        }
                    }

                    );
                }


            }


            ((TextView) findViewById(R.id.install_time)).setText(Utility.formatDate(appInfo.installTime));

            ((TextView) findViewById(R.id.update_time)).setText(Utility.formatDate(appInfo.updateTime));
            ((TextView) findViewById(R.id.version_number)).setText(appInfo.versionName);
            ((TextView) findViewById(R.id.versioncode_number)).setText(Long.toString(appInfo.versionCode));


            // If the formatted size is empty, the size view keeps whatever text the layout gave
            // it.
            String appSize = appHelper.formatSize(appInfo.size);
            if (!TextUtils.isEmpty(appSize)) {
                ((TextView) findViewById(R.id.appSize)).setText(appSize);
            }

            // Fills appInfo.allowedPermissions and appInfo.deniedPermissions, which are read right
            // below, so it must run before them.
            appHelper.loadPermissions(appInfo);

            ArrayList<String> allowedPermission = appInfo.allowedPermissions;
            ArrayList<String> deniedPermission = appInfo.deniedPermissions;

            // Keyed by permission name, so each permission appears once in the list.
            Map<String, String> listOfPermission = new HashMap<>();

            String ALLOW_STRING = getString(R.string.allowed);
            String DENIED_STRING = getString(R.string.denied);
            for (int count = 0; count < allowedPermission.size(); count++) {

                listOfPermission.put(allowedPermission.get(count), ALLOW_STRING);

            }
            // Denied entries are put after allowed ones, so a permission present in both lists
            // ends up labelled denied. For example, CAMERA first maps to the allowed text and is
            // then overwritten by the denied text.
            for (int count = 0; count < deniedPermission.size(); count++) {

                listOfPermission.put(deniedPermission.get(count), DENIED_STRING);

            }

            RecyclerView list_display_permission = (RecyclerView) findViewById(R.id.device_list);


            list_display_permission.setLayoutManager(new LinearLayoutManager(this));

            List<PermissionItem> itemList = new ArrayList<>();

            // The map is a HashMap, so the rows come out in no defined order, not in the order the
            // permissions were listed.
            Set set = listOfPermission.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();

                itemList.add(new PermissionItem(mentry.getKey().toString(), mentry.getValue().toString()));

            }


            // With no permissions, the empty-state message is shown and the list header is hidden,
            // and no adapter is set on the RecyclerView.
            if (itemList.size() == 0) {
                TextView view = (TextView) findViewById(R.id.permission_msg);
                view.setVisibility(View.VISIBLE);

                findViewById(R.id.permissionlisttextview).setVisibility(View.GONE);

            }
            else {
                PermissionAdapter contentAdapter = new PermissionAdapter(getApplicationContext(), itemList);
                list_display_permission.setAdapter(contentAdapter);
            }


            ((FloatingActionButton) findViewById(R.id.fab_menu)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If storage permission is missing, the check starts a runtime request and
                    // this tap only shows a toast. Below Android N the app is backed up by package
                    // name, otherwise by the full AppInfo. Failures are logged and not shown to
                    // the user.
                    if (checkStoragePermission()) {
                        try {

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                backupApp(appInfo.packageName);
                            }
                            else {
                                saveApk(appInfo);
                            }
                        }
                        catch (Exception e) {
                            Utility.logDebug("AppDetailActivity", "apk Share failed!!", e);
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), R.string.permissionError, Toast.LENGTH_SHORT).show();
                    }

                }
            }

            );

            Utility.logDebug("AppDetailActivity", "time taken " + (System.currentTimeMillis() - start_time));
            // Time since the global start mark in AppGlobals, logged alongside this method's own
            // duration.
            Utility.logDebug("AppDetailActivity", "time taken end " + (System.currentTimeMillis() - AppGlobals.startTime));
        }

    }

    /**
     * Creates the helper on first use with the application context, so it does not hold on to this
     * activity.
     */
    private AppHelper getAppHelper() {

        if (appHelper == null) {
            appHelper = new AppHelper(this.getApplicationContext());

        }
        return appHelper;
    }


    /**
     * Runs loadAppDetails on every start, so returning to the screen re-checks installation and
     * reloads permissions.
     */
    @Override
    protected void onStart() {
        super.onStart();

        loadAppDetails();

    }

    /**
     * Listens for package added, removed and fully removed broadcasts. These broadcasts carry a
     * package: data URI, so the filter needs the package scheme to match them. If registering
     * throws, the error is logged and the flag stays false, so the next onResume tries again.
     */
    private void registerPackageReceiver() {
        if (!receiverRegistered) {
            try {

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                intentFilter.addDataScheme("package");
                if (packageReceiver == null) {
                    packageReceiver = new InstallUninstallEventReceiver(this);
                }
                registerReceiver(packageReceiver, intentFilter);

                receiverRegistered = true;

            }
            catch (Exception e) {

                Utility.logErrorWithException("AppDetailActivity", "registerReceiver " + e.getMessage(), e);
            }
        }
    }

    /**
     * Unregisters only when registration succeeded, so calling it from both closeActivity and
     * onDestroy stays harmless.
     */
    private void unregisterPackageReceiver() {
        if (receiverRegistered && packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            receiverRegistered = false;
        }

    }

    /**
     * Finds the APK path by scanning all installed applications for a case-insensitive
     * package-name match, keeping the last match. It then offers the file through a chooser as a
     * package-archive stream.
     */
    public void shareApk(final String packageName) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        String apkPath = null;

        final PackageManager pm = getPackageManager();
        final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equalsIgnoreCase(packageName)) {

                apkPath = packageInfo.sourceDir;

            }

        }


        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(apkPath)));
        share.setType("application/vnd.android.package-archive");
        startActivity(Intent.createChooser(share, getString(R.string.share_apk_dialog_title)));
    }


    /**
     * Unregisters the receiver before finishing, so no package broadcast reaches a closing screen.
     */
    private void closeActivity() {

        unregisterPackageReceiver();
        super.finishWithAd();
    }

    /**
     * Below API 23 the storage permission is granted at install, so this returns true. On 23+ an
     * ungranted permission triggers a request (code 1) and returns false, so callers show a toast
     * and the user has to tap again once it is granted.
     */
    public boolean checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Utility.logDebug("AppDetailActivity", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[] { WRITE_EXTERNAL_STORAGE }, 1);
                return false;
            }
            else {
                Utility.logDebug("AppDetailActivity", "Permission is granted");
                return true;
            }
        }
        else {
            Utility.logDebug("AppDetailActivity", "Permission is granted");
            return true;
        }
    }

    /**
     * Only marks the application's app list as changed. This screen stays open.
     */
    @Override
    public void onPackageAdded(String packageName) {
        Utility.logDebug("AppDetailActivity", "appInstalled " + packageName);
        MyApplication application = (MyApplication) getApplication();
        application.appsChanged = true;
    }

    /**
     * Marks the app list as changed for any removal, and closes the screen only when the removed
     * package is the one shown here.
     */
    @Override
    public void onPackageRemoved(String packageName) {
        Utility.logDebug("AppDetailActivity", "appUninstalled " + packageName);
        MyApplication application = (MyApplication) getApplication();
        application.appsChanged = true;
        if (appInfo.packageName.equals(packageName)) {
            closeActivity();
        }
    }

    /**
     * Back goes through closeActivity, so it unregisters the receiver and finishes through the
     * base class's ad-aware path.
     */
    @Override
    public void onBackPressed() {

        closeActivity();
    }

    /**
     * Sets up the Google and Facebook banner views, then reads the app_detail parcel into appInfo
     * and creates appHelper. loadAppDetails relies on both when onStart runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appdetail);

        adView = (AdView) findViewById(R.id.ad_view);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.facebook_banner_layout);
        facebookAdView = new com.facebook.ads.AdView(this, getString(R.string.facebook_adv_sdk_key_banner), AdSize.BANNER_HEIGHT_50);
        adContainer.addView(facebookAdView);
        Utility.loadBannerAds(this, adView, facebookAdView, adContainer);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        this.appInfo = getIntent().getParcelableExtra("app_detail");
        this.appHelper = getAppHelper();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_share, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // After closeActivity has already unregistered, the flag makes this call do nothing.
        unregisterPackageReceiver();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            closeActivity();

            return true;

        // Uses the same permission gate as the floating button. Below Android N the installed APK
        // is shared directly, otherwise the AppInfo goes to shareApkInBackground. Exceptions are
        // only logged.
        case R.id.action_share:

            if (checkStoragePermission()) {
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        shareApk(appInfo.packageName);
                    }
                    else {
                        shareApkInBackground(appInfo);
                    }
                }
                catch (Exception e) {

                    Utility.logDebug("AppDetailActivity", "apk Share failed!!", e);
                }
            }
            else {
                Toast.makeText(getApplicationContext(), R.string.permissionError, Toast.LENGTH_SHORT).show();
            }
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();


        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Registration happens on every resume, and the receiverRegistered flag keeps it from
        // being done twice.
        resumed = true;
        registerPackageReceiver();
    }
}
