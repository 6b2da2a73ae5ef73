/*
 * Schedules a token for launcher.c with argument 3 after delayMillis. schedule stores the runnable
 * under lock, keyed by token, and then posts it. cancel removes the runnable under the same lock
 * and unschedules it after releasing the lock.
 */
package app.delayed;

import R0.g_2;
import R0.l_2;

import h0.F_2;

import i0.M_2;
import i0.y_2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Hands a token to the launcher once the delay has passed, unless the token is cancelled first.
 */
public final class TokenDelayScheduler {
    private final F_2 runnableScheduler;
    private final M_2 launcher;
    private final long delayMillis;
    private final Object lock;
    private final Map tokenRunnables;


    public TokenDelayScheduler(F_2 runnableScheduler, M_2 launcher, long delayMillis) {
        l_2.e(runnableScheduler, "runnableScheduler");
        l_2.e(launcher, "launcher");
        this.runnableScheduler = runnableScheduler;
        this.launcher = launcher;
        this.delayMillis = delayMillis;
        this.lock = new Object();
        this.tokenRunnables = new LinkedHashMap();
    }

    public TokenDelayScheduler(F_2 runnableScheduler, M_2 launcher, long delayMillis, int mask,
          g_2 marker) {
        // When bit 4 of mask is set, the given delayMillis is ignored and 90 minutes (5,400,000
        // ms) is used. With mask 0, delayMillis is kept as given.
        this(
                runnableScheduler,
                launcher,
                (mask & 4) != 0 ? TimeUnit.MINUTES.toMillis(90L) : delayMillis
        );
    }

    public TokenDelayScheduler(F_2 runnableScheduler, M_2 launcher) {
        // Passing mask 4 fixes the delay at 90 minutes.
        this(runnableScheduler, launcher, 0, 4, null);
        l_2.e(runnableScheduler, "runnableScheduler");
        l_2.e(launcher, "launcher");
    }

    private static final void schedule$lambda$1(TokenDelayScheduler this$0, y_2 token) {
        this$0.launcher.c(token,
        3);
    }

    public final void cancel(y_2 token) {
        l_2.e(token, "token");
        Runnable runnable;
        synchronized(lock) {
            // Only the map access is locked. If the token is absent or already cancelled, remove
            // returns null and nothing is unscheduled.
            runnable = (Runnable)tokenRunnables.remove(token);
        }

        if (runnable != null) {
            runnableScheduler.b(runnable);
        }

    }

    public final void schedule(
         y_2 token) {
        l_2.e(token, "token");
        Runnable runnable = () -> schedule$lambda$1(this, token);
        synchronized(this.lock) {
            // The entry is stored before the runnable is posted, so a cancel that arrives right
            // after schedule finds it.
            this.tokenRunnables.put(
                    token,
                    runnable);
        }

        this.runnableScheduler.a(this.delayMillis, runnable);
    }
}
