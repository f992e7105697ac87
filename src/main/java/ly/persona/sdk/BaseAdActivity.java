/*
 * Base full-screen activity that shows an ad's HTML in a WebView and marks the ad as showing while
 * the activity lives. onCreate sets the flag, then setupLayout runs the subclass's prepare and
 * builds a RelativeLayout. It adds the WebView, which starts loading content at once, plus an
 * optional progress bar and the test-mode label. Navigation to store URLs is sent to Google Play
 * or a browser, and JavaScript-annotated methods let the page close the ad or report events.
 * onDestroy tears down the WebView, clears the showing flag and then tells the listener the ad
 * closed.
 */
package ly.persona.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.util.AppUtils;
import ly.persona.sdk.util.BaseWebChromeClient;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

abstract class BaseAdActivity<AD extends AdController> extends Activity {
    protected boolean finished;

    @VisibleForTesting
    protected WebView webView;
    protected ProgressBar progressBar;
    protected RelativeLayout rootLayout;
    protected TextView testModeLabel;
    protected AD ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set before any layout, so the ad counts as showing from the start. onDestroy
        // is where it is cleared.
        getAd().setShowing(true);
        setupLayout(savedInstanceState);
    }

    protected void setupLayout(Bundle savedInstanceState) {
        // prepare runs before any view is built or content loaded, so the subclass can set up
        // whatever the loaders later read through getAd.
        prepare();

        // set black background
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootLP = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        rootLayout.setLayoutParams(rootLP);

        setupViews(rootLayout, savedInstanceState);
        // The label is added after setupViews, so it is the last child and is drawn above the
        // WebView.
        showTestLabel();

        setContentView(rootLayout);
    }

    protected void setupViews(RelativeLayout rootView, Bundle savedInstanceState) {
        setupWebView(rootView);

        // progressBar stays null unless a subclass called addProgressBar. bringToFront lifts it
        // above the WebView added just before.
        if (progressBar != null) {
            progressBar.bringToFront();
        }
    }

    /**
     * This is the default loading mode. Subclasses can override it to use loadDataWithBaseUrl or
     * loadData instead.
     */
    protected void loadContent() {
        loadUrl();
    }

    protected void loadUrl() {
        if (webView != null) {
            String url = getAd().getHtml();
            // Empty ad HTML finishes the activity instead of showing a blank page. All three
            // loaders share this rule.
            if (TextUtils.isEmpty(url)) {
                finish();
            } else {
                webView.loadUrl(url);
            }
        }
    }

    protected void loadDataWithBaseUrl() {
        if (webView != null) {
            String data = getAd().getHtml();
            if (TextUtils.isEmpty(data)) {
                finish();
            } else {
                // The HTML goes in as plain text with no encoding step, unlike loadData below. The
                // last argument is the history URL, left empty.
                webView.loadDataWithBaseURL("fake://not/needed",
                        data,
                        "text/html",
                        "UTF-8",
                        "");
            }
        }
    }

    protected void loadData() {
        if (webView != null) {
            String data = getAd().getHtml();
            if (TextUtils.isEmpty(data)) {
                finish();
            } else {
                // loadData reads plain data as URL-encoded, where '%' and '#' would cut or mangle
                // the page, so the HTML is handed over base64-encoded.
                webView.loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
                        "text/html; charset=utf-8",
                        "base64");
            }
        }
    }

    protected AdListener getAdListener() {
        return getAd().getListener();
    }

    protected abstract void prepare();

    @NonNull
    protected abstract AD getAd();

    protected void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is created hidden and centred. Until this has run, showProgress and hideProgress do
     * nothing.
     */
    protected void addProgressBar(RelativeLayout rootView) {
        RelativeLayout.LayoutParams progressBarLP = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        progressBarLP.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressBar = new ProgressBar(getApplicationContext());
        progressBar.setLayoutParams(progressBarLP);
        progressBar.setVisibility(View.GONE);

        rootView.addView(progressBar);
    }

    protected void showTestLabel() {
        // The label is built once and reused, so later calls skip construction.
        if (testModeLabel == null) {
            testModeLabel = new TextView(this);
            testModeLabel.setText("TEST MODE");
            testModeLabel.setTextColor(Color.WHITE);
            testModeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0F);
            testModeLabel.setShadowLayer(1.5f, 5, 5, Color.BLACK);
            testModeLabel.setBackgroundColor(Color.parseColor("#59c0c0c0"));
        }

        if (rootLayout != null) {

            // The label is always created but only added in test mode.
            if (CampaignManager.getInstance().isTestMode()) {
                RelativeLayout.LayoutParams labelLP = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                labelLP.addRule(RelativeLayout.CENTER_IN_PARENT);

                rootLayout.addView(testModeLabel, labelLP);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @JavascriptInterface
    public void replay() {
    }

    /**
     * skipAd and closeAd both just finish the activity. The onDestroy sequence then reports the
     * close to the listener.
     */
    @JavascriptInterface
    public void skipAd() {
        finish();
    }

    /**
     * @deprecated Do not use parameters
     */
    @Deprecated
    @JavascriptInterface
    public void doAction(String id, String url) {
        // The arguments are ignored and the call goes to replay, which is empty unless a subclass
        // overrides it.
        replay();
    }

    @JavascriptInterface
    public void closeAd() {
        finish();
    }

    @Deprecated
    @JavascriptInterface
    public void click() {
        // Forwards to reportClick, an empty hook in this class.
        reportClick();
    }

    @JavascriptInterface
    public void reportClick() {
    }

    @JavascriptInterface
    public void reportFinished() {
    }

    protected WebChromeClient createChromeClient() {
        return new BaseWebChromeClient() {

            // Routes page console output into PersonaLog as the message with its source and line.
            // Returning true marks the message as handled.
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                PersonaLog.info("chromium",
                        cm.message() + " at " +
                                cm.sourceId() + ":" +
                                cm.lineNumber());

                return true;
            }
        };
    }

    protected void setupWebView(RelativeLayout rootView) {
        RelativeLayout.LayoutParams webViewLP = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        webViewLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        webView = new WebView(this);
        AppUtils.configureWebView(this, webView);

        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createChromeClient());
        // Content starts loading before the WebView is attached to rootView. An empty ad therefore
        // finishes the activity right here, during onCreate.
        loadContent();

        rootView.addView(webView, webViewLP);
    }

    protected WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PersonaLog.debug("shouldOverrideUrlLoading: " + url);
                // Returning true consumes store links, so the WebView does not navigate to them.
                // Every other URL gets the default handling.
                if (AppUtils.isStoreUrl(url)) {
                    openStoreUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    protected void openStoreUrl(String url) {
        try {
            try {
                // Create a Pattern object
                Pattern r = Pattern.compile("(?<=[?&]id=)[^&\\n]+");
                // Now create a matcher instance
                Matcher m = r.matcher(url);
                // Trying to find text
                m.find();
                String androidAppId = m.group(0);
                openGooglePlay(androidAppId);

            } catch (Throwable th) {
                // Something went wrong go to browser
                AppUtils.openUrlInBrowser(this, url);
            }
        } catch (Throwable th) {
            // The inner catch covers everything in its try block, so this is reached only when the
            // browser fallback itself throws. The error is reported in the background, not
            // rethrown.
            CampaignManager.getInstance()
                    .restClient
                    .reportErrorAsync(th,
                            "Google Play opening failed with url: " + url);
        }
    }

    protected void openGooglePlay(String androidAppId) {
        try {
            // openGooglePlay catches and reports its own failures. So a store-opening error never
            // triggers the browser fallback in openStoreUrl.
            AppUtils.openGooglePlay(this, androidAppId);
        } catch (Throwable th) {
            CampaignManager.getInstance()
                    .restClient
                    .reportErrorAsync(th,
                            "Google Play opening failed with androidAppId: " + androidAppId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the store's results trigger onAdResult. Other codes are ignored.
        if (requestCode == AppUtils.STORE_REQUEST_CODE) {
            onAdResult();
        }
    }

    /**
     * Empty hook that runs when a store request returns. Subclasses override it.
     */
    protected void onAdResult() {

    }

    protected void loadUrlOnUiThread(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Posting to the WebView queues the load on the UI thread, which WebView calls need, so
        // callers on other threads can use this. The background is turned white before the page
        // loads.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.setBackgroundColor(Color.WHITE);
                webView.loadUrl(url);
            }
        });
    }

    protected void destroyWebView() {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.freeMemory();
            webView.destroy();
            // Nulling the field makes the load methods above do nothing after teardown.
            webView = null;
        }
    }

    @Override
    protected void onDestroy() {
        destroyWebView();

        // The WebView and the ad's showing flag are released before super.onDestroy. The listener
        // hears onAdClosed only after the flag is cleared.
        AD ad = getAd();
        if (ad != null) {
            ad.setShowing(false);
        }

        super.onDestroy();

        AdListener adListener = getAdListener();
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
