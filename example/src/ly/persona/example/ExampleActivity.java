/*
 * Builds a screen holding one NativeAdView, then starts the SDK with auto caching off. Once init
 * succeeds, it requests a rewarded video and a native ad. Both loads start only from the init
 * success callback, so nothing is requested when init fails. The rewarded video is shown as soon
 * as it reports loaded. The native ad's first data set is poured into the view created in
 * onCreate, which the native listener reaches through the nativeAdView field.
 */
package ly.persona.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.List;

import ly.persona.sdk.CampaignAd;
import ly.persona.sdk.NativeAd;
import ly.persona.sdk.NativeAdLayout;
import ly.persona.sdk.NativeAdView;
import ly.persona.sdk.Personaly;
import ly.persona.sdk.listener.AdListener;
import ly.persona.sdk.listener.NativeAdListener;
import ly.persona.sdk.model.Impression;
import ly.persona.sdk.model.NativeDataSet;

/**
 * An app's screen that uses the SDK: a rewarded video shown once loaded, and a native ad in its
 * layout.
 */
public class ExampleActivity extends Activity {

    /**
     * Package-visible so ExampleLauncher can pick this screen's lines out of ShadowLog by this
     * tag.
     */
    static final String TAG = "Example";

    private NativeAdView nativeAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        // Kept in a field because the native listener fills it later, after the load has ended.
        nativeAdView = new NativeAdView(this);
        root.addView(nativeAdView);
        setContentView(root);

        // This screen loads its own ads.
        Personaly.setAutoCaching(false);
        Personaly.init(this, "demo-app-0001", new Personaly.InitCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "init: success");
                loadRewardedVideo();
                loadNativeAd();
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.i(TAG, "init: failed, " + throwable.getMessage());
            }
        });
    }

    private void loadRewardedVideo() {
        final CampaignAd ad = CampaignAd.get("rewarded");
        ad.setListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "video: loaded");
                // Shows the ad straight from its loaded callback, so the video appears with no
                // user action.
                ad.show();
            }

            @Override
            public void onAdFailed(Throwable throwable) {
                Log.i(TAG, "video: failed, " + throwable.getMessage());
            }

            @Override
            public void onAdShowed() {
                Log.i(TAG, "video: showed");
            }

            @Override
            public void onAdRewarded(Impression impression) {
                Log.i(TAG, "video: rewarded " + impression.getRewardedAmount());
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "video: closed");
            }
        }).load();
    }

    private void loadNativeAd() {
        NativeAd.get("native").setListener(new NativeAdListener() {
            @Override
            public void onNativeDataSetLoaded(List<NativeDataSet> dataSets) {
                Log.i(TAG, "native: loaded " + dataSets.size());
                // Only the first data set is used; the others are counted in the log line above
                // and then dropped.
                NativeAd.populateNativeAdLayout(nativeAdView, dataSets.get(0));
            }

            @Override
            public void onAdFailed(Throwable throwable) {
                Log.i(TAG, "native: failed, " + throwable.getMessage());
            }

            @Override
            public void onNativeAdLayoutPopulated(NativeAdLayout layout) {
                // The layout handed back here is the one populateNativeAdLayout filled, so its
                // title view already holds the ad's text.
                Log.i(TAG, "native: populated, " + layout.getTitleTextView().getText());
            }

            @Override
            public void onImpressionStarted() {
                Log.i(TAG, "native: impression");
            }
        }).load();
    }
}
