/*
 * Keeps one campaign controller per placement id. It loads one to three campaigns into its
 * CampaignCache, downloading video or playable assets, and then opens the video or playable screen
 * for the cache's current entry. load marks the controller as loading and hands off to a worker,
 * which posts the start callback, caches the campaigns with retries and posts the result. The
 * current entry drives the HTML, tracking URL, video URI, store id and reward checks, and it is
 * removed when the ad screen finishes. A failed caching run starts CampaignAlarmReceiver's hourly
 * retry alarm. dispose cancels the named background tasks and clears the cache.
 */
package ly.persona.sdk;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.CanViewCallback;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.model.Type;
import ly.persona.sdk.util.AsyncUtils;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.FileUtils;

/**
 * Campaign Ads require a Placement to be created.
 */
public class CampaignAd extends BaseAdController<CampaignAd, AdListener> {

    static final String TAG = "CampaignAd";

    /**
     * Placement id to controller; a null id is stored under "", just as in AppWallAd.
     */
    private static final Map<String, CampaignAd> adCache = new ConcurrentHashMap<>();

    public static CampaignAd get(@NonNull final String placementId) {
        String key = placementId != null ? placementId : "";
        CampaignAd instance = adCache.get(key);
        if (instance == null) {
            // The second lookup under the class lock stops two threads from creating separate
            // instances for one id.
            synchronized (CampaignAd.class) {
                instance = adCache.get(key);
                if (instance == null) {
                    instance = new CampaignAd();
                    instance.setAdId(key);
                    adCache.put(key, instance);
                }
            }
        }
        return instance;
    }

    @VisibleForTesting
    protected CampaignAd() {
    }

    /**
     * Campaign Cache
     */
    @VisibleForTesting
    protected final CampaignCache CACHE = new CampaignCache();

    /**
     * Load one ad in the background asynchronously
     */
    @Override
    public void load() {
        // Loads a single campaign; CampaignAlarmReceiver's pre-cache loop and postOnStartPerformed
        // also load one at a time.
        load(1);
    }

    /**
     * Loads the configured {@code numAdResponses} of ads in the background asynchronously
     *
     * @param numAdResponses number of ads to load
     */
    @SuppressWarnings("WeakerAccess")
    @RequiresPermission(Manifest.permission.INTERNET)
    @VisibleForTesting
    protected void load(final int numAdResponses) {
        // The count is checked first, for example load(0) or load(4) fails with ERROR_INIT even
        // when the SDK is not initialised.
        if (numAdResponses < 1 || numAdResponses > 3) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, "numOfCampaigns should be: 0 < numOfCampaigns <= 3"));
            return;
        }
        if (!Personaly.isInitialized()) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            return;
        }
        if (isLoading()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_LOADING));
            return;
        }
        // more campaigns can be loaded only after a cached one is shown
        if (!CACHE.isAllowed()) {
            onFailed(PersonaError.create(ErrorType.WARNING_AD_LOADED, PersonaError.AD_IS_NOT_SHOWING));
            return;
        }

        // Marked as loading before the worker starts, so a second load() right after this one
        // is refused by the check above.
        setLoading(true);
        // run the network call in a different thread
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (RestClient2.isNetworkConnected(Personaly.getContext())) {
                        if (!CampaignManager.getInstance().hasToken()) {
                            setLoading(false);
                            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                            return;
                        }

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // notify client that the ad is loading
                                AdListener adListener = getListener();
                                if (adListener != null) {
                                    adListener.onAdStartLoading();
                                }
                            }
                        });

                        // loading the campaign
                        loadCampaigns(numAdResponses);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // notify client that the ad is loaded
                                AdListener adListener = getListener();
                                if (adListener != null) {
                                    // isLoaded holds the caching result that loadCampaigns'
                                    // onFinish set.
                                    if (isLoaded()) {
                                        adListener.onAdLoaded();
                                    } else {
                                        adListener.onAdFailed(new RuntimeException(PersonaError.NO_ADVERTISE));
                                    }
                                }
                            }
                        });
                    } else {
                        setLoading(false);
                        // Marked as not loaded as well, so isLoaded reads false after this
                        // failure.
                        setLoaded(false);
                        onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                    }
                } catch (Throwable e) {
                    setLoading(false);
                    setLoaded(false);
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", e));
                }
            }
        });
    }

    private void loadCampaigns(final int numAdResponses) {
        // onStart sets loading and clears finished, and attempt() keeps asking for another try
        // while caching is not finished.
        new RetryableTask<CampaignResponse>() {
            @Override
            void onStart() {
                setLoading(true);
                finished = false;
            }

            @Override
            boolean attempt() {
                return !finished;
            }

            @Override
            void onAttempt() {
                // A response kept by setBuffer is reused on a later attempt, so a retry goes on
                // caching the same campaigns instead of requesting new ones.
                CampaignResponse response = getBuffer();
                if (response == null) {
                    // Sends the ids already held in the cache along with the requested count.
                    response = CampaignManager.getInstance().restClient.requestCampaigns(getAdId(), numAdResponses, CACHE.getCampaignIds());
                    if (response == null) {
                        // A null response leaves finished false, so another attempt may follow.
                        return;
                    }
                    setBuffer(response);
                }
                if (CollectionUtils.isNotEmpty(response.entries)) {
                    logTest("Got Campaign entity");
                    // Stops at the first entry that fails to cache. With three entries, if the
                    // second download fails, the next attempt reuses the buffer, finds the first
                    // in the local cache at once and retries the second. An empty entry list
                    // leaves finished false, so the run ends as not loaded.
                    for (int index = 0, end = response.entries.size(); index < end; index++) {
                        CampaignResponse.CampaignEntry entry = response.entries.valueAt(index);
                        logTest(entry.isRewardedVideoType() ? "Try to cache campaign video" : "Try to cache campaign playable html");
                        finished = addEntry(entry);
                        if (!finished) {
                            return;
                        }
                    }
                }
            }

            @Override
            void onFinish() {
                setLoading(false);
                // The controller is loaded only if every entry of the response was cached.
                setLoaded(finished);
                logTest(isLoaded() ? "Campaign caching is finished" : "Campaign caching failed");
                // The retry alarm is requested only when caching failed; startTimer does nothing
                // for false.
                CampaignAlarmReceiver.startTimer(!finished);
            }
        }.run(3);
    }

    /**
     * Adds campaign to the local cache of campaigns
     *
     * @param entry Campaign instance
     * @return true if campaign is in the local cache
     */
    @VisibleForTesting
    protected boolean addEntry(CampaignResponse.CampaignEntry entry) {
        // Invalid entries return false. An entry already in the local cache returns true. One in
        // the global cache is copied into the local cache with no download. Otherwise the assets
        // are downloaded by type, and an unknown type returns false.
        boolean success = false;
        if (CampaignResponse.isValid(entry)) {
            success = CACHE.isInLocalCache(entry);
            if (!success) {
                if (CACHE.isInGlobalCache(entry)) {
                    CACHE.addToLocalCache(entry);
                    success = true;
                } else {
                    switch (entry.type) {
                        case Type.VIDEO:
                            success = downloadVideo(entry);
                            break;
                        case Type.PLAYABLE:
                            success = downloadPlayable(entry);
                            break;
                    }
                    if (success) {
                        // Only a download that succeeded adds the entry to both caches, so a
                        // partial download is never cached.
                        CACHE.addToGlobalCache(entry);
                        CACHE.addToLocalCache(entry);
                    }
                }
            }
        }
        return success;
    }

    /**
     * download playable campaign.
     * override method for unit tests
     *
     * @param entry the campaign instance for caching
     * @return true if all data was downloaded successfully
     */
    @VisibleForTesting
    protected boolean downloadPlayable(CampaignResponse.CampaignEntry entry) {
        return DownloadManager.downloadEntry(entry);
    }

    /**
     * download video and end cards campaign.
     * override method for unit tests
     *
     * @param entry the campaign instance for caching
     * @return true if all data was downloaded successfully
     */
    @VisibleForTesting
    protected boolean downloadVideo(CampaignResponse.CampaignEntry entry) {
        return DownloadManager.downloadVideoAndEndCards(entry);
    }

    @Override
    String getImpressionId() {
        // Reads the impression id of the cache's current entry, or null when there is none.
        return CACHE.getCurrentEntry() == null ? null : CACHE.getCurrentEntry().impressionId;
    }

    @Override
    protected void justRewardUser() {
        // Only a rewarded video entry marked as rewarded on the client fires onAdRewarded; any
        // other entry, or none, does nothing.
        if (CACHE.getCurrentEntry() != null && CACHE.getCurrentEntry().isRewardedVideo() && CACHE.getCurrentEntry().isRewardedOnClient()) {
            Impression impression = CACHE.getCurrentEntry().toImpression();
            logTest("User rewarded: " + impression.toString());
            // notify client that the ad is rewarded
            AdListener adListener = getListener();
            if (adListener != null) {
                adListener.onAdRewarded(impression);
            }
        }
    }

    /**
     * Checks whether the user can view an ad at the moment.
     *
     * @param callback receives the result on the main thread
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void canView(final CanViewCallback callback) {
        // A null callback starts nothing. On no network or an error, onFailed is called and the
        // callback is not.
        if (callback != null) {
            // Runs as the "CAN_VIEW" task, which dispose cancels by that name.
            AsyncUtils.execute(new AsyncUtils.Task("CAN_VIEW", 0, "") {
                @Override
                public void run() {
                    try {
                        if (RestClient2.isNetworkConnected(Personaly.getContext())) {
                            final boolean canView = CampaignManager.getInstance().restClient.checkCanView(getAdId());
                            PersonaLog.debug("canView: " + canView);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.canView(canView);
                                }
                            });
                        } else {
                            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                        }
                    } catch (Throwable e) {
                        onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
                    }
                }
            });
        }
    }

    @Override
    String getHtml() {
        String html = null;
        if (isReady()) {
            final CampaignResponse.CampaignEntry entry = CACHE.getCurrentEntry();
            // A rewarded video entry returns its loaded HTML text, and any other type returns the
            // path to its cached HTML; isReady guarantees a current entry.
            html = entry.isRewardedVideoType() ? entry.loadHtml() : entry.getHtmlPath();
        }
        return html;
    }

    String getTrackingUrl() {
        String value = null;
        if (isReady()) {
            value = CACHE.getCurrentEntry().getPreparedTrackingUrl();
        }
        return value;
    }

    String getAndroidAppId() {
        return isReady() ? CACHE.getCurrentEntry().getAndroidPackageId() : null;
    }

    boolean isVideo() {
        return CACHE.getCurrentEntry() != null && CACHE.getCurrentEntry().isRewardedVideoType();
    }

    Uri getVideoUri() {
        Uri uri = null;
        // The entry's hash names the cached video file; the URI stays null when not ready or when
        // there is no hash.
        String hashValue = CACHE.getCurrentEntry() == null ? null : CACHE.getCurrentEntry().getHash();
        if (isReady() && !TextUtils.isEmpty(hashValue)) {
            uri = FileUtils.getFileUri(hashValue);
        }
        return uri;
    }

    boolean isRewarded() {
        return CACHE.getCurrentEntry() != null && CACHE.getCurrentEntry().isRewardedVideo();
    }

    boolean isInterstitial() {
        // Also true when there is no current entry, for example with an empty cache isRewarded is
        // false, so this returns true.
        return !isRewarded();
    }

    private Class getActivityClass() {
        // Video entries open CampaignVideoActivity, and everything else opens
        // CampaignPlayableActivity.
        return isVideo() ? CampaignVideoActivity.class : CampaignPlayableActivity.class;
    }

    @Override
    void setShowing(boolean showing) {
        super.setShowing(showing);
        CampaignResponse.CampaignEntry entry = CACHE.getCurrentEntry();
        // Showing marks the current entry as shown; turning showing off leaves that mark in place.
        if (showing && entry != null) {
            entry.setShowed(true);
        }
    }

    @Override
    void postOnStartPerformed() {
        if (CampaignCache.isCacheEnabled()) {
            // After a show starts, one campaign is loaded to refill the cache when caching is
            // enabled.
            load(1);
        }
    }

    /**
     * This method is invoked when the activity is finished
     */
    @Override
    protected void onActivityFinished() {
        // Dropping the shown entry makes the next cached one current, or leaves none.
        CACHE.removeCurrentEntry();
    }

    /**
     * Returns {@code true} if ad is loaded and {@code false} otherwise
     *
     * @return {@code true} if ad is loaded and {@code false} otherwise
     */
    @Override
    public boolean isReady() {
        // Readiness depends only on initialisation, a current entry and a non-empty id, not on the
        // loading flag.
        return Personaly.isInitialized() && CACHE.getCurrentEntry() != null && !TextUtils.isEmpty(getAdId());
    }

    @Override
    public void show() {
        if (!RestClient2.isNetworkConnected(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            return;
        }
        // The checks run in this order; the loading check comes after readiness, so an ad that is
        // ready is still refused while a load is running.
        if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
            return;
        }
        if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
            return;
        }
        if (isLoading()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_LOADING));
            return;
        }

        Intent intent = new Intent(Personaly.getContext(), getActivityClass());
        // Started from the SDK's stored context rather than from an activity, so
        // FLAG_ACTIVITY_NEW_TASK is set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(TAG, getAdId());

        String orientation = this.CACHE.getCurrentEntry().orientation;
        if (!TextUtils.isEmpty(orientation)) {
            // The "ort" extra is added only when the entry names an orientation.
            intent.putExtra("ort", orientation);
        }

        logTest("Starting Campaign activity");
        Personaly.getContext().startActivity(intent);
    }

    @Override
    protected void dispose() {
        try {
            logTest("Clear Campaign CACHE");
            // Cancels each named background task this controller may have queued before clearing
            // the cache; failures are printed and not passed on.
            AsyncUtils.cancel("CAMPAIGNS", true);
            AsyncUtils.cancel("IMPRESSIONS_FINISHED", true);
            AsyncUtils.cancel("IMPRESSIONS_STARTED", true);
            AsyncUtils.cancel("IMPRESSIONS_CLICK", true);
            AsyncUtils.cancel("CAN_VIEW", true);
            AsyncUtils.cancel("CAN_REWARD", true);

            super.dispose();
            CACHE.clearAll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void dispose(@NonNull final String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }

        // The retry alarm is cancelled even when no instance exists or the instance is kept.
        CampaignAlarmReceiver.cancelTimer();

        CampaignAd instance = adCache.get(placementId);
        // An instance that is loading or showing stays in the map and in use; only an idle one is
        // disposed and removed.
        if (instance != null && !instance.isLoading() && !instance.isShowing()) {
            instance.dispose();
            adCache.remove(placementId);
            PersonaLog.info(TAG, "disposed");
        }
    }

}
