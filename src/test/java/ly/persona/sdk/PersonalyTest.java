package ly.persona.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ly.persona.sdk.model.PersonaError;
import ly.persona.server.AdServer;

import static ly.persona.sdk.TestSupport.APP_ID;
import static ly.persona.sdk.TestSupport.app;
import static ly.persona.sdk.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalyTest {

    private final List<Object> results = new ArrayList<>();
    private AdServer server;

    /**
     * onSuccess also checks that the callback arrives on the main looper.
     */
    private final Personaly.InitCallback callback = new Personaly.InitCallback() {
        @Override
        public void onSuccess() {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            results.add("success");
        }

        @Override
        public void onFailure(Throwable throwable) {
            results.add(throwable);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.resetSdk();
    }

    @Test
    public void initPostsTheDeviceAndStartsThePlacements() throws Exception {
        Personaly.setAutoCaching(true);
        CampaignVideoTest.fresh("rewarded", null);
        CampaignVideoTest.fresh("interstitial", null);
        Personaly.CONFIG.setGender("female").setAge(30).setDateOfBirth("1995/04/01");
        // Counts the requests made before init, so only campaign loads caused by this init are
        // looked at.
        int seen = server.requests().size();
        Personaly.init(app(), APP_ID, callback);
        idleUntil(() -> !results.isEmpty());

        assertEquals("success", results.get(0));
        assertTrue(Personaly.isReady());
        List<AdServer.Request> inits = server.requests("POST", "/init");
        JSONObject body = new JSONObject(inits.get(inits.size() - 1).body);
        assertEquals(APP_ID, body.getString("appId"));
        assertEquals("female", body.getString("gender"));
        assertEquals(30, body.getInt("age"));
        assertEquals("1995/04/01", body.getString("dateOfBirth"));
        assertEquals(app().getPackageName(), body.getString("package"));
        assertTrue(body.getInt("sWidth") > 0);
        assertEquals(Personaly.CONFIG.getUserId(), body.getString("userId"));
        String packages = body.getString("installedPackages");
        // installedPackages must equal the JSON array of installed packages, encrypted by
        // Encryptor with the first eight characters of APP_ID as its key.
        assertEquals(new ly.persona.sdk.util.Encryptor().encrypt(APP_ID.substring(0, 8),
                new org.json.JSONArray(ly.persona.sdk.util.PersonaUtils.getInstalledPackages(app())).toString()), packages);
        // The host app's own package is left out of the reported list.
        assertFalse(packages.contains(app().getPackageName()));

        // auto-caching loads the video placements, with the session token
        idleUntil(() -> TestSupport.campaignLoadsAfter(seen).contains("rewarded") && TestSupport.campaignLoadsAfter(seen).contains("interstitial"));
        AdServer.Request campaigns = server.requests("GET", "/campaigns").get(0);
        // Campaign loads after init carry a Bearer Authorization header, while the init request
        // carries none.
        assertTrue(campaigns.header("Authorization").startsWith("Bearer "));
        assertNull(inits.get(0).header("Authorization"));
    }

    @Test
    public void configKeepsOnlyValuesThatPassTheirChecks() throws Exception {
        TestSupport.initSdk();
        // A new Config reads the user id from CampaignManager's store, so separate Config
        // instances agree on it.
        String stored = new Config().getUserId();
        assertEquals(stored, CampaignManager.getInstance().getStore().getString("userId", null));
        assertEquals(stored, new Config().getUserId());
        Config config = new Config();
        // Each value that fails its check is dropped and leaves the getter null: age 0 and 200,
        // gender "other", and a date with dots instead of slashes.
        config.setAge(0).setAge(200).setGender("other").setDateOfBirth("01.02.1990").setUserId("");
        assertNull(config.getAge());
        assertNull(config.getGender());
        assertNull(config.getDateOfBirth());
        // Age 199 is accepted, so the upper limit lies between 199 and 200. Gender "MALE" is kept
        // as given. Month 0 in the three-int setter means January, giving "1990/01/15".
        config.setAge(199).setGender("MALE").setDateOfBirth(1990, 0, 15).setUserId("user-1");
        assertEquals(Integer.valueOf(199), config.getAge());
        assertEquals("MALE", config.getGender());
        assertEquals("1990/01/15", config.getDateOfBirth());
        assertEquals("user-1", config.getUserId());
        Locale locale = Locale.getDefault();
        try {
            // Under a Persian default locale the date still comes out as "1990/01/15", so the
            // formatting does not follow the default locale. The finally block restores the locale
            // for later tests.
            Locale.setDefault(Locale.forLanguageTag("fa"));
            assertEquals("1990/01/15", new Config().setDateOfBirth(1990, 0, 15).getDateOfBirth());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void secondInitFailsWith101AndKeepsTheSdk() throws Exception {
        TestSupport.initSdk();
        Personaly.init(app(), APP_ID, callback);
        idleUntil(() -> !results.isEmpty());
        // A second init fails with code 101 and leaves the running SDK ready.
        assertEquals(101, ((PersonaError) results.get(0)).getErrorCode());
        assertTrue(Personaly.isReady());
    }

    @Test
    public void emptyTokenFailsAndLeavesTheSdkUninitialised() {
        Personaly.init(app(), "unknown-app", callback);
        idleUntil(() -> !results.isEmpty());
        PersonaError error = (PersonaError) results.get(0);
        assertEquals(1, error.getErrorCode());
        assertEquals("Token is empty", error.getMessage());
        assertFalse(Personaly.isInitialized());

        // The overload without a callback also leaves the SDK uninitialised.
        Personaly.init(app(), "unknown-app");
        idleUntil(() -> !Personaly.isInitialized());
    }

    @Test
    public void noNetworkFailsWith3() {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, init fails with code 3.
        shadowOf(manager).setActiveNetworkInfo(null);
        Personaly.init(app(), APP_ID, callback);
        idleUntil(() -> !results.isEmpty());
        assertEquals(3, ((PersonaError) results.get(0)).getErrorCode());
        assertFalse(Personaly.isInitialized());
    }

    @Test
    public void aCreatedReplyKeepsItsBodyAndIsNoError() throws Exception {
        // "%s" in the path takes the id, giving /impressions/created-1.
        ApiRequest request = new ApiRequest("POST", "/impressions/%s", "created-1");
        request.setBaseUrl(server.host());
        RestClient.HttpResult result = new RestClient().execute(request);
        // A 201 reply keeps its body, and neither the HTTP result nor the parsed ApiResponse
        // counts as an error.
        assertEquals(201, result.getCode());
        assertEquals("{\"status\":\"ok\"}", result.getData());
        assertFalse(RestClient.HttpResult.isError(result));
        assertFalse(ApiResponse.isError(ApiResponse.parse(result)));
    }

    @Test
    public void backendErrorsAndCaughtFailuresReachLogError() throws Exception {
        TestSupport.initSdk();
        int reports = server.requests("POST", "/logError").size();
        CampaignManager.getInstance().restClient.requestCampaigns("no-such-placement", 1, new ArrayList<String>());
        CampaignManager.getInstance().restClient.reportErrorAsync(new IllegalStateException("boom"), "while testing");
        idleUntil(() -> server.requests("POST", "/logError").size() >= reports + 2);

        List<String> descriptions = new ArrayList<>();
        // Only the two new reports are read. Their order isn't fixed, so the checks look for each
        // one by content.
        for (AdServer.Request request : server.requests("POST", "/logError").subList(reports, reports + 2)) {
            JSONObject report = new JSONObject(request.body);
            assertEquals(APP_ID, report.getString("appId"));
            descriptions.add(report.getString("description") + " / " + report.getString("exception"));
        }
        assertTrue(descriptions.toString(), descriptions.contains("while testing / java.lang.IllegalStateException: boom"));
        boolean backend = false;
        for (String description : descriptions) {
            backend |= description.startsWith("Error on backend side / ") && description.contains("404");
        }
        assertTrue(descriptions.toString(), backend);
    }
}
