/*
 * Demonstrates the background task framework. start builds a task, submits it to a shared
 * TaskManager, and when the returned future completes it posts "done" or "aborted" to the status
 * bar on the EDT. doInBackground counts from 1 to COUNT, one second per step, and updates the
 * sub-message and progress through ts before calling checkpoint after each step.
 */
package se.dradedex.milenix;

import net.milenix.tasks.BackgroundTask;
import net.milenix.tasks.TaskManager;

// Example to show how the task framework works
public class DemoTask extends BackgroundTask {
    private final static int COUNT = 10;
    private final static TaskManager<DemoTask> manager = new TaskManager<>("Demo task");

    public DemoTask(AlbumProject ap) {
        super(ap);
        setName("Demo task");
        ts.setProgress("0 / " + COUNT, 0, COUNT);
    }

    static public DemoTask start(AlbumProject ap) {
        final DemoTask task = new DemoTask(ap);
        manager.submit(task).whenCompleteAsync((r, ex) -> {
            String result = ex == null ? "Demo task done" : "Demo task aborted";
            MileNixContext.getInstance().getFrame().statusBar.setText(result);
        }, EDT);
        return task;
    }
    @Override
    protected void onAbortRequested() {
        abort();
    }

    @Override
    protected Object doInBackground() throws Exception {
        for (int i = 1; i <= COUNT; i++) {
            ts.setSubMessage("Counting: " + i);
            ts.setProgress(i + " / " + COUNT, i, COUNT);
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
                // An interrupt during the sleep is turned into the framework's abort exception, so
                // the completion handler sees a non-null ex and reports "aborted".
                throw new OperationAbortedException();
            }
            checkpoint();
        }
        return null;
    }
}
