/*
 * Plays a campaign video on a SurfaceView and then swaps to the WebView page, which stays
 * invisible until playback ends or is skipped. setupViews builds the video container, sound toggle
 * and countdown views, but playback only starts in surfaceCreated, once a drawing surface exists.
 * playbackState moves from INITIAL through PLAYING and PAUSED to COMPLETED and is shared by the
 * lifecycle callbacks, player listeners, back and close handling, and replay. While playing,
 * ProgressTask polls the player every 250 ms and updateCountdownDisplay turns the position into
 * the countdown and close-button state. Completion or close reveals the WebView and reports the
 * impression finished; the page can call replay to play the video again from COMPLETED.
 */
package ly.persona.sdk;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.AppUtils;

public class CampaignVideoActivity extends CampaignPlayableActivity {

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private RelativeLayout videoContainer;
    private SurfaceView surfaceView;
    private ImageView soundButton;
    private boolean soundOn = true;
    /**
     * Playback position in milliseconds saved in onPause; it is 0 until the first pause, and every
     * restart of the player seeks to it.
     */
    private int pausedPosition;
    private final int STATE_INITIAL = 1;
    private final int STATE_PREPARED = 2;
    private final int STATE_PLAYING = 3;
    private final int STATE_PAUSED = 4;
    private final int STATE_COMPLETED = 5;
    /**
     * Holds one of the STATE_ constants above and decides what surfaceCreated, onBackPressed,
     * completion and replay do.
     */
    private int playbackState;

    @Override
    protected void setupViews(RelativeLayout rootLayout, Bundle savedInstanceState) {
        // Density must be computed first because the sound and close icons take their size from
        // it.
        initScreenDensity();
        playbackState = STATE_INITIAL;
        addVideoContainer(rootLayout);
        setupWebView(rootLayout);
        setupSurfaceCallbacks();
        getCampaignAd().onActivityStarted();
    }

    @Override
    protected void setupWebView(RelativeLayout rootLayout) {
        super.setupWebView(rootLayout);
        // Hidden until completion or close swaps it in for the video container.
        webView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void loadContent() {
        loadDataWithBaseUrl();
    }

    /**
     * The countdown views go inside the video container so they hide with it;
     * setCloseButtonEnabled must follow addCountdownViews because the close button is created
     * there.
     */
    private void addVideoContainer(RelativeLayout rootLayout) {
        videoContainer = new RelativeLayout(getApplicationContext());
        LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoContainer.setLayoutParams(relativeParams);

        surfaceView = new SurfaceView(getApplicationContext());
        RelativeLayout.LayoutParams surfaceLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        surfaceLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoContainer.addView(surfaceView, surfaceLP);

        soundButton = new ImageView(getApplicationContext());
        RelativeLayout.LayoutParams buttonSoundLP = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        buttonSoundLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonSoundLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Sound toggle sits bottom-right with 20 px margins, sized like the close icon.
        buttonSoundLP.setMargins(0, 0, 20, 20);
        soundButton.setImageResource(R.drawable.sound_on);
        soundButton.setOnClickListener(soundClickListener);
        videoContainer.addView(soundButton, buttonSoundLP);

        addCountdownViews(videoContainer);
        setCloseButtonEnabled(false);
        rootLayout.addView(videoContainer);
    }

    private void setupSurfaceCallbacks() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            // Acts on state: PAUSED with a player only re-attaches the listeners, COMPLETED shows
            // the WebView, and no player creates and starts one; a PLAYING state with an existing
            // player does nothing. A missing URI, a failed player or any exception reports failure
            // and finishes.
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    PersonaLog.debug("surfaceCreated");
                    surfaceHolder = holder;
                    Uri videoUri = getCampaignAd().getVideoUri();
                    if (videoUri != null) {
                        if (playbackState == STATE_PAUSED && mediaPlayer != null) {
                            mediaPlayer.setOnCompletionListener(completionListener);
                            mediaPlayer.setOnErrorListener(errorListener);
                            mediaPlayer.setScreenOnWhilePlaying(true);
                        } else if (playbackState == STATE_COMPLETED) {
                            // video playing has completed
                            videoContainer.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);
                        } else if (mediaPlayer == null) {
                            mediaPlayer = createMediaPlayer(surfaceHolder);
                            if (mediaPlayer != null) {
                                mediaPlayer.setOnErrorListener(errorListener);
                                mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
                                PersonaLog.debug("media player " + mediaPlayer);
                                mediaPlayer.setOnCompletionListener(completionListener);
                                mediaPlayer.start();
                                // Seeking to the saved position restarts a recreated player where
                                // it was paused, or at 0 on first play.
                                mediaPlayer.seekTo(pausedPosition);
                                if (getCampaignAd().isInterstitial()) {
                                    // Units differ by ad type: interstitials count seconds toward
                                    // the 5-second skip, while other ads count the video's
                                    // milliseconds, matching the two branches of
                                    // updateCountdownDisplay.
                                    progressView.setMaxProgress(interstitialSeconds);
                                } else {
                                    progressView.setMaxProgress(mediaPlayer.getDuration());
                                }
                                progressView.setProgress(progressView.getMaxProgress());
                                playbackState = STATE_PLAYING;
                                startProgressTask();
                                if (pausedPosition == noDelay) {
                                    // count the impression only when playback starts from the beginning
                                    startImpression();
                                }
                            } else {
                                getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "media player can't be created"));
                                finish();
                            }
                        }
                    } else {
                        getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "video file is missed"));
                        finish();
                    }
                } catch (Throwable e) {
                    getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
                    finish();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Each new holder is attached to the player so frames go to the current surface.
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }
                PersonaLog.debug("surfaceChanged!");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    // Detaching the display keeps the player from drawing to a surface that no
                    // longer exists while the activity is in the background.
                    mediaPlayer.setDisplay(null);
                }
                PersonaLog.debug("surfaceDestroyed");
            }

        });
    }

    /**
     * MediaPlayer.create returns null when it cannot prepare the media, and callers check for
     * that; the method is protected so it can be replaced.
     */
    protected MediaPlayer createMediaPlayer(SurfaceHolder surfaceHolder) {
        return MediaPlayer.create(this, getCampaignAd().getVideoUri(), surfaceHolder);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustVideoSize();
    }

    /**
     * When device and video orientation match, the surface takes the full device width and height;
     * otherwise it letterboxes by the video's own ratio, e.g. a 720x1280 video on a 1920x1080
     * screen is 0.5625 against 1.78, giving 607x1080, and a 1280x720 video on 1080x1920 gives
     * 1080x607.
     */
    private void adjustVideoSize() {
        if (mediaPlayer != null) {
            int deviceWidth = getWindowManager().getDefaultDisplay().getWidth();
            int deviceHeight = getWindowManager().getDefaultDisplay().getHeight();
            float deviceProportion = (float) deviceWidth / (float) deviceHeight;

            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            float videoProportion = (float) videoWidth / (float) videoHeight;

            int deviceOrient = AppUtils.getOrientation(this);
            // A square video counts as landscape.
            int videoOrient = videoHeight > videoWidth ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

            android.view.ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            if (deviceOrient == videoOrient) {
                if (videoOrient == Configuration.ORIENTATION_PORTRAIT) {
                    lp.height = deviceHeight;
                    lp.width = (int) (deviceProportion * lp.height);
                } else {
                    lp.width = deviceWidth;
                    lp.height = (int) (lp.width / deviceProportion);
                }
            } else if (videoProportion > deviceProportion) {
                lp.width = deviceWidth;
                lp.height = (int) (deviceWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * deviceHeight);
                lp.height = deviceHeight;
            }
            surfaceView.setLayoutParams(lp);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and state are saved only if the player is actually playing; a failure is
        // reported to the server and the ad, but the activity is not finished.
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                pausedPosition = mediaPlayer.getCurrentPosition();
                PersonaLog.debug("onPause pausedTime: " + pausedPosition);
                playbackState = STATE_PAUSED;
            }
        } catch (Throwable error) {
            CampaignManager.getInstance().restClient.reportErrorAsync(error, "Error on media player pausing");
            getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, error));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a PAUSED player is restarted, so a completed video stays on the WebView after
        // resume.
        if (mediaPlayer != null && playbackState == STATE_PAUSED) {
            try {
                resumePlayback();
            } catch (Throwable error) {
                CampaignManager.getInstance().restClient.reportErrorAsync(error, "Error on media player resuming");
                getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, error));
            }
        }
    }

    /**
     * Restarts from the player's own paused point without seeking; a new progress task is needed
     * because the old one ended when playback stopped, and the display is refreshed at once rather
     * than after 250 ms.
     */
    protected void resumePlayback() {
        videoContainer.setVisibility(View.VISIBLE);
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }

        if (mediaPlayer != null) {
            mediaPlayer.start();
            playbackState = STATE_PLAYING;
            startProgressTask();
            PersonaLog.debug("onResume pausedTime: " + pausedPosition);
            updateCountdownDisplay();
        }
    }

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            adjustVideoSize();
        }
    };
    /**
     * Swaps the WebView in for the video; the state check keeps a close that already reported from
     * reporting a second time.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            PersonaLog.debug("Completion!  state =" + playbackState);
            videoContainer.setVisibility(View.GONE);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            if (playbackState != STATE_COMPLETED) {
                reportFinished();
            }
            playbackState = STATE_COMPLETED;
        }
    };
    /**
     * Replaces the failed player with a new one on the last surface, restores mute if sound was
     * off, and seeks to the last saved pause position rather than the point of failure. Returning
     * true marks the error handled, so the completion listener is not called for it.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            try {
                PersonaLog.debug(String.format("Media player Type(%s%s)", what, extra));
                mediaPlayer.release();
                PersonaLog.debug("media player " + mp);
                videoContainer.setVisibility(View.VISIBLE);
                if (webView != null) {
                    webView.setVisibility(View.GONE);
                }
                mediaPlayer = createMediaPlayer(surfaceHolder);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.setOnErrorListener(errorListener);
                    if (!soundOn) {
                        mediaPlayer.setVolume(0.0f, 0.0f);
                    }
                    mediaPlayer.start();
                    mediaPlayer.seekTo(pausedPosition);
                    playbackState = STATE_PLAYING;
                    startProgressTask();
                    PersonaLog.debug("Resuming media player at:" + pausedPosition);
                    updateCountdownDisplay();
                } else {
                    getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "media player can't be created"));
                    finish();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
                finish();
            }
            return true;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing and clearing the player frees its decoder and stops the polling loop, which
        // checks for null.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // During playback, back acts like close only once the close button is visible; after
        // completion it finishes the activity; in any other case, such as the first 5 seconds of
        // an interstitial, it is ignored.
        if (closeButton.getVisibility() == View.VISIBLE && (playbackState == STATE_PLAYING || playbackState == STATE_PAUSED)) {
            onCloseClicked();
        } else if (playbackState == STATE_COMPLETED) {
            finish();
        }
    }

    @Override
    protected void onCloseClicked() {
        // Does nothing unless the player is playing. Marking COMPLETED makes surfaceCreated show
        // the WebView and lets replay restart the video.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Paused, not stopped: a stopped player cannot be started again by replay.
            mediaPlayer.pause();
            PersonaLog.debug("SKIP!  state =" + playbackState);
            videoContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            playbackState = STATE_COMPLETED;
            reportFinished();
        }
    }

    private View.OnClickListener soundClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps while the player is not playing are ignored; soundOn is remembered so a player
            // recreated after an error comes back muted.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (soundOn) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                    soundOn = false;
                    soundButton.setImageResource(R.drawable.sound_off);
                } else {
                    // turn on sound
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    soundOn = true;
                    soundButton.setImageResource(R.drawable.sound_on);
                }
            }
        }
    };

    @Override
    @JavascriptInterface
    public void replay() {
        // Page script calls this off the main thread, so the work is handed to replayHandler,
        // which runs on the thread that created the activity.
        replayHandler.sendEmptyMessage(1);
    }

    @JavascriptInterface
    @Override
    public void reportFinished() {
        // Unlike the base version this does not reset the countdown, which for video is driven by
        // ProgressTask instead.
        CampaignAd ad = getCampaignAd();
        ad.reportImpressionFinished(ad.getImpressionId());
    }

    private Handler replayHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Views are swapped even when no replay follows, so this call always leaves the video
            // container showing.
            webView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);

            // Replay only restarts a player that reached COMPLETED, seeking to 1 ms, so the
            // impression is not started again.
            if (mediaPlayer != null && playbackState == STATE_COMPLETED) {
                try {
                    mediaPlayer.start();
                    mediaPlayer.seekTo(1);
                    startProgressTask();
                    playbackState = STATE_PLAYING;
                } catch (Throwable error) {
                    CampaignManager.getInstance().restClient.reportErrorAsync(error, "Error with media player");
                    getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, error));
                }
            }
        }
    };

    /**
     * Each call starts a new task, and a task ends once the player stops playing, so one is
     * started on every start, resume, replay and error recovery.
     */
    protected void startProgressTask() {
        new ProgressTask().execute();
    }

    /**
     * onPreExecute and onProgressUpdate run on the UI thread and touch the views, while
     * doInBackground only polls the player every 250 ms and publishes an empty update.
     */
    private class ProgressTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getCampaignAd().isInterstitial()) {
                setCloseButtonEnabled(false);
            }
            countdownText.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                try {
                    while (mediaPlayer != null && mediaPlayer.getCurrentPosition() <= mediaPlayer.getDuration() && mediaPlayer.isPlaying()) {
                        publishProgress();
                        Thread.sleep(250);
                    }
                } catch (Throwable ie) {
                    ie.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            try {
                updateCountdownDisplay();
            } catch (Throwable error) {
                CampaignManager.getInstance().restClient.reportErrorAsync(error, "Error with timer of video");
            }
        }
    }

    /**
     * For interstitials, close appears at 5 played seconds and is hidden again if the position
     * drops below that, e.g. after a replay; at 3 seconds the digits read "2". For other ads, the
     * digits show the seconds remaining, e.g. 30 minus 12 gives "18", and this method never
     * enables close.
     */
    private void updateCountdownDisplay() {
        if (mediaPlayer.isPlaying()) {
            int duration = mediaPlayer.getDuration() / 1000;
            int current = mediaPlayer.getCurrentPosition() / 1000;

            if (getCampaignAd().isInterstitial()) {
                if (current >= interstitialSeconds && closeButton.getVisibility() == View.GONE) {
                    setCloseButtonEnabled(true);
                    countdownText.setVisibility(View.GONE);
                } else if (current < interstitialSeconds && closeButton.getVisibility() == View.VISIBLE) {
                    setCloseButtonEnabled(false);
                    countdownText.setVisibility(View.VISIBLE);
                }

                if (current <= interstitialSeconds) {
                    int timeToSkip = interstitialSeconds - current;
                    countdownText.setText(String.valueOf(timeToSkip));
                    progressView.setProgress(timeToSkip);
                }
            } else {
                countdownText.setText(String.valueOf(duration - current));
                progressView.setProgress(progressView.getMaxProgress() - mediaPlayer.getCurrentPosition());
            }
        }
    }
}
