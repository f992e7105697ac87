/*
 * Shows a cached popup offer for the PopupOfferAd whose placement id comes in as an intent extra
 * under PopupOfferAd.TAG, which PopupOfferAd's launchActivity() sets. The WebView, layout and
 * window are made transparent, an impression is reported once the views are set up, and the first
 * finished page is reported as shown. A click, from JavaScript reportClick() or click(), reports
 * the click against the offer's impression id and loads the offer's tracking URL in the WebView.
 * Any external URL that finishes loading is opened through openStoreUrl.
 */
package ly.persona.sdk;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.AppUtils;

final public class PopupOfferActivity extends BaseAdActivity {

    @Override
    protected void setupViews(RelativeLayout rootView, Bundle savedInstanceState) {
        super.setupViews(rootView, savedInstanceState);
        // Reported once per view setup, with the impression id of the offer cached by
        // PopupOfferAd; that id is null when no offer is held.
        reportImpression();
    }

    @Override
    protected void setupWebView(RelativeLayout rootView) {
        super.setupWebView(rootView);
        // The WebView, root layout and window are all cleared to transparent so the popup appears
        // over whatever lies beneath it.
        webView.setBackgroundColor(Color.TRANSPARENT);
        rootView.setBackgroundColor(Color.TRANSPARENT);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    @NonNull
    protected PopupOfferAd getPopupOfferAd() {
        if (ad == null) {
            String placementId = getIntent().getStringExtra(PopupOfferAd.TAG);
            ad = PopupOfferAd.get(placementId);
        }
        return (PopupOfferAd) ad;
    }

    @Override
    protected void prepare() {
        if (!getPopupOfferAd().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            }
            PersonaLog.error(PersonaError.NO_PLACEMENT_ID);
            finish();
        }
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The finished flag limits onAdShowed to the first finished page once a listener
                // is set; later pages, such as a loaded tracking URL, do not repeat it.
                if (getAdListener() != null && !finished) {
                    getAdListener().onAdShowed();
                    finished = true;
                }
                // Any finished page whose URL counts as external is handed to openStoreUrl.
                if (AppUtils.isExternalUrl(url)) {
                    openStoreUrl(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (getAdListener() != null) {
                    getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.WHILE_LOADING));
                }
            }
        };
    }

    @Override
    protected void onAdResult() {
        // Any ad result closes the popup.
        finish();
    }

    protected void reportImpression() {
        getPopupOfferAd().reportImpressionStarted(getPopupOfferAd().getImpressionId());
    }

    @JavascriptInterface
    public void click(String url) {
        click();
    }

    @Override
    @JavascriptInterface
    public void reportClick() {
        // Routed to this class's click() rather than the base reportClick, so a click from
        // JavaScript always reports with the impression id and follows the tracking URL.
        click();
    }

    @Override
    @JavascriptInterface
    public void click() {
        // JavaScript interface calls arrive off the UI thread, which is why the tracking URL is
        // loaded through loadUrlOnUiThread; the URL is null unless the offer is cached.
        String trackingUrl = getPopupOfferAd().getTrackingUrl();
        getPopupOfferAd().reportAdClicked(getPopupOfferAd().getImpressionId());
        loadUrlOnUiThread(trackingUrl);
    }

    @Override
    @JavascriptInterface
    public void reportFinished() {
        super.reportFinished();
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

    @Override
    @NonNull
    protected AdController getAd() {
        return getPopupOfferAd();
    }
}
