/*
 * Hosts the offer wall in a WebView for the OfferWallAd whose app id arrives as an intent extra
 * under OfferWallAd.TAG, which OfferWallAd.show() puts there. prepare() closes the activity when
 * that ad is not ready. loadContent() shows a progress bar and reports the start of loading, and
 * the chrome client hides the bar and reports the load once the page signals it. The WebView
 * client sends external links to openStoreUrl and reports page finishes and load errors to the
 * listener. The JavaScript-facing methods are re-declared only to carry @JavascriptInterface and
 * pass through to the base class.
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

public final class OfferWallActivity extends BaseAdActivity {

    @NonNull
    protected OfferWallAd getOfferWallAd() {
        if (ad == null) {
            String appId = getIntent().getStringExtra(OfferWallAd.TAG);
            ad = OfferWallAd.get(appId);
        }
        return (OfferWallAd) ad;
    }

    @Override
    protected void prepare() {
        // A listener, when set, is told of the failure with NO_APP_ID before the activity
        // finishes.
        if (!getOfferWallAd().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_APP_ID));
            }
            PersonaLog.error(PersonaError.NO_APP_ID);
            finish();
        }
    }

    @Override
    protected void setupViews(RelativeLayout rootView, Bundle savedInstanceState) {
        addProgressBar(rootView);
        super.setupViews(rootView, savedInstanceState);
    }

    @Override
    protected void loadContent() {
        // The progress bar shown here stays up until onPageLoaded in the chrome client hides it.
        showProgress();
        if (getAdListener() != null) {
            getAdListener().onAdStartLoading();
        }
        super.loadContent();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Fires on every page that finishes loading in this WebView, not only the first,
                // so onAdShowed can be reported more than once.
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
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                PersonaLog.debug("shouldOverrideUrlLoading: " + url);
                // Returning true keeps the WebView from navigating to the external URL, which
                // openStoreUrl opens instead.
                if (AppUtils.isExternalUrl(url)) {
                    openStoreUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }
        };
    }

    @Override
    protected WebChromeClient createChromeClient() {
        return new BaseWebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                PersonaLog.info("chromium", cm.message() + " at " + cm.sourceId() + ":" + cm.lineNumber());
                // Returning true marks the console message as handled once it has been written to
                // PersonaLog.
                return true;
            }

            @Override
            public void onPageLoaded() {
                hideProgress();
                if (getAdListener() != null) {
                    getAdListener().onAdLoaded();
                }
            }
        };
    }

    @Override
    @NonNull
    protected AdController getAd() {
        return getOfferWallAd();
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
    public void doAction(String innerUrl, String callback) {
        super.doAction(innerUrl, callback);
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
}
