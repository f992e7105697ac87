/*
 * Holds the four inputs of a campaign request and turns them into query params.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.util.List;

import ly.persona.sdk.model.UrlMap;

/**
 * Query params of a campaign request.
 */
class BaseCampaignRequest {

    final String connectionType;
    final String placementId;
    final Integer numOfCampaigns;
    final List<String> cachedIds;

    BaseCampaignRequest(String connectionType, String placementId, Integer numOfCampaigns, List<String> cachedIds) {
        this.connectionType = connectionType;
        this.placementId = placementId;
        this.numOfCampaigns = numOfCampaigns;
        this.cachedIds = cachedIds;
    }

    /**
     * Cached campaign ids go as one comma separated value, and only when there are any.
     */
    UrlMap<String, Object> buildParams() {
        // Example: cachedIds [a, b] adds cachedCampaignIds=a,b, while a null or empty list leaves
        // the key out; the other three keys are always put, even when their values are null.
        UrlMap<String, Object> map = new UrlMap<>();
        map.put("placementId", placementId);
        map.put("numOfCampaigns", numOfCampaigns);
        map.put("connectionType", connectionType);
        if (cachedIds != null && !cachedIds.isEmpty()) {
            map.put("cachedCampaignIds", TextUtils.join(",", cachedIds));
        }
        return map;
    }
}
