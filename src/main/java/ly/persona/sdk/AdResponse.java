/*
 * Turns an HTTP result carrying JSON into an AdResponse with its HTML tag and impression id, and
 * parses tracking JSON into a campaign id and tracking URL. Empty or malformed input yields null
 * rather than an exception. Small helpers build the one-entry request parameter maps for a
 * placement or a campaign.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import ly.persona.sdk.model.UrlMap;

import org.json.JSONObject;

class AdResponse extends ApiResponse {
    public String htmlTag;
    public String impressionId;

    /**
     * A null result or empty body returns null before any parsing. optString turns a missing key
     * into an empty string, so on success htmlTag and impressionId are never null. After the
     * status code and these two fields are copied, the same JSON object is handed to parseJson.
     */
    static AdResponse fromBuffer(RestClient.HttpResult result) {
        if (result == null || TextUtils.isEmpty(result.getData())) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(result.getData());

            AdResponse adResponse = new AdResponse();
            adResponse.code = result.getCode();
            adResponse.htmlTag = json.optString("htmlTag");
            adResponse.impressionId = json.optString("impressionId");
            adResponse.parseJson(json);
            return adResponse;
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    static UrlMap<String, Object> placementParams(String placementId) {
        UrlMap<String, Object> params = new UrlMap<>();
        params.put("placementId", placementId);
        return params;
    }

    static class Tracking {
        public String campaignId;
        public String trackingUrl;

        public static Tracking parse(String json) {
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            try {
                JSONObject jsonValue = new JSONObject(json);

                Tracking tracking = new Tracking();
                tracking.campaignId = jsonValue.optString("campaignId");
                tracking.trackingUrl = jsonValue.optString("trackingUrl");
                return tracking;
            } catch (Throwable th) {
                th.printStackTrace();
                return null;
            }
        }

        public static UrlMap<String, Object> campaignParams(String campaignId) {
            UrlMap<String, Object> params = new UrlMap<>();
            params.put("campaignId", campaignId);
            return params;
        }

        /**
         * Both fields must be non-empty. parse turns missing keys into empty strings, so a null
         * check alone would accept a tracking object with no URL.
         */
        public static boolean isValid(Tracking tracking) {
            return tracking != null
                    && !TextUtils.isEmpty(tracking.campaignId)
                    && !TextUtils.isEmpty(tracking.trackingUrl);
        }
    }
}
