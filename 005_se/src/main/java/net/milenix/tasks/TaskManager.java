package net.milenix.tasks;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.util.NamedThreadFactory;

/**
 * Runs {@link BackgroundTask}s on a {@link ThreadPoolExecutor} and tracks
 * the in‑flight tasks.
 */
public class TaskManager<T extends BackgroundTask> {

    /**
     * How long an idle worker thread is kept alive before it is released.
     */
    public static final int IDLE_SECONDS = 30;

    /**
     * Guarded by synchronizing on the list itself; callers only ever get copies.
     */
    private final LinkedList<T> tasks = new LinkedList<>();
    private final ThreadPoolExecutor executor;

    /**
     * Single-threaded manager. The name is used for its worker threads.
     */
    public TaskManager(String name) {
        this(name, 1);
    }

    /**
     * Manager with a {@code parallelism}-sized worker pool. Use 1 for an ordered
     * queue.
     */
    public TaskManager(String name, int parallelism) {
        // With core size equal to max size and an unbounded queue, at most parallelism tasks run
        // and the rest wait in FIFO order. A parallelism below 1 makes the executor constructor
        // throw IllegalArgumentException.
        executor = new ThreadPoolExecutor(
                parallelism,
                parallelism,
                IDLE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(name));
        // Core threads are retired after IDLE_SECONDS of idleness,
        // so an idle manager releases its worker threads.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Stops accepting new tasks and lets queued/running ones finish.
     */
    public void shutdown() {
        executor.shutdown();
    }
    
    /**
     * Submits the task for background processing.
     * The task starts as soon as a worker thread is free.
     * 
     * @return A future object for the result of the task.
     */
    public CompletableFuture<Object> submit(T task) {
        // An already cancelled task is not queued
        if (task.isCancelled()) {
            // This result is already completed as cancelled.
            return task.getResult();
        }
        // Set before execution, so both cancel() and call() can remove the task from this manager.
        task.tm = this;
        synchronized(tasks) {
            tasks.add(task);
        }

        // Tasks without a display delay are shown at once
        if (task.getMillisToShow() <= 0) {
            BackgroundTask.progressManager().addTask(task.ts);
        }

        task.future = executor.submit(task);
        
        // If the task was cancelled while being submitted, remove it immediately.
        if (task.isCancelled()) {
            task.future.cancel(false);
            remove(task);
            BackgroundTask.progressManager().removeTask(task.ts);
        }

        return task.getResult();
    }
    
    void remove(BackgroundTask task) {
        synchronized(tasks) {
            // Several paths call this for the same task; removing a task that is absent does
            // nothing.
            tasks.remove(task);
        }
    }

    /** Point-in-time copy of the queue, so iteration never exposes the live list. */
    private List<T> snapshot() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }

    /**
     * A copy of the current tasks.
     */
    public List<T> getTasks() {
        return snapshot();
    }

    /** Snapshot stream of the tasks for {@code ap}. */
    public Stream<T> getTasks(AlbumProject ap) {
        return snapshot().stream().filter(t -> t.ap.equals(ap));
    }

    public Stream<T> getQueuedTasks(AlbumProject ap) {
        // Only tasks still in the list are checked, and finished tasks are removed from it, so
        // this yields those waiting for a worker.
        return getTasks(ap).filter(t -> !t.isRunning());
    }

    public Stream<T> getTasks(AlbumProject ap, Class<? extends T> type) {
        return snapshot().stream().filter(t -> t.ap.equals(ap) && type.isInstance(t));
    }
}
