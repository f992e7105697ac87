package ly.persona.sdk;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.NativeAdConfig;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;
import ly.persona.server.AdServer;

import static ly.persona.sdk.TestSupport.app;
import static ly.persona.sdk.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    /**
     * Listener double that appends each callback as a name plus a value at the same index. Tests
     * then compare positions with indexOf and read a failure's Throwable from values.
     */
    static class Events extends NativeAdListener {
        final List<String> names = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        /**
         * Holds only the list from the latest onNativeDataSetLoaded, so a second load in one test
         * replaces it.
         */
        List<NativeDataSet> dataSets;

        void add(String name, Object value) {
            names.add(name);
            values.add(value);
        }

        @Override public void onAdLoaded() { add("loaded", null); }
        @Override public void onAdFailed(Throwable throwable) { add("failed", throwable); }
        @Override public void onAdShowed() { add("showed", null); }
        @Override public void onAdClicked() { add("clicked", null); }
        @Override public void onNativeDataSetLoaded(List<NativeDataSet> list) { dataSets = list; add("dataSet", list); }
        @Override public void onImpressionStarted() { add("impressionStarted", null); }
        @Override public void onImpressionFinished() { add("impressionFinished", null); }
        @Override public void onNativeAdLayoutPopulated(NativeAdLayout layout) { add("populated", layout); }
    }

    private AdServer server;
    /**
     * Shared by every load in a test and never reset by load, so a test that loads twice must
     * clear names and values itself.
     */
    private final Events events = new Events();
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Turned off before init because, with auto-caching on, init starts placement loads by
        // itself (PersonalyTest shows this), and here only the test should start loads.
        Personaly.setAutoCaching(false);
        TestSupport.initSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Sets the shared default config: any creative type, muted video, autoplay and no looping.
        // The autoplay setting is why the video view reaches START once the prepared callback
        // fires.
        NativeAdLayout.config.setCreativeType("all").setVideoMuted(true).setVideoAutoPlay(true).setVideoLooping(false);
    }

    /**
     * Waits for any load still running on "native" to end, then disposes the placement so the next
     * get() builds a fresh NativeAd with this test's settings. It then loads count campaigns and
     * waits for the data set callback.
     */
    private NativeAd load(boolean preCaching, int count) {
        idleUntil(() -> !NativeAd.get("native").isLoading());
        NativeAd.dispose("native");
        NativeAd ad = NativeAd.get("native").setCreativeType("all").setPreCaching(preCaching).setListener(events);
        ad.load(count);
        // Waits for "dataSet" rather than "loaded" because the data set callback comes after it.
        // If names still held "dataSet" from an earlier load, this would return at once.
        idleUntil(() -> events.names.contains("dataSet"));
        return ad;
    }

    private void layout(View view) {
        host.setContentView(view);
        // Moves the main looper clock 100 ms forward so work that the SDK posts with a delay after
        // layout runs before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void nativeAdLoadsFillsItsViewReportsAndOpensTheStoreOnClick() {
        NativeAd ad = load(true, 1);
        // "loaded" must come directly before "dataSet". With loaded at index 0, dataSet has to be
        // at index 1.
        assertEquals(events.names.indexOf("loaded") + 1, events.names.indexOf("dataSet"));
        NativeDataSet data = events.dataSets.get(0);
        assertTrue(data.isPreCached());
        assertEquals("all", data.getCreativeType());
        assertEquals("native", data.getPlacementId());
        // Gives the shadow MediaMetadataRetriever a 640x360 size for the cached video file, so any
        // size query on that path gets an answer.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), Uri.parse(data.getVideoFilePath())), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), Uri.parse(data.getVideoFilePath())), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");

        NativeAdView view = new NativeAdView(host);
        NativeAd.populateNativeAdLayout(view, data);
        layout(view);
        assertEquals("Example Game", view.getTitleTextView().getText().toString());
        assertEquals("Example Studio", view.getAppDeveloperTextView().getText().toString());
        assertEquals("1280 reviews", view.getReviewsTextView().getText().toString());
        assertEquals(4.5f, view.getRatingBar().getRating(), 0.01);
        assertEquals(5, view.getRatingBar().getNumStars());
        assertEquals("Install", ((TextView) view.getCallToActionView()).getText().toString());
        assertNotNull(view.getIconImageView().getDrawable());
        // The video view plays the local cached file path, not a remote URL.
        assertEquals(data.getVideoFilePath(), shadowOf(view.getMediaView().getVideoView()).getVideoURIString());
        // The layout reports that it is populated before the impression starts.
        assertTrue(events.names.indexOf("populated") < events.names.indexOf("impressionStarted"));
        assertTrue(events.names.contains("showed"));
        idleUntil(() -> server.requests("POST", "/impressions/" + data.getImpressionId()).size() == 1);

        Uri video = Uri.parse(data.getVideoFilePath());
        // Tells the shadow MediaPlayer that this URI is a 5000 ms clip with no preparation delay,
        // so MediaPlayer.create can return a player for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), video), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer player = MediaPlayer.create(app(), video);
        // Fires the prepared callback by hand, since nothing prepares media under Robolectric.
        // With autoplay on, the video state becomes START.
        shadowOf(view.getMediaView().getVideoView()).getOnPreparedListener().onPrepared(player);
        assertEquals(ShadowVideoView.START, shadowOf(view.getMediaView().getVideoView()).getCurrentVideoState());
        view.playVideo();
        assertTrue(view.getMediaView().isPlaying());
        view.pauseVideo();
        assertFalse(view.getMediaView().isPlaying());
        // A completed video sends impressionFinished exactly once and one POST to /finished.
        shadowOf(view.getMediaView().getVideoView()).getOnCompletionListener().onCompletion(player);
        assertEquals(1, Collections.frequency(events.names, "impressionFinished"));
        idleUntil(() -> server.requests("POST", "/impressions/" + data.getImpressionId() + "/finished").size() == 1);

        view.getPrivacyPolicyView().performClick();
        assertEquals(server.host() + "/privacy", shadowOf(app()).getNextStartedActivity().getDataString());

        // A call-to-action click marks the data set as used, sends a click report and starts
        // NativeAdActivity with the campaign's appId extra.
        view.getCallToActionView().performClick();
        assertTrue(data.wasUsed());
        idleUntil(() -> events.names.contains("clicked") && server.requests("POST", "/impressions/" + data.getImpressionId() + "/click").size() == 1);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.example.game", intent.getStringExtra("appId"));
        // Builds the activity from the intent the SDK started, so it runs with the same extras.
        ActivityController<NativeAdActivity> controller = Robolectric.buildActivity(NativeAdActivity.class, intent).setup();
        NativeAdActivity activity = controller.get();
        assertEquals(data.getTrackingUrl(), shadowOf(activity.webView).getLastLoadedUrl());
        // The activity loads the tracking URL and also starts an activity for result with request
        // code 138.
        assertEquals(138, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A redirect to a Play Store details URL makes the activity finish.
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://play.google.com/store/apps/details?id=com.example.game");
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // After the activity is destroyed, the ad no longer counts as showing.
        assertFalse(ad.isShowing());
    }

    @Test
    public void builderUsesTheAppsLayoutIdsAndConfig() {
        load(true, 1);
        // Only the title and call-to-action ids are given, so the description and media views stay
        // null even though the layout may hold them.
        NativeAdView view = new NativeAdView.Builder(host, R.layout.pn_ad_view_layout)
                .titleId(R.id.pn_title)
                .callToActionId(R.id.pn_button)
                .config(NativeAdConfig.create().setCreativeType("image").setVideoMuted(false))
                .build();
        assertNull(view.getDescriptionTextView());
        assertNull(view.getMediaView());
        assertEquals("image", view.getNativeAdConfig().getCreativeType());
        assertFalse(view.getNativeAdConfig().isVideoMuted());
        NativeAd.populateNativeAdLayout(view, events.dataSets.get(0));
        assertEquals("Example Game", view.getTitleTextView().getText().toString());
        assertEquals("Install", ((TextView) view.getCallToActionView()).getText().toString());

        // A second view with another config leaves the first and the default views theirs; its
        // creative type is read whatever its case.
        NativeAdView video = new NativeAdView.Builder(host, R.layout.pn_ad_view_layout)
                .mediaViewId(R.id.pn_media_view)
                .config(NativeAdConfig.create().setCreativeType("VIDEO"))
                .build();
        assertEquals("image", view.getNativeAdConfig().getCreativeType());
        assertFalse(view.getNativeAdConfig().isVideoMuted());
        assertEquals("all", new NativeAdView(host).getNativeAdConfig().getCreativeType());
        // The view built with "VIDEO" shows its video container once populated.
        NativeAd.populateNativeAdLayout(video, events.dataSets.get(0));
        assertEquals(View.VISIBLE, video.getMediaView().findViewById(R.id.pn_video_container).getVisibility());
    }

    @Test
    public void repliesWithoutResultsOrRatingsKeepWhatTheyHold() {
        // A 200 reply with status "error" and no result array parses to an empty entry list and
        // keeps its status and code.
        NativeResponse empty = NativeResponse.parseResponse(new RestClient.HttpResult().populate("{\"status\":\"error\",\"error\":\"No ads\"}", 200));
        assertEquals("error", empty.status);
        assertEquals(200, empty.code);
        assertTrue(empty.entries.isEmpty());

        // An entry whose info has no rating reads as 0 and keeps the fields it does have.
        NativeResponse.NativeEntry entry = NativeResponse.parseResponse(new RestClient.HttpResult().populate(
                "{\"status\":\"ok\",\"result\":[{\"impressionId\":\"i-1\",\"info\":{\"appName\":\"Game\",\"appDeveloper\":\"Studio\"}}]}", 200)).entries.get(0);
        assertEquals("Studio", entry.getAppDeveloper());
        assertEquals(0f, entry.getRating(), 0f);
    }

    @Test
    public void withoutPreCachingPopulatingDownloadsFirst() {
        load(false, 1);
        NativeDataSet data = events.dataSets.get(0);
        assertFalse(data.isPreCached());
        assertNull(data.getIconFilePath());
        NativeAdView view = new NativeAdView(host);
        NativeAd.populateNativeAdLayout(view, data);
        // Population waits for the download, so the test idles until the callback arrives.
        idleUntil(() -> events.names.contains("populated"));
        assertTrue(data.isPreCached());
        assertEquals("Example Game", view.getTitleTextView().getText().toString());
    }

    @Test
    public void creativeTypeParamIsSentOnlyForImageOrVideo() {
        // The type is lower-cased: "VIDEO" sends "video" and "Image" sends "image", while "all"
        // sends no creativeType parameter.
        assertEquals("video", new NativeResponse.NativeCampaignRequest("wifi", "native", 1, "VIDEO", null).buildParams().get("creativeType"));
        assertEquals("image", new NativeResponse.NativeCampaignRequest("wifi", "native", 1, "Image", null).buildParams().get("creativeType"));
        assertNull(new NativeResponse.NativeCampaignRequest("wifi", "native", 1, "all", null).buildParams().get("creativeType"));
    }

    @Test
    public void countsAreClampedToOneToFive() {
        // A count of 0 first reports a failure with code 1, then still loads one campaign.
        load(true, 0);
        assertEquals(1, ((PersonaError) events.values.get(0)).getErrorCode());
        assertEquals(1, events.dataSets.size());
        // Clearing both lists lets load's wait see the new "dataSet", and makes values.get(0) the
        // second load's failure.
        events.names.clear();
        events.values.clear();
        // A count of 9 reports code 1 and is cut to 5. The last campaign request asks the server
        // for numOfCampaigns=5.
        load(true, 9);
        assertEquals(1, ((PersonaError) events.values.get(0)).getErrorCode());
        assertEquals(5, events.dataSets.size());
        List<AdServer.Request> requests = server.requests("GET", "/sdk/native");
        assertEquals("5", requests.get(requests.size() - 1).query.get("numOfCampaigns"));
    }
}
