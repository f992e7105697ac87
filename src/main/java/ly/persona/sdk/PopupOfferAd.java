/*
 * Manages popup offers per placement id and drives each through two background stages before
 * PopupOfferActivity displays it. load() runs fetchPopupHtml() in a task tagged POPUP_OFFER plus
 * the placement id and reports start and result to the listener on the main thread. show() needs
 * that HTML, then in a task with the same tag requests an offer, downloads it against the HTML in
 * cachePopupOffer() and, on the main thread, launches the activity if the download succeeded. Both
 * stages share popupOffer, cachedHtml and the loading and loaded flags. Each stage sets loading
 * while it runs and the second resets loaded, so after show() isLoaded() reflects the offer
 * download rather than the HTML.
 */
package ly.persona.sdk;

import android.Manifest;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.AsyncUtils;

/**
 * Popup offer for one placement id, done in two stages. load() fetches the popup HTML into
 * cachedHtml; show() then fetches and caches the offer and starts the activity.
 */
public class PopupOfferAd extends BaseAdController<PopupOfferAd, AdListener> {

    public static final String TAG = "PopupOfferAd";

    /**
     * Set by cachePopupOffer() and setPopupOffer(), cleared at the start of either fetch and by
     * dispose(); the activity uses its impression id, HTML URL and tracking URL.
     */
    private PopupOffer popupOffer;

    /**
     * Popup HTML from fetchPopupHtml(); showAd() refuses to run while it is empty, and
     * cachePopupOffer() needs it to download an offer.
     */
    private String cachedHtml;

    /**
     * Registry keyed by placement id; a null id is stored under "".
     */
    private static final Map<String, PopupOfferAd> adsById = new ConcurrentHashMap<>();

    /**
     * Same double-checked creation as OfferWallAd.get: the map is read again under the class lock,
     * so concurrent first calls for one id share an instance.
     */
    public static PopupOfferAd get(@NonNull String placementId) {
        if (placementId == null) {
            placementId = "";
        }
        PopupOfferAd localInstance = adsById.get(placementId);
        if (localInstance == null) {
            synchronized (PopupOfferAd.class) {
                localInstance = adsById.get(placementId);
                if (localInstance == null) {
                    localInstance = new PopupOfferAd();
                    localInstance.setAdId(placementId);
                    adsById.put(placementId, localInstance);
                }
            }
        }
        return localInstance;
    }

    @VisibleForTesting
    protected PopupOfferAd() {
    }

    @Override
    @RequiresPermission(Manifest.permission.INTERNET)
    public void load() {
        // These checks run on the caller's thread and only the first failure is reported; a load
        // while another load or a show is in progress is refused, not queued.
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

        if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
            return;
        }
        // This placement's "POPUP_OFFER" tag is what dispose() cancels through AsyncUtils.cancel.
        AsyncUtils.execute(new AsyncUtils.Task("POPUP_OFFER" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    if (RestClient2.isNetworkConnected(Personaly.getContext())) {
                        // The token is checked again on the background thread because
                        // isInitialized() alone does not show that a token is held.
                        if (CampaignManager.getInstance().hasToken()) {
                            // Listener callbacks are posted to the main thread's queue; this one
                            // is posted before the fetch starts, so onAdStartLoading runs before
                            // onAdLoaded or onAdFailed.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AdListener adListener = getListener();
                                    if (adListener != null) {
                                        adListener.onAdStartLoading();
                                    }
                                }
                            });
                            // Blocks this background thread until its tries end.
                            fetchPopupHtml();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AdListener adListener = getListener();
                                    if (adListener != null) {
                                        // isLoaded() here is the flag set in fetchPopupHtml's
                                        // onFinish, true only when HTML was obtained.
                                        if (isLoaded()) {
                                            adListener.onAdLoaded();
                                        } else {
                                            adListener.onAdFailed(new RuntimeException(PersonaError.NO_ADVERTISE));
                                        }
                                    }
                                    // Loading is cleared here as well, after the listener has been
                                    // told.
                                    setLoading(false);
                                }
                            });
                        } else {
                            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                        }
                    } else {
                        onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                    }
                } catch (Throwable e) {
                    // Any error on the background thread is reported as ERROR_INTERNAL.
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", e));
                }
            }
        });
    }

    private void fetchPopupHtml() {
        // RetryableTask drives these hooks: onStart resets state, onAttempt downloads the HTML
        // while attempt() reports none is held yet, and onFinish turns the outcome into the loaded
        // flag; run is given a count of 3.
        new RetryableTask<String>() {
            @Override
            void onStart() {
                // Each fetch starts from scratch: any offer from an earlier show is dropped and
                // the ad is marked loading and not loaded.
                popupOffer = null;
                setLoading(true);
                setLoaded(false);
                cachedHtml = null;
            }

            @Override
            boolean attempt() {
                return TextUtils.isEmpty(cachedHtml);
            }

            @Override
            void onAttempt() {
                cachedHtml = DownloadManager.getRewardedPopupHtml();
            }

            @Override
            void onFinish() {
                setLoading(false);
                // Loaded means non-empty HTML, so a fetch that never got HTML leaves the ad not
                // loaded and load() reports NO_ADVERTISE.
                setLoaded(!TextUtils.isEmpty(cachedHtml));
            }
        }.run(3);
    }

    /**
     * Synchronized per instance. It repeats load()'s checks and also requires cachedHtml, so show()
     * before a successful load() fails with code 4.
     */
    private synchronized void showAd() {
        // The lock covers only these checks and the task submission; the task body runs later on
        // another thread, outside it.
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

        if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
            return;
        }
        if (TextUtils.isEmpty(cachedHtml)) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.USE_LOAD_AD));
            return;
        }
        AsyncUtils.execute(new AsyncUtils.Task("POPUP_OFFER" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    if (RestClient2.isNetworkConnected(Personaly.getContext())) {
                        if (CampaignManager.getInstance().hasToken()) {
                            // Runs the offer download to completion on this thread before the
                            // result is posted, so the main-thread check below sees its final
                            // loaded flag.
                            cachePopupOffer();
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isLoaded()) {
                                        // launchActivity() repeats the network, id, showing and
                                        // readiness checks on the main thread before starting the
                                        // activity.
                                        launchActivity();
                                    } else {
                                        AdListener adListener = getListener();
                                        if (adListener != null) {
                                            adListener.onAdFailed(new RuntimeException(PersonaError.NO_ADVERTISE));
                                        }
                                    }
                                }
                            });
                        } else {
                            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                        }
                    } else {
                        onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                    }
                } catch (Throwable e) {
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", e));
                }
            }
        });
    }

    private void cachePopupOffer() {
        new RetryableTask<PopupOffer>() {
            @Override
            void onStart() {
                // cachedHtml is kept, since every try needs it; only the offer and the flags are
                // reset.
                popupOffer = null;
                setLoading(true);
                setLoaded(false);
            }

            @Override
            boolean attempt() {
                // finished is set only by a download, so an offer that fails to download leads to
                // a fresh offer request on the next try.
                return popupOffer == null || !finished;
            }

            @Override
            void onAttempt() {
                popupOffer = CampaignManager.getInstance().restClient.requestPopupOffers(getAdId());
                // Without cached HTML or an offer no download is tried and finished keeps its
                // value.
                if (cachedHtml != null && popupOffer != null) {
                    logTest("Got Popup Offers");
                    logTest("Try to cache Popup Offers");
                    finished = DownloadManager.downloadPopupOffer(cachedHtml, popupOffer);
                }
            }

            @Override
            void onFinish() {
                // Loaded now means the offer was downloaded, replacing the HTML-based meaning left
                // by load().
                setLoaded(finished);
                setLoading(false);
                logTest(isLoaded() ? "Popup Offers caching is finished" : "Popup Offers caching failed");
            }
        }.run(3);
    }

    @Override
    String getImpressionId() {
        String impressionId = null;
        if (popupOffer != null) {
            impressionId = popupOffer.impressionId;
        }
        return impressionId;
    }

    @Override
    protected void justRewardUser() {

    }

    @Override
    String getHtml() {
        String url = null;
        if (PopupOffer.isCached(popupOffer)) {
            url = popupOffer.offer.getHtmlUrl();
        }
        return url;
    }

    /**
     * Null unless the offer is cached; PopupOfferActivity loads this URL on a click.
     */
    String getTrackingUrl() {
        String url = null;
        if (PopupOffer.isCached(popupOffer)) {
            url = popupOffer.trackingUrl;
        }
        return url;
    }

    @VisibleForTesting
    protected PopupOffer getPopupOffer() {
        return popupOffer;
    }

    @VisibleForTesting
    protected void setPopupOffer(PopupOffer popupOffer) {
        this.popupOffer = popupOffer;
    }

    @Override
    public boolean isReady() {
        // popupOffer.offer.getHtmlUrl() is reached only after PopupOffer.isCached(popupOffer) has
        // passed.
        return Personaly.isInitialized()
                && isLoaded()
                && !isLoading()
                && PopupOffer.isCached(popupOffer)
                && !TextUtils.isEmpty(getAdId())
                && !TextUtils.isEmpty(popupOffer.offer.getHtmlUrl());
    }

    @Override
    public void show() {
        showAd();
    }

    private void launchActivity() {
        // Runs on the main thread after caching; with no network at this point the cached offer is
        // not shown and NO_NETWORK is reported.
        if (!RestClient2.isNetworkConnected(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            return;
        }
        if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.AD_IS_SHOWING));
            return;
        }

        if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
            return;
        }

        Intent intent = new Intent(Personaly.getContext(), PopupOfferActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PopupOfferActivity reads this placement id to find the same registered instance.
        intent.putExtra(PopupOfferAd.TAG, getAdId());
        logTest("Starting popup offers activity");
        Personaly.getContext().startActivity(intent);
    }

    @Override
    protected void dispose() {
        try {
            logTest("Clear Popup Offers cache");
            // This placement's running POPUP_OFFER tasks are cancelled before the fields are
            // cleared.
            AsyncUtils.cancel("POPUP_OFFER" + getAdId(), true);
            // The base class is disposed before this class's cached offer and HTML are cleared, so
            // show() then needs a new load().
            super.dispose();
            popupOffer = null;
            cachedHtml = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void dispose(@NonNull String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        PopupOfferAd ad = adsById.get(placementId);
        // A loading or showing ad stays registered; otherwise it is disposed and removed, so the
        // next get() for that id builds a fresh instance.
        if (ad != null && !ad.isLoading() && !ad.isShowing()) {
            ad.dispose();
            adsById.remove(placementId);
            PersonaLog.info(TAG, "disposed");
        }
    }
}
