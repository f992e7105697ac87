/*
 * Parses the campaign endpoint's JSON into CampaignEntry objects keyed by their cache key, each
 * with its end cards. fromBuffer builds the response from an HTTP result, CampaignEntry.fromJson
 * fills one entry, and EndCard.parseEndCards pairs end-card URLs with their asset lists. Entries
 * also answer questions about themselves, such as reward mode and type, and locate or load the
 * HTML that the downloads left on disk. Parse failures are printed and yield null or a partly
 * filled object instead of an exception.
 */
package ly.persona.sdk;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ly.persona.sdk.model.AdUnitType;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.RewardMethod;
import ly.persona.sdk.model.Type;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.FileUtils;
import ly.persona.sdk.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

final class CampaignResponse extends ApiResponse {

    /**
     * Keyed by CampaignEntry.getCacheKey; stays null when the payload has no data array.
     */
    public SparseArray<CampaignEntry> entries;
    /**
     * Read from numOfCampaigns and 0 when that key is absent; it is not derived from the size of
     * entries.
     */
    public int totalCampaigns;

    /**
     * One end-card page URL together with the asset URLs that belong to that page.
     */
    static class EndCard {
        public String endUrl;
        public List<String> endAssets;

        public EndCard(String endUrl) {
            this.endUrl = endUrl;
        }

        /**
         * Returns null only for a null object; otherwise it returns a list, possibly empty. Asset
         * lists are matched to cards by position after empty URLs were skipped: with endUrl ["a",
         * "", "b"] and endAssets [[x], [y], [z]], card a gets [x] and card b gets [y]. If
         * endAssets has fewer arrays than there are cards, the exception is caught and the cards
         * are returned, the later ones without assets.
         */
        private static List<EndCard> parseEndCards(JSONObject jsonObject) {
            List<EndCard> endCards = null;
            try {
                if (jsonObject == null) return endCards;
                endCards = new ArrayList<>();
                if (jsonObject.has("endUrl") && !jsonObject.isNull("endUrl")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("endUrl");
                    List<String> endUrls = JsonUtils.toStringList(jsonArray);
                    if (CollectionUtils.isNotEmpty(endUrls)) {
                        for (String endUrl : endUrls) {
                            if (!TextUtils.isEmpty(endUrl)) {
                                endCards.add(new EndCard(endUrl));
                            }
                        }
                    }
                }

                if (jsonObject.has("endAssets") && !jsonObject.isNull("endAssets")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("endAssets");
                    for (int i = 0; i < endCards.size(); i++) {
                        EndCard endCard = endCards.get(i);
                        JSONArray array = jsonArray.getJSONArray(i);
                        endCard.endAssets = JsonUtils.toStringList(array);
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return endCards;
        }
    }

    /**
     * Flat copy of one campaign from the payload; its hash string drives both cache keys and
     * on-disk folder names.
     */
    static class CampaignEntry {
        public String impressionId;
        public String campaignId;
        public String hash;
        public String videoUrl;
        /**
         * DownloadManager.downloadVideoAndEndCards only downloads the first card in this list.
         */
        public List<EndCard> endCards;
        public String zippedUrl; // zipped playable url
        @Deprecated
        public String trackingUrl;
        public String preparedTrackingUrl;
        public String md5;
        public String type;
        public String tag; // playable root tag
        public String baseUrl; // playable base url
        public List<String> playableUrls; // playable files
        public String androidPackageId;
        public String rewardMethod;
        public String adUnitType;
        public int rewardAmount;
        public String customImage;
        public String orientation;
        /**
         * Set through setShowed; CampaignCache.isAllowed reads it to decide whether the current
         * entry has been used.
         */
        private boolean showed;
        private String htmlPath;
        /**
         * Boolean rather than boolean so that null can mean not computed yet; see isRewardedVideo.
         */
        private Boolean rewardedVideoCache;
        private Boolean rewardedVideoType;

        /**
         * optString and optInt return an empty string and 0 for missing keys, so absent fields
         * come back as "" rather than null. playableUrls stays null when its key is missing or
         * null. An exception midway is printed and the partly filled entry is returned, so callers
         * check it with isValid.
         */
        private static CampaignEntry fromJson(JSONObject json) {
            CampaignEntry entry = null;
            try {
                if (json == null) return entry;
                entry = new CampaignEntry();
                entry.impressionId = json.optString("impressionId");
                entry.campaignId = json.optString("campaignId");
                entry.hash = json.optString("hash");
                entry.videoUrl = json.optString("videoUrl");
                entry.zippedUrl = json.optString("zippedUrl");
                entry.trackingUrl = json.optString("trackingUrl");
                entry.preparedTrackingUrl = json.optString("preparedTrackingUrl");
                entry.md5 = json.optString("md5");
                entry.type = json.optString("type");
                entry.tag = json.optString("tag");
                entry.androidPackageId = json.optString("androidPackageId");
                entry.adUnitType = json.optString("adUnitType");
                entry.rewardAmount = json.optInt("rewardAmount");
                entry.rewardMethod = json.optString("rewardMethod");
                entry.baseUrl = json.optString("baseUrl");
                entry.customImage = json.optString("customImage");
                entry.orientation = json.optString("orientation");

                if (json.has("playableAssetsUrls") && !json.isNull("playableAssetsUrls")) {
                    JSONArray jsonArray = json.getJSONArray("playableAssetsUrls");
                    entry.playableUrls = JsonUtils.toStringList(jsonArray);
                }

                entry.endCards = EndCard.parseEndCards(json);

            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return entry;
        }

        /**
         * Entries with equal hash strings share a key, and so do different hashes whose hash codes
         * collide; both caches and the entries array treat such entries as one.
         */
        public int getCacheKey() {
            return hash.hashCode();
        }

        String getHash() {
            return hash;
        }

        /**
         * The hash is also the folder name under the campaigns and cache directories, so
         * DownloadManager and the two HTML methods below agree on where the files are.
         */
        String getFolderName() {
            return hash;
        }

        /**
         * Looks under the campaigns directory, where downloadEntry writes playables, while
         * loadHtml reads from the cache directory that downloadVideoAndEndCards fills.
         */
        String getHtmlPath() {
            File folder = new File(FileUtils.getCampaignsDir(), getFolderName());
            htmlPath = FileUtils.getIndexPath(folder);
            return htmlPath;
        }

        String loadHtml() {
            String html = null;
            try {
                File folder = new File(FileUtils.getCacheDir(), getFolderName());
                File file = FileUtils.getIndexFile(folder);
                html = FileUtils.readFile(file);
                // If reading or substitution throws, html keeps the last value assigned to it:
                // null, or the text without substitution.
                html = injectImpressionId(html, impressionId);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return html;
        }

        private String injectImpressionId(String html, String impressionId) {
            // Pattern.quote makes the braces literal, so every occurrence of the exact placeholder
            // is replaced.
            return html.replaceAll(Pattern.quote("{{impressionId}}"), impressionId);
        }

        public boolean isShowed() {
            return showed;
        }

        public void setShowed(boolean showed) {
            this.showed = showed;
        }

        final boolean isRewardedVideo() {

            // Computed once on the first call; a later change to adUnitType does not change the
            // answer.
            if (rewardedVideoCache == null) {
                rewardedVideoCache = false;
                if (!TextUtils.isEmpty(adUnitType)) {
                    rewardedVideoCache = adUnitType.equalsIgnoreCase(AdUnitType.REWARDED);
                }
            }
            return rewardedVideoCache;
        }

        public final boolean isRewardedOnClient() {
            // Not cached, unlike the two checks around it, so it always follows the current
            // rewardMethod.
            boolean isRewardedOnClientSide = false;
            if (!TextUtils.isEmpty(rewardMethod)) {
                isRewardedOnClientSide = rewardMethod.equalsIgnoreCase(RewardMethod.CLIENT);
            }
            return isRewardedOnClientSide;
        }

        final boolean isRewardedVideoType() {
            if (rewardedVideoType == null) {
                rewardedVideoType = false;
                if (!TextUtils.isEmpty(type)) {
                    rewardedVideoType = type.equalsIgnoreCase(Type.VIDEO);
                }
            }
            return rewardedVideoType;
        }

        final Impression toImpression() {
            return new Impression(impressionId, type, rewardMethod, adUnitType, rewardAmount);
        }

        public String getPreparedTrackingUrl() {
            return preparedTrackingUrl;
        }

        public String getAndroidPackageId() {
            return androidPackageId;
        }
    }


    /**
     * A null entry, or an empty type, impression id or hash, fails; fromJson can return entries
     * that fail this check.
     */
    public static boolean isValid(CampaignEntry entry) {
        return entry != null
                && !TextUtils.isEmpty(entry.type)
                && !TextUtils.isEmpty(entry.impressionId)
                && !TextUtils.isEmpty(entry.hash);
    }

    static CampaignResponse fromBuffer(RestClient.HttpResult buffer) {
        // A null result or an empty body yields null, as does any parse error below.
        if (buffer == null || TextUtils.isEmpty(buffer.getData())) return null;
        try {

            JSONObject json = new JSONObject(buffer.getData());
            CampaignResponse response = new CampaignResponse();
            response.code = buffer.getCode();
            response.parseJson(json);
            response.totalCampaigns = json.optInt("numOfCampaigns");
            if (json.has("data")) {
                JSONArray jsonArray = json.getJSONArray("data");
                response.entries = new SparseArray<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // A non-object element throws ClassCastException, which reaches the catch and
                    // drops the whole response rather than only that element.
                    JSONObject jObject = (JSONObject) jsonArray.get(i);
                    CampaignEntry entry = CampaignEntry.fromJson(jObject);
                    if (entry != null) {
                        // append replaces an entry already stored under the same key, so of two
                        // entries with equal hashes the later one is kept.
                        response.entries.append(entry.getCacheKey(), entry);
                    }
                }
            }

            return response;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }
}
