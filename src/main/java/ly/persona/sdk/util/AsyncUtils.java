/*
 * Wraps each runnable in a FutureTask and sends it either to one shared cached pool or to a
 * single-thread executor kept per serial key. Task instances are also recorded under their tag in
 * TAGGED until they end, which is what cancel finds; plain runnables are neither tagged nor
 * delayed. A task's delay is slept on the executor's thread, so a delayed serial task holds its
 * queue for the whole wait.
 */
package ly.persona.sdk.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs work off the main thread. A {@link Task} carries a tag, by which running and waiting tasks
 * can be cancelled, a delay, and a serial key: tasks that share a non-empty key run one at a time.
 */
public final class AsyncUtils {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * An executor is created on the first use of a key and kept for the life of the process, so
     * each distinct serial key has its own thread.
     */
    private static final Map<String, ExecutorService> SERIAL = new HashMap<>();
    /**
     * Guarded by its own monitor; SERIAL has a separate lock, and no code holds both at once.
     */
    private static final Map<String, Set<Future<?>>> TAGGED = new HashMap<>();

    private AsyncUtils() {
    }

    public static void execute(final Runnable runnable) {
        final Task task = runnable instanceof Task ? (Task) runnable : null;
        // The wrapper is what the executor runs, so the delay and the tag cleanup surround the
        // caller's code.
        FutureTask<Void> future = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                if (task != null && task.delay > 0) {
                    try {
                        Thread.sleep(task.delay);
                    } catch (InterruptedException e) {
                        // An interrupt during the delay, such as cancel with mayInterruptIfRunning
                        // causes, ends the task without running it.
                        return;
                    }
                }
                runnable.run();
            }
        }, null) {
            // done runs on any ending, normal, failed or cancelled, and drops this future from its
            // tag set so the set holds only live tasks.
            @Override
            protected void done() {
                if (task != null) {
                    synchronized (TAGGED) {
                        Set<Future<?>> futures = TAGGED.get(task.tag);
                        if (futures != null) {
                            futures.remove(this);
                        }
                    }
                }
            }
        };
        // Registered before being handed to the executor, so a cancel right after execute already
        // finds it.
        if (task != null) {
            synchronized (TAGGED) {
                Set<Future<?>> futures = TAGGED.get(task.tag);
                if (futures == null) {
                    futures = new HashSet<>();
                    TAGGED.put(task.tag, futures);
                }
                futures.add(future);
            }
        }
        executorFor(task).execute(future);
    }

    /**
     * Cancels every task with the tag that has not ended, interrupting running ones when asked.
     */
    public static void cancel(String tag, boolean mayInterruptIfRunning) {
        Set<Future<?>> futures;
        synchronized (TAGGED) {
            // The whole set is removed under the lock and cancelled outside it; tasks added later
            // with the same tag start a fresh set and are not cancelled.
            futures = TAGGED.remove(tag);
        }
        if (futures != null) {
            for (Future<?> future : futures) {
                // A future still queued never runs its body; a running one is interrupted only
                // when mayInterruptIfRunning is true.
                future.cancel(mayInterruptIfRunning);
            }
        }
    }

    private static ExecutorService executorFor(Task task) {
        // Plain runnables and tasks with a null or empty serial go to the shared pool and may run
        // at the same time.
        if (task == null || TextUtils.isEmpty(task.serial)) {
            return POOL;
        }
        synchronized (SERIAL) {
            ExecutorService executor = SERIAL.get(task.serial);
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
                SERIAL.put(task.serial, executor);
            }
            return executor;
        }
    }

    public abstract static class Task implements Runnable {

        final String tag;
        final long delay;
        final String serial;

        /**
         * @param tag    name to cancel the task by
         * @param delay  milliseconds to wait before it runs
         * @param serial key of the queue it runs in one at a time, or empty to run at once
         */
        public Task(String tag, long delay, String serial) {
            this.tag = tag;
            this.delay = delay;
            this.serial = serial;
        }
    }
}
