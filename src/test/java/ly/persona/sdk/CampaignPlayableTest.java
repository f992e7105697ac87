/*
 * Robolectric tests for playable ads, whose assets come either as a zip or as a list of files
 * cached under a hash-named folder, shown in CampaignPlayableActivity. Each test loads a placement
 * against the AdServer through CampaignVideoTest.loaded and starts the activity from the intent
 * that show() fires. Time is driven by advancing the main looper clock, so the countdown and close
 * button change state without real waiting.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import ly.persona.sdk.model.Impression;
import ly.persona.sdk.util.FileUtils;
import ly.persona.server.AdServer;

import static ly.persona.sdk.CampaignVideoTest.loaded;
import static ly.persona.sdk.TestSupport.app;
import static ly.persona.sdk.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CampaignPlayableTest {

    private AdServer server;
    private final CampaignVideoTest.Events events = new CampaignVideoTest.Events();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        Personaly.setAutoCaching(false);
        TestSupport.initSdk();
    }

    /**
     * show() only asks the app to start the activity. The test takes that intent, checks its
     * target, and builds the activity from it through create, start and resume.
     */
    private ActivityController<CampaignPlayableActivity> show(CampaignAd ad) {
        ad.show();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(CampaignPlayableActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CampaignPlayableActivity.class, intent).setup();
    }

    /**
     * Advancing the paused main looper runs the delayed tasks that fall due within the span, which
     * is what moves the countdown.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void zippedPlayableCountsDownRewardsAndOpensTheStore() {
        CampaignAd ad = loaded("playable-zip", events);
        CampaignResponse.CampaignEntry entry = ad.CACHE.getCurrentEntry();
        File folder = new File(FileUtils.getCampaignsDir(), entry.hash);
        assertTrue(new File(folder, "js/game.js").isFile());
        assertTrue(new File(folder, "index.html").isFile());
        // The zipped playable's HTML is a file URL to the unpacked index.html, and the web view
        // loads exactly that URL.
        assertEquals("file://" + new File(folder, "index.html").getAbsolutePath(), ad.getHtml());

        ActivityController<CampaignPlayableActivity> controller = show(ad);
        CampaignPlayableActivity activity = controller.get();
        assertEquals(ad.getHtml(), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        idleFor(1);
        // After one second the countdown text is below its 30-second maximum and the close button
        // is still hidden. The button appears only after 30 more seconds.
        assertTrue(Integer.parseInt(activity.countdownText.getText().toString()) < 30);
        assertEquals(30, activity.progressView.getMaxProgress());
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        idleFor(30);
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());

        // Finishing the playable sends one finished POST and rewards 10 for this placement.
        activity.reportFinished();
        idleUntil(() -> events.names.contains("rewarded"));
        assertEquals(10, ((Impression) events.value("rewarded")).getRewardedAmount());
        assertEquals(1, server.requests("POST", "/impressions/" + entry.impressionId + "/finished").size());

        // A click sends its beacon, then opens the store listing for result with request code 138.
        activity.reportClick();
        idleUntil(() -> server.requests("POST", "/impressions/" + entry.impressionId + "/click").size() == 1);
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(138, store.requestCode);
        assertEquals("market://details?id=com.example.game", store.intent.getDataString());
        // Tearing the activity down delivers the closed event.
        controller.pause().stop().destroy();
        assertTrue(events.names.contains("closed"));
    }

    @Test
    public void fileListPlayableIsMirroredUnderItsFolder() {
        CampaignAd ad = loaded("playable-files", events);
        File folder = new File(FileUtils.getCampaignsDir(), ad.CACHE.getCurrentEntry().hash);
        assertTrue(new File(folder, "js/game.js").isFile());
        assertTrue(new File(folder, "img/sprite.png").isFile());
        assertTrue(new File(folder, "index.html").isFile());
    }

    /**
     * Time counts only while the activity is resumed: 2 seconds before the pause, none during the
     * 10 paused seconds, then 2 and 2 more. The button is still hidden at 4 counted seconds and
     * shown by 6.
     */
    @Test
    public void countdownPausesWithTheActivity() {
        ActivityController<CampaignPlayableActivity> controller = show(loaded("playable-files", events));
        CampaignPlayableActivity activity = controller.get();
        idleFor(2);
        controller.pause();
        idleFor(10);
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        controller.resume();
        idleFor(2);
        assertEquals(View.GONE, activity.closeButton.getVisibility());
        idleFor(2);
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());
        controller.pause().stop().destroy();
    }

    /**
     * The file-list playable acts as an interstitial and finishes on back at once. The zip one is
     * rewarded, so back is ignored until 31 seconds have run past its 30-second countdown.
     */
    @Test
    public void backClosesAnInterstitialAtOnceAndARewardedOnlyWithItsCloseButton() {
        ActivityController<CampaignPlayableActivity> interstitial = show(loaded("playable-files", events));
        interstitial.get().onBackPressed();
        assertTrue(interstitial.get().isFinishing());
        interstitial.pause().stop().destroy();

        ActivityController<CampaignPlayableActivity> rewarded = show(loaded("playable-zip", new CampaignVideoTest.Events()));
        rewarded.get().onBackPressed();
        assertFalse(rewarded.get().isFinishing());
        idleFor(31);
        rewarded.get().onBackPressed();
        assertTrue(rewarded.get().isFinishing());
        rewarded.pause().stop().destroy();
    }

    /**
     * Relative URLs with no host make both the zipped and the file-list download fail.
     * downloadEntry returns false for each instead of propagating the error.
     */
    @Test
    public void aPlayableWhoseDownloadThrowsIsNotCached() {
        CampaignResponse.CampaignEntry zipped = new CampaignResponse.CampaignEntry();
        zipped.hash = "zip-without-host";
        zipped.tag = "<div id=\"game\"></div>";
        zipped.zippedUrl = "playable.zip";
        assertFalse(DownloadManager.downloadEntry(zipped));

        CampaignResponse.CampaignEntry files = new CampaignResponse.CampaignEntry();
        files.hash = "files-without-host";
        files.tag = zipped.tag;
        files.playableUrls = Collections.singletonList("js/game.js");
        assertFalse(DownloadManager.downloadEntry(files));
    }
}
