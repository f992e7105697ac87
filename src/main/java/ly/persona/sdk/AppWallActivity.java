/*
 * Shows a loaded app wall placement's HTML in a WebView screen, which AppWallAd opens with the
 * placement id in the "AppWallAd" intent extra. Setup adds a progress bar, runs the base setup and
 * then reports the impression. prepare closes the screen when the placement is not ready, and
 * loadContent shows progress before loading the data. Page events are forwarded to the placement's
 * listener: loaded from the chrome client, showed and failed from the WebView client. Store links
 * are sent out of the WebView, and the page script calls back through the JavaScript bridge
 * methods.
 */
package ly.persona.sdk;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.AppUtils;
import ly.persona.sdk.util.BaseWebChromeClient;

public class AppWallActivity extends BaseAdActivity {

    @Override
    protected void setupViews(RelativeLayout rootView, Bundle savedInstanceState) {
        // The progress bar is added before the base setup and stays until onPageLoaded hides it.
        addProgressBar(rootView);
        super.setupViews(rootView, savedInstanceState);
        // Runs after setup; the impression id comes from the fetched response and is null if none
        // is held.
        reportImpression();
    }

    @NonNull
    protected AppWallAd getAppWallAd() {
        // The placement is looked up once and kept in the inherited field; a missing extra becomes
        // the "" key inside AppWallAd.get, whose instance is never ready.
        if (ad == null) {
            String placementId = getIntent().getStringExtra(AppWallAd.TAG);
            ad = AppWallAd.get(placementId);
        }
        return (AppWallAd) ad;
    }

    @Override
    protected void prepare() {
        // finish() does not return early here, so the failure is reported and logged before the
        // screen closes.
        if (!getAppWallAd().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.USE_LOAD_AD));
            }
            PersonaLog.error(PersonaError.USE_LOAD_AD);
            finish();
        }
    }

    @Override
    protected void loadContent() {
        showProgress();
        loadData();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        // Page-finished reports onAdShowed, while onAdLoaded comes from the chrome client's
        // onPageLoaded, so a listener may see both for one page.
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (getAdListener() != null) {
                    getAdListener().onAdShowed();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (getAdListener() != null) {
                    getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.WHILE_LOADING));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PersonaLog.debug("shouldOverrideUrlLoading: " + url);
                // Store links are opened outside the WebView, and returning true stops the WebView
                // from loading them; any other URL gets the default handling.
                if (AppUtils.isStoreUrl(url)) {
                    openStoreUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    @Override
    protected WebChromeClient createChromeClient() {
        return new BaseWebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                PersonaLog.info("chromium", cm.message() + " at " + cm.sourceId() + ":" + cm.lineNumber());
                // Returning true marks the console message as handled after it is copied into the
                // SDK log.
                return true;
            }

            @Override
            public void onPageLoaded() {
                // content is loaded
                hideProgress();
                // notify client that the ad is loaded
                if (getAdListener() != null) {
                    getAdListener().onAdLoaded();
                }
            }
        };
    }

    protected void reportImpression() {
        getAppWallAd().reportImpressionStarted(getAppWallAd().getImpressionId());
    }

    @JavascriptInterface
    public void reportClick(String json) {
        // Bridge calls arrive off the UI thread, which is why the tracking URL is loaded through
        // loadUrlOnUiThread; when isValid rejects the parsed JSON, nothing is reported or loaded.
        AdResponse.Tracking tracking = AdResponse.Tracking.parse(json);
        if (AdResponse.Tracking.isValid(tracking)) {
            // The click is reported with the campaign id from the page and the impression id of
            // the current response.
            getAppWallAd().reportAdClicked(tracking.campaignId, getAppWallAd().getImpressionId());
            loadUrlOnUiThread(tracking.trackingUrl);
        }
    }

    @Override
    @JavascriptInterface
    public void reportFinished() {
        super.reportFinished();
    }

    @Override
    @JavascriptInterface
    public void reportClick() {
        super.reportClick();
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
    public void doAction(String s, String s1) {
        super.doAction(s, s1);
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
        // The base activity works against this screen's AppWallAd, found through the intent extra.
        return getAppWallAd();
    }
}
