package ly.persona.sdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import ly.persona.sdk.model.NativeAdConfig;

/**
 * This interface supplies the views that NativeAd.populateNativeAdLayout fills. Any getter may
 * return null to leave that part out.
 */
public interface NativeAdLayout {

    /**
     * An interface field is implicitly public static final. This one config object is shared by
     * every NativeAdLayout, and a NativeAdView that its Builder did not make returns it from
     * getNativeAdConfig.
     */
    final NativeAdConfig config = NativeAdConfig.create();

    /**
     * Return {@link TextView} associated with the builder
     * @return {@link TextView}
     */
    TextView getTitleTextView();

    /**
     * Return {@link TextView} associated with the builder
     * @return {@link TextView}
     */
    TextView getDescriptionTextView();

    /**
     * Return {@link TextView} associated with the builder
     * @return {@link TextView}
     */
    TextView getAppDeveloperTextView();

    /**
     * Return {@link ImageView} associated with the builder
     * @return {@link ImageView}
     */
    ImageView getIconImageView();

    /**
     * Return {@link MediaView} associated with the builder
     * @return {@link MediaView}
     */
    MediaView getMediaView();

    /**
     * Return {@link View} associated with the builder
     * @return {@link View}
     */
    View getCallToActionView();

    /**
     * Return {@link View} associated with the builder
     * @return {@link View}
     */
    View getPrivacyPolicyView();

    /**
     * Return {@link RatingBar} associated with the builder
     * @return {@link RatingBar}
     */
    RatingBar getRatingBar();

    /**
     * Return {@link TextView} associated with the builder
     * @return {@link TextView}
     */
    TextView getReviewsTextView();

    /**
     * Return {@link NativeAdConfig} associated with the builder
     * @return {@link NativeAdConfig}
     */
    NativeAdConfig getNativeAdConfig();
}
