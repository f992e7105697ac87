/*
 * Robolectric tests for video campaigns: loading against the AdServer, caching the video and
 * end-card assets, playing in CampaignVideoActivity with a shadow MediaPlayer, and the beacons,
 * rewards and failures that follow. The helpers here are reused by the playable and services
 * tests: Events records listener callbacks in order, fresh resets a placement, and loaded waits
 * for a load to end. Playback runs by registering media info and then advancing the main looper
 * clock, so the shadow player completes once time passes the duration.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.util.FileUtils;
import ly.persona.server.AdServer;

import static ly.persona.sdk.TestSupport.app;
import static ly.persona.sdk.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CampaignVideoTest {

    /** Records the listener's events by name. */
    static class Events extends AdListener {
        /**
         * Names and values are parallel lists, so an event's value sits at the same index as its
         * name. Events without an argument store null.
         */
        final List<String> names = new ArrayList<>();
        final List<Object> values = new ArrayList<>();

        void add(String name, Object value) {
            names.add(name);
            values.add(value);
        }

        @Override public void onAdLoaded() { add("loaded", null); }
        @Override public void onAdFailed(Throwable throwable) { add("failed", throwable); }
        @Override public void onAdShowed() { add("showed", null); }
        @Override public void onAdClicked() { add("clicked", null); }
        @Override public void onAdClosed() { add("closed", null); }
        @Override public void onAdRewarded(Impression impression) { add("rewarded", impression); }

        /**
         * Returns the value of the first event with this name. A name never recorded gives index
         * -1, and get then throws.
         */
        Object value(String name) {
            return values.get(names.indexOf(name));
        }
    }

    private AdServer server;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        Personaly.setAutoCaching(false);
        TestSupport.initSdk();
    }

    /** A new instance of the placement with nothing cached and this test's listener. */
    static CampaignAd fresh(String placement, AdListener listener) {
        // Waits for any load still running on the placement before disposing it, so the next get
        // returns a new instance with an empty cache.
        idleUntil(() -> !CampaignAd.get(placement).isLoading());
        CampaignAd.dispose(placement);
        return CampaignAd.get(placement).setListener(listener);
    }

    static CampaignAd loaded(String placement, Events events) {
        CampaignAd ad = fresh(placement, events);
        ad.load();
        // Either outcome ends the wait. The assertion message prints the recorded values, so a
        // failed load shows its error.
        idleUntil(() -> events.names.contains("loaded") || events.names.contains("failed"));
        assertEquals(events.values.toString(), "loaded", events.names.get(0));
        return ad;
    }

    /** Plays the host: the started activity, media info for the cached video, and the surface. */
    private ActivityController<CampaignVideoActivity> play(CampaignAd ad, int durationMs) {
        // MediaInfo gives the cached video a duration in milliseconds and no preparation delay. It
        // is registered before show so the player that opens this URI finds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), ad.getVideoUri()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ad.show();
        // Idling the main looper runs any work show() queued there before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertTrue(events.values.toString(), intent != null);
        assertEquals(CampaignVideoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CampaignVideoActivity> controller = Robolectric.buildActivity(CampaignVideoActivity.class, intent).setup();
        SurfaceView surface = find(controller.get().rootLayout, SurfaceView.class);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric's SurfaceView never creates a surface, so each registered callback is told
        // surfaceCreated by hand, standing in for the system.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, the root included,
     * or null when none matches.
     */
    static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns each POST path under the impression with the prefix removed. The bare impression
     * beacon shows as an empty string, and the others as /finished or /click.
     */
    private List<String> beacons(String impressionId) {
        List<String> paths = new ArrayList<>();
        for (AdServer.Request request : server.requests("POST", "/impressions/" + impressionId)) {
            paths.add(request.path.substring(("/impressions/" + impressionId).length()));
        }
        return paths;
    }

    @Test
    public void rewardedVideoLoadsShowsRewardsAndCloses() throws Exception {
        CampaignAd ad = loaded("rewarded", events);
        // The latest campaigns request must name the placement and ask for one campaign.
        AdServer.Request request = server.requests("GET", "/campaigns").get(server.requests("GET", "/campaigns").size() - 1);
        assertEquals("rewarded", request.query.get("placementId"));
        assertEquals("1", request.query.get("numOfCampaigns"));
        CampaignResponse.CampaignEntry entry = ad.CACHE.getCurrentEntry();
        assertTrue(new File(ad.getVideoUri().getPath()).isFile());
        // In the cached HTML, the custom image points at a file URI under this hash's cache
        // folder, and the impression id appears in an HTML comment.
        String html = ad.getHtml();
        File folder = new File(FileUtils.getCacheDir(), entry.hash);
        assertTrue(html, html.contains("src=\"" + Uri.fromFile(folder) + "/files/" + entry.hash + "/img/custom.png\""));
        assertTrue(new File(folder, "files/" + entry.hash + "/img/background.png").isFile());
        assertTrue(html, html.contains("<!-- " + entry.impressionId + " -->"));

        ActivityController<CampaignVideoActivity> controller = play(ad, 10_000);
        CampaignVideoActivity activity = controller.get();
        assertTrue(ad.isShowing());
        // The markup loaded into the web view includes a PersonaSdk.reportClick() call.
        assertTrue(shadowOf(activity.webView).getLastLoadDataWithBaseURL().data.contains("PersonaSdk.reportClick()"));
        idleUntil(() -> beacons(entry.impressionId).contains(""));
        assertTrue(events.names.contains("showed"));

        // Moving 11 seconds past a 10-second video lets it complete. That leads to one canReward
        // check, a finished beacon, a reward of 25, and the web view shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        idleUntil(() -> events.names.contains("rewarded"));
        assertEquals(25, ((Impression) events.value("rewarded")).getRewardedAmount());
        assertTrue(beacons(entry.impressionId).contains("/finished"));
        assertEquals(1, server.requests("GET", "/canReward/rewarded").size());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        // A click fires clicked, sends the click beacon, and loads the prepared tracking URL in
        // the web view.
        activity.reportClick();
        idleUntil(() -> events.names.contains("clicked") && beacons(entry.impressionId).contains("/click"));
        assertEquals(entry.preparedTrackingUrl, shadowOf(activity.webView).getLastLoadedUrl());

        // After closing and teardown, the last event is closed and the ad is neither showing nor
        // ready.
        activity.closeAd();
        controller.pause().stop().destroy();
        assertEquals("closed", events.names.get(events.names.size() - 1));
        assertFalse(ad.isShowing());
        assertFalse(ad.isReady());
    }

    /**
     * A 3-second video run for 4 seconds still sends the finished beacon, but the server refuses
     * on canReward, so no rewarded event is recorded.
     */
    @Test
    public void noRewardWhenTheServerRefusesIt() {
        CampaignAd ad = loaded("no-reward", events);
        String impressionId = ad.getImpressionId();
        ActivityController<CampaignVideoActivity> controller = play(ad, 3_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idleUntil(() -> server.requests("GET", "/canReward/no-reward").size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(beacons(impressionId).contains("/finished"));
        assertFalse(events.names.contains("rewarded"));
        controller.pause().stop().destroy();
    }

    /**
     * The close button is hidden at first and visible after 6 of 30 seconds. Back then shows the
     * web view without a reward, and replay restarts the first player and hides the web view.
     */
    @Test
    public void interstitialShowsItsCloseButtonAfterFiveSecondsAndReplaysAfterASkip() {
        // Players fail on calls that a real player refuses in their state.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(player);
        });
        CampaignAd ad = loaded("interstitial", events);
        ActivityController<CampaignVideoActivity> controller = play(ad, 30_000);
        CampaignVideoActivity activity = controller.get();
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idleUntil(() -> activity.closeButton.getVisibility() == View.VISIBLE);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertFalse(events.names.contains("rewarded"));

        activity.replay();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.values.toString(), events.names.contains("failed"));
        assertTrue(players.get(0).isPlaying());
        assertEquals(View.GONE, activity.webView.getVisibility());
        controller.pause().stop().destroy();
        // END is the state a released player reaches, so teardown has released the first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /**
     * The IOException is registered after the first player is set up, so it affects only players
     * that open this URI afterwards. The error then ends with failure code 2 and the activity
     * finishing.
     */
    @Test
    public void aPlaybackErrorThatNoNewPlayerCanPlayFailsAndCloses() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        CampaignAd ad = loaded("rewarded", events);
        ActivityController<CampaignVideoActivity> controller = play(ad, 30_000);
        ShadowMediaPlayer.addException(DataSource.toDataSource(app(), ad.getVideoUri()), new IOException("video is gone"));
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((PersonaError) events.value("failed")).getErrorCode());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * The first download fetches the whole file. Cutting it to 6 bytes makes the second download
     * send Range bytes=6- and restore exactly the original bytes.
     */
    @Test
    public void aPartlyDownloadedVideoResumesWithARange() throws Exception {
        File folder = new File(FileUtils.getCacheDir(), "resume");
        URL url = new URL(server.host() + "/files/resume/video.mp4");
        File file = new File(folder, "video.mp4");
        // Deleting first makes the initial download start from an empty file.
        file.delete();
        assertTrue(CampaignManager.getInstance().restClient.downloadFile(url, folder, "video.mp4"));
        byte[] whole = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), Arrays.copyOf(whole, 6));

        assertTrue(CampaignManager.getInstance().restClient.downloadFile(url, folder, "video.mp4"));
        List<AdServer.Request> gets = server.requests("GET", url.getPath());
        assertEquals("bytes=6-", gets.get(gets.size() - 1).header("Range"));
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
    }

    /**
     * With the last end-card asset, missing.gif, failing, downloadVideoAndEndCards returns false.
     */
    @Test
    public void anEndCardWhoseLastAssetFailsIsNotCached() {
        String files = server.host() + "/files/end-card-asset";
        CampaignResponse.CampaignEntry entry = new CampaignResponse.CampaignEntry();
        entry.hash = "end-card-asset";
        entry.videoUrl = files + "/video.mp4";
        entry.customImage = files + "/img/custom.png";
        CampaignResponse.EndCard endCard = new CampaignResponse.EndCard(files + "/endcard.html");
        endCard.endAssets = Arrays.asList(files + "/img/background.png", files + "/img/missing.gif");
        entry.endCards = Collections.singletonList(endCard);
        assertFalse(DownloadManager.downloadVideoAndEndCards(entry));
    }

    /**
     * Counts 0 and 4 each fail with code 1, and showing before any load fails with code 4. So
     * exactly three events arrive and no activity starts.
     */
    @Test
    public void loadCountsOutsideOneToThreeAndShowBeforeLoadFail() {
        CampaignAd ad = fresh("interstitial", events);
        ad.load(0);
        ad.load(4);
        ad.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.values.size());
        assertEquals(1, ((PersonaError) events.values.get(0)).getErrorCode());
        assertEquals(1, ((PersonaError) events.values.get(1)).getErrorCode());
        assertEquals(4, ((PersonaError) events.values.get(2)).getErrorCode());
        assertTrue(shadowOf(app()).getNextStartedActivity() == null);
    }
}
