/*
 * Groups the static helpers shared by the activities. Remote-config values are copied into a
 * Config snapshot kept in the static config field. Settings live in the default SharedPreferences
 * under fixed keys such as premium_user, launch_count, rating_yes, version, remote_version,
 * force_update and short_url. Dialogs go through showAlertDialog, which tags each
 * AlertDialogFragment by its request code, and both ad loading and shareApp read the saved
 * settings.
 */
package com.syritix.apk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syritix.apk.model.AppInfo;
import com.syritix.apk.share.BuildConfig;
import com.syritix.apk.share.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Static helpers: logging, intents, dialogs, saved settings, ads and the remote config. */
public class Utility {
    private static final String PRIVACY_POLICY_URL = "https://example.com/privacy-policy";

    /** The remote config as last applied; null until the main screen applies it. */
    public static Config config;

    public static class Config {
        /**
         * Only applyRemoteConfig sets these fields; other code reads them through the getters.
         */
        private boolean interstitialAdsEnable;
        private String shortUrl;
        private int fcupdateversion;
        private boolean fcupdate;

        public boolean isInterstitialAdsEnable() {
            return interstitialAdsEnable;
        }

        public String getShortUrl() {
            return shortUrl;
        }

        public int getFcupdateversion() {
            return fcupdateversion;
        }

        public boolean isFcupdate() {
            return fcupdate;
        }
    }

    public static void applyRemoteConfig(FirebaseRemoteConfig remoteConfig) {
        // A fresh Config is filled first and assigned last, so config is replaced as a whole
        // instead of field by field.
        Config c = new Config();
        c.interstitialAdsEnable = remoteConfig.getBoolean("interstitial_ads_enable");
        c.shortUrl = remoteConfig.getString("short_url");
        // The remote value is a long, and the cast keeps only its low 32 bits; for example,
        // 4294967301 (2^32 + 5) becomes 5.
        c.fcupdateversion = (int) remoteConfig.getLong("fcupdateversion");
        c.fcupdate = remoteConfig.getBoolean("fcupdate");
        config = c;
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logDebug(String tag, String message, Throwable e) {
        Log.d(tag, message, e);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logErrorWithException(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    /**
     * This only logs, at error level, through logErrorWithException.
     */
    public static void reportError(String tag, String message, Throwable e) {
        logErrorWithException(tag, message, e);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        // Same as showToast, but stays on screen for the long duration.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showNoInternetToast(Context context) {
        showToast(context, context.getString(R.string.no_internet));
    }

    public static String formatDate(long time) {
        // Uses DateFormat's default style for the date and time in the default locale.
        return DateFormat.getDateTimeInstance().format(new Date(time));
    }

    /** Apps whose name contains text, ignoring case. */
    public static List<AppInfo> filterByName(List<AppInfo> apps, String text) {
        // Both sides are lowercased in the default locale, which makes the match case-insensitive;
        // for example, "cam" matches both "Camera" and "WebCam".
        String query = text.toLowerCase(Locale.getDefault());
        List<AppInfo> found = new ArrayList<>();
        for (AppInfo app : apps) {
            if (app.appName.toLowerCase(Locale.getDefault()).contains(query)) {
                found.add(app);
            }
        }
        // Returns a new list in the input's order and leaves apps unchanged.
        return found;
    }

    public static void tintMenuIcon(MenuItem item, Context context) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // wrap and mutate give this item its own drawable state, so the tint does not spread
            // to other users of the same icon.
            icon = DrawableCompat.wrap(icon).mutate();
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.colorAccent));
            item.setIcon(icon);
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null for a package with no launcher activity, which
        // gets the error toast instead.
        if (intent != null) {
            context.startActivity(intent);
        } else {
            showToast(context, context.getString(R.string.error));
        }
    }

    public static void uninstallApp(Context context, String packageName) {
        // This only opens the system's uninstall confirmation; the user decides there.
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    public static void showAppInfo(Context context, String packageName) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    public static void openUrl(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openMarketPage(Context context, String packageName) {
        // market_url is a format string whose argument is the package name.
        openUrl(context, context.getString(R.string.market_url, packageName));
    }

    public static void openDeveloperPage(Context context) {
        openUrl(context, context.getString(R.string.developer_page_url));
    }

    public static String getPrivacyPolicyUrl() {
        return PRIVACY_POLICY_URL;
    }

    public static void sendFeedback(Context context) {
        // A mailto uri with ACTION_SENDTO keeps the choice to mail apps, and the subject carries
        // the app name and version.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
        context.startActivity(intent);
    }

    /** Shares the saved short url, or the market page while none is saved. */
    public static void shareApp(Activity activity) {
        // Reads the value saved by saveShortUrl; null or empty falls back to the market page for
        // this app's own package.
        String url = getPreferences(activity).getString("short_url", null);
        if (url == null || url.isEmpty()) {
            url = activity.getString(R.string.market_url, activity.getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " " + url);
        // A chooser lets the user pick the target app each time.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Null means there is no active network; a network that exists but is not connected also
        // counts as offline.
        return info != null && info.isConnected();
    }

    public static void restartActivity(Activity activity) {
        // Finishes this instance and then starts a new one of the same class, which goes through
        // onCreate again.
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * negative may be null, which gives a one-button dialog. The fragment tag is "alert" plus
     * requestCode, so "alert129" finds the purchase dialog; calling twice with the same code adds
     * two fragments under one tag.
     */
    public static void showAlertDialog(FragmentManager fragmentManager, String title, String message,
                                       String positive, String negative, int requestCode) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        args.putInt("requestCode", requestCode);
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "alert" + requestCode);
    }

    public static void showPurchaseDialog(Activity activity, FragmentManager fragmentManager) {
        // 129 is the request code that the activity's AlertButtonListener receives when the user
        // answers.
        showAlertDialog(fragmentManager, activity.getString(R.string.remove_ads),
                activity.getString(R.string.purchase_offer), activity.getString(R.string.yes),
                activity.getString(R.string.no), 129);
    }

    /** Google banner, and the Facebook banner in its container, unless the user is premium. */
    public static void loadBannerAds(Activity activity, AdView adView, com.facebook.ads.AdView facebookAdView,
                                     LinearLayout facebookContainer) {
        // Both banners either load together or are hidden together; when hiding, the Facebook
        // container is hidden rather than the Facebook AdView itself.
        if (shouldShowAds(activity)) {
            adView.loadAd(new AdRequest.Builder().build());
            facebookAdView.loadAd();
        } else {
            adView.setVisibility(View.GONE);
            facebookContainer.setVisibility(View.GONE);
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean shouldShowAds(Context context) {
        // A missing key counts as not premium, so a new install shows ads.
        return !getPreferences(context).getBoolean("premium_user", false);
    }

    public static void setPremiumUser(Context context, boolean premium) {
        getPreferences(context).edit().putBoolean("premium_user", premium).apply();
    }

    /** Saved beside the premium flag, set and cleared with it; nothing here reads it back. */
    public static void setNotConfig(Context context, boolean notConfig) {
        getPreferences(context).edit().putBoolean("not_config", notConfig).apply();
    }

    public static int incrementLaunchCount(SharedPreferences preferences) {
        // apply saves in the background, but the in-memory value updates at once, so back-to-back
        // calls return 1, 2, 3.
        int launches = preferences.getInt("launch_count", 0) + 1;
        preferences.edit().putInt("launch_count", launches).apply();
        return launches;
    }

    public static int getRatingYes(SharedPreferences preferences) {
        return preferences.getInt("rating_yes", 0);
    }

    public static void incrementRatingYes(SharedPreferences preferences) {
        // Adds one to the stored count, which starts from 0 when unset.
        preferences.edit().putInt("rating_yes", getRatingYes(preferences) + 1).apply();
    }

    public static int getVersion(Context context) {
        // Both the version and the remote version read 0 until they are first saved.
        return getPreferences(context).getInt("version", 0);
    }

    public static void setVersion(Context context, int version) {
        getPreferences(context).edit().putInt("version", version).apply();
    }

    public static int getRemoteVersion(Context context) {
        return getPreferences(context).getInt("remote_version", 0);
    }

    public static void setRemoteVersion(Context context, int version) {
        getPreferences(context).edit().putInt("remote_version", version).apply();
    }

    public static boolean isForceUpdate(Context context) {
        // Reads false until setForceUpdate saves true.
        return getPreferences(context).getBoolean("force_update", false);
    }

    public static void setForceUpdate(Context context, boolean forceUpdate) {
        getPreferences(context).edit().putBoolean("force_update", forceUpdate).apply();
    }

    public static void saveShortUrl(Context context, String shortUrl) {
        // Read back by shareApp.
        getPreferences(context).edit().putString("short_url", shortUrl).apply();
    }
}
