/*
 * Holds the state every ad type shares: its id, listener, server params and three flags for
 * loading, loaded and showing. Subclasses implement load and show and move the flags through the
 * package-private setters. dispose clears the listener, params and both load flags, but leaves
 * showing and the id as they were. Failures go through onFailed, which logs at once and hands the
 * error to the listener on the main thread, so callers on worker threads need no handler of their
 * own.
 */
package ly.persona.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.UrlMap;

/**
 * Base of every ad type: its placement id, listener, server params and load/show state.
 *
 * @param <T> the ad type, returned by the chained setters
 * @param <L> the listener type
 */
public abstract class AdController<T, L extends AdListener> {

    private String adId;
    private L listener;
    private Map<String, String> serverParams;
    /**
     * Volatile so a flag set on one thread is seen by readers on others, as when ExampleLauncher
     * polls isLoaded.
     */
    private volatile boolean loading;
    private volatile boolean loaded;
    private volatile boolean showing;

    public String getAdId() {
        return adId;
    }

    void setAdId(String adId) {
        this.adId = adId;
    }

    public L getListener() {
        return listener;
    }

    @SuppressWarnings("unchecked")
    public T setListener(L listener) {
        this.listener = listener;
        // The unchecked cast holds only when a subclass fills T with its own type; that is what
        // lets setListener(...).load() chain in ExampleActivity.
        return (T) this;
    }

    /**
     * Params that are sent along with the click beacon (and, for the offer wall, the widget url).
     */
    @SuppressWarnings("unchecked")
    public T setServerParams(Map<String, String> serverParams) {
        this.serverParams = serverParams;
        return (T) this;
    }

    public Map<String, String> getServerParams() {
        return serverParams;
    }

    /**
     * A new map on every call, filled from the server params.
     */
    UrlMap<String, Object> getUrlParameters() {
        // Copies entries into a fresh map, so callers may add to the result without touching
        // serverParams; a null map yields an empty one.
        UrlMap<String, Object> urlMap = new UrlMap<>();
        // Read once into a local so that a concurrent setServerParams can't swap the map partway
        // through the loop.
        Map<String, String> params = serverParams;
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlMap.put(entry.getKey(), entry.getValue());
            }
        }
        return urlMap;
    }

    public boolean isLoading() {
        return loading;
    }

    void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isShowing() {
        return showing;
    }

    void setShowing(boolean showing) {
        this.showing = showing;
    }

    public boolean isReady() {
        // Depends on SDK init only, not on whether this ad has loaded.
        return Personaly.isInitialized();
    }

    protected abstract void load();

    protected abstract void show();

    /**
     * The ad's page: HTML text or a url, depending on the ad type. Null when there is none.
     */
    String getHtml() {
        return null;
    }

    protected void dispose() {
        listener = null;
        serverParams = null;
        loading = false;
        loaded = false;
    }

    /**
     * May be called from any thread; the listener hears about it on the main thread.
     */
    void onFailed(final PersonaError error) {
        PersonaLog.error(getClass().getSimpleName(), error.getErrorCode() + " " + error.getMessage());
        // Posting means the listener is read when the task runs, so a listener cleared by dispose
        // in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener adListener = getListener();
                if (adListener != null) {
                    adListener.onAdFailed(error);
                }
            }
        });
    }

    void logTest(String message) {
        PersonaLog.logTest(CampaignManager.getInstance().isTestMode(), message);
    }
}
