/*
 * Keeps one NativeAd per placement id and carries its native ads from request to screen. load()
 * checks its arguments and SDK state on the caller's thread. A background worker then runs
 * fetchNative's retrying task, which stores a response with entries in mNative, and posts listener
 * callbacks to the main thread. populateNativeAdLayout fills a NativeAdLayout from one fetched
 * entry, first downloading that entry's files when they are not pre-cached. It wires the
 * call-to-action to openGooglePlayById, which starts NativeAdActivity only once isReady() sees a
 * held response.
 */
package ly.persona.sdk;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.NativeAdConfig;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.AppUtils;
import ly.persona.sdk.util.AsyncUtils;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.ImageViewUtils;

/**
 * The {NativeAd} class is responsible for communication with SDK and {@link NativeAdListener}
 * Usage:
 * 1 - create instance of NativeAd
 * 2 - assign a listener
 * 3 - wait until listener returns an ad to be shown
 * <pre>
 *     {@code
 *     NativeAd ad = NativeAd.get("adId");
 *     ad.setListener(new NativeAdListener() {
 *     ......
 *     })
 *     ad.load();
 *     }
 * </pre>
 */
@SuppressWarnings("unused")
public class NativeAd extends BaseAdController<NativeAd, NativeAdListener> {

    static final String TAG = "NativeAd";
    /**
     * Registry shared by get() and dispose(String). It is a concurrent map, so reads need no lock,
     * while creating a new instance is guarded separately in get().
     */
    private static final Map<String, NativeAd> adInstances = new ConcurrentHashMap<>();
    /**
     * Sent with every native request. setCreativeType only replaces it with "all", "image" or
     * "video", in any letter case.
     */
    private String creativeType = "all";
    /**
     * Null until set. The first load() sets it to true only when exactly one campaign is asked
     * for, and it keeps any value set earlier through setPreCaching. fetchNative unboxes it, so it
     * must be non-null by the time a fetch runs.
     */
    private Boolean preCaching;
    /**
     * Last response that had at least one entry. It is cleared at the start of every fetch and by
     * dispose, and isReady, getNativeDataSet and getNative all read it.
     */
    @VisibleForTesting
    protected NativeResponse mNative;

    /**
     * Double-checked creation: the unlocked read serves the common case, and the second read under
     * the class lock stops two threads from each creating and registering an instance for the same
     * id. A null id is mapped to the empty string, so all such calls share one instance, and
     * load() on it fails its placement id check.
     */
    public static NativeAd get(@NonNull String placementId) {
        if (placementId == null) {
            placementId = "";
        }
        NativeAd localInstance = adInstances.get(placementId);
        if (localInstance == null) {
            synchronized (NativeAd.class) {
                localInstance = adInstances.get(placementId);
                if (localInstance == null) {
                    localInstance = new NativeAd();
                    localInstance.setAdId(placementId);
                    adInstances.put(placementId, localInstance);
                }
            }
        }
        return localInstance;
    }

    @VisibleForTesting
    protected NativeAd() {

    }

    @Override
    public void load() {
        // Asks for a single campaign, which also turns pre-caching on if it was never set.
        load(1);
    }

    /**
     * Load ad for current ad id
     *
     * @param numOfCampaigns the number of ads which should be cached
     */
    @RequiresPermission(Manifest.permission.INTERNET)
    public void load(final int numOfCampaigns) {
        // This is decided from the raw argument before the range checks. For example, load(0) sets
        // pre-caching to false and then still fetches one campaign.
        if (preCaching == null) {
            preCaching = numOfCampaigns == 1;
        }

        int number = numOfCampaigns;

        // Out-of-range counts are reported through onFailed but not rejected. For example, 0
        // becomes 1 and 7 becomes 5, and the load goes on to the checks below.
        if (number < 1) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, "numOfCampaigns should be > 0"));
            number = 1;
        }

        if (number > 5) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, "numOfCampaigns should be <= 5"));
            number = 5;
        }

        // Unlike the range checks, the init and placement id checks end the load with loading
        // never set.
        if (!Personaly.isInitialized()) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            return;
        }

        // prevent parallel loading
        if (isLoading()) {
            // SDK is already loading
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_LOADING));
            return;
        }

        final int fNumber = number;
        // Marked as loading before the worker starts, so a second load() right after this one
        // is refused by the check above.
        setLoading(true);
        // The network check and the fetch run off the caller's thread, so load() returns at once.
        // Every listener callback below is posted to the main looper.
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (RestClient2.isNetworkConnected(Personaly.getContext())) {
                        CampaignManager manager = CampaignManager.getInstance();

                        // The loading flag is cleared here because fetchNative, whose onFinish
                        // clears it otherwise, is never reached on this path.
                        if (!manager.hasToken()) {
                            setLoading(false);
                            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                            return;
                        }

                        final Handler handler = new Handler(Looper.getMainLooper());

                        // The start callback is posted before the fetch begins, so it is queued on
                        // the main thread ahead of the result callback posted afterwards.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NativeAdListener adListener = getListener();
                                if (adListener != null) {
                                    adListener.onAdStartLoading();
                                }
                            }
                        });

                        // The result post below reads isLoaded(), which fetchNative's onFinish
                        // sets from whether a response with entries was taken.
                        fetchNative(fNumber);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                NativeAdListener adListener = getListener();
                                if (adListener != null) {
                                    // A fetch that got no entries reaches the listener as
                                    // onAdFailed with a RuntimeException rather than through
                                    // onFailed.
                                    if (isLoaded()) {
                                        adListener.onAdLoaded();
                                        adListener.onNativeDataSetLoaded(getNativeDataSet());
                                    } else {
                                        adListener.onAdFailed(new RuntimeException(PersonaError.NO_ADVERTISE));
                                    }
                                }
                            }
                        });
                    } else {
                        // Without a network both flags are reset, so isReady's response check and
                        // a later load() start from a clean state.
                        setLoading(false);
                        setLoaded(false);
                        onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                    }
                } catch (Throwable e) {
                    // Any throwable from the worker resets both flags, so the next load() is not
                    // refused as busy.
                    setLoading(false);
                    setLoaded(false);
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", e));
                }
            }
        });
    }

    /**
     * The task clears mNative and marks loading in onStart. It sets loaded from "finished" in
     * onFinish, so isLoaded() is true only when a response with entries arrived.
     */
    private void fetchNative(final int numOfCampaigns) {
        new RetryableTask<NativeResponse>() {
            @Override
            void onStart() {
                setLoading(true);
                finished = false;
                // Clearing mNative first makes isReady() false for the whole fetch, so
                // openGooglePlayById refuses while a new response is still loading.
                mNative = null;
            }

            @Override
            boolean attempt() {
                // Another attempt is wanted only while no response with entries has been taken.
                return !finished;
            }

            @Override
            void onAttempt() {
                // A buffered response is reused before any new network request is made. A null
                // reply leaves "finished" false, so the next attempt requests again.
                NativeResponse response = getBuffer();
                if (response == null) {
                    response = CampaignManager.getInstance().restClient.requestNative(
                            getAdId(),
                            numOfCampaigns,
                            creativeType,
                            new ArrayList<String>()
                    );

                    if (response == null) {
                        return;
                    }

                    // The response is buffered before its entries are checked, so a response with
                    // no entries is buffered too, and "finished" stays false for it.
                    setBuffer(response);
                }

                // An empty or missing entry list leaves mNative null and "finished" false.
                if (CollectionUtils.isNotEmpty(response.entries)) {
                    mNative = response;

                    logTest("Got Native entity");

                    for (final NativeResponse.NativeEntry entry : response.entries) {
                        // With pre-caching on, every entry's files are downloaded here on the
                        // worker thread, before load reports success.
                        if (preCaching) {
                            logTest("Try to cache native ad");
                            DownloadManager.downloadNativeEntry(entry);
                        }

                        // Stamping the placement id lets populateNativeAdLayout find this same
                        // instance again through get() from the entry alone.
                        entry.placementId = getAdId();
                    }
                    // entity is downloaded completely
                    finished = true;
                }
            }

            @Override
            void onFinish() {
                // Loading is cleared whether or not entries arrived, so a failed fetch does not
                // block the next load().
                setLoading(false);
                setLoaded(finished);

                // This status is logged after onFinish has set loaded from "finished".
                logTest(isLoaded() ? "Native caching is finished" : "Native caching failed");
            }
        }.run(3);
    }

    /**
     * Specify creative type: video, image or all
     *
     * @param creativeType String - "all", "video", "image"
     * @return the instance of the ad
     */
    public NativeAd setCreativeType(String creativeType) {
        // Null, empty or unknown values are ignored and the previous type is kept. An accepted
        // value keeps the caller's letter case, so "VIDEO" is stored as "VIDEO".
        if (!TextUtils.isEmpty(creativeType)) {
            if (
                    creativeType.equalsIgnoreCase("all")
                            || creativeType.equalsIgnoreCase("image")
                            || creativeType.equalsIgnoreCase("video")
                    ) {
                this.creativeType = creativeType;
            }
        }
        return this;
    }

    /**
     * Sets whether the ad should be cached when loaded
     *
     * @param preCaching Boolean - true - the ad will be cached
     * @return the instance of the ad
     */
    public NativeAd setPreCaching(Boolean preCaching) {
        this.preCaching = preCaching;
        return this;
    }

    /**
     * Returns whether the ad should be cached when loaded
     *
     * @return boolean - true - the ad will be cached
     */
    public boolean isPreCaching() {
        // An unset flag counts as false here, although the first load() may still turn it on.
        if (preCaching == null) {
            return false;
        }
        return preCaching;
    }

    /**
     * Returns @NativeDataSet containing set of all fetched native ads.
     * It could be possible that only one ad will be received.
     *
     * @return @NativeDataSet object
     */
    public final List<NativeDataSet> getNativeDataSet() {
        // mNative is read once into a local, so a fetch clearing it cannot null it between the
        // check and the copy. A new list is returned every time, and it is empty when nothing is
        // loaded.
        final NativeResponse response = mNative;
        final List<NativeDataSet> dataSet = new ArrayList<>();
        if (response != null && CollectionUtils.isNotEmpty(response.entries)) {
            dataSet.addAll(response.entries);
        }
        return dataSet;
    }

    /**
     * Return readiness status of the ad to be shown
     *
     * @return - true - ad is loaded
     */
    @Override
    public boolean isReady() {
        // Readiness only needs a held response. It does not look at whether its entries were
        // already used.
        return Personaly.isInitialized() && !TextUtils.isEmpty(getAdId()) && mNative != null;
    }

    /**
     * Assign a listener
     *
     * @param listener - the object which implements NativeAdListener interface
     * @return instance
     */
    @Override
    public NativeAd setListener(NativeAdListener listener) {
        return super.setListener(listener);
    }

    @Override
    protected void show() {
        
    }

    @Override
    public void reportImpressionStarted(String impressionId) {
        super.reportImpressionStarted(impressionId);
    }

    @Override
    public void reportAdClicked(String impressionId) {
        super.reportAdClicked(impressionId);
    }

    @Override
    public void reportImpressionFinished(String impressionId) {
        super.reportImpressionFinished(impressionId);
    }

    /**
     * Open the store page of the given {@link NativeDataSet} through its tracking url
     * @param dataSet {@link NativeDataSet}
     */
    public void openGooglePlayById(final NativeDataSet dataSet) {
        // The app id and tracking url come from the entry itself. A null dataSet throws here
        // before any check runs.
        openGooglePlayById(dataSet.getAppId(), dataSet.getTrackingUrl());
    }

    /**
     * Open the store page of the given app through the tracking url in {@link NativeAdActivity}.
     */
    public void openGooglePlayById(@NonNull String appId, @NonNull String trackingUrl) {
        // The checks run in this order: network, placement id, showing state, then readiness. The
        // first one that fails reports through onFailed, and no activity starts.
        if (!RestClient2.isNetworkConnected(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
            return;
        }

        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            return;
        }

        // prevent parallel showing for the ad
        if (isShowing()) {
            // SDK is already showing now
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
            return;
        }

        if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
            return;
        }

        Intent intent = new Intent(Personaly.getContext(), NativeAdActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed when an activity is started from a context that is not
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NativeAdActivity reads these three extras under the same keys in its onCreate.
        intent.putExtra("placementId", getAdId());

        intent.putExtra("appId", appId);
        intent.putExtra("trackingUrl", trackingUrl);

        logTest("Starting Native activity");

        Personaly.getContext().startActivity(intent);
    }

    final NativeResponse getNative() {
        return mNative;
    }

    /**
     * Populate {@link NativeDataSet} to the {@link NativeAdLayout},
     * downloading its files first if they are not cached yet
     * @param view {@link NativeAdLayout}
     * @param data {@link NativeDataSet}
     */
    @UiThread
    public static void populateNativeAdLayout(@NonNull final NativeAdLayout view, @NonNull final NativeDataSet data) {
        // Data with nothing in it, data that is not a NativeEntry, or a layout that is not a View
        // is ignored without any callback.
        if (data != null && data.hasData() && data instanceof NativeResponse.NativeEntry && view != null && view instanceof View) {
            // The owning instance is found by the placement id stamped on the entry during the
            // fetch, so failures and listener calls go to the ad that loaded it.
            final NativeAd ad = NativeAd.get(data.getPlacementId());
            // Pre-cached entries are shown at once on the calling thread. Other entries are
            // downloaded on a worker and then shown from the main looper, because views may only
            // be touched there.
            if (data.isPreCached()) {
                populateViews(view, data);
            } else {
                // download entity and populate
                AsyncUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NativeResponse.NativeEntry entry = (NativeResponse.NativeEntry) data;
                            DownloadManager.downloadNativeEntry(entry);
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    populateViews(view, data);
                                }
                            });
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // A failed download is reported to the owning ad, and the views are
                            // left unfilled.
                            ad.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", e));
                        }
                    }
                });
            }
        }
    }

    private static void populateViews(@NonNull final NativeAdLayout view, @NonNull final NativeDataSet data) {
        // A missing view is skipped. The icon and privacy policy steps catch their own errors, so
        // a failure there still lets the remaining views be filled.
        if (data != null && data.hasData() && data instanceof NativeResponse.NativeEntry && view != null && view instanceof View) {
            final NativeAd ad = NativeAd.get(data.getPlacementId());
            try {
                final TextView label = view.getTitleTextView();
                final TextView description = view.getDescriptionTextView();
                final ImageView icon = view.getIconImageView();
                final MediaView mediaView = view.getMediaView();
                final RatingBar ratingBar = view.getRatingBar();
                final TextView reviews = view.getReviewsTextView();
                final View callToActionView = view.getCallToActionView();
                final TextView appDeveloper = view.getAppDeveloperTextView();
                final NativeAdConfig config = view.getNativeAdConfig();
                final View privacyPolicyView = view.getPrivacyPolicyView();

                if (label != null) {
                    label.setText(data.getAppName());
                }

                if (description != null) {
                    description.setText(data.getAppDescription());
                }

                if (appDeveloper != null) {
                    appDeveloper.setText(data.getAppDeveloper());
                }


                if (icon != null) {
                    try {
                        final String filePath = data.getIconFilePath();

                        // The icon is read from the entry's local file path, which the download
                        // step fills in.
                        ImageViewUtils.loadImageIntoView(icon, icon, filePath);
                    } catch (Throwable e) {
                        ad.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, PersonaError.POPULATING_NATIVE_VIEW_ERROR, e));
                        CampaignManager.getInstance().restClient.reportErrorAsync(e, PersonaError.POPULATING_NATIVE_VIEW_ERROR);
                    }
                }

                // The media view is used only when the layout also supplies a config. The video
                // finishing counts as the end of the impression, both for the listener and for
                // reporting.
                if (mediaView != null && config != null) {
                    mediaView.setVideoListener(new MediaView.VideoListener() {
                        @Override
                        public void onVideoFinished() {
                            NativeAdListener adListener = ad.getListener();
                            if (adListener != null) {
                                adListener.onImpressionFinished();
                            }

                            ad.reportImpressionFinished(data.getImpressionId());
                        }
                    });
                    mediaView.setData(data, config);
                    mediaView.show();
                }

                if (ratingBar != null) {
                    // The bar always has five stars, and the entry's rating is drawn on that
                    // scale.
                    ratingBar.setNumStars(5);
                    ratingBar.setRating(data.getRating());
                }

                if (reviews != null) {
                    // The reviews value is formatted into the p_reviews string resource, so the
                    // wording comes from resources.
                    reviews.setText(reviews.getContext().getString(R.string.p_reviews, data.getReviews()));
                }

                // A MediaView used as call-to-action gets no click listener and no text.
                if (callToActionView != null && !(callToActionView instanceof MediaView)) {
                    callToActionView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            NativeResponse.NativeEntry entry = (NativeResponse.NativeEntry)data;
                            // The entry is marked used before the click is reported and the store
                            // page is opened.
                            entry.used = true;
                            ad.reportAdClicked(data.getImpressionId());
                            ad.openGooglePlayById(data);
                        }
                    });

                    if (callToActionView instanceof TextView) {
                        final TextView textView = (TextView) callToActionView;
                        textView.setText(data.getCTA());
                    }
                }

                final View mainView = (View)view;
                // The impression is reported at the first global layout, once the view is really
                // laid out. The listener removes itself afterwards, so this fires once per
                // populate.
                mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ad.reportImpressionStarted(data.getImpressionId());

                        NativeAdListener adListener = ad.getListener();
                        if (adListener != null) {
                            adListener.onImpressionStarted();
                            adListener.onAdShowed();
                        }

                        // removeOnGlobalLayoutListener exists from API 16 on, and older versions
                        // only have the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });

                if (privacyPolicyView != null) {

                    try {

                        final String filePath = data.getPrivacyPolicyFilePath();

                        if (!TextUtils.isEmpty(filePath)) {
                            final Uri uri = Uri.parse(filePath);
                            final String path = uri.getPath();

                            final Drawable drawable = Drawable.createFromPath(path);

                            ImageViewUtils.setViewBackground(privacyPolicyView, drawable);
                        }

                        final String url = data.getPrivacyPolicyUrl();

                        // Without a privacy policy url, the view keeps its background but does not
                        // react to clicks.
                        if (!TextUtils.isEmpty(url)) {
                            privacyPolicyView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppUtils.openUrl(v.getContext(), url);
                                }
                            });
                        }

                    } catch (Throwable e) {
                        ad.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, PersonaError.POPULATING_NATIVE_VIEW_ERROR, e));
                        CampaignManager.getInstance().restClient.reportErrorAsync(e, PersonaError.POPULATING_NATIVE_VIEW_ERROR);
                    }
                }

                // The populated callback comes last, after every view and listener is in place.
                final NativeAdListener adListener = ad.getListener();
                if (adListener != null) {
                    adListener.onNativeAdLayoutPopulated(view);
                }

            } catch (Throwable e) {
                // Any other failure while filling views goes to the owning ad's onFailed.
                ad.onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, PersonaError.POPULATING_NATIVE_VIEW_ERROR, e));
            }
        }
    }

    @Override
    protected void dispose() {
        // Failures while clearing are only printed, and mNative is not cleared if super.dispose
        // throws.
        try {
            logTest("Clear Native CACHE");
            super.dispose();
            mNative = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispose the ad with the given placement id and clear its cached data
     *
     * @param placementId String ID of ad which should be disposed
     */
    public static void dispose(@NonNull String placementId) {
        // An ad that is still loading is left in place and stays registered, so get() keeps
        // returning it.
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        NativeAd ad = adInstances.get(placementId);
        if (ad != null && !ad.isLoading()) {
            ad.dispose();
            adInstances.remove(placementId);
            PersonaLog.info(TAG, "disposed");
        }
    }
}
