/*
 * Keeps one app wall controller per placement id in a static map, fetches its HTML on a background
 * task and then opens AppWallActivity to show it. show() simply calls load(). load checks the SDK
 * and the controller state, then on a worker it posts the start callback, fetches the response
 * with retries, posts the result and, when loaded, posts showAppWall. The fetched AdResponse in
 * mAppWall supplies the HTML and impression id that the activity reads. dispose cancels the named
 * task and drops the response, and the static dispose also removes the map entry unless that
 * placement is showing.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.AsyncUtils;

public class AppWallAd extends BaseAdController<AppWallAd, AdListener> {

    public static final String TAG = "AppWallAd";

    /**
     * Shared across threads, so it is a concurrent map, and get adds a double-checked lock so one
     * placement never gets two instances.
     */
    private static final Map<String, AppWallAd> adCache = new ConcurrentHashMap<>();

    public static AppWallAd get(@NonNull final String placementId) {
        // A null id is stored under "", for example get(null) returns the "" instance, whose load
        // always fails with NO_PLACEMENT_ID because the id is empty.
        String key = placementId != null ? placementId : "";
        AppWallAd instance = adCache.get(key);
        if (instance == null) {
            // The second lookup under the class lock catches an instance that another thread added
            // after the first, unlocked read.
            synchronized (AppWallAd.class) {
                instance = adCache.get(key);
                if (instance == null) {
                    instance = new AppWallAd();
                    instance.setAdId(key);
                    adCache.put(key, instance);
                }
            }
        }
        return instance;
    }

    @VisibleForTesting
    protected AppWallAd() {
    }

    /**
     * Null before the first fetch, while a fetch runs, when every attempt fails and after dispose;
     * it is written on the worker and read by the activity.
     */
    @VisibleForTesting
    protected AdResponse mAppWall;

    /**
     * Fails with code 1 when the SDK is uninitialised or the id is empty, and with code 5 while
     * loading or showing. Otherwise it loads on this placement's "APP_WALL" task, which dispose()
     * cancels by that name.
     */
    @Override
    protected void load() {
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
        AsyncUtils.execute(new AsyncUtils.Task("APP_WALL" + getAdId(), 0, "") {
            @Override
            public void run() {
                try {
                    // The network and token checks run on the worker, so their failures reach
                    // onFailed from that thread.
                    if (RestClient2.isNetworkConnected(Personaly.getContext())) {
                        // The SDK can count as initialised yet still lack a token; that case is
                        // also reported as NO_INIT.
                        if (!CampaignManager.getInstance().hasToken()) {
                            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_INIT));
                            return;
                        }

                        // Listener calls go to the main thread and run in the order they are
                        // posted. The start callback comes before the blocking request, the result
                        // follows it, and showAppWall runs last, once loaded.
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

                        // loading the app wall
                        fetchAppWall();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // notify client that the ad is loaded
                                AdListener adListener = getListener();
                                if (adListener != null) {
                                    // The fetch ran to the end on this worker before this post was
                                    // queued, so isLoaded already holds that fetch's result.
                                    if (isLoaded()) {
                                        adListener.onAdLoaded();
                                    } else {
                                        adListener.onAdFailed(new RuntimeException(PersonaError.NO_ADVERTISE));
                                    }
                                }
                            }
                        });

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A failed load has been reported above and opens no screen.
                                if (isLoaded()) {
                                    // showAppWall repeats its own checks on the main thread, so a
                                    // connection lost after loading still fails here.
                                    showAppWall();
                                }
                            }
                        });
                    } else {
                        onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
                    }
                } catch (Throwable e) {
                    // Any throwable from the checks or the fetch becomes an ERROR_INTERNAL failure
                    // tagged "loadAd".
                    onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "loadAd", e));
                }
            }
        });
    }

    private void fetchAppWall() {
        // onStart clears the old response, so the controller reads as not loaded while the request
        // runs; attempt() asks for another request only while mAppWall is still null. For example,
        // if the first request returns null and the second returns a response, onFinish sets
        // loaded to true.
        new RetryableTask<AdResponse>() {
            @Override
            void onStart() {
                setLoading(true);
                mAppWall = null;
            }

            @Override
            boolean attempt() {
                return mAppWall == null;
            }

            @Override
            void onAttempt() {
                mAppWall = CampaignManager.getInstance().restClient.requestAppWall(getAdId());
                logTest(mAppWall == null ? "AppWall is empty" : "Got AppWall entity");
            }

            @Override
            void onFinish() {
                setLoading(false);
                setLoaded(mAppWall != null);
                logTest(isLoaded() ? "AppWall caching is finished" : "AppWall caching failed");
            }
        }.run(3);
    }

    private void showAppWall() {
        if (!RestClient2.isNetworkConnected(Personaly.getContext())) {
            onFailed(PersonaError.create(ErrorType.ERROR_NETWORK, PersonaError.NO_NETWORK));
            return;
        }
        if (TextUtils.isEmpty(getAdId())) {
            onFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.NO_PLACEMENT_ID));
            return;
        }
        if (isShowing()) {
            onFailed(PersonaError.create(ErrorType.ERROR_BUSY_AD, PersonaError.AD_IS_SHOWING));
            return;
        }
        if (!isReady()) {
            onFailed(PersonaError.create(ErrorType.ERROR_NO_AD, PersonaError.NO_ADVERTISE));
            return;
        }

        Intent intent = new Intent(Personaly.getContext(), AppWallActivity.class);
        // The activity is started from the SDK's stored context rather than from an activity, so
        // FLAG_ACTIVITY_NEW_TASK is set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // AppWallActivity reads this extra back to find the same cached instance.
        intent.putExtra(TAG, getAdId());

        PersonaLog.debug("Starting AppWall activity");
        Personaly.getContext().startActivity(intent);
    }

    @Override
    final String getHtml() {
        // Returns null until a response is fetched; otherwise it returns the response's HTML tag.
        return mAppWall == null ? null : mAppWall.htmlTag;
    }

    @Override
    public void show() {
        // Each show runs a full fresh load, and the screen opens only when that load succeeds.
        load();
    }

    @Override
    public boolean isReady() {
        // Adds a non-empty id to the base readiness, so the "" instance is never ready.
        return super.isReady() && !TextUtils.isEmpty(getAdId());
    }

    @Override
    protected void dispose() {
        try {
            logTest("Clear AppWall cache");
            // Uses the same "APP_WALL" plus id name as load, so only this placement's task is
            // cancelled.
            AsyncUtils.cancel("APP_WALL" + getAdId(), true);
            super.dispose();
            mAppWall = null;
        } catch (Throwable e) {
            // Failures during cleanup are printed and not passed on, so a throw can leave mAppWall
            // set.
            e.printStackTrace();
        }
    }

    public static void dispose(@NonNull final String placementId) {
        // An empty or null id returns at once, so the "" instance can never be removed through
        // this method.
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        AppWallAd instance = adCache.get(placementId);
        // A placement that is showing stays in the map untouched, so its screen keeps a live
        // controller.
        if (instance != null && !instance.isShowing()) {
            instance.dispose();
            adCache.remove(placementId);
            PersonaLog.info(TAG, "disposed");
        }
    }

    @Override
    String getImpressionId() {
        // Null until a response is held; it is used for impression and click reports.
        return mAppWall == null ? null : mAppWall.impressionId;
    }
}
