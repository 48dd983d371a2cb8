package net.milenix.faces;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.dradedex.milenix.OperationAbortedException;

/**
 * Hands the progress of an engine load on to the monitors of those waiting for it. The load is
 * cancelled at its next checkpoint once every waiter has left.
 */
final class LoadRelay implements FaceAnalyzer.LoadMonitor {

    private final List<FaceAnalyzer.LoadMonitor> monitors = new CopyOnWriteArrayList<>();

    /** Whether a monitor has been attached since the load started. */
    private volatile boolean waitedFor;
    private volatile boolean cancelled;

    /** The last progress reported, repeated to monitors attaching later. */
    private volatile Object[] last;

    /** A new load starts. */
    synchronized void loadStarted() {
        waitedFor = false;
        cancelled = false;
        last = null;
    }

    /** The load ended, successfully or not. */
    synchronized void loadDone() {
        last = null;
    }

    void attach(FaceAnalyzer.LoadMonitor monitor) {
        if (monitor == null) {
            return;
        }
        monitors.add(monitor);
        waitedFor = true;
        Object[] p = last;
        if (p != null) {
            monitor.progress((FaceAnalyzer.LoadPhase) p[0], (String) p[1], (Long) p[2], (Long) p[3]);
        }
    }

    void detach(FaceAnalyzer.LoadMonitor monitor) {
        monitors.remove(monitor);
    }

    /** Whether the load was given up because nobody waits for it any more. */
    boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void progress(FaceAnalyzer.LoadPhase phase, String detail, long done, long total) {
        last = new Object[] { phase, detail, done, total };
        for (FaceAnalyzer.LoadMonitor m : monitors) {
            m.progress(phase, detail, done, total);
        }
    }

    /**
     * @throws OperationAbortedException when all the waiters have left
     */
    @Override
    public void checkpoint() {
        if (cancelled || waitedFor && monitors.isEmpty()) {
            cancelled = true;
            throw new OperationAbortedException();
        }
    }
}
