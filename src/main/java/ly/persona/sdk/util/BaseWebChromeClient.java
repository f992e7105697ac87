/*
 * Turns WebView progress reports into one callback, the first time progress reaches 100.
 */
package ly.persona.sdk.util;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Tells once, through onPageLoaded, that the first page has loaded completely.
 */
public class BaseWebChromeClient extends WebChromeClient {

    private boolean pageLoaded;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The flag is never reset, so later pages in the same view don't fire onPageLoaded again.
        if (newProgress == 100 && !pageLoaded) {
            pageLoaded = true;
            onPageLoaded();
        }
    }

    public void onPageLoaded() {
    }
}
