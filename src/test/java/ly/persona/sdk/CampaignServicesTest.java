/*
 * Robolectric tests for services around CampaignAd and the other ad types. Each test runs against
 * the AdServer from TestSupport, with auto caching off and the SDK initialized in setUp. Results
 * arrive asynchronously, so the tests poll with idleUntil on recorded answers, listener events or
 * server requests. Robolectric shadows cut the network and read and fire the scheduled alarm.
 */
package ly.persona.sdk;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.server.AdServer;

import static ly.persona.sdk.TestSupport.app;
import static ly.persona.sdk.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Can-view check, the pre-cache alarm, and dispose. */
@RunWith(RobolectricTestRunner.class)
public class CampaignServicesTest {

    private AdServer server;
    private final CampaignVideoTest.Events events = new CampaignVideoTest.Events();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        Personaly.setAutoCaching(false);
        TestSupport.initSdk();
    }

    /**
     * The rewarded placement answers true and no-reward answers false; the no-reward answer comes
     * from a single GET to its canView path.
     */
    @Test
    public void canViewAnswersOnTheMainThreadOrFailsWithoutNetwork() {
        final List<Boolean> answers = new ArrayList<>();
        CampaignAd.get("rewarded").canView(answers::add);
        idleUntil(() -> answers.size() == 1);
        CampaignAd.get("no-reward").canView(answers::add);
        idleUntil(() -> answers.size() == 2);
        assertEquals(Boolean.TRUE, answers.get(0));
        assertEquals(Boolean.FALSE, answers.get(1));
        assertEquals(1, server.requests("GET", "/canView/no-reward").size());

        // With no active network, the check reports error code 3 through the listener and does not
        // call the answer callback, which stays at two answers.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CampaignAd.get("rewarded").setListener(events).canView(answers::add);
        idleUntil(() -> events.names.contains("failed"));
        assertEquals(3, ((PersonaError) events.value("failed")).getErrorCode());
        assertEquals(2, answers.size());
    }

    /**
     * With auto caching on, the two video placements are reset with null listeners and gone is
     * loaded so that it fails. That failure schedules an alarm repeating every hour.
     */
    @Test
    public void failedLoadSetsTheAlarmAndItsBroadcastLoadsTheVideoPlacements() {
        Personaly.setAutoCaching(true);
        CampaignVideoTest.fresh("rewarded", null);
        CampaignVideoTest.fresh("interstitial", null);
        CampaignAd ad = CampaignVideoTest.fresh("gone", events);
        ad.load();
        idleUntil(() -> events.names.contains("failed"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // The request count taken before firing marks where to start looking, so only loads
        // triggered after the alarm are counted; gone is not among them.
        int seen = server.requests().size();
        alarms.fireAlarm(alarm);
        // Idling delivers the alarm's broadcast on the main looper before the loads it starts are
        // awaited.
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> TestSupport.campaignLoadsAfter(seen).contains("rewarded") && TestSupport.campaignLoadsAfter(seen).contains("interstitial"));
        assertTrue(!TestSupport.campaignLoadsAfter(seen).contains("gone"));
        CampaignAlarmReceiver.cancelTimer();
    }

    /**
     * For every ad type, dispose leaves a showing or loading ad in place, so get returns the same
     * instance. Once the flag clears, dispose drops the ad and get creates a new one.
     */
    @Test
    public void disposeKeepsABusyAdAndDropsAnIdleOne() {
        CampaignAd campaign = CampaignVideoTest.loaded("interstitial", events);
        campaign.setShowing(true);
        CampaignAd.dispose("interstitial");
        assertSame(campaign, CampaignAd.get("interstitial"));
        campaign.setShowing(false);
        CampaignAd.dispose("interstitial");
        assertNotSame(campaign, CampaignAd.get("interstitial"));
        // A dropped campaign ad no longer holds a cached entry or a listener.
        assertNull(campaign.CACHE.getCurrentEntry());
        assertNull(campaign.getListener());

        NativeAd nativeAd = NativeAd.get("native").setListener(null);
        nativeAd.setLoading(true);
        NativeAd.dispose("native");
        assertSame(nativeAd, NativeAd.get("native"));
        nativeAd.setLoading(false);
        NativeAd.dispose("native");
        assertNotSame(nativeAd, NativeAd.get("native"));

        AppWallAd wall = AppWallAd.get("wall").setListener(new AdListener() { });
        wall.setShowing(true);
        AppWallAd.dispose("wall");
        assertSame(wall, AppWallAd.get("wall"));
        wall.setShowing(false);
        AppWallAd.dispose("wall");
        assertNotSame(wall, AppWallAd.get("wall"));
        assertNull(wall.getListener());

        // The offer wall is keyed by the app id rather than by a placement name.
        OfferWallAd offers = OfferWallAd.get(TestSupport.APP_ID);
        offers.setShowing(true);
        OfferWallAd.dispose(TestSupport.APP_ID);
        assertSame(offers, OfferWallAd.get(TestSupport.APP_ID));
        offers.setShowing(false);
        OfferWallAd.dispose(TestSupport.APP_ID);
        assertNotSame(offers, OfferWallAd.get(TestSupport.APP_ID));

        PopupOfferAd popup = PopupOfferAd.get("popup");
        popup.setLoading(true);
        PopupOfferAd.dispose("popup");
        assertSame(popup, PopupOfferAd.get("popup"));
        popup.setLoading(false);
        PopupOfferAd.dispose("popup");
        assertNotSame(popup, PopupOfferAd.get("popup"));
    }
}
