/*
 * Keeps at most one pending runnable per work spec id on a RunnableScheduler. When the delay
 * elapses, the runnable hands the spec to the processor Scheduler. schedule replaces any earlier
 * runnable for the same id, and cancel withdraws it.
 */
package app.work;

import java.util.HashMap;
import java.util.Map;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;

import androidx.work.impl.model.WorkSpec;

/**
 * Tracks work that is enqueued to run in the future.  Work is re-enqueued when it's time to run.
 */
public class DelayedWorkTracker {

    public static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");
    public final Scheduler processor;
    public final RunnableScheduler scheduler;

    /**
     * Keyed by WorkSpec id, holding the latest runnable given to scheduler for each id.
     */
    public final Map<String, Runnable> pendingRunnables;


    public DelayedWorkTracker(Scheduler processor, RunnableScheduler scheduler) {
        this.processor = processor;
        this.scheduler = scheduler;
        pendingRunnables = new HashMap<>();
    }

    public void schedule(final WorkSpec workSpec) {

        // Cancelling the earlier runnable first keeps a rescheduled spec from reaching the
        // processor twice.
        Runnable runnable = pendingRunnables.remove(workSpec.id);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }

        Runnable newRunnable = new Runnable() {

            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
                processor.schedule(workSpec);
            }
        };

        pendingRunnables.put(workSpec.id, newRunnable);
        long now = System.currentTimeMillis();
        // The delay is the absolute next run time minus now. A run time 5000 ms ahead gives 5000,
        // and a time already past gives a negative delay.
        long runtime = workSpec.calculateNextRunTime() - now;
        scheduler.scheduleWithDelay(runtime, newRunnable);
    }

    public void cancel(String workSpecId) {
        // An unknown id does nothing.
        Runnable runnable = pendingRunnables.remove(workSpecId);
        if (runnable != null) {
            scheduler.cancel(runnable);
        }
    }
}
