/*
 * Shows a precached native ad's creative as either an image or a video inside an inflated layout.
 * setData() settles the creative type from the ad config and the data set, then show() resets the
 * views and branches to image or video setup. For video, a layout listener waits until this view
 * has a size, reads the file's dimensions, and fits and centers the VideoView before
 * startPlaying() loads the file. The MediaPlayer arrives through the prepared, completion and
 * error callbacks. play(), pause(), isPlaying() and muting do nothing until one of those callbacks
 * has stored it. setData() must be called before show(), otherwise show() returns early.
 */
package ly.persona.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.Locale;

import ly.persona.sdk.model.NativeAdConfig;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.ImageViewUtils;

public final class MediaView extends FrameLayout {

    /**
     * A default config keeps adConfig non-null, so the mute listener works before setData().
     */
    private NativeAdConfig adConfig = new NativeAdConfig();
    private NativeDataSet dataSet;

    private ImageView imageView;
    private VideoView videoView;
    private View videoContainer;
    private ImageView soundButton;
    private View videoClickView;
    /**
     * Ensures onVideoFinished fires once per show even when the video loops; reset() clears it.
     */
    private boolean finishedNotified;

    private VideoListener videoListener;

    public MediaView(@NonNull Context context) {
        this(context, null);
    }

    public MediaView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.pn_media_layout, this, true);
        imageView = view.findViewById(R.id.pn_media_image_view);
        videoView = view.findViewById(R.id.pn_media_video_view);
        videoContainer = view.findViewById(R.id.pn_video_container);
        soundButton = view.findViewById(R.id.pn_media_sound_button);
        videoClickView = view.findViewById(R.id.pn_video_click_view);

        // Both the sound button and the click overlay toggle mute.
        soundButton.setOnClickListener(muteClickListener);
        videoClickView.setOnClickListener(muteClickListener);
    }

    @SuppressLint("WrongConstant")
    public void setData(@NonNull NativeDataSet data, NativeAdConfig adConfig) {
        // The caller's config must have a non-null creative type. The config object is modified in
        // place and kept, so later mute changes are written back to it.
        String configCreativeType = adConfig.getCreativeType();
        final String dataCreativeType = data.getCreativeType();
        // Any type other than video or image, in any case, falls back to video.
        if (!configCreativeType.equalsIgnoreCase("video") &&
                !configCreativeType.equalsIgnoreCase("image")) {
            adConfig.setCreativeType("video");
        }
        // The switches below and in show() match lower case only.
        adConfig.setCreativeType(adConfig.getCreativeType().toLowerCase(Locale.US));
        configCreativeType = adConfig.getCreativeType();
        // A data set that names the other kind overrides the config. For example, config "Image"
        // with data "VIDEO" ends as "video". An empty data type keeps the config's value.
        switch (configCreativeType) {
            case "image":
                if (!TextUtils.isEmpty(dataCreativeType) && dataCreativeType.equalsIgnoreCase("video")) {
                    adConfig.setCreativeType("video");
                }
                break;
            case "video":
                if (!TextUtils.isEmpty(dataCreativeType) && dataCreativeType.equalsIgnoreCase("image")) {
                    adConfig.setCreativeType("image");
                }
                break;
        }
        dataSet = data;
        this.adConfig = adConfig;
        log("setData setCreativeType: " + this.adConfig.getCreativeType());
    }

    /**
     * Needs a precached NativeEntry. A data set that is not precached reports error 2 to the
     * NativeAd for its placement, and any other data set is ignored.
     */
    public void show() {
        if (dataSet == null || !(dataSet instanceof NativeResponse.NativeEntry)) {
            return;
        }

        if (!dataSet.isPreCached()) {
            NativeAd.get(dataSet.getPlacementId())
                    .onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "data set is not precached for MediaView, please precache it before showing the ad"));
            return;
        }

        log("showView");
        // Clears the previous image and pauses and rewinds the video before setting up the new
        // creative.
        reset();

        switch (adConfig.getCreativeType()) {

            case "image":
                setupImage();
                break;
            case "video":
                setupVideo();
                break;
        }
    }

    public void play() {
        try {
            // mediaPlayer stays null until the video has been prepared, has completed or has
            // failed, so calls made earlier are ignored.
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        boolean rc = false;
        try {
            if (mediaPlayer != null) {
                rc = mediaPlayer.isPlaying();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rc;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    @SuppressLint("WrongConstant")
    private void setupImage() {

        final String filePath = dataSet.getImageFilePath();
        log("setupImage() data.getImageFilePath(): " + filePath);
        // An empty path leaves the views exactly as reset() left them.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        imageView.setVisibility(VISIBLE);
        videoContainer.setVisibility(GONE);

        ImageViewUtils.loadImageIntoView(imageView, this, filePath);
        log("setupImage");
    }

    @SuppressLint("WrongConstant")
    private void setupVideo() {

        final String filePath = dataSet.getVideoFilePath();
        log("setupVideo() data.getVideoFilePath(): " + filePath);

        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        imageView.setVisibility(GONE);
        videoContainer.setVisibility(VISIBLE);

        //fix video center
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {

                int viewHeight = 0;
                int viewWidth = 0;

                try {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    Uri vidUri = Uri.parse(filePath);
                    metaRetriever.setDataSource(getContext(), vidUri);
                    String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    metaRetriever.release();

                    // A missing metadata value makes parseInt throw, which the catch below
                    // absorbs.
                    int videoHeight = Integer.parseInt(height);
                    int videoWidth = Integer.parseInt(width);

                    int[] sizes = ImageViewUtils.measureFittedSize(MediaView.this, videoWidth, videoHeight);
                    viewWidth = sizes[0];
                    viewHeight = sizes[1];

                    log("setupVideo() viewHeight: " + viewHeight + " viewWidth: " + viewWidth);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
                    // The fitted size is centered in the video container, so any leftover space is
                    // split evenly on both sides.
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    videoView.setLayoutParams(params);
                    videoView.requestLayout();
                    soundButton.requestLayout();
                    requestLayout();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (viewWidth != 0 && viewHeight != 0) {
                    startPlaying();

                    // Before API 16 the removal method had the older, deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        // Places the video's surface above other surface views in the window, while still behind
        // the window itself.
        videoView.setZOrderMediaOverlay(true);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                log("setOnCompletionListener");
                mediaPlayer = mp;
                // The first completion is reported and later loops are not.
                if (!finishedNotified) {
                    finishedNotified = true;
                    if (videoListener != null) {
                        videoListener.onVideoFinished();
                    }
                }
                // When looping, playback restarts from the start. Otherwise reset() pauses and
                // rewinds to the first frame.
                if (adConfig.isVideoLooping()) {
                    if (!mp.isPlaying()) {
                        mp.start();
                    }
                    mp.seekTo(0);
                } else {
                    reset();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log("setOnErrorListener");
                mediaPlayer = mp;
                // Returning false leaves the error unhandled, so VideoView's own default error
                // handling still runs.
                return false;
            }
        });

        log("setupVideo");
    }

    /**
     * Removing the prepared listener means a preparation still in flight no longer applies mute or
     * autoplay.
     */
    private void reset() {
        log("reset");

        finishedNotified = false;
        imageView.setImageDrawable(null);
        videoView.setOnPreparedListener(null);
        videoView.seekTo(0);
        videoView.pause();
    }

    /**
     * Toggles from the state stored in adConfig. Before a player exists, setVideoMuted does
     * nothing, so early taps change neither the flag nor the icon.
     */
    private View.OnClickListener muteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setVideoMuted(!adConfig.isVideoMuted());
        }
    };

    private MediaPlayer mediaPlayer;

    private void startPlaying() {
        if (dataSet == null) {
            return;
        }
        try {
            videoView.requestFocus();
            final String fileName = dataSet.getVideoFilePath();
            log("startPlaying() data.getVideoFilePath(): " + fileName);
            final Uri uri = Uri.parse(fileName);
            // Setting the URI starts preparation, and the listener below runs when the file is
            // ready.
            videoView.setVideoURI(uri);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mediaPlayer = mp;
                    }
                    // Reapplies the stored mute state, so a choice made during one playback
                    // carries over to the next show of the same config.
                    setVideoMuted(adConfig.isVideoMuted());
                    if (adConfig.isVideoAutoPlay()) {
                        videoView.start();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("WrongConstant")
    private void setVideoMuted(boolean muted) {
        // The flag and icon change only together with the real volume, which keeps all three in
        // step.
        if (mediaPlayer != null) {
            try {
                if (muted) {
                    mediaPlayer.setVolume(0f, 0f);
                    adConfig.setVideoMuted(true);
                    soundButton.setImageResource(R.drawable.sound_off);
                } else {
                    mediaPlayer.setVolume(1f, 1f);
                    adConfig.setVideoMuted(false);
                    soundButton.setImageResource(R.drawable.sound_on);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // logging is disabled in this build
    private void log(final String message) {
    }

    public final void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Called on the first completion after each show().
     */
    public interface VideoListener {

        void onVideoFinished();
    }
}
