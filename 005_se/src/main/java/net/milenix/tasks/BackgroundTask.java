package net.milenix.tasks;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.milenix.component.JProgressManager;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;

/**
 * A background task bound to an {@link AlbumProject}, with a status display offering
 * Pause/Abort. Instances are submitted through {@link TaskManager}, which runs
 * the work off the Swing EDT.
 * <p>
 * Subclasses implement {@link #doInBackground()} (executed on a worker thread) and may be
 * chained with {@link #then(BackgroundTask, TaskManager)} so a follow‑up only starts once
 * this task has finished successfully. Progress is reported through {@link #ts}.
 * <p>
 * A running task calls {@link #checkpoint()} regularly so Abort/Pause work cooperatively.
 */
public abstract class BackgroundTask implements Callable<Object> {
    
    // Executor that runs callbacks on the Swing EDT
    public static final Executor EDT = SwingUtilities::invokeLater;

    /**
     * Set by TaskManager.submit only after the executor has taken the task; until then abort() and
     * cancel() find null and skip the future.
     */
    volatile Future<?> future;
    volatile TaskManager<?> tm;
    public final AlbumProject ap;
    /** The progress/status display for this task, shown in the JProgressManager dialog. */
    public final JProgressManager.TaskStatus ts = new JProgressManager.TaskStatus();
    /**
     * Completed once, either in call()'s finally, in call()'s early cancelled path, or by cancel()
     * before the task starts.
     */
    private final CompletableFuture<Object> result = new CompletableFuture<>();

    /** Follow-up tasks chained via {@link #then}; discarded if this task fails before they start. */
    private final List<BackgroundTask> followers = new CopyOnWriteArrayList<>();

    /** Lock/monitor used to block a paused task and to wake it up on resume or abort. */
    private final Object pauseMonitor = new Object();
    /**
     * Guards {@link #started}/{@link #cancelled} and {@link #showFuture}. call() runs on
     * the worker thread while cancel() runs on whatever thread aborted/removed the task,
     * so plain check‑then‑act on the flags would race.
     */
    private final Object stateLock = new Object();
    private volatile String name = "Unnamed";
    /**
     * Written only under stateLock. Either call() sees cancelled and skips the work, or cancel()
     * sees started and leaves completing the result to call().
     */
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean cancelled;
    /** Delay before showing the task status in the ProgressManager; shown at once if <=0 */
    private volatile int millisToShow;
    private volatile boolean statusShown;
    /**
     * Not volatile: it is only read or written while holding stateLock.
     */
    private ScheduledFuture<?> showFuture;
    /** Whether the task is still in its preparation phase. */
    private volatile boolean preparing;
    /** Set before done() runs: the work returned without failing and was not cancelled. */
    private volatile boolean completedNormally;

    public BackgroundTask(AlbumProject ap) {
        this.ap = ap;
        ts.setMessage(name);
        ts.onAbort(this::requestAbort);
        // Wakes waitIfPaused so it re-checks isPaused() when the user resumes.
        ts.onPause(() -> { synchronized (pauseMonitor) { pauseMonitor.notifyAll(); } });
    }
    
    /**
     * Future result from the task.
     * @return the future completed when the task finishes
     */
    public CompletableFuture<Object> getResult() {
        return result;
    }
    
    /**
     * Runs {@code r} on the Swing EDT once the task is over, however it ended (also when it was
     * cancelled before it started); {@link #completedNormally()} tells how.
     */
    public void onDone(Runnable r) {
        result.whenCompleteAsync((value, ex) -> r.run(), EDT);
    }

    /**
     * Hands the cause of a failure to {@code handler} on the Swing EDT. An abort or cancel is
     * not a failure.
     */
    public void onError(Consumer<Throwable> handler) {
        result.whenCompleteAsync((value, ex) -> {
            if (ex != null && !isAbort(ex)) {
                handler.accept(unwrap(ex));
            }
        }, EDT);
    }

    /**
     * Whether the task ran to its end without failing and without being cancelled. Already
     * valid in {@link #done()}.
     */
    public boolean completedNormally() {
        return completedNormally;
    }

    /**
     * Tasks can be linked such that they perform their task sequentially,
     * one after the other.
     * @param <N> type of the follow-up task
     * @param next the task to run after this one
     * @param manager the manager to submit {@code next} to
     * @return the future result of {@code next}
     */
    public <N extends BackgroundTask> CompletableFuture<Object> then(N next, TaskManager<N> manager) {
        // Keep it listed so it can be discarded if we fail before it starts
        BackgroundTask follower = next;
        // Listed before anything can fail, so requestAbort() and the failure handler below can
        // discard it.
        followers.add(follower);
        // Show the waiting follower right away unless it uses a delayed display
        if (follower.getMillisToShow() <= 0) {
            progressManager().addTask(follower.ts);
        }

        // Cancelling this task also completes result exceptionally, so a cancelled task discards
        // its followers as well. discard() does nothing to a follower that has already started.
        result.whenCompleteAsync((r, ex) -> {
            if (ex != null) {
                follower.discard();
            }
        }, EDT);
        // next is submitted only after this task completes normally; on failure or cancel the
        // returned future fails with the same cause and next is never submitted.
        return result.thenCompose(r -> manager.submit(next));
    }

    /**
     * The time to wait before popping it up in the ProgressManager to a user.
     * Showing it immediately will clutter the UI. Set it to 0 or a negative number to show it at once.
     * 
     * @param millisToShow delay in milliseconds
     */
    public void setMillisToShow(int millisToShow) {
        this.millisToShow = millisToShow;
    }

    public int getMillisToShow() {
        return millisToShow;
    }    
    
    /**
     * Displays the ts in ProgressManager immediately (if
     * not previously displayed)
     */
    protected void showStatusNow() {
        synchronized (stateLock) {

            if (showFuture != null) {
                // cancel(false), because this method may itself be running as the scheduled show.
                showFuture.cancel(false);
                showFuture = null;
            }

            // A show that fires after call() has finished finds running false and does nothing.
            if (statusShown || !running) {
                return;
            }
            
            statusShown = true;
            
            JProgressManager pm = progressManager();

            pm.addTask(ts);
            
            if (!ts.isStarted()) {
                pm.startTask(ts);
            }
        }
    }

    /**
     * Converts an album-relative subfolder path to a readable "Folder › Subfolder"
     * string for status messages. An empty path yields the project name.
     */
    protected String placeOf(String pathInAlbum) {
        // For example "a/b" becomes "a › b".
        return pathInAlbum.isEmpty() ? ap.getName() : pathInAlbum.replace("/", " \u203A ");
    }

    public AlbumProject getProject() {
        return ap;
    }

    /**
     * Status/progress display for this task, shown in the progress dialog.
     */
    public JProgressManager.TaskStatus getTaskStatus() {
        return ts;
    }

    /** The {@link JProgressManager} of the current MileNix frame. */
    protected static JProgressManager progressManager() {
        return MileNixContext.getInstance().getFrame().progressManager;
    }

    /**
     * Strips the {@link CompletionException}/{@link ExecutionException} wrappers
     * around the real cause.
     */
    public static Throwable unwrap(Throwable t) {
        // Peels nested wrappers; a wrapper with no cause is returned as it is.
        while ((t instanceof CompletionException || t instanceof ExecutionException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /** Whether {@code t} represents an abort or cancellation (so it should not be reported as an error). */
    public static boolean isAbort(Throwable t) {
        t = unwrap(t);
        // result.cancel() makes waiters see a CancellationException, so cancelled tasks count as
        // aborts too.
        return t instanceof CancellationException || t instanceof OperationAbortedException;
    }
    
    /**
     * Aborts the background task, if it has already started executing
     * it will be interrupted.
     */
    public void abort() {
        Future<?> f = future;
        if (f != null) {
            // cancel(true) interrupts the worker, and checkpoint() then throws at its next call.
            if (f.cancel(true)) {
                boolean notStarted;
                synchronized (stateLock) {
                    cancelled = true;
                    notStarted = !started;
                    // The executor will not run call(), so complete the result here.
                    if (notStarted) {
                        result.cancel(false);
                    }
                }
                if (notStarted) {
                    TaskManager<?> m = tm;
                    if (m != null) {
                        m.remove(this);
                    }
                    progressManager().removeTask(ts);
                }
            }
        }
    }
    
    /**
     * The Abort button handler: cancels the task and any queued follow-ups, and wakes a
     * paused task so it can unwind.
     */
    protected final void requestAbort() {
        synchronized(pauseMonitor) {
            // Marked aborted first, so a woken waitIfPaused and the next checkpoint both see it.
            ts.abort();
            onAbortRequested();
            // Does not interrupt: a running task stops at its next checkpoint.
            cancel();
            // Wake a paused task so it can observe the abort and unwind
            pauseMonitor.notifyAll();
        }
        // Drop any queued follow-ups so they are marked cancelled rather than run
        followers.forEach(BackgroundTask::discard);
        progressManager().removeTask(ts);
    }

    /**
     * Hook invoked (inside the {@code pauseMonitor} lock, before cancel/notify) when the user
     * aborts. A subclass may override this to stop its in-flight work at once instead
     * of waiting for its next checkpoint.
     */
    protected void onAbortRequested() {
    }

    /** Cancels this task and removes its status if it has not started running. */
    private void discard() {
        // A follower that is already running is left alone.
        if (!started) {
            cancel();
            progressManager().removeTask(ts);
        }
    }

    /**
     * Blocks the calling worker thread while the task is paused, waking when resumed or
     * aborted. Called from {@link #checkpoint()}.
     */
    protected void waitIfPaused() {
        synchronized(pauseMonitor) {
            // The loop guards against spurious wakeups; it exits only on resume or abort.
            while(ts.isPaused() && !ts.isAborted()) {
                try {
                    pauseMonitor.wait();
                }
                catch(InterruptedException ex) {
                    // Restores the interrupt flag so that checkpoint() throws right after this
                    // returns.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Call this in loops throughout the task. It performs two functions, first it will
     * block if the task is paused, waiting for the user to re-enable progress. Second, it
     * will determine if the user has aborted the task or if the thread was interrupted,
     * and if so it will throw an OperationAbortedException which will be caught at higher
     * level of activation.
     * @throws OperationAbortedException if the user aborted the run or thread was interrupted
     */
    protected void checkpoint() throws OperationAbortedException {
        waitIfPaused();
        if (ts.isAborted() || Thread.currentThread().isInterrupted()) {
            throw new OperationAbortedException();
        }
    }

    /**
     * Cancels this task safely, without interrupting it if it is already running.
     * 
     * @return whether the task is marked cancelled
     */
    public boolean cancel() {
        boolean ok = true;
        Future<?> f = future;
        if (f != null) {
            // For a task that has not finished, cancel(false) succeeds even while it runs; only a
            // finished or already cancelled future returns false.
            ok = f.cancel(false);
        }
        
        if (ok) {
            synchronized(stateLock) {
                cancelled = true;
                // call() completes the result once it actually runs, so only complete it
                // here if it has not started.
                if (!started) {
                    // Once started, call()'s finally decides how result completes.
                    result.cancel(false);
                }
            }
            TaskManager<?> m = tm;
            if (m != null) {
                m.remove(this);
            }
        }
        // May be true from an earlier cancel even when this call's cancel failed.
        return cancelled;
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    /**
     * True while the task is running and still in its preparation phase.
     */
    public boolean isPreparing() {
        return running && preparing;
    }

    /** Marks whether the task is in its preparation phase. */
    protected void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    /** Runs the task; called on a worker thread by the {@link TaskManager}. */
    @Override
    public Object call() throws Exception {
        TaskManager<?> m;
        synchronized (stateLock) {
            if (cancelled) {
                // Cancelled before it started: drop it rather than run it,
                // and complete its future so waiters see it as done.
                m = tm;
                if (m != null) {
                    m.remove(this);
                }
                result.cancel(false);
                return null;
            }
            started = true;
        }

        // Captured once; the EDT callback below uses the same frame.
        MileNixFrame frame = MileNixContext.getInstance().getFrame();

        Object value = null;
        Throwable failure = null;
        try {
            running = true;

            // With a delay, show the status only once millisToShow has passed;
            // otherwise start it now.
            if (millisToShow > 0) {
                synchronized (stateLock) {
                    showFuture = MileNixUtilities.schedule(this::showStatusNow,
                            millisToShow, TimeUnit.MILLISECONDS);
                }
            }
            else if (!ts.isStarted()) {
                // Marked shown so a later showStatusNow() does not add it a second time.
                statusShown = true;
                frame.progressManager.startTask(ts);
            }

            value = doInBackground();
            return value;
        }
        catch(OperationAbortedException ex) {
            failure = ex;
            // Log abort to console
            final String msg = Msg.get("ui.taskAborted", getName());
            System.out.println(msg);
            SwingUtilities.invokeLater(() -> {
                frame.statusBar.setText(msg);

                // The dialog only appears for an abort that carries a message and did not come
                // from the Abort button.
                if (ex.getMessage() != null && !ts.isAborted()) {
                    JOptionPane.showMessageDialog(frame, ex.getMessage(), Msg.get("ui.operationAborted"), JOptionPane.ERROR_MESSAGE);
                }
            });
            // Rethrown so the executor's future records the failure; result itself is completed in
            // finally.
            throw ex;
        }
        catch(Throwable ex) {
            failure = ex;
            System.out.println("\n***** Error processing " + getName() + ": *****");
            // RuntimeExceptions get a full stack trace; other throwables print only their
            // toString().
            if (ex instanceof RuntimeException) {
                ex.printStackTrace(System.err);
            }
            else {
                System.out.println(ex);
            }
            throw ex;
        }
        finally {
            // Under stateLock so it cannot interleave with showStatusNow(), which then sees
            // running false.
            synchronized (stateLock) {
                // If we got here before its delay fired, cancel the pending show
                if (showFuture != null) {
                    showFuture.cancel(false);
                    showFuture = null;
                }
                running = false;
            }

            m = tm;
            if (m != null) {
                m.remove(this);
            }

            running = false;
            // Remove the status before done() runs
            frame.progressManager.removeTask(ts);

            Future<?> done = future;
            completedNormally = failure == null && !cancelled && (done == null || !done.isCancelled());
            // done() runs before result completes, so waiters see its effects, and the inner
            // finally completes result even if done() throws.
            try {
                done();
            }
            finally {
                Future<?> f = future;
                // A failure takes precedence over a cancel. A task cancelled while running that
                // then returns normally has its value dropped and result cancelled.
                if (failure != null) {
                    result.completeExceptionally(failure);
                }
                else if (!cancelled && (f == null || !f.isCancelled())) {
                    result.complete(value);
                }
                else {
                    // Cancelled while it ran: mark the result cancelled.
                    result.cancel(false);
                }
            }
        }
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
        // Renaming also updates the message shown in the status.
        ts.setMessage(name);
    }
    
    /**
     * The method that needs to be implemented by the subclass.
     * This method is called in a background thread.
     * @return the result of the task
     * @throws java.lang.Exception if the task fails
     */
    protected abstract Object doInBackground() throws Exception;

    /**
     * Called on the worker thread once the task is done, before its result is completed
     */
    protected void done() {
    }
}
