/*
 * Fluent options for a native ad's media; each setter returns this, so calls chain from create().
 * The defaults are any creative type, muted video that plays on its own, and looping off.
 */
package ly.persona.sdk.model;

/**
 * How a native ad's media is shown: creative type ("all", "image" or "video") and video playback.
 */
public final class NativeAdConfig {

    /**
     * setCreativeType stores any string; it is never checked against the three values named above.
     */
    private String creativeType = "all";
    private boolean videoMuted = true;
    private boolean videoAutoPlay = true;
    /**
     * Left at the boolean default, false.
     */
    private boolean videoLooping;

    public static NativeAdConfig create() {
        return new NativeAdConfig();
    }

    public String getCreativeType() {
        return creativeType;
    }

    public NativeAdConfig setCreativeType(String creativeType) {
        this.creativeType = creativeType;
        return this;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public NativeAdConfig setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
        return this;
    }

    public boolean isVideoAutoPlay() {
        return videoAutoPlay;
    }

    public NativeAdConfig setVideoAutoPlay(boolean videoAutoPlay) {
        this.videoAutoPlay = videoAutoPlay;
        return this;
    }

    public boolean isVideoLooping() {
        return videoLooping;
    }

    public NativeAdConfig setVideoLooping(boolean videoLooping) {
        this.videoLooping = videoLooping;
        return this;
    }
}
