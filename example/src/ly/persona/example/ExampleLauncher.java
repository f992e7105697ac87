/*
 * Drives ExampleActivity under Robolectric from a JUnit run: it starts AdServer, creates the
 * activity and steps the main looper by hand while the SDK works on other threads. It waits for
 * the native ad to load, registers its video's size, and only then makes the window visible. It
 * then catches the player activity the SDK starts, tells it its surface exists, and lets it play
 * for several seconds before closing it. Last, it fakes the native video's preparation and prints
 * the app's log lines and the requests the server recorded.
 */
package ly.persona.example;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import ly.persona.sdk.NativeAd;
import ly.persona.server.AdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host for the example under Robolectric: the ad-server stand-in, the app's
 * activity, the video player's media and surface, and the main looper. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        // Every media source reports 3000 ms of playback with no preparation delay, so the 4
        // second idle below covers the whole video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Only create runs here, so onCreate starts init while the window is not yet laid out.
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).create();

        // The native video's size for the metadata retriever, given once the SDK has cached it. The
        // main looper runs one task at a time until the app has started the native load, then waits
        // for it. The window is made visible, and so first laid out, only after the size is given.
        NativeAd nativeAd = NativeAd.get("native");
        // Each step runs one queued task, which lets the init callback that sets the native
        // listener run; 500 steps of 10 ms bound the wait to about 5 seconds.
        for (int i = 0; i < 500 && nativeAd.getListener() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        // The load runs off the main thread, so this loop only sleeps, again for about 5 seconds
        // at most.
        for (int i = 0; i < 500 && !nativeAd.isLoaded(); i++) {
            Thread.sleep(10);
        }
        Uri nativeVideo = Uri.parse(nativeAd.getNativeDataSet().get(0).getVideoFilePath());
        DataSource source = DataSource.toDataSource(app.get(), nativeVideo);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        app.start().postCreate(null).resume().visible();

        Intent video = null;
        // The rewarded video's show starts an activity by intent; Robolectric records the intent
        // rather than launching it, so it is polled with getNextStartedActivity.
        for (int i = 0; i < 500 && video == null; i++) {
            idle(10);
            video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Builds the activity that the intent names, passing the intent on so it sees the same
        // extras; setup takes it through create, start, resume and visible.
        ActivityController<? extends Activity> player = Robolectric.buildActivity(
                Class.forName(video.getComponent().getClassName()).asSubclass(Activity.class), video).setup();
        SurfaceView surface = find(player.get().getWindow().getDecorView());
        // Robolectric never creates surfaces, so each registered holder callback is told by hand,
        // which lets the player begin.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Four seconds of looper time exceed the 3000 ms length set above, so playback reaches its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idle(100);
        // finish is called before the lifecycle steps so the activity is marked finishing, as a
        // real close would leave it.
        player.get().finish();
        player.pause().stop().destroy();
        idle(50);
        // The native video's player is prepared, so it starts playing.
        VideoView nativePlayer = (VideoView) find(app.get().getWindow().getDecorView());
        // MediaPlayer.create on the same Uri gives the listener a player for that source, as the
        // video view itself would have.
        shadowOf(nativePlayer).getOnPreparedListener().onPrepared(MediaPlayer.create(app.get(), nativeVideo));

        System.out.println("== what the app heard");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println(item.msg);
        }
        System.out.println("== what the ad server saw");
        for (AdServer.Request request : server.requests()) {
            // The query is printed only when the server recorded one.
            System.out.println(request.method + " " + request.path + (request.query.isEmpty() ? "" : " " + request.query));
        }
    }

    /** Runs the main looper while the SDK works in the background. */
    private static void idle(int times) throws InterruptedException {
        // Each round moves the looper clock 20 ms and then sleeps 10 ms of real time so background
        // threads can post results; idle(100) thus moves about 2 seconds of looper time.
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first search that returns the first SurfaceView under the view, or null; VideoView is
     * a SurfaceView, which is how the native player is found too.
     */
    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
