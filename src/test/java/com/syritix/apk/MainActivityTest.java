/*
 * Tests of the main list screen: the sorted list, search, row taps, reloads after package changes,
 * drawer and back handling, drawer intents, remote-config update prompts and launch-count prompts.
 * Dialogs are found by fragment tag "alert" plus a request code: 101 exit, 102 rate, 103 forced
 * update, 110 share, 114 soft update, 120 system app, 129 purchase. Remote values come from
 * FirebaseRemoteConfig.SERVER, and the launch count comes from Utility's preferences set before
 * Apps.startList.
 */
package com.syritix.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syritix.apk.apps.AppGlobals;
import com.syritix.apk.common.Utility;
import com.syritix.apk.model.AppInfo;
import com.syritix.apk.share.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void clearServer() {
        // SERVER is static, so without clearing it, values such as fcupdate would carry into later
        // tests.
        FirebaseRemoteConfig.SERVER.clear();
    }

    private static Intent next(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsWithVersionInDrawerAndListsInstalledApps() throws Exception {
        Apps.install("com.test.beta", "Beta");
        Apps.install("com.test.alpha", "alpha");
        MainActivity activity = Apps.startList().get();
        // "alpha" comes before "APK Share" and "Beta" only with case-insensitive order. The app's
        // own package is listed as "APK Share".
        assertEquals(Arrays.asList("alpha", "APK Share", "Beta"), Apps.rows(activity));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // The header shows the app name, versionName and versionCode in parentheses.
        assertEquals("APK Share 1.0 (1)", ((TextView) nav.getHeaderView(0).findViewById(R.id.drawer_title)).getText().toString());
    }

    @Test
    public void searchFiltersByNameAndBackClosesItFirst() throws Exception {
        Apps.install("com.test.beta", "Beta");
        Apps.install("com.test.alpha", "alpha");
        MainActivity activity = Apps.startList().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // "BET" matches "Beta", so the filter ignores case. The empty query then brings back all
        // three rows: two installs plus the app itself.
        search.setQuery("BET", false);
        assertEquals(Arrays.asList("Beta"), Apps.rows(activity));
        search.setQuery("", false);
        assertEquals(3, Apps.rows(activity).size());
        // With search open, back collapses the search instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(search.isIconified());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rowTapOpensDetailsAndLongPressOffersUninstall() throws Exception {
        Apps.install("com.test.alpha", "alpha");
        MainActivity activity = Apps.startList().get();
        // Index 0 is alpha, because it sorts before "APK Share".
        View alpha = Apps.rowViews((RecyclerView) activity.findViewById(R.id.recycler_view)).get(0);
        alpha.performClick();
        Intent intent = next(activity);
        assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.test.alpha", ((AppInfo) intent.getParcelableExtra("app_detail")).packageName);
        // The tap is expected to record a start time in AppGlobals.
        assertTrue(AppGlobals.startTime > 0);

        alpha.performLongClick();
        intent = next(activity);
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.test.alpha", intent.getDataString());
    }

    @Test
    public void longPressOnSystemAppExplainsInstead() throws Exception {
        Apps.install("com.test.sys", "Sys").applicationInfo.flags |= android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        MainActivity activity = Apps.startList().get();
        // Index 1 is "Sys", after "APK Share". A system app's long press starts nothing; instead
        // dialog 120 must exist, or clickPositive fails.
        Apps.rowViews((RecyclerView) activity.findViewById(R.id.recycler_view)).get(1).performLongClick();
        assertNull(next(activity));
        Apps.clickPositive(activity, 120);
    }

    @Test
    public void packageAddedOrChangeSeenByDetailsReloadsTheList() throws Exception {
        ActivityController<MainActivity> controller = Apps.startList();
        MainActivity activity = controller.get();
        Apps.install("com.test.gamma", "Gamma");
        // Installing alone does not change the list; the PACKAGE_ADDED broadcast triggers the
        // reload.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.test.gamma")));
        Apps.waitForList(activity);
        assertEquals(Arrays.asList("APK Share", "Gamma"), Apps.rows(activity));

        Apps.install("com.test.delta", "Delta");
        ((MyApplication) activity.getApplication()).appsChanged = true;
        controller.pause().resume();
        Apps.waitForList(activity);
        assertEquals(Arrays.asList("APK Share", "Delta", "Gamma"), Apps.rows(activity));
    }

    @Test
    public void backClosesDrawerThenAsksBeforeExit() throws Exception {
        MainActivity activity = Apps.startList().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // While the drawer is open, the first back only closes it, so no exit dialog (alert101)
        // appears.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("alert101"));
        drawer.closeDrawer(GravityCompat.START, false); // the animation never settles here
        activity.onBackPressed();
        // Only with the drawer closed does back ask before exiting; confirming finishes the
        // activity.
        Apps.clickPositive(activity, 101);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerItemsStartTheirIntents() throws Exception {
        MainActivity activity = Apps.startList().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Each item starts one intent, read off in the order the items were selected. Exit starts
        // none and finishes the activity.
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_rate));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.apk.share", next(activity).getDataString());
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_share));
        // Share goes through a chooser, and the shared text sits in its inner EXTRA_INTENT.
        Intent share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.example.apk.share"));
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_more_apps));
        assertEquals(activity.getString(R.string.developer_page_url), next(activity).getDataString());
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_privacy_policy));
        assertEquals(Utility.getPrivacyPolicyUrl(), next(activity).getDataString());
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_sendfeedback));
        assertEquals("mailto:feedback@example.com", next(activity).getDataString());
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteVersionAboveTheAppOffersSoftUpdateAndYesOpensMarket() throws Exception {
        // A remote version of 5, above the app's versionCode 1 shown in the drawer, leads to the
        // soft-update dialog 114. short_url is what shareApp puts after the app name.
        FirebaseRemoteConfig.SERVER.put("fcupdateversion", "5");
        FirebaseRemoteConfig.SERVER.put("short_url", "https://short.example/app");
        MainActivity activity = Apps.startList().get();
        shadowOf(Looper.getMainLooper()).idle();
        Apps.clickPositive(activity, 114);
        assertTrue(next(activity).getDataString().endsWith("id=com.example.apk.share"));
        // The fetched string "5" is read back as the number 5.
        assertEquals(5, Utility.getRemoteVersion(activity));
        Utility.shareApp(activity);
        Intent share = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("APK Share https://short.example/app", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void forcedUpdateOpensMarketAndExits() throws Exception {
        FirebaseRemoteConfig.SERVER.put("fcupdateversion", "5");
        // With fcupdate set the forced dialog 103 appears instead; accepting opens the store and
        // finishes.
        FirebaseRemoteConfig.SERVER.put("fcupdate", "true");
        MainActivity activity = Apps.startList().get();
        Apps.clickPositive(activity, 103);
        assertTrue(next(activity).getDataString().endsWith("id=com.example.apk.share"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fourthLaunchAsksForRatingAndYesOpensMarket() throws Exception {
        // A stored count of 3 makes this the fourth launch. The rating dialog is posted with a
        // delay, hence idleFor 1500 ms. Accepting also records one "yes" in preferences.
        Utility.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("launch_count", 3).commit();
        MainActivity activity = Apps.startList().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Apps.clickPositive(activity, 102);
        assertTrue(next(activity).getDataString().endsWith("id=com.example.apk.share"));
        assertEquals(1, Utility.getRatingYes(Utility.getPreferences(activity)));
    }

    @Test
    public void thirdLaunchOffersPurchaseAndSixthAsksToShare() throws Exception {
        // A count of 2 makes this the third launch, and only the existence of purchase dialog 129
        // is checked. A second startList with count 5 then builds a new activity for the sixth
        // launch, whose share dialog 110 leads to a chooser.
        Utility.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("launch_count", 2).commit();
        MainActivity activity = Apps.startList().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("alert129") != null);

        Utility.getPreferences(activity).edit().putInt("launch_count", 5).commit();
        activity = Apps.startList().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Apps.clickPositive(activity, 110);
        assertEquals(Intent.ACTION_CHOOSER, next(activity).getAction());
    }
}
