/*
 * Parses a server reply holding native ad entries, each with app info, a privacy policy and at
 * most one image and one video asset, and serializes them back into a payload for a placement.
 * Entries also carry state that parse never sets: file paths, creative type, the used and
 * pre-cached flags and the placement id, which buildPayload and the NativeDataSet getters expose.
 * NativeCampaignRequest adds an optional creative type filter to the base campaign request
 * parameters.
 */
package ly.persona.sdk;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.UrlMap;
import ly.persona.sdk.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeResponse extends ApiResponse {

    /**
     * Final, so the reference never changes, though the list itself can still be changed.
     */
    public final List<NativeEntry> entries = new ArrayList<>();

    /**
     * Returns null for an empty body or any parse failure. A reply without a "result" array gives
     * a response with no entries.
     */
    static NativeResponse parseResponse(RestClient.HttpResult buffer) {

        if (buffer == null || TextUtils.isEmpty(buffer.getData())) {
            return null;
        }
        try {
            NativeResponse response = new NativeResponse();
            // The code is stored before parsing, but a malformed body still makes the method
            // return null, so the code is lost with it.
            response.code = buffer.getCode();

            JSONObject jsonObject = new JSONObject(buffer.getData());
            response.parseJson(jsonObject);

            JSONArray jsonArray = jsonObject.optJSONArray("result");

            // The null check inside the condition makes a missing or non-array "result" give zero
            // entries. An element that is not an object makes the cast throw, and the whole
            // response becomes null.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                JSONObject jObject = (JSONObject) jsonArray.get(i);
                NativeEntry entry = NativeEntry.parse(jObject);

                if (entry != null) {
                    response.entries.add(entry);
                }
            }
            return response;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every entry needs non-null appInfo and privacyPolicy, or the dereference throws to the
     * caller. A null field such as a missing cached path drops its key, while empty strings from
     * parse are still sent.
     */
    JSONObject buildPayload(String placementId) throws Throwable {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("placementId", placementId);

        JSONArray jsonArray = new JSONArray();
        for (NativeEntry entry : entries) {
            JSONObject jsonEntry = new JSONObject();

            jsonEntry.put("impressionId", entry.impressionId);
            jsonEntry.put("trackingUrl", entry.trackingUrl);
            jsonEntry.put("cta", entry.cta);

            jsonEntry.put("info", entry.appInfo.toJson());
            jsonEntry.put("privacyPolicy", entry.privacyPolicy.toJson());

            JSONArray jsonAssets = new JSONArray();

            if (entry.imageAsset != null) {
                jsonAssets.put(entry.imageAsset.toJson());
            }

            if (entry.videoAsset != null) {
                jsonAssets.put(entry.videoAsset.toJson());
            }

            // An entry with neither asset gets no "assets" key rather than an empty array.
            if (jsonAssets.length() != 0) {
                jsonEntry.put("assets", jsonAssets);
            }

            jsonArray.put(jsonEntry);
        }

        jsonObject.put("result", jsonArray);

        return jsonObject;
    }

    static boolean isIncomplete(NativeEntry entry) {
        return !isComplete(entry);
    }

    /**
     * Complete means appInfo exists with a non-empty adId and the impressionId is non-empty; a
     * null entry is incomplete. Unlike hasData, the app id is not checked.
     */
    static boolean isComplete(NativeEntry entry) {
        return entry != null && entry.appInfo != null
                && !TextUtils.isEmpty(entry.appInfo.adId)
                && !TextUtils.isEmpty(entry.impressionId);
    }

    /**
     * One ad entry. Server fields come from parse; file paths, creativeType, the flags and
     * placementId are not set there and stay at their defaults until assigned.
     */
    static final class NativeEntry implements NativeDataSet {

        String impressionId;
        String trackingUrl;
        String cta;

        //advertiser info
        AppInfo appInfo;

        //assets
        Creative imageAsset;
        Creative videoAsset;
        String creativeType;

        //privacy policy
        PrivacyPolicy privacyPolicy;

        //save status
        boolean used;
        /**
         * Plain flags returned by wasUsed and isPreCached; parse leaves both false.
         */
        boolean preCached;

        String placementId;

        /**
         * Returns null only for a null object; a throw part way keeps the fields already set. A
         * missing "info" or "privacyPolicy" leaves that reference null.
         */
        private static NativeEntry parse(JSONObject json) {
            NativeEntry entry = null;
            if (json != null) {
                try {
                    entry = new NativeEntry();
                    entry.impressionId = json.optString("impressionId");
                    entry.trackingUrl = json.optString("trackingUrl");
                    entry.cta = json.optString("cta");

                    JSONObject jsonObject = json.optJSONObject("info");
                    entry.appInfo = AppInfo.parse(jsonObject);

                    jsonObject = json.optJSONObject("privacyPolicy");
                    entry.privacyPolicy = PrivacyPolicy.parse(jsonObject);

                    JSONArray jsonArray = json.optJSONArray("assets");
                    if (jsonArray != null && jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // getJSONObject throws for an element that is not an object, which
                            // ends asset parsing and keeps only the assets before it.
                            jsonObject = jsonArray.getJSONObject(i);
                            Creative asset = Creative.parse(jsonObject);
                            // An asset without a "type" reads as empty and matches neither branch.
                            // When several assets share a type, the last one wins.
                            if (asset.type.equalsIgnoreCase("image")) {
                                entry.imageAsset = asset;
                            } else if (asset.type.equalsIgnoreCase("video")) {
                                entry.videoAsset = asset;
                            }
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return entry;
        }

        String getAdIdFromInfo() {
            return this.appInfo.adId;
        }

        /**
         * Derives the type from which files have paths: both gives "all", only video gives
         * "video", only image gives "image". With neither, the previous value stays.
         */
        void updateCreativeType() {
            String imageFilePath = getImageFilePath();
            String videoFilePath = getVideoFilePath();

            if (!TextUtils.isEmpty(imageFilePath) && !TextUtils.isEmpty(videoFilePath)) {
                this.creativeType = "all";
            }
            else if (TextUtils.isEmpty(imageFilePath) && !TextUtils.isEmpty(videoFilePath)) {
                this.creativeType = "video";
            }
            else if (!TextUtils.isEmpty(imageFilePath) && TextUtils.isEmpty(videoFilePath)) {
                this.creativeType = "image";
            }
        }

        /**
         * Returns null when appInfo is missing, as do the other file path and URL getters.
         */
        @Override
        public String getIconFilePath() {
            String iconFilePath = null;
            if (appInfo != null) {
                iconFilePath = appInfo.iconFilePath;
            }
            return iconFilePath;
        }

        @Override
        public String getImageFilePath() {
            String imageFilePath = null;
            if (imageAsset != null) {
                imageFilePath = imageAsset.filePath;
            }
            return imageFilePath;
        }

        @Override
        public String getVideoFilePath() {
            String videoFilePath = null;
            if (videoAsset != null) {
                videoFilePath = videoAsset.filePath;
            }
            return videoFilePath;
        }

        @Override
        public String getIconUrl() {
            String iconUrl = null;
            if (appInfo != null) {
                iconUrl = appInfo.icon;
            }
            return iconUrl;
        }

        @Override
        public String getImageUrl() {
            String imageUrl = null;
            if (imageAsset != null) {
                imageUrl = imageAsset.url;
            }
            return imageUrl;
        }

        @Override
        public String getVideoUrl() {
            String videoUrl = null;
            if (videoAsset != null) {
                videoUrl = videoAsset.url;
            }
            return videoUrl;
        }

        @Override
        public String getCreativeType() {
            return creativeType;
        }

        @Override
        public boolean isPreCached() {
            return this.preCached;
        }

        @Override
        public boolean wasUsed() {
            return this.used;
        }

        /**
         * Unlike the icon getters, this and the other appInfo getters below assume appInfo is set
         * and throw when it is null.
         */
        @Override
        public String getAppName() {
            return appInfo.appName;
        }

        @Override
        public String getAppDescription() {
            return this.appInfo.description;
        }

        @Override
        public String getAppDeveloper() {
            return this.appInfo.developer;
        }

        @Override
        public float getRating() {
            return this.appInfo.rating;
        }

        @Override
        public long getReviews() {
            return this.appInfo.reviews;
        }

        @Override
        public String getCTA() {
            return this.cta;
        }

        @Override
        public String getLandingPage() {
            return this.appInfo.landingPage;
        }

        @Override
        public String getAppId() {
            return this.appInfo.appId;
        }

        @Override
        public String getAdId() {
            return this.appInfo.adId;
        }

        @Override
        public String getTrackingUrl() {
            return this.trackingUrl;
        }

        @Override
        public String getPlacementId() {
            return this.placementId;
        }

        @Override
        public String getImpressionId() {
            return this.impressionId;
        }

        @Override
        public String getPrivacyPolicyUrl() {
            String privacyPolicyUrl = null;
            if (privacyPolicy != null) {
                privacyPolicyUrl = privacyPolicy.url;
            }
            return privacyPolicyUrl;
        }

        @Override
        public String getPrivacyPolicyFilePath() {
            String filePath = null;
            if (privacyPolicy != null) {
                filePath = privacyPolicy.filePath;
            }
            return filePath;
        }

        @Override
        public String getPrivacyPolicyImageUrl() {
            String imageUrl = null;
            if (privacyPolicy != null) {
                imageUrl = privacyPolicy.image;
            }
            return imageUrl;
        }

        /**
         * Stricter than isComplete: it also needs a non-empty app id.
         */
        @Override
        public boolean hasData() {
            return appInfo != null
                    && !TextUtils.isEmpty(impressionId)
                    && !TextUtils.isEmpty(getAdId())
                    && !TextUtils.isEmpty(getAppId());
        }
    }

    /**
     * One image or video asset; filePath is not read from JSON and stays null until assigned.
     */
    static class Creative {

        String id;
        String url;
        int width;
        int height;
        String type;
        String filePath;

        /**
         * Only a null object gives null; missing numbers read as 0 and missing strings as empty.
         */
        private static Creative parse(JSONObject json) {
            Creative creative = null;
            if (json != null) {
                try {
                    creative = new Creative();
                    creative.id = json.optString("id");
                    creative.url = json.optString("url");
                    creative.width = json.optInt("width");
                    creative.height = json.optInt("height");
                    creative.type = json.optString("type");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return creative;
        }

        /**
         * filePath is included, so an assigned path reaches the payload; a null field drops its
         * key.
         */
        private JSONObject toJson() throws Throwable {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("id", id);
            jsonObject.put("url", url);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            jsonObject.put("type", type);
            jsonObject.put("filePath", filePath);

            return jsonObject;
        }
    }

    static final class AppInfo {

        String appId;
        String adId;
        String appName;
        String landingPage;
        String developer;
        String description;
        String icon;
        String iconFilePath;
        long reviews;
        float rating;
        List<String> categories;

        /**
         * The JSON keys appDeveloper, appDescription and appIcon fill the shorter field names;
         * iconFilePath is not read here.
         */
        private static AppInfo parse(JSONObject json) {
            AppInfo info = null;
            if (json != null) {
                try {
                    info = new AppInfo();
                    info.adId = json.optString("adId");
                    info.appName = json.optString("appName");
                    info.appId = json.optString("appId");
                    info.landingPage = json.optString("landingPage");
                    // A missing rating reads as 0, since BigDecimal.valueOf(NaN) would throw. A
                    // rating of 4.5 becomes 4.5f.
                    info.rating = BigDecimal.valueOf(json.optDouble("rating", 0)).floatValue();
                    info.reviews = json.optLong("reviews");
                    info.developer = json.optString("appDeveloper");
                    info.description = json.optString("appDescription");
                    info.icon = json.optString("appIcon");
                    JSONArray jsonArray = json.optJSONArray("categories");
                    info.categories = JsonUtils.toStringList(jsonArray);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return info;
        }

        private JSONObject toJson() throws Throwable {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("adId", adId);
            jsonObject.put("appName", appName);
            jsonObject.put("appId", appId);
            jsonObject.put("landingPage", landingPage);
            // The float widens to double here: 4.5f stays 4.5, but 4.1f is sent as
            // 4.099999904632568.
            jsonObject.put("rating", rating);
            jsonObject.put("reviews", reviews);

            jsonObject.put("appDeveloper", developer);
            jsonObject.put("appDescription", description);
            jsonObject.put("appIcon", icon);
            jsonObject.put("appIconFilePath", iconFilePath);

            jsonObject.put("categories", JsonUtils.toJsonArray(categories));

            return jsonObject;
        }

    }

    static final class PrivacyPolicy {

        String url;
        String image;
        String filePath;

        /**
         * Only url and image come from the reply; filePath is not read here.
         */
        private static PrivacyPolicy parse(JSONObject json) {
            PrivacyPolicy policy = null;
            if (json != null) {
                try {
                    policy = new PrivacyPolicy();
                    policy.url = json.optString("url");
                    policy.image = json.optString("image");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return policy;
        }

        private JSONObject toJson() throws Throwable {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("url", url);
            jsonObject.put("image", image);
            jsonObject.put("filePath", filePath);

            return jsonObject;
        }
    }

    static class NativeCampaignRequest extends BaseCampaignRequest {

        String creativeType;

        /**
         * creativeType is kept as given; it is matched case-insensitively only when parameters are
         * built.
         */
        NativeCampaignRequest(String connectionType, String placementId, Integer numOfCampaigns, String creativeType, List<String> cacheIdsList) {
            super(connectionType, placementId, numOfCampaigns, cacheIdsList);
            this.creativeType = creativeType;
        }

        /**
         * Adds "creativeType" to the base parameters only for image or video, in any case, sent
         * lower case. "all", empty or other values add nothing, so no filter is sent.
         */
        @Override
        UrlMap<String, Object> buildParams() {
            UrlMap<String, Object> map = super.buildParams();
            if (!TextUtils.isEmpty(creativeType)){
                if (creativeType.equalsIgnoreCase("image")){
                    map.put("creativeType", "image");
                }
                else if (creativeType.equalsIgnoreCase("video")){
                    map.put("creativeType", "video");
                }
            }
            return map;
        }
    }
}
