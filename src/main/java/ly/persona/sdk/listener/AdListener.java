/*
 * Abstract though no method is; all seven callbacks do nothing until overridden, and
 * ExampleActivity overrides five of them.
 */
package ly.persona.sdk.listener;

import ly.persona.sdk.model.Impression;

/**
 * Receives an ad's events on the main thread. Override the ones you need.
 */
public abstract class AdListener {

    public void onAdStartLoading() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailed(Throwable throwable) {
    }

    public void onAdShowed() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdRewarded(Impression impression) {
    }
}
