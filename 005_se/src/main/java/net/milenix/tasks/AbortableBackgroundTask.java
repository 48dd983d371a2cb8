package net.milenix.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.milenix.component.JProgressManager;

import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.OperationAbortedException;

/**
 * Wraps a blocking operation with a task status. If the operation runs longer
 * than {@link #getMillisToPopup()} milliseconds, the status is shown in the
 * progress display until the operation finishes.
 */
public class AbortableBackgroundTask<T> {

    private final JProgressManager pm;
    private final JProgressManager.TaskStatus ts;
    /**
     * Default delay of 1000 ms; a callable that returns sooner never shows its status.
     */
    private int millisToPopup = 1000;

    public AbortableBackgroundTask(JProgressManager progressManager, String message) {
        this.pm = progressManager;
        ts = new JProgressManager.TaskStatus(message);
        // No progress fraction is known for an arbitrary callable, so the bar is only shown as
        // busy.
        ts.setIndeterminate(true);
        ts.setStringPainted(false);
    }

    public void removeTaskStatus() {
        pm.removeTask(ts);
    }

    public void setSubMessage(String message) {
        ts.setSubMessage(message);
    }

    public void onAbort(Runnable r) {
        ts.onAbort(r);
    }

    public int getMillisToPopup() {
        return millisToPopup;
    }

    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    public T call(Callable<T> callable) throws Exception, OperationAbortedException {
        // Schedule the display of the task status in the progress dialog if it takes
        // too long for the callable to finish
        final boolean[] finished = { false };
        ScheduledFuture<?> showTaskStatusFuture = MileNixUtilities.schedule(() -> {
            synchronized (finished) {
                if (finished[0]) {
                    return;
                }
                // The status must be added to the manager before it can be started.
                pm.addTask(ts);
                pm.startTask(ts);
            }
        }, millisToPopup, TimeUnit.MILLISECONDS);
        // The finally block also runs when the callable throws, so a status that was already shown
        // is always removed.
        try {
            return callable.call();
        } finally {
            synchronized (finished) {
                finished[0] = true;
                // Cancel the display of the task status
                showTaskStatusFuture.cancel(true);
                // Remove the task
                pm.removeTask(ts);
            }
        }
    }
}
