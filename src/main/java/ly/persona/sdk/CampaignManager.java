/*
 * Holds the SDK's process-wide initialization state. initialize asks RestClient2 for the
 * configuration and keeps its token, test flag and placements, which the other getters read
 * afterwards. Until initialize succeeds, hasToken and isTestMode are false and getPlacements
 * returns null.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.List;

import ly.persona.sdk.util.PreferenceStore;

final class CampaignManager {
    final RestClient2 restClient = new RestClient2();
    private String token;
    private PreferenceStore store;
    private boolean testMode;
    private InitializationResponse config;
    private static volatile CampaignManager instance;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
     * built instance, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static CampaignManager getInstance() {
        CampaignManager localInstance = instance;
        if (localInstance == null) {
            synchronized (CampaignManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new CampaignManager();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private CampaignManager() {
    }


    /**
     * On a null result the previous token and test mode are kept. config becomes null, so getPlacements
     * then returns null.
     */
    void initialize() {
        config = restClient.requestInitialization();
        if (config != null) {
            token = config.token;
            testMode = config.test;
        }
    }

    public List<InitializationResponse.Placement> getPlacements() {
        List<InitializationResponse.Placement> placements = null;
        if (config != null) {
            placements = config.placements;
        }
        return placements;
    }

    final boolean hasToken() {
        return !TextUtils.isEmpty(token);
    }

    PreferenceStore getStore() {
        if (store == null) {
            // Created on first use from Personaly's context, so Personaly must already have a
            // context when this is first called.
            store = new PreferenceStore(Personaly.getContext(), "personaly_store");
        }
        return store;
    }

    boolean isTestMode() {
        return testMode;
    }
}
