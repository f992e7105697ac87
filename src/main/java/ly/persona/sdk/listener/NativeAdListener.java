/*
 * Adds four empty native callbacks; because it extends AdListener, a native ad's listener also
 * receives onAdFailed from AdController.onFailed.
 */
package ly.persona.sdk.listener;

import java.util.List;

import ly.persona.sdk.NativeAdLayout;
import ly.persona.sdk.model.NativeDataSet;

/**
 * Adds the native ad's events to {@link AdListener}.
 */
public abstract class NativeAdListener extends AdListener {

    public void onNativeDataSetLoaded(List<NativeDataSet> nativeDataSetList) {
    }

    public void onImpressionStarted() {
    }

    public void onImpressionFinished() {
    }

    public void onNativeAdLayoutPopulated(NativeAdLayout nativeAdLayout) {
    }
}
