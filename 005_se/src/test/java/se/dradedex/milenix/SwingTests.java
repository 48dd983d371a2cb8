package se.dradedex.milenix;

import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * What the tests of windows share: running a step on the event dispatch thread.
 */
public class SwingTests {

    /**
     * Runs the task on the event dispatch thread and returns its result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T onEDT(Callable<T> task) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return task.call();
        }
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return (T) result[0];
    }
}
