package se.dradedex.component;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

/**
 * Shows the wait cursor over a window for as long as any of its tokens is open. Tokens are meant
 * for try-with-resources and may nest.
 */
public class WaitCursor {
    private final Component component;
    private int tokens;

    /**
     * @param component the window (or component) to show the wait cursor over
     */
    public WaitCursor(Component component) {
        this.component = component;
    }

    /**
     * A wait cursor request, ended by close.
     */
    public class WaitToken implements AutoCloseable {
        private boolean closed;

        private WaitToken() {
            change(1);
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                change(-1);
            }
        }
    }

    public WaitToken getToken() {
        return new WaitToken();
    }

    private synchronized void change(int delta) {
        tokens += delta;
        boolean waiting = tokens > 0;
        Runnable r = () -> {
            // Components without a cursor of their own take the window's
            component.setCursor(Cursor.getPredefinedCursor(waiting ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        };
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }
}
