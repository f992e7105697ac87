/*
 * Sets up the SDK once per process and holds the state other classes read through it: the
 * singleton, the application context and CONFIG. init() stores the instance at once, then on a
 * background thread runs CONFIG.setup. The continuation passed to setup creates the cache, log and
 * data directories, initializes CampaignManager when the network is up and may pre-cache rewarded
 * and interstitial placements. The result reaches the optional callback on the main thread. Each
 * failure path, including a missing session token, sets the instance back to null, so
 * isInitialized() turns false and init() can be called again.
 */
package ly.persona.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import ly.persona.sdk.model.AdUnitType;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.AsyncUtils;
import ly.persona.sdk.util.CollectionUtils;
import ly.persona.sdk.util.FileUtils;

public final class Personaly {

    /**
     * Non-null from the start of init() until a failure clears it; isInitialized() reads only this
     * field.
     */
    private static volatile Personaly instance;
    /**
     * Set from the Context passed to init(), as its application context; null before the first
     * init().
     */
    private static Context appContext;

    public static Personaly getInstance() {
        return instance;
    }

    /**
     * Shared configuration; the constructor stores the app id in it and setup() fills in the rest
     * on a background thread.
     */
    public static final Config CONFIG = new Config();

    private Personaly(Context context, String appId) {
        appContext = context.getApplicationContext();
        CONFIG.setAppId(appId);
    }

    /**
     * Initializes the SDK with the given app id.
     *
     * @param context application context
     * @param appId   app id
     */
    public static void init(Context context, String appId) {
        init(context, appId, null);
    }

    /**
     * Initializes the SDK with the given app id. The result is posted to the callback on the main thread.
     *
     * @param context  application context
     * @param appId    app id
     * @param callback receives the init success or failure, may be null
     */
    public static void init(Context context, String appId, final InitCallback callback) {
        // A second call, including one made while a first is still running, does no work and posts
        // WARNING_INIT to the callback instead.
        if (isInitialized()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(PersonaError.create(ErrorType.WARNING_INIT, PersonaError.AD_IS_INITIALIZED));
                    }
                }
            });
            return;
        }

        // Both console and file logging are switched off on every fresh init.
        PersonaLog.setLoggingEnabled(false);
        PersonaLog.setFileLoggingEnabled(false);

        // The instance exists before any background work, so isInitialized() is true during setup
        // and becomes false again if setup fails.
        instance = new Personaly(context, appId);
        PersonaLog.info(String.format("Initialize sdk with appId = %s", appId));
        AsyncUtils.execute(new Runnable() {
            @Override
            public void run() {
                CONFIG.setup(appContext, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FileUtils.ensureCacheDirectory();
                            FileUtils.ensureLogDirectory();
                            FileUtils.ensureDataDirectory();

                            if (RestClient2.isNetworkConnected(appContext)) {
                                // The posted runnable reads hasToken only after initialize
                                // has returned on this thread.
                                CampaignManager.getInstance().initialize();
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            if (CampaignManager.getInstance().hasToken()) {
                                                callback.onSuccess();
                                            } else {
                                                callback.onFailure(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_TOKEN));
                                            }
                                        }
                                        // Without a token the SDK is not initialized, with or
                                        // without a callback.
                                        if (!CampaignManager.getInstance().hasToken()) {
                                            instance = null;
                                        }
                                    }
                                });
                                // Pre-caching runs on this background thread whatever the token
                                // outcome, and only when auto-caching is on.
                                if (CampaignCache.isCacheEnabled()) {
                                    preCacheAds();
                                }
                            } else {
                                PersonaLog.error(PersonaError.NO_NETWORK);
                                notifyInitFailure(callback, PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                                // Clearing the instance lets a later init() start over instead of
                                // getting WARNING_INIT.
                                instance = null;
                            }
                        } catch (Throwable e) {
                            // Any error from directory creation or CampaignManager initialization
                            // is reported as ERROR_NETWORK carrying the caught exception, and the
                            // SDK is left uninitialized.
                            PersonaLog.logException("init", e);
                            notifyInitFailure(callback, PersonaError.create(ErrorType.ERROR_NETWORK, e));
                            instance = null;
                        }
                    }
                });
            }
        });
    }

    public interface InitCallback {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    /**
     * Enables or disables pre-caching of video placements after initialization.
     */
    public static void setAutoCaching(boolean autoCaching) {
        // The flag is read on the background thread after CampaignManager has been initialized, so
        // a value set after that point does not affect the current init's pre-caching.
        CampaignCache.setCacheEnabled(autoCaching);
    }

    private static void preCacheAds() {
        try {
            List<InitializationResponse.Placement> placements = CampaignManager.getInstance().getPlacements();
            if (CollectionUtils.isNotEmpty(placements)) {
                for (InitializationResponse.Placement placement : placements) {
                    // Only REWARDED and INTERSTITIAL placements are loaded; any other type is
                    // skipped.
                    switch (placement.type) {
                        case AdUnitType.REWARDED:
                        case AdUnitType.INTERSTITIAL:
                            CampaignAd.get(placement.id).load();
                            break;
                    }
                }
            }
        } catch (Throwable e) {
            // Errors are reported through the REST client and not rethrown, so a pre-caching
            // failure does not change the init result, which depends only on the token.
            CampaignManager.getInstance().restClient.reportErrorAsync(e, "Can't preCache ads after initialization");
        }
    }

    /**
     * @return true if the SDK has been initialized
     */
    public static boolean isInitialized() {
        // Logs NO_INIT whenever it returns false, including when init() itself checks for a prior
        // call.
        if (getInstance() == null) {
            PersonaLog.error(PersonaError.NO_INIT);
            return false;
        }
        return true;
    }

    /**
     * @return true if the SDK is initialized and has a session token.
     */
    public static boolean isReady() {
        // Unlike isInitialized(), this also needs CampaignManager to hold a session token.
        return isInitialized() && CampaignManager.getInstance().hasToken();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Does nothing when callback is null; otherwise the failure is posted to the main thread,
     * matching the success path.
     */
    private static void notifyInitFailure(final InitCallback callback, final Throwable e) {
        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e);
                }
            });
        }
    }
}
