/*
 * Counts down toward a fixed end time on SystemClock.uptimeMillis, so a tick that runs late adds
 * no drift. start resets the timer and schedules the full duration, pause saves what is left, and
 * resume schedules that amount. cancel stops the timer without calling onFinish. Subclasses supply
 * onTick and onFinish, both called on the main thread.
 */
package ly.persona.sdk.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread that ticks each second and can be paused and resumed.
 */
public abstract class CountdownTimer {

    private static final long TICK = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long duration;
    private long remaining;
    private long endTime;
    private boolean running;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Recomputed from the end time on every tick rather than decremented.
            remaining = endTime - SystemClock.uptimeMillis();
            if (remaining <= 0) {
                running = false;
                remaining = 0;
                onFinish();
            } else {
                onTick(remaining);
                // Waits one second at most, less for the last part; e.g. with 2500 ms left, onTick
                // gets 2500, 1500 and 500, and onFinish follows.
                handler.postDelayed(this, Math.min(TICK, remaining));
            }
        }
    };

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void start() {
        // cancel runs first so that a second start doesn't leave two tick chains running.
        cancel();
        schedule(duration);
    }

    /**
     * Only a running countdown pauses; the time left is kept for resume.
     */
    public void pause() {
        if (running) {
            handler.removeCallbacks(tick);
            remaining = Math.max(0, endTime - SystemClock.uptimeMillis());
            running = false;
            paused = true;
        }
    }

    public void resume() {
        if (paused) {
            // Schedules the saved time, so however long the pause lasts, it doesn't count against
            // the countdown.
            schedule(remaining);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        running = false;
        paused = false;
    }

    private void schedule(long millis) {
        paused = false;
        running = true;
        endTime = SystemClock.uptimeMillis() + millis;
        // post, not postDelayed, so the first tick comes at once with the full time.
        handler.post(tick);
    }
}
