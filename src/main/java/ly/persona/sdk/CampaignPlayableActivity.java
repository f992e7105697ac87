/*
 * Shows a full-screen campaign ad whose WebView page calls back into the activity through
 * JavaScript-callable methods, with a top-right countdown that keeps the close button hidden until
 * it runs out. setupViews builds the countdown views, hides close, applies the orientation from
 * the intent, then starts the impression, which reports it and starts the countdown. The countdown
 * timer's onTick refreshes the digits and circle, and its onFinish hides them and reveals close;
 * resetCountdown forces that finished state early. Every timer method returns at once for video
 * ads, so a video subclass must drive its own countdown.
 */
package ly.persona.sdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import ly.persona.sdk.model.Orientation;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.ActivityUtils;
import ly.persona.sdk.util.AppUtils;
import ly.persona.sdk.util.CountdownTimer;
import ly.persona.sdk.widget.ProgressCircle;

public class CampaignPlayableActivity extends BaseAdActivity {

    protected TextView countdownText;

    protected ProgressCircle progressView;

    @VisibleForTesting
    protected ImageView closeButton;

    protected int iconWidth;

    protected int iconHeight;

    protected float density;

    /**
     * Countdown length in seconds before close appears: 30 for rewarded ads, 5 for all others; the
     * 5 is also the digit the text starts with.
     */
    protected final int rewardedSeconds = 30;

    protected final int interstitialSeconds = 5;

    /**
     * Zero start position; the video subclass treats it as playback from the beginning.
     */
    protected final int noDelay = 0;

    protected final int unsetValue = -1;

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCloseClicked();
        }
    };

    /**
     * Ticks arrive in milliseconds and are truncated to whole seconds, e.g. 4,700 ms shows "4";
     * the circle gets the same seconds because startCountdown sets its maximum in seconds.
     */
    private CountdownTimer countdownTimer = new CountdownTimer() {

        @Override
        public void onTick(long millisUntilFinished) {
            int secondsLeft = (int) (millisUntilFinished / 1000);
            countdownText.setText(String.valueOf(secondsLeft));
            progressView.setProgress(secondsLeft);
        }

        @Override
        public void onFinish() {
            // onFinish runs both when time runs out and when resetCountdown calls it directly, so
            // it is the one place the countdown reveals the close button.
            progressView.setVisibility(View.GONE);
            setCloseButtonEnabled(true);
            countdownText.setVisibility(View.GONE);
        }
    };

    @Override
    protected void setupViews(RelativeLayout rootLayout, Bundle savedInstanceState) {
        super.setupViews(rootLayout, savedInstanceState);
        initScreenDensity();
        addCountdownViews(rootLayout);
        setCloseButtonEnabled(false);
        applyRequestedOrientation();
        startImpression();
        getCampaignAd().onActivityStarted();
    }

    /**
     * No "ort" extra leaves the orientation unchanged; an unrecognised value falls back to the int
     * extra "currentOrt", or sensor rotation if that is absent too.
     */
    protected void applyRequestedOrientation() {
        Intent intent = getIntent();
        String ort = intent.getStringExtra("ort");
        if (ort != null) {
            switch (ort) {
                case Orientation.ALL:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                case Orientation.PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Orientation.LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                default:
                    int currentOrt = getIntent().getIntExtra("currentOrt", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    setRequestedOrientation(currentOrt);
                    break;
            }
        }
    }

    /**
     * Pixels divided by 160 times the density factor give inches, e.g. 1080x1920 at factor 3 is
     * 2.25 by 4 inches, about 4.6 diagonal, so icons are 81 px; a 1600x2560 screen at factor 2 is
     * about 9.4 inches, which doubles the factor to 4 and makes icons 108 px.
     */
    protected void initScreenDensity() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double density = 160 * metrics.density;
        double diagonal = Math.sqrt(Math.pow(metrics.widthPixels / density, 2) + Math.pow(metrics.heightPixels / density, 2));
        this.density = getResources().getDisplayMetrics().density;
        if (diagonal > 6) {
            this.density *= 2;
        }
        iconWidth = (int) (27 * this.density);
        iconHeight = (int) (27 * this.density);
    }

    /**
     * Close button, digits and progress circle are stacked at the centre of one wrap-content
     * layout pinned top-right with 15 px margins; the circle is added last, so it draws above the
     * other two.
     */
    protected void addCountdownViews(RelativeLayout rootLayout) {
        RelativeLayout progressLayout = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams pLayoutLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pLayoutLP.setMargins(0, 15, 15, 0);
        // Position at center of progressLayout
        RelativeLayout.LayoutParams timeLeftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeLeftParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        closeButton = new ImageView(getApplicationContext());
        closeButton.setImageResource(R.drawable.close);
        closeButton.setBackgroundResource(R.drawable.close);
        closeButton.setOnClickListener(closeListener);
        closeButton.setVisibility(View.VISIBLE);
        progressLayout.addView(closeButton, timeLeftParams);

        countdownText = new TextView(getApplicationContext());
        countdownText.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        countdownText.setTextColor(android.graphics.Color.WHITE);
        countdownText.setShadowLayer(1.5f, -1, 1, android.graphics.Color.LTGRAY);
        countdownText.setText(String.valueOf(interstitialSeconds));
        countdownText.setVisibility(View.GONE);
        progressLayout.addView(countdownText, timeLeftParams);

        progressView = new ProgressCircle(getApplicationContext());

        RelativeLayout.LayoutParams progressLP = new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        progressLP.addRule(RelativeLayout.CENTER_IN_PARENT);

        progressLayout.addView(progressView, progressLP);
        progressView.setIndeterminate(false);
        progressView.setColor(android.graphics.Color.WHITE);
        // 1.7 times the scale, truncated and clamped to at least 1 px, e.g. a scale of 0.5 gives 0
        // and is raised to 1.
        int thickness = (int) (1.7 * density);
        thickness = thickness < 1 ? 1 : thickness;

        progressView.setThickness(thickness);
        rootLayout.addView(progressLayout, pLayoutLP);
    }

    @VisibleForTesting
    protected void setCloseButtonEnabled(boolean isEnabled) {
        // A hidden button is also disabled, so no click reaches onCloseClicked while the countdown
        // runs.
        int visibility = isEnabled ? View.VISIBLE : View.GONE;
        closeButton.setVisibility(visibility);
        closeButton.setEnabled(isEnabled);
    }

    protected void onCloseClicked() {
        closeAd();
    }

    @Override
    protected void prepare() {
        // An ad that is not ready notifies the listener if one is set, logs, and finishes the
        // activity.
        if (!getCampaignAd().isReady()) {
            if (getAdListener() != null) {
                getAdListener().onAdFailed(PersonaError.create(ErrorType.ERROR_INIT, PersonaError.USE_LOAD_AD));
            }
            PersonaLog.error(PersonaError.USE_LOAD_AD);
            finish();
        }
    }

    @NonNull
    protected CampaignAd getCampaignAd() {
        // Resolved lazily from the placement id in the CampaignAd.TAG extra, then cached in ad.
        if (ad == null) {
            String placementId = getIntent().getStringExtra(CampaignAd.TAG);
            ad = CampaignAd.get(placementId);
        }
        return (CampaignAd) ad;
    }

    protected void startImpression() {
        // The impression is reported before the countdown starts, using the ad's impression id.
        getCampaignAd().reportImpressionStarted(getCampaignAd().getImpressionId());
        startCountdown();
    }

    @JavascriptInterface
    @Override
    public void reportClick() {
        // Reports the click, loads the tracking URL on the UI thread because JavaScript-interface
        // calls arrive on another thread, then opens the store page directly when the ad has an
        // app id.
        getCampaignAd().reportAdClicked(getCampaignAd().getImpressionId());
        loadUrlOnUiThread(getCampaignAd().getTrackingUrl());
        if (hasAndroidAppId()) {
            openGooglePlay(getCampaignAd().getAndroidAppId());
        }
    }

    @JavascriptInterface
    @Override
    public void reportFinished() {
        getCampaignAd().reportImpressionFinished(getCampaignAd().getImpressionId());
        resetCountdown();
    }

    @Override
    protected WebViewClient createWebViewClient() {
        // Store URLs are always intercepted: with an app id reportClick has already opened the
        // store, so the redirect just ends; without one the URL is opened unless the activity is
        // finishing. Any other URL gets the default handling.
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PersonaLog.debug("RedirectUrl: " + url);
                if (AppUtils.isStoreUrl(url)) {
                    if (hasAndroidAppId()) {
                        PersonaLog.debug("Redirecting finished");
                    } else {
                        if (ActivityUtils.isActivityFinishing(CampaignPlayableActivity.this)) {
                            PersonaLog.debug("Activity is Finishing, Redirecting finished");
                        } else {
                            openStoreUrl(url);
                        }
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    private boolean hasAndroidAppId() {
        String androidAppId = getCampaignAd().getAndroidAppId();
        return !TextUtils.isEmpty(androidAppId);
    }

    @Override
    protected void onAdResult() {
        finish();
    }

    @Override
    protected void destroyWebView() {
        // Views are removed before the base teardown, and the countdown is then reset.
        rootLayout.removeAllViews();
        super.destroyWebView();
        resetCountdown();
    }

    @Override
    public void onBackPressed() {
        // Non-rewarded ads close on back at any time; rewarded ads only once the close button is
        // visible, so back is ignored during the countdown.
        if (!getCampaignAd().isRewarded() || (closeButton.getVisibility() == View.VISIBLE && getCampaignAd().isRewarded())) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final CampaignAd ad = getCampaignAd();
        if (ad != null) {
            ad.onActivityFinished();
        }
    }

    protected void pauseTimer() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        // Video ads return early above, leaving their timing to the subclass.
        countdownTimer.pause();
    }

    protected void resumeTimer() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        // Only a paused timer is resumed, so a cancelled or never-started timer stays stopped.
        if (countdownTimer.isPaused()) {
            countdownTimer.resume();
        }
    }

    protected void startCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        // Resetting first cancels any running timer and passes through the finished state, so
        // close is hidden again on the next line, e.g. a rewarded ad then runs 30 steps over
        // 30,000 ms.
        resetCountdown();

        closeButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.VISIBLE);

        int timerTime;
        if (getCampaignAd().isRewarded()) {
            timerTime = rewardedSeconds;
        } else {
            timerTime = interstitialSeconds;
        }
        progressView.setMaxProgress(timerTime);
        progressView.setProgress(progressView.getMaxProgress());

        long time = TimeUnit.SECONDS.toMillis(timerTime);
        countdownTimer.setDuration(time);
        countdownTimer.start();
    }

    private void resetCountdown() {
        if (getCampaignAd().isVideo()) {
            return;
        }
        // Posted to the UI thread because reportFinished reaches this from JavaScript; cancelling
        // and then calling onFinish shows close at once instead of waiting out the time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countdownTimer.cancel();
                countdownTimer.onFinish();
            }
        });
    }

    /**
     * These overrides only delegate to the base class; redeclaring them with the annotation keeps
     * each one callable from page script.
     */
    @Override
    @Deprecated
    @JavascriptInterface
    public void click() {
        super.click();
    }

    @Override
    @JavascriptInterface
    public void closeAd() {
        super.closeAd();
    }

    @Override
    @Deprecated
    @JavascriptInterface
    public void doAction(String action, String data) {
        super.doAction(action, data);
    }

    @Override
    @JavascriptInterface
    public void skipAd() {
        super.skipAd();
    }

    @Override
    @JavascriptInterface
    public void replay() {
        super.replay();
    }

    @Override
    @NonNull
    protected AdController getAd() {
        // The base class drives the same cached campaign ad through this method.
        return getCampaignAd();
    }
}
