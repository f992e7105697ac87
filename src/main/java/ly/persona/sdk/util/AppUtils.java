/*
 * Gathers the device and navigation helpers the SDK's ad screens use: screen size, orientation,
 * locale and connection type for requests, WebView setup for ad pages, and url routing.
 * isExternalUrl decides which links leave the ad's pages, using isStoreUrl and the host from
 * ServerHost. The open methods then launch the store, a browser or a view intent. Store launches
 * use STORE_REQUEST_CODE so the calling activity can match the result.
 */
package ly.persona.sdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ly.persona.sdk.Personaly;
import ly.persona.sdk.ServerHost;

public final class AppUtils {

    /**
     * The name under which an ad page reaches its activity's JavaScript interface.
     */
    public static final String JS_INTERFACE = "PersonaSdk";

    /**
     * The request code of the store, which BaseAdActivity.onActivityResult waits for.
     */
    public static final int STORE_REQUEST_CODE = 138;

    private AppUtils() {
    }

    /**
     * {width, height} of the display in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The metrics follow the current orientation, so width and height swap when the device
        // rotates.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * "wifi", "mobile", the active network's type name for other types, or "none".
     */
    public static String getConnectionType() {
        // Reads the SDK's stored context instead of taking one, unlike the other helpers here.
        ConnectivityManager manager = (ConnectivityManager) Personaly.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network and one not yet connected both count as none.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                // Other types give their type name lowercased, e.g. ETHERNET becomes ethernet.
                return info.getTypeName().toLowerCase();
        }
    }

    public static int getOrientation(Context context) {
        // One of the Configuration.ORIENTATION_ constants, e.g. 1 for portrait and 2 for
        // landscape.
        return context.getResources().getConfiguration().orientation;
    }

    public static String getLocale(Context context) {
        // In Locale.toString form, e.g. en_US.
        return context.getResources().getConfiguration().locale.toString();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public static void configureWebView(Activity activity, WebView webView) {
        // JavaScript and DOM storage let the ad page run its scripts, file access lets it load the
        // index.html files the SDK writes under its folders, and dropping the gesture rule lets
        // videos start without a tap.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The activity itself is the bridge object, reachable from page scripts as PersonaSdk; on
        // API 17 and later, only its methods marked @JavascriptInterface can be called.
        webView.addJavascriptInterface(activity, JS_INTERFACE);
    }

    /**
     * Play Store links: the market scheme and play.google.com store pages.
     */
    public static boolean isStoreUrl(String url) {
        return !TextUtils.isEmpty(url)
                && (url.startsWith("market://") || url.contains("play.google.com/store"));
    }

    /**
     * Urls that leave the ad's pages: store links, other schemes than web and local ones, and web
     * pages on other hosts than the ad server.
     */
    public static boolean isExternalUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Store links are checked before the scheme tests, so an https Play link counts as
        // external even though it is a web url.
        if (isStoreUrl(url)) {
            return true;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Local and inline schemes stay inside the ad's pages.
        if ("file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme)) {
            return false;
        }
        // Any other scheme that is not web, such as intent or tel, leaves.
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return true;
        }
        return !TextUtils.equals(uri.getHost(), Uri.parse(ServerHost.PERSONA).getHost());
    }

    /**
     * Opens the store page of the app for a result; without a store app, the web page instead.
     */
    public static void openGooglePlay(Activity activity, String androidAppId) {
        // Tries the market scheme first, which needs a store app to handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + androidAppId));
        try {
            activity.startActivityForResult(intent, STORE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Reuses the same intent with only its data swapped, so the result still comes back
            // under STORE_REQUEST_CODE.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + androidAppId));
            activity.startActivityForResult(intent, STORE_REQUEST_CODE);
        }
    }

    public static void openUrlInBrowser(Activity activity, String url) {
        // With no app able to view the url, ActivityNotFoundException reaches the caller.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * From any context, so the browser starts in a new task.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Without this flag, a start from an application context throws AndroidRuntimeException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
