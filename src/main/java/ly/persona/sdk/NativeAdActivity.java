/*
 * Shows a native ad's tracking URL in a WebView screen and opens the store for its app. onCreate
 * reads the placement id, app id and tracking URL from the extras set by
 * NativeAd.openGooglePlayById, and then opens the store for the app id straight away. The WebView
 * loads the tracking URL. Any store URL it is redirected to ends the activity, and only when no
 * app id was given is the store opened from that URL. The ad is resolved by placement id through
 * NativeAd.get.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.ActivityUtils;
import ly.persona.sdk.util.AppUtils;

public class NativeAdActivity extends BaseAdActivity {

    private String trackingUrl;
    private String appId;
    private String placementId;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final Intent intent = getIntent();
        // The extras are read before super.onCreate, so the fields are already set for anything it
        // calls.
        trackingUrl = intent.getStringExtra("trackingUrl");
        appId = intent.getStringExtra("appId");
        placementId = intent.getStringExtra("placementId");

        super.onCreate(savedInstanceState);
        reportClick();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void prepare() {
        // If the placement's ad holds no response, the listener is told to load first and the
        // activity closes.
        if (!getNativeAd().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.USE_LOAD_AD));
            }
            PersonaLog.error(PersonaError.USE_LOAD_AD);
            finish();
        }
    }

    @NonNull
    protected NativeAd getNativeAd() {
        if (ad == null) {
            // NativeAd.get returns the shared instance for this placement id and creates one if
            // there is none.
            ad = NativeAd.get(placementId);
        }
        return (NativeAd) ad;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void reportClick() {
        // Without an app id no store page opens here, and the tracking URL's redirect decides
        // instead.
        if (hasAppId()) {
            openGooglePlay(appId);
        }
    }

    private boolean hasAppId() {
        return !TextUtils.isEmpty(appId);
    }

    @Override
    protected void loadContent() {
        webView.loadUrl(trackingUrl);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

                PersonaLog.debug("RedirectUrl: " + url);
                // Any store redirect ends the activity and is never loaded by the WebView. The
                // store is opened from the URL only when no app id was given, since onCreate
                // already opened it otherwise, and only when the activity is not already
                // finishing.
                if (AppUtils.isStoreUrl(url)) {
                    // user clicks to play market url
                    if (hasAppId()) {
                        PersonaLog.debug("Redirecting finished");
                    } else if (ActivityUtils.isActivityFinishing(NativeAdActivity.this)) {
                        PersonaLog.debug("Activity is Finishing, Redirecting finished");
                    } else {
                        openStoreUrl(url);
                    }
                    finish();
                    // The WebView must not load the market URL itself.
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    @Override
    @JavascriptInterface
    public void reportFinished() {
        super.reportFinished();
    }

    @Override
    @Deprecated
    @JavascriptInterface
    public void click() {
        super.click();
    }

    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @Override
    @Deprecated
    @JavascriptInterface
    public void doAction(final String actionUrl, final String actionData) {
        super.doAction(actionUrl, actionData);
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @NonNull
    protected AdController getAd() {
        return getNativeAd();
    }
}
