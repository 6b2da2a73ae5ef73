/*
 * Defers handing a work spec to processor. schedule keeps at most one pending runnable per spec id
 * in pendingRunnables, and cancels any earlier one through runnableScheduler.b before posting a
 * new one. cancel removes the runnable for an id and unschedules it.
 */
package app.delayed;

import h0.F_2;
import h0.b_2;
import h0.t_2;

import i0.v_2;

import java.util.HashMap;
import java.util.Map;

public class DelayedWorkTracker {

    static final String TAG = t_2.i("DelayedWorkTracker");

    final v_2 processor;
    private final F_2 runnableScheduler;
    private final b_2 clock;
    private final Map pendingRunnables;

    public DelayedWorkTracker(
            v_2 processor,
            F_2 runnableScheduler,
            b_2 clock) {
        this.processor = processor;
        this.runnableScheduler = runnableScheduler;
        this.clock = clock;
        this.pendingRunnables = new HashMap();
    }

    public void schedule(final q0.v_2 workSpec, long delay) {
        // Removing the old entry first means scheduling the same id again replaces the old
        // runnable instead of adding a second one.
        Object runnable = pendingRunnables.remove(workSpec.a);
        if (runnable != null) {
            runnableScheduler.b((Runnable) runnable);
        }
        Runnable runnable2 = new Runnable() {
            @Override public void run() {
                t_2.e().a(TAG, "Scheduling work " + workSpec.a);
                processor.b(workSpec);
            }
        };
        pendingRunnables.put(workSpec.a, runnable2);
        // The wait passed on is delay minus clock.a(). For example, delay 5000 and clock.a() 3000
        // give 2000.
        runnableScheduler.a(delay - clock.a(), runnable2);

    }

    public void cancel(String workSpecId) {
        Runnable runnable = (Runnable) pendingRunnables.remove(workSpecId);
        if (runnable != null) {
            runnableScheduler.b(runnable);
        }
    }

}
