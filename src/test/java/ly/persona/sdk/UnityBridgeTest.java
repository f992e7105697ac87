/*
 * Tests of UnityBridge, which reports back through the UnityPlayer test double. The double keeps
 * each message as {object, method, payload} in UnityPlayer.messages. setUp gives UnityPlayer a
 * live activity and clears earlier messages, and message() idles the main looper until the object
 * "Game" has received the named method. The tests check Unity init with JSON config, a campaign
 * load and view check, how the offer wall maps clickId, and the error JSON for a repeated init.
 */
package ly.persona.sdk;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import ly.persona.server.AdServer;

import static ly.persona.sdk.TestSupport.APP_ID;
import static ly.persona.sdk.TestSupport.app;
import static ly.persona.sdk.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // UnityBridge is given a started Activity through UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Without this, a message from an earlier test could satisfy find().
        UnityPlayer.messages.clear();
    }

    /** The message sent to the object's method, waiting for it. */
    private static String message(String method) {
        idleUntil(() -> find(method) != null);
        return find(method);
    }

    private static String find(String method) {
        // Holds the list's lock while scanning it.
        synchronized (UnityPlayer.messages) {
            for (String[] message : UnityPlayer.messages) {
                if (message[0].equals("Game") && message[1].equals(method)) {
                    return message[2];
                }
            }
        }
        return null;
    }

    @Test
    public void unityInitLoadsACampaignAndChecksItThroughTheBridge() throws Exception {
        // Clears the SDK so this Unity init is a first init and succeeds.
        TestSupport.resetSdk();
        UnityBridge.setAutoCaching(false);
        // The config JSON's userId, gender and age must appear in the init body.
        UnityBridge.init("Game", APP_ID, "{\"gender\":\"male\",\"age\":25,\"userId\":\"unity-user\",\"dateOfBirth\":\"2000/01/01\"}");
        // Success is sent with an empty payload.
        assertEquals("", message("ConfigureSuccess"));
        List<AdServer.Request> inits = server.requests("POST", "/init");
        JSONObject body = new JSONObject(inits.get(inits.size() - 1).body);
        assertEquals("unity-user", body.getString("userId"));
        assertEquals("male", body.getString("gender"));
        assertEquals(25, body.getInt("age"));
        assertTrue(UnityBridge.isInitialized());

        // CampaignVideoTest.fresh prepares the rewarded placement before the bridge loads it.
        CampaignVideoTest.fresh("rewarded", null);
        UnityBridge.campaignLoad("Game", "rewarded");
        // The load callback's JSON holds only the placement id, and canView reports true once the
        // campaign is ready.
        assertEquals("{\"placementId\":\"rewarded\"}", message("PrecacheCampaignCallback"));
        assertTrue(UnityBridge.campaignIsReady("rewarded"));
        assertFalse(UnityBridge.campaignIsShowing("rewarded"));
        UnityBridge.campaignCanView("Game", "rewarded");
        assertEquals("{\"placementId\":\"rewarded\",\"canView\":true}", message("CanViewCampaignCallback"));
    }

    @Test
    public void offerWallShowSendsTheClickIdAsPubClickId() throws Exception {
        TestSupport.initSdk();
        // The clickId key in the JSON becomes the pub_click_id server parameter and is not passed
        // on under its own name. Showing starts OfferWallActivity.
        UnityBridge.offerWallShow("Game", APP_ID, "{\"clickId\":\"click-7\"}");
        Map<String, String> params = OfferWallAd.get(APP_ID).getServerParams();
        assertEquals("click-7", params.get("pub_click_id"));
        assertFalse(params.containsKey("clickId"));
        assertEquals(OfferWallActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failuresArriveAsErrorJson() throws Exception {
        TestSupport.initSdk();
        // Init on a ready SDK sends ConfigureFailure with errorCode 101 and the error message as
        // JSON.
        UnityBridge.init("Game", APP_ID, null);
        JSONObject error = new JSONObject(message("ConfigureFailure"));
        assertEquals(101, error.getInt("errorCode"));
        assertEquals("Advertise already has been initialized", error.getString("errorMessage"));
    }
}
