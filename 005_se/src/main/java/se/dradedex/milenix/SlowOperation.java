package se.dradedex.milenix;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * An operation that may take a while, such as a request to a server. It runs in a thread of its
 * own; if it has not finished after a short delay, a modal dialog with a cancel button is shown
 * until it ends. Subclasses do the work in {@link #operation()} and hand their result to
 * {@link #setResult(Object)}.
 */
public abstract class SlowOperation {

    /**
     * How long the operation may run before the dialog appears.
     */
    private static final long MILLIS_TO_POPUP = 500;

    private volatile Object result;
    private volatile Throwable error;
    private volatile boolean done;
    private volatile boolean cancelled;
    private JDialog dialog;

    /**
     * The work. Runs outside the event dispatch thread.
     */
    public abstract void operation() throws Throwable;

    /**
     * Called on the event dispatch thread when the user cancels. The working thread is interrupted
     * too.
     */
    public abstract void abort();

    protected void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs the operation and waits for it.
     *
     * @param parent the dialog's owner
     * @param message what the dialog says, a String or a Component
     * @param icon the dialog's icon, may be null
     * @param title the dialog's title
     * @return true if the operation completed, false if the user cancelled it
     * @throws Throwable whatever the operation threw
     */
    public boolean launch(Component parent, Object message, Icon icon, String title) throws Throwable {
        Thread worker = new Thread(() -> {
            try {
                operation();
            } catch (Throwable t) {
                error = t;
            } finally {
                synchronized (this) {
                    done = true;
                    notifyAll();
                }
                SwingUtilities.invokeLater(() -> {
                    if (dialog != null) {
                        dialog.dispose();
                    }
                });
            }
        }, "Slow operation: " + title);
        worker.setDaemon(true);
        worker.start();

        synchronized (this) {
            if (!done) {
                wait(MILLIS_TO_POPUP);
            }
        }
        if (!done) {
            if (SwingUtilities.isEventDispatchThread()) {
                showDialog(parent, message, icon, title);
            } else {
                SwingUtilities.invokeAndWait(() -> showDialog(parent, message, icon, title));
            }
            if (!done) {
                cancelled = true;
                abort();
                worker.interrupt();
                return false;
            }
        }
        if (error != null) {
            throw error;
        }
        return true;
    }

    private void showDialog(Component parent, Object message, Icon icon, String title) {
        String cancel = Msg.get("cancel");
        JOptionPane pane = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
                icon, new Object[]{cancel}, cancel);
        dialog = pane.createDialog(parent, title);
        // The worker may have ended while the dialog was being built
        if (!done) {
            dialog.setVisible(true);
        }
        dialog = null;
    }
}
