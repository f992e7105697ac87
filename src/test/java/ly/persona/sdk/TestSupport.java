/*
 * Static helpers shared by every test class. idleUntil is how tests wait for SDK callbacks: it
 * keeps running main-looper tasks until a condition holds. resetSdk clears Personaly's static
 * instance, and initSdk builds on it to bring up an SDK bound to the current test's Application,
 * reusing one that is already ready. campaignLoadsAfter reads the request log of whatever server()
 * returns.
 */
package ly.persona.sdk;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ly.persona.server.AdServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests: starts the ad-server stand-in, runs the main looper while
 * the SDK works in the background, and brings the SDK to a known state.
 */
final class TestSupport {

    /**
     * App id for init, Unity init and offer wall placements. Its first eight characters are also
     * the key for the installed-package payload.
     */
    static final String APP_ID = "demo-app-0001";

    private TestSupport() {
    }

    static AdServer server() {
        try {
            return AdServer.start();
        } catch (Exception e) {
            // Wraps start-up failures as AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The placements of the campaign requests that the stand-in saw after the first seen ones. */
    static List<String> campaignLoadsAfter(int seen) {
        // seen is the number of logged requests to skip. Only /campaigns requests after it count,
        // and each adds its placementId query value. A seen larger than the log size makes subList
        // throw.
        List<String> placements = new ArrayList<>();
        List<AdServer.Request> all = server().requests();
        for (AdServer.Request request : all.subList(seen, all.size())) {
            if (request.path.equals("/campaigns")) {
                placements.add(request.query.get("placementId"));
            }
        }
        return placements;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void idleUntil(Callable<Boolean> condition) {
        // Deadline ten seconds ahead, measured in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        try {
            while (true) {
                // Runs every task queued on the main looper, so callbacks posted there from
                // background threads get delivered before the check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // Runs only after a false check, so the condition is tested once more before the
                // timeout fails. AssertionError isn't an Exception, so the catch below lets it
                // through unwrapped.
                assertTrue("timed out", System.nanoTime() < end);
                // Short sleep so background SDK threads can make progress between passes.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition become AssertionError, which fails the test.
            throw new AssertionError(e);
        }
    }

    /** Drops the SDK instance, as a failed init does, so that init can run again. */
    static void resetSdk() throws Exception {
        // Reflection clears Personaly's private static instance field, so isReady and
        // isInitialized report no SDK afterwards.
        Field instance = Personaly.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Initialises the SDK against the stand-in unless it is ready already in this test's app. */
    static void initSdk() throws Exception {
        server();
        // Robolectric gives each test a new Application, so an SDK that is ready but bound to an
        // earlier test's context is replaced.
        if (!Personaly.isReady() || Personaly.getContext() != app()) {
            resetSdk();
            // One-element array so the anonymous callback can set a flag that the lambda below
            // reads.
            final boolean[] done = {false};
            Personaly.init(app(), APP_ID, new Personaly.InitCallback() {
                @Override
                public void onSuccess() {
                    done[0] = true;
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // An init failure here throws AssertionError from inside the callback.
                    throw new AssertionError(throwable);
                }
            });
            idleUntil(() -> done[0]);
        }
    }
}
