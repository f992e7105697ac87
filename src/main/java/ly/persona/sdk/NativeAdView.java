package ly.persona.sdk;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ly.persona.sdk.model.NativeAdConfig;

/**
 * Class represents native ad view, which can be used to show ad in some application layout.
 */
@SuppressWarnings("unused")
public class NativeAdView extends RelativeLayout implements NativeAdLayout {

    /**
     * Subclasses assign these fields in init(), so they stay protected and non-final.
     */
    protected TextView title;
    protected TextView description;
    protected TextView appDeveloper;
    protected ImageView icon;
    protected MediaView mediaView;
    protected TextView reviews;
    protected View button;
    protected RatingBar ratingBar;
    protected View privacyPolicy;
    /**
     * The shared NativeAdLayout.config unless a Builder gives this view its own copy in init().
     */
    protected NativeAdConfig adConfig = config;

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init() runs inside the constructor. An override therefore runs before the subclass's own
        // field initializers, and it must only use state that already exists at that point.
        init();
    }

    protected void init() {
        final Context context = getContext();
        // The default layout is inflated into this view. Any id missing from it leaves that slot
        // null.
        final View view = LayoutInflater.from(context).inflate(R.layout.pn_ad_view_layout, this, true);

        this.title = view.findViewById(R.id.pn_title);
        this.description = view.findViewById(R.id.pn_description);
        this.appDeveloper = view.findViewById(R.id.pn_app_developer);
        this.icon = view.findViewById(R.id.pn_icon);
        this.mediaView = view.findViewById(R.id.pn_media_view);
        this.button = view.findViewById(R.id.pn_button);
        this.reviews = view.findViewById(R.id.pn_reviews);
        this.ratingBar = view.findViewById(R.id.pn_rating_bar);
        this.privacyPolicy = view.findViewById(R.id.pn_privacy_policy);
    }

    /**
     * Start playing video
     */
    public void playVideo() {
        final MediaView mediaView = getMediaView();
        // Nothing happens unless this view's creative type is "video".
        if (
                getNativeAdConfig().getCreativeType().equalsIgnoreCase("video")
                        && mediaView != null
                        && !mediaView.isPlaying()
        ) {
            mediaView.play();
        }
    }

    /**
     * Pause playing video
     */
    public void pauseVideo() {
        final MediaView mediaView = getMediaView();
        // Pausing follows the same config rule as playVideo and only acts while the video is
        // playing.
        if (
                getNativeAdConfig().getCreativeType().equalsIgnoreCase("video")
                        && mediaView != null
                        && mediaView.isPlaying()
        ) {
            mediaView.pause();
        }
    }

    @Override
    public TextView getTitleTextView() {
        return title;
    }

    @Override
    public TextView getDescriptionTextView() {
        return description;
    }

    @Override
    public TextView getAppDeveloperTextView() {
        return appDeveloper;
    }

    @Override
    public ImageView getIconImageView() {
        return icon;
    }

    @Override
    public MediaView getMediaView() {
        return mediaView;
    }

    @Override
    public View getCallToActionView() {
        return button;
    }

    @Override
    public View getPrivacyPolicyView() {
        return privacyPolicy;
    }

    @Override
    public RatingBar getRatingBar() {
        return ratingBar;
    }

    @Override
    public TextView getReviewsTextView() {
        return reviews;
    }

    @Override
    public NativeAdConfig getNativeAdConfig() {
        return adConfig;
    }

    /**
     * This Builder provide methods for simple configuration of NativeAdLayout
     * <pre>
     * {@code
     * final NativeAdView nav =
     *             new NativeAdView.Builder(
     *                     AdActivity.this,
     *                     R.layout.native_details
     *             )
     *                     .titleId(R.id.namet)
     *                     .descriptionId(R.id.details)
     *                     .appDeveloperId(R.id.appDeveloper)
     *                     .iconId(R.id.image)
     *                     .mediaViewId(R.id.media_view)
     *                     .ratingBarId(R.id.rating)
     *                     .reviewsId(R.id.reviews)
     *                     .callToActionId(R.id.download)
     *                     .privacyPolicyId(R.id.privacy_policy_id)
     *                     .config(nativeAdConfig)
     *                     .
     *                     build();
     * }
     * </pre>
     */
    public static final class Builder {
        /**
         * An id that is never set stays 0. That normally matches no inflated view, so the slot is
         * null and populateViews skips it.
         */
        private int titleId;
        private int descriptionId;
        private int appDeveloperId;
        private int iconId;
        private int mediaViewId;
        private int ratingBarId;
        private int reviewsId;
        private int callToActionId;
        private int privacyPolicyId;
        private final int layoutId;
        private Context context;
        /**
         * The builder starts with its own default config, and config(...) can replace it.
         */
        private NativeAdConfig config = NativeAdConfig.create();

        /**
         * Creates instance of {@link Builder} associated with given activity context and layout id
         * @param context Context
         * @param layoutId Int
         */
        public Builder(@NonNull Context context, @LayoutRes int layoutId) {
            this.context = context;
            this.layoutId = layoutId;
        }

        /**
         * Associate title of the ad from data set with provided label id
         * @param labelId Int
         * @return instance of the builder
         */
        @NonNull
        public final Builder titleId(@IdRes int labelId) {
            this.titleId = labelId;
            return this;
        }

        /**
         * Associate description of the ad from data set with provided description id
         * @param descriptionId Int
         * @return instance of the builder
         */
        @NonNull
        public final Builder descriptionId(@IdRes int descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        /**
         * Associate app developer of the ad from data set with provided app developer id
         * @param appDeveloperId Int
         * @return instance of the builder
         */
        @NonNull
        public final Builder appDeveloperId(@IdRes int appDeveloperId) {
            this.appDeveloperId = appDeveloperId;
            return this;
        }

        /**
         * Associate icon of the ad from data set with provided image id
         * @param iconId Int
         * @return instance of the builder
         */
        @NonNull
        public final Builder iconId(@IdRes int iconId) {
            this.iconId = iconId;
            return this;
        }

        /**
         * Associate Media View of the data set with provided Media View id
         * @param mediaViewId Int
         * @return instance of the builder
         */
        @NonNull
        public final Builder mediaViewId(@IdRes int mediaViewId) {
            this.mediaViewId = mediaViewId;
            return this;
        }

        /**
         * Associate call to action view of the data set with provided call to action view id
         * @param callToActionId Int
         * @return instance of the builder
         */
        @NonNull
        public final Builder callToActionId(@IdRes int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        /**
         * Associate Rating Bar view of the data set with provided Rating Bar view id
         * @param ratingBarId Int
         * @return instance of the builder
         */
        @NonNull
        public final Builder ratingBarId(@IdRes int ratingBarId) {
            this.ratingBarId = ratingBarId;
            return this;
        }

        /**
         * Associate Reviews view of the data set with provided Reviews view id
         * @param reviewsId Int
         * @return instance of the builder
         */
        @NonNull
        public final Builder reviewsId(@IdRes int reviewsId) {
            this.reviewsId = reviewsId;
            return this;
        }

        /**
         * Associate Privacy Policy view of the data set with provided Privacy Policy view id
         * @param privacyPolicyId Int
         * @return instance of the builder
         */
        @NonNull
        public final Builder privacyPolicyId(@IdRes int privacyPolicyId) {
            this.privacyPolicyId = privacyPolicyId;
            return this;
        }

        /**
         * Configuration to the {@link NativeAdLayout}
         * @param config {@link NativeAdConfig}
         * @return instance of the builder
         */
        @NonNull
        public final Builder config(NativeAdConfig config) {
            // A null config is ignored and the current one is kept.
            if (config != null) {
                this.config = config;
            }
            return this;
        }

        /**
         * build the {@link NativeAdView}
         * @return {@link NativeAdView}
         */
        @NonNull
        public final NativeAdView build() {
            // The anonymous subclass overrides init() so that the caller's layout and ids are used
            // instead of the default layout. init() is called from the NativeAdView constructor.
            return new NativeAdView(context) {
                @Override
                protected void init() {
                    final View view = LayoutInflater.from(getContext()).inflate(layoutId, this, true);

                    this.title = view.findViewById(titleId);
                    this.description = view.findViewById(descriptionId);
                    this.appDeveloper = view.findViewById(appDeveloperId);
                    this.icon = view.findViewById(iconId);
                    this.mediaView = view.findViewById(mediaViewId);
                    this.button = view.findViewById(callToActionId);
                    this.ratingBar = view.findViewById(ratingBarId);
                    this.reviews = view.findViewById(reviewsId);
                    this.privacyPolicy = view.findViewById(privacyPolicyId);

                    // The builder's settings are copied onto this view's own config, so views
                    // built earlier and default views keep theirs.
                    adConfig = NativeAdConfig.create()
                            .setVideoMuted(Builder.this.config.isVideoMuted())
                            .setCreativeType(Builder.this.config.getCreativeType())
                            .setVideoAutoPlay(Builder.this.config.isVideoAutoPlay())
                            .setVideoLooping(Builder.this.config.isVideoLooping());
                }
            };
        }

    }

}
