package ly.persona.sdk;

import android.text.TextUtils;

import java.util.List;

import ly.persona.sdk.util.PreferenceStore;

/**
 * Lazily created singleton that holds the initialization result.
 */
final class CampaignManager {
    final RestClient2 logger = new RestClient2();
    private String campaignId;
    private PreferenceStore store;
    private boolean campaignFlag;
    private InitializationResponse config;
    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object.
     */
    private static volatile CampaignManager instance;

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
     * On a null result the previous token and flag are kept. config becomes null, so getPlacements
     * then returns null.
     */
    void loadCampaign() {
        config = logger.requestInitialization();
        if (config != null) {
            campaignId = config.token;
            campaignFlag = config.test;
        }
    }

    public List<InitializationResponse.Placement> getPlacements() {
        List<InitializationResponse.Placement> placements = null;
        if (config != null) {
            placements = config.placements;
        }
        return placements;
    }

    final boolean hasCampaignId() {
        return !TextUtils.isEmpty(campaignId);
    }

    /**
     * Created on first use. This is not synchronized, so concurrent first calls may each build a
     * store.
     */
    PreferenceStore getStore() {
        if (store == null) {
            store = new PreferenceStore(Personaly.getContext(), "personaly_store");
        }
        return store;
    }

    boolean isCampaignFlagged() {
        return campaignFlag;
    }
}
