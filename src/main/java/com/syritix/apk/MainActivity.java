/*
 * Drives the main screen: it lists the device's user apps, keeps that list current as packages
 * come and go, and runs update, rating, share and ad-removal purchase prompts. onCreate picks an
 * ad or no-ad layout, sets up the drawer and list, and starts a background load; MessageHandler
 * then marks the adapter loaded and hides the progress bar on the UI thread. onResume runs the
 * force-update check before the rating check, because a pending forced update suppresses all other
 * prompts. Every dialog carries an integer request code that onPositiveButtonClick switches on.
 * Billing callbacks cache product details and the last purchase, set premium flags and restart the
 * activity.
 */
package com.syritix.apk;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.o;
import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syritix.apk.apps.AppGlobals;
import com.syritix.apk.helper.AppHelper;
import com.syritix.apk.billing.BillingHelper;
import com.syritix.apk.model.AppInfo;
import com.syritix.apk.common.AlertDialogFragment;
import com.syritix.apk.common.Utility;
import com.syritix.apk.share.BuildConfig;
import com.syritix.apk.share.R;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,BillingHelper.BillingListener, AlertDialogFragment.AlertButtonListener {
    private static final String TAG = "MainActivity";
    /**
     * Created in onCreate on the main thread, so the background loader can post its completion
     * back to the UI through it.
     */
    private MessageHandler uiHandler;
    private AppHelper appLoader;
    private AppGlobals appsAdapter;
    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to the adapter and filled in place by the loader, so it is
     * cleared rather than replaced before each reload.
     */
    private List<AppInfo> apps = new ArrayList<>();
    private SearchView searchView;
    private InstallUninstallEventReceiver packageReceiver;
    /**
     * True between onResume and onPause; delayed dialogs and config-driven update checks only show
     * while it is set.
     */
    private boolean resumed;
    private FragmentManager fragmentManager;
    /**
     * Set once per onCreate so the launch-count rating logic runs on the first resume only;
     * cleared when a prompt is shown or none is due.
     */
    private boolean ratingCheckPending;
    /**
     * Guards against registering or unregistering the package receiver twice, since onResume and
     * onStop can each run many times.
     */
    private boolean receiverRegistered;
    /**
     * Once set, checkForNormalUpdate and checkForRating return at once, so no other prompt
     * competes with the mandatory update dialog.
     */
    private boolean forceUpdate = false;
    private boolean softUpdatePending = false;
    private FirebaseRemoteConfig remoteConfig;
    private BillingHelper billingHelper;
    /**
     * Cached by onSkuDetailsReceived and passed unchanged to launchPurchaseFlow by startPurchase.
     */
    private o skuDetails;
    /**
     * Kept so the drawer consume item can pass its c() value to consumePurchase; stays null until
     * handlePurchase runs.
     */
    private Purchase lastPurchase;
    /**
     * Set only when billing setup reports response code 0; startPurchase shows a "not ready" toast
     * while it is false, including in the no-ad layout where billingHelper is never created.
     */
    private boolean billingReady;

    // Request codes: 102 rating, 110 share, 126 purchase declined, 127 purchase canceled, 129 purchase offer
    private void showDelayedDialog(final int type) {
        // Waits 1500 ms on the calling thread's looper, then shows the dialog only if the activity
        // is still resumed; if it was paused meanwhile the prompt is dropped and
        // ratingCheckPending keeps its value.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    if (resumed) {
                        Utility.logDebug( TAG, "launchRatingDialog show");
                        // Cleared here rather than in checkForRating, so a prompt that was posted
                        // but skipped leaves the check pending for the next resume.
                        ratingCheckPending = false;
                        switch (type) {
                            case 102:
                                Utility.showAlertDialog(fragmentManager,
                                        getString(R.string.rate),
                                        getString(R.string.rate_app_message),
                                        getString(R.string.yes),
                                        getString(R.string.no),
                                        102);
                                break;
                            case 110:
                                Utility.showAlertDialog(fragmentManager,
                                        getString(R.string.share_title),
                                        getString(R.string.share_button),
                                        getString(R.string.yes),
                                        getString(R.string.no),
                                        110);
                                break;
                            case 129:
                                // The purchase offer uses its own dialog helper; its positive
                                // button still arrives as code 129 in onPositiveButtonClick.
                                Utility.showPurchaseDialog(MainActivity.this, fragmentManager);
                                break;
                            case 126:
                                Utility.showAlertDialog(fragmentManager,
                                        getString( R.string.purchase_declined),
                                        getString(R.string.card_declined),
                                        getString(R.string.yes),
                                        getString(R.string.no),
                                        126);
                                break;
                            case 127:
                                Utility.showAlertDialog(fragmentManager,
                                        getString(R.string.purchase_cancel),
                                        getString(R.string.purchase_cancel_try_again),
                                        getString(R.string.yes),
                                        getString(R.string.no),
                                        127);
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

    private void initFirebase() {
        // Crash reporting starts before the remote config fetch, so failures during setup are
        // captured.
        Fabric.with(this, new Crashlytics());
        Utility.logDebug(TAG, "initFireBase " + System.currentTimeMillis());
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are loaded and applied before fetching, so Utility sees usable values even if
        // the fetch fails or is slow.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        Utility.applyRemoteConfig(remoteConfig);
        // An expiration of zero asks Firebase to skip cached values and fetch from the server on
        // every launch.
        long cacheExpiration = 0;
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Utility.logDebug(TAG, "Fetch Succeeded Decipher current time "+ System.currentTimeMillis());
                    // Fetched values only take effect after activateFetched; they are then pushed
                    // to Utility and into this activity's update checks.
                    remoteConfig.activateFetched();
                    Utility.applyRemoteConfig(remoteConfig);
                    applyRemoteConfig();
                } else {
                    Utility.logError(TAG, "Fetch Failed");
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Utility.logError(TAG,"Fetch Failed msg = "+ e.getMessage());
            }
        });

    }

    private void loadUserApps() {
        // Marks the adapter as not loaded while the background thread refills the shared list.
        if (appsAdapter != null) {
            appsAdapter.setLoaded(false);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    appLoader.loadApps(apps);
                } catch (Exception e) {
                    Utility.logError(TAG,"User apps error found!");
                }
                // Sent even when loading throws, so the progress bar is always hidden and the
                // adapter marked loaded.
                uiHandler.sendEmptyMessage(0);
            }
        }.start();

    }

    private void checkForceUpdate() {
        int currentVersion = BuildConfig.VERSION_CODE;
        int savedVersion = Utility.getVersion(this);
        Utility.logDebug(TAG, "currentVersion "+ currentVersion +
                ", savedVersion "+ savedVersion + ", versionFromConfig " +
                ", isFCUPdate " + Utility.isForceUpdate(this));
        // A saved version of 0 means none was stored yet, so only the current version is recorded
        // and no forced update is shown.
        if (savedVersion != 0 && Utility.isForceUpdate(this)) {
            // Forces an update when the stored version is newer than this build or the remote
            // minimum is higher; for example saved 40, current 41, remote 45 shows dialog 103,
            // while remote 41 records 41 and clears the flag.
            if (savedVersion > currentVersion || currentVersion < Utility.getRemoteVersion(this)) {
                Utility.logDebug(TAG,"setForceUpdate true versionFromConfig " +
                        Utility.getRemoteVersion(this));
                Utility.setForceUpdate(this, true);
                forceUpdate = true;
                Utility.showAlertDialog(fragmentManager,
                        getString(R.string.update),
                        getString(R.string.update_text),
                        getString(R.string.ok),
                        null,
                        103);
            } else {
                Utility.setVersion(this, currentVersion);
                Utility.setForceUpdate(this, false);
                Utility.logDebug( TAG,"App has been updated, setForceUpdate false");
            }
        } else {
            Utility.setVersion(this, currentVersion);
        }
    }

    private void checkForNormalUpdate() {
        // Skipped while a forced update is pending so two update dialogs never stack.
        if (forceUpdate) return;
        int currentVersion = BuildConfig.VERSION_CODE;
        int savedVersion = Utility.getVersion(this);
        int versionFromConfig =  Utility.getRemoteVersion(this);
        Utility.logDebug(TAG, "checkForNormalUpdateDialog currentVersion "+ currentVersion +
                ", savedVersion "+ savedVersion + ", versionFromConfig " + versionFromConfig);
        // For example current 41 and remote 43 offers the optional update with code 114; if the
        // remote version is not higher, the current version is stored instead.
        if (savedVersion != 0 && currentVersion < versionFromConfig) {
            softUpdatePending = true;
            Utility.logDebug( TAG,"App needs update, create a dialog");
            Utility.showAlertDialog(fragmentManager,
                    getString(R.string.update),
                    getString(R.string.update_soft_text),
                    getString(R.string.yes), getString(R.string.no),
                    114);
        } else {
            Utility.setVersion(this, currentVersion);
        }
    }

    private void checkForRating() {
        // Every call increments the stored launch count, so this runs at most once per onCreate
        // thanks to ratingCheckPending.
        if (forceUpdate || !ratingCheckPending) return;
        int launches = Utility.incrementLaunchCount(Utility.getPreferences(this));
        Utility.logDebug( TAG, "checkForRatingDialog launches " + launches
                + ", FREQUENCY_OF_LAUNCH ");
        // Three or fewer launches never prompt; for example launch 6 (even and a multiple of 3)
        // offers sharing, launch 4 offers rating only while the rating-yes count is below 2, and
        // launch 5 (odd) offers the purchase when ads are shown.
        if (launches > 2) {
            if (launches % 2 == 0) {
                if (launches % 3 == 0) {
                    showDelayedDialog(110);
                    return;
                }
                if (Utility.getRatingYes(Utility.getPreferences(this)) < 2) {
                    showDelayedDialog(102);
                    return;
                }
            } else if (Utility.shouldShowAds(this)) {
                showDelayedDialog(129);
            }
        }
        ratingCheckPending = false;
    }

    private void registerPackageReceiver() {
        if (!receiverRegistered) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                // Package broadcasts carry a package: URI, so without this data scheme the filter
                // would match none of them.
                filter.addDataScheme("package");
                if (packageReceiver == null) {
                    packageReceiver = new InstallUninstallEventReceiver(this);
                }
                registerReceiver(packageReceiver, filter);
                receiverRegistered = true;
            } catch (Exception e) {
                Utility.reportError(TAG, "registerReceiver " + e.getMessage(), e);
            }
        } else {
            Utility.reportError(TAG, "registerReceiver btHolder is null", new NullPointerException());
        }
    }

    private void unregisterPackageReceiver() {
        // Paired with registration in onResume and called from onStop and exitApp; the flag keeps
        // a second call from unregistering a receiver that is no longer registered.
        if (receiverRegistered && packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            receiverRegistered = false;
        }
    }

    private void exitApp() {
        // The receiver is released before finishing so it is not left registered against a
        // finished activity.
        unregisterPackageReceiver();
        finish();
    }

    /**
     * Static, holding explicit references, and ignoring the message contents: any message means
     * the background load is done.
     */
    private static class MessageHandler extends Handler {
        private AppGlobals adapter;
        private MainActivity activity;
        MessageHandler(MainActivity act, AppGlobals adapt) {
            activity = act;
            adapter = adapt;
        }
        public void handleMessage(Message msg) {
            // Flags the adapter loaded before notifying it, so it redraws with the full list
            // rather than the loading state.
            if (adapter != null) {
                adapter.setLoaded(true);
                adapter.notifyDataSetChanged();
            }
            activity.hideProgress();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad layout also creates the billing helper, so in the no-ad layout billingHelper
        // stays null and billing callbacks never arrive.
        if ( Utility.shouldShowAds(this)) {
            setContentView(R.layout.activity_main_purchase);
            adView = (AdView) findViewById(R.id.ad_view);
            facebookAdView = new com.facebook.ads.AdView(this,  getString(R.string.facebook_adv_sdk_key_banner),  AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = (LinearLayout) findViewById(R.id.facebook_banner_layout);
            // The banner view is added to its container before loadBannerAds receives both, so it
            // has a parent to show in.
            adContainer.addView(facebookAdView);
            Utility.loadBannerAds(this, adView, facebookAdView, adContainer);
            billingHelper = new BillingHelper(this, this);
        } else {
            setContentView(R.layout.activity_main);
            adView = (AdView) findViewById(R.id.ad_view);
            adView.setVisibility(View.GONE);
        }

        fragmentManager = getSupportFragmentManager();
        // Arms the one-time launch-count check that the first onResume performs.
        ratingCheckPending = true;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        }

        initFirebase();

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawToggle);
        drawToggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        int size = navigationView.getMenu().size();
        Utility.logDebug(TAG, "menu size " + size);
        try {
            // A failure tinting one icon is reported and stops the loop, but does not stop the
            // activity from starting.
            for (int i = 0; i < size; i++) {
                Utility.tintMenuIcon(navigationView.getMenu().getItem(i), this);
            }
        } catch (Exception ex){
            Utility.reportError(TAG, "exception during coloring icons in oncreate", ex);
        }

        try {
            View header = navigationView.getHeaderView(0);
            ((TextView) header.findViewById( R.id.drawer_title)).
                    setText(String.format(getString(R.string.app_name_version), BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        } catch (Exception ex){
            Utility.logErrorWithException(TAG, "error while setting version in drawer " + ex.getMessage(), ex);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        appsAdapter = new AppGlobals(this, apps);
        recyclerView.setAdapter(appsAdapter);

        // Built after the adapter, since the handler keeps that adapter to refresh when loading
        // finishes.
        uiHandler = new MessageHandler(this, appsAdapter);
        appLoader = new AppHelper(this);

        // The progress bar stays visible until MessageHandler hides it after the first load.
        showProgress();
        loadUserApps();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra, because filtering already happens on every text
                // change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Expands the view when typing starts while it is still iconified.
                if (searchView != null && searchView.isIconified()) {
                    searchView.onActionViewExpanded();
                }
                // A non-empty query shows a filtered list built from the full one; clearing the
                // query puts the full shared list back, so the full list is never lost.
                if (!TextUtils.isEmpty(newText)) {
                    appsAdapter.setApps(Utility.filterByName(apps, newText));
                } else {
                    appsAdapter.setApps(apps);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Later delayed dialogs and config updates check this flag and are dropped while paused.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Runs before checkForRating so that a forced update sets forceUpdate and blocks the
        // rating prompt in the same resume.
        checkForceUpdate();
        checkForRating();
        registerPackageReceiver();

        // Another part of the app sets this flag when the installed apps change while this screen
        // is not watching; it is cleared before reloading so the reload happens once.
        if (((MyApplication) getApplication()).appsChanged) {
            ((MyApplication) getApplication()).appsChanged = false;
            apps.clear();
            appsAdapter.notifyDataSetChanged();
            showProgress();
            loadUserApps();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterPackageReceiver();
    }

    public void applyRemoteConfig() {
        // Nothing is applied until Utility has parsed a config object.
        if (Utility.config == null) return;

        Utility.logDebug(TAG, "onConfigChange");
        Utility.saveShortUrl( this, Utility.config.getShortUrl());
        Utility.setRemoteVersion(this, Utility.config.getFcupdateversion());
        Utility.setForceUpdate(this, Utility.config.isFcupdate());
        // Stored values are always saved, but dialogs are only raised while visible; otherwise the
        // next onResume picks them up through checkForceUpdate.
        if (resumed ) {
            if (!forceUpdate && Utility.config.isFcupdate()) {
                checkForceUpdate();
            }
            checkForNormalUpdate();
        }
    }
    
    public void showProgress() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open search, then closes an open drawer, and only then asks with
        // dialog 101 whether to exit.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                Utility.showAlertDialog(this.getSupportFragmentManager(),
                        getString(R.string.exit),
                        getString(R.string.exit_app_message),
                        getString(R.string.yes), getString(R.string.no),
                        101);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed before every action, including those that open other screens.
        drawer.closeDrawer(GravityCompat.START);
        if (id == R.id.nav_purchase) {
            startPurchase();
        } else if (id == R.id.nav_consume) {
            Utility.logError(TAG,"consume");
            if (billingHelper != null) {
                // lastPurchase is only set by handlePurchase, so a null is passed when nothing was
                // purchased in this session.
                billingHelper.consumePurchase(lastPurchase == null ? null : lastPurchase.c());
            }
        } else if (id == R.id.nav_rate) {
            Utility.openMarketPage(this, getPackageName());
        } else if (id == R.id.nav_share) {
            Utility.shareApp(this);
        } else if (id == R.id.nav_more_apps) {
            Utility.openDeveloperPage(this);
        } else if (id == R.id.nav_privacy_policy) {
            Utility.openUrl(this, Utility.getPrivacyPolicyUrl());
        } else if (id == R.id.nav_sendfeedback) {
            Utility.sendFeedback(this);
        } else if (id == R.id.nav_exit) {
            exitApp();
        }

        return true;
    }

    @Override
    public void onNegativeButtonClick(int type) {

    }

    /**
     * Dispatches on the request code given to the dialog that was confirmed; codes with no case
     * here, such as 120, only dismiss.
     */
    @Override
    public void onPositiveButtonClick(int requestCode) {
        switch (requestCode) {
            case 103:
                // Cleared before leaving, so the app exits right after opening the store page
                // instead of keeping the blocking state.
                forceUpdate = false;
                Utility.openMarketPage(getApplicationContext(), getPackageName());
                exitApp();
                break;
            case 114:
                Utility.openMarketPage(getApplicationContext(), getPackageName());
                break;
            case 102:
                if (Utility.isNetworkAvailable(this)) {
                    // The yes count is only raised when the store can be opened; checkForRating
                    // stops offering rating once it reaches 2.
                    Utility.incrementRatingYes(Utility.getPreferences(this));
                    Utility.openMarketPage(getApplicationContext(), getPackageName());
                } else {
                    Utility.showNoInternetToast(this);
                }
                break;
            case 110:
                Utility.shareApp(this);
                break;
            case 101:
                exitApp();
                break;
            case 129:
                startPurchase();
                break;
            case 126:
            // A declined or canceled purchase offers a retry through the same flow as the purchase
            // offer.
            case 127:
                startPurchase();
                break;
        }
    }

    @Override
    public void onPackageRemoved(String app) {
        // Both add and remove trigger a full reload rather than an incremental update to the
        // shared list.
        apps.clear();
        appsAdapter.notifyDataSetChanged();
        showProgress();
        loadUserApps();
    }

    @Override
    public void onPackageAdded(String app) {
        apps.clear();
        appsAdapter.notifyDataSetChanged();
        showProgress();
        loadUserApps();
    }

    public void showSystemAppError(String sysApp) {
        // Uses request code 120, which onPositiveButtonClick does not handle, so OK only closes
        // the dialog.
        Utility.showAlertDialog(getSupportFragmentManager(),
                getString(R.string.system_app),
                String.format(getString(R.string.system_app_uninstall_error),
                        sysApp),
                getString(R.string.ok),
                null,
                120);
    }

    @Override
    public  void onBillingClientSetupFinished() {
        Utility.logError(TAG, "onBillingClientSetupFinished");
        // Only response code 0 marks billing ready and starts the product query; any other code
        // leaves purchases unavailable.
        if (billingHelper.getBillingClientResponseCode() == 0) {
            billingReady = true;
            List<String> skuList = new ArrayList<> ();
            skuList.add("remove_ads");
            billingHelper.querySkuDetails("inapp", skuList);
        }
    }

    public void startPurchase() {
        Utility.logError(TAG, "processBilling, billing dialog shown, initiated");
        // Both billing readiness and a network connection are required; otherwise the user is told
        // to wait.
        if (billingReady && Utility.isNetworkAvailable(this)) {
            billingHelper.launchPurchaseFlow(skuDetails);
        } else {
            Utility.showToast(this, getString(R.string.please_wait_billing_client_not_ready));
        }
    }

    @Override
    public void onPurchaseCanceled() {
        showDelayedDialog(127);
    }

    @Override
    public void onPurchaseDeclined(int response) {
        showDelayedDialog(126);
    }

    @Override
    public void onPreOwnedItem() {
        // Acts only while ads are shown, so a restored purchase sets the premium flags and
        // restarts once into the no-ad layout.
        if (Utility.shouldShowAds(this)) {
            Utility.logError(TAG, "::onPreOwnedItem ");
            Utility.setPremiumUser(this, true);
            Utility.setNotConfig(this, true);
            Utility.showToast(this, getString(R.string.restoring_purchase));
            Utility.restartActivity(this);
        }
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // Stored before the ad check so the drawer consume action has it even for a user already
        // premium.
        lastPurchase = purchase;
        Utility.logError(TAG, "::handlePurchase " + Utility.shouldShowAds(this));
        if (Utility.shouldShowAds(this)) {
            Utility.setPremiumUser(this, true);
            Utility.setNotConfig(this, true);
            try {
                DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
                if (myRef != null) {
                    // Firebase database keys may not contain '.', so dots become underscores, for
                    // example "a.b" becomes "a_b".
                    String key = purchase.a().replace(".", "_");
                    myRef.child("www_user_payments").child(key).setValue(purchase.e());
                }
            } catch (Throwable throwable) {
                Utility.logError(TAG, "handlePurchase " + throwable.getMessage());
            }
            Utility.showToast(this, getString(R.string.applying_purchase));
            // Restarting lets onCreate choose the no-ad layout now that the premium flag is set.
            Utility.restartActivity(this);
        }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Utility.logError(TAG, "onPurchasesUpdated purchases = " + (purchases == null ? "null" : purchases.size()));

        // An empty or null list leaves the current premium state unchanged.
        if (purchases == null || purchases.size() == 0) {
            Utility.logError(TAG, "no purchases, remove premium features??");
            return;
        }
        for (Purchase purchase : purchases) {
            // Only the first purchase whose b() equals "remove_ads" is handled; d() decides
            // whether it goes straight to handlePurchase or through processPurchase first.
            if ("remove_ads".equals(purchase.b())) {
                if (purchase.d()) {
                    handlePurchase(purchase);
                } else {
                    billingHelper.processPurchase(purchase);
                }
                break;
            }
        }
    }

    @Override
    public void onConsumeResponse(String response, int responseCode) {
        Utility.logError(TAG,"onConsumeResponse " + responseCode +", consume success ");
        // The response code is not checked; the flags are reset and the activity restarted only
        // when ads are currently not shown.
        if (!Utility.shouldShowAds(this)) {
            Utility.setPremiumUser(this, false);
            Utility.setNotConfig(this, false);
            Utility.restartActivity(this);
        }
    }

    @Override
    public void onSkuDetailsReceived(o oSkuDetails) {
        // Cached for startPurchase, and its c() value is copied into the application-wide appTag.
        skuDetails = oSkuDetails;
        ((MyApplication)getApplication()).appTag = oSkuDetails.c();

    }
}
