package ly.persona.sdk;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.util.FileUtils;
import ly.persona.server.AdServer;

import static ly.persona.sdk.TestSupport.APP_ID;
import static ly.persona.sdk.TestSupport.app;
import static ly.persona.sdk.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App wall, offer wall and popup offer screens. */
@RunWith(RobolectricTestRunner.class)
public class WebAdsTest {

    private AdServer server;
    private final CampaignVideoTest.Events events = new CampaignVideoTest.Events();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.initSdk();
    }

    /**
     * Removes the next started intent from the shadow Application, checks it targets the expected
     * activity class, then builds and sets up that activity with it.
     */
    private static <A extends BaseAdActivity> ActivityController<A> started(Class<A> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void appWallLoadsShowsAndReportsTheClickedCampaign() throws Exception {
        // show() on a placement that isn't loaded loads it first, with the placement id sent as a
        // query parameter.
        AppWallAd.get("wall").setListener(events).show();
        idleUntil(() -> events.names.contains("loaded"));
        assertEquals("wall", server.requests("GET", "/appWall/").get(0).query.get("placementId"));
        ActivityController<AppWallActivity> controller = started(AppWallActivity.class);
        AppWallActivity activity = controller.get();
        // The decoded page is exactly the ad's HTML, including the tagline and the
        // PersonaSdk.reportClick hook.
        String page = shownPage(shadowOf(activity.webView).getLastLoadData());
        assertEquals(AppWallAd.get("wall").getHtml(), page);
        assertTrue(page, page.contains("#1 in puzzles, 100% free") && page.contains("PersonaSdk.reportClick("));
        // The progress bar stays visible until progress reaches 100, and then "loaded" fires a
        // second time.
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        String impressionId = AppWallAd.get("wall").getImpressionId();
        idleUntil(() -> server.requests("POST", "/impressions/" + impressionId).size() == 1);

        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(2, Collections.frequency(events.names, "loaded"));

        // reportClick takes a JSON payload. Its campaignId goes into the click report query, and
        // its trackingUrl is loaded into the WebView.
        activity.reportClick("{\"campaignId\":\"campaign-wall-1\",\"trackingUrl\":\"" + server.host() + "/track/wall-1\"}");
        idleUntil(() -> server.requests("POST", "/impressions/" + impressionId + "/click").size() == 1);
        assertEquals("campaign-wall-1", server.requests("POST", "/impressions/" + impressionId + "/click").get(0).query.get("campaignId"));
        assertEquals(server.host() + "/track/wall-1", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(events.names.contains("clicked"));

        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "market://details?id=com.example.game"));
        assertEquals(138, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        controller.pause().stop().destroy();
        // Destroying the activity makes "closed" the last recorded event.
        assertEquals("closed", events.names.get(events.names.size() - 1));
    }

    @Test
    public void offerWallLoadsTheWidgetWithItsQuery() {
        Map<String, String> params = new HashMap<>();
        params.put("pub_click_id", "click-1");
        OfferWallAd.get(APP_ID).setServerParams(params).setListener(events).show();
        ActivityController<OfferWallActivity> controller = started(OfferWallActivity.class);
        OfferWallActivity activity = controller.get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // The widget URL starts with the appid and userid, then has locale and ends with
        // pub_click_id.
        assertTrue(url, url.startsWith(server.host() + "/androidwidget/?appid=" + APP_ID + "&userid=" + Personaly.CONFIG.getUserId()));
        assertTrue(url, url.contains("&locale=") && url.endsWith("&pub_click_id=click-1"));

        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(events.names.contains("loaded"));
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Widget pages stay in the WebView, while Play Store links are taken over.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, server.host() + "/androidwidget/page2"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://play.google.com/store/apps/details?id=com.example.game"));
        // A load error (-2) reports a failure with code 3.
        client.onReceivedError(activity.webView, -2, "offline", url);
        assertEquals(3, ((PersonaError) events.value("failed")).getErrorCode());
        controller.pause().stop().destroy();
    }

    @Test
    public void offerWallKeepsAClickIdOfOneTo32Characters() {
        OfferWallAd ad = OfferWallAd.get("rule-app");
        Map<String, String> params = new HashMap<>();
        // A 32-character click id is kept. The later puts change the same map given to
        // setServerParams, and a 33-character or empty id is left out of the query.
        params.put("pub_click_id", "12345678901234567890123456789012");
        assertEquals("12345678901234567890123456789012", ad.setServerParams(params).generateQueryMap().get("pub_click_id"));
        params.put("pub_click_id", "123456789012345678901234567890123");
        assertNull(ad.generateQueryMap().get("pub_click_id"));
        params.put("pub_click_id", "");
        assertNull(ad.generateQueryMap().get("pub_click_id"));
    }

    @Test
    public void offerWallBeforeInitFails() throws Exception {
        // With the instance cleared, show fails and starts no activity.
        TestSupport.resetSdk();
        OfferWallAd.get(APP_ID).setListener(events).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.names.contains("failed"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void popupOfferLoadsShowsItsPageAndFollowsTheClick() {
        PopupOfferAd ad = PopupOfferAd.get("popup").setListener(events);
        ad.load();
        idleUntil(() -> events.names.contains("loaded"));
        ad.show();
        // show() starts the activity later, so the test waits until an intent is queued before
        // started() removes it.
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        ActivityController<PopupOfferActivity> controller = started(PopupOfferActivity.class);
        PopupOfferActivity activity = controller.get();
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        // The popup page is a local file under the offers directory.
        assertTrue(page, page.startsWith("file://" + FileUtils.getOffersDir()));
        File index = new File(page.substring("file://".length()));
        String html = readFile(index);
        // Template fields in the page are filled in, so no "{{" marker is left.
        assertTrue(html, html.contains("<h1>Win $5 cash</h1><p>100</p>") && !html.contains("{{"));
        String impressionId = ad.getImpressionId();
        idleUntil(() -> server.requests("POST", "/impressions/" + impressionId).size() == 1);

        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageFinished(activity.webView, page);
        int showed = Collections.frequency(events.names, "showed");
        // A second onPageFinished must not add another "showed".
        client.onPageFinished(activity.webView, page);
        assertEquals(showed, Collections.frequency(events.names, "showed"));

        // A click sends one click report and loads the popup's tracking URL.
        activity.click();
        idleUntil(() -> server.requests("POST", "/impressions/" + impressionId + "/click").size() == 1);
        assertEquals(server.host() + "/track/popup", shadowOf(activity.webView).getLastLoadedUrl());
        controller.pause().stop().destroy();
    }

    @Test
    public void popupOfferShowBeforeLoadFailsWith4() {
        // Disposing first makes sure no earlier load exists, so show fails with code 4.
        PopupOfferAd.dispose("popup-2");
        PopupOfferAd.get("popup-2").setListener(events).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((PersonaError) events.value("failed")).getErrorCode());
    }

    /** The page a WebView shows for loadData: base64 data decoded, other data URL-decoded up to a '#'. */
    private static String shownPage(ShadowWebView.LoadData load) throws Exception {
        // Example: non-base64 data "a%20b#x" gives "a b", since only the part before the first '#'
        // is decoded.
        return load.encoding.equals("base64") ? new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : URLDecoder.decode(load.data.split("#")[0], "UTF-8");
    }

    /**
     * Read failures become AssertionError, so callers need no throws clause.
     */
    private static String readFile(File file) {
        try {
            return FileUtils.readFile(file);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
