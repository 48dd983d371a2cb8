package se.dradedex.milenix;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.dradedex.component.Hour;
import se.dradedex.component.JNotification;
import se.dradedex.component.JSpeechBubble;

/**
 * Tips for the user, shown while the setting showTipOfTheDay is on: a notification in the main
 * window a little after it is asked for, or a speech bubble at a component. A tip notification
 * the user closes is not shown again until the tips are turned on anew in the preferences.
 */
public class TipOfTheDay {

    /**
     * How long a tip notification waits before it is shown, so it does not interrupt.
     */
    private static final long DELAY_SECS = 4;
    private static final int EXPIRATION_SECS = 30;

    private static ScheduledFuture<?> pending;
    private static JNotification showing;

    private TipOfTheDay() {
    }

    /**
     * Shows the tip as a notification after a short delay, unless it was closed before.
     */
    public static synchronized void showInBackground(String message) {
        if (!Config.getConfig().isShowTipOfTheDay()) {
            return;
        }
        interruptPendingNotification();
        pending = MileNixUtilities.schedule(() -> SwingUtilities.invokeLater(() -> show(message)), DELAY_SECS, TimeUnit.SECONDS);
    }

    private static void show(String message) {
        MileNixFrame frame = MileNixContext.getInstance().getFrame();
        synchronized (TipOfTheDay.class) {
            if (pending != null && pending.isDone()) {
                pending = null;
            }
            if (frame == null || !Config.getConfig().isShowTipOfTheDay()) {
                return;
            }
        }
        JNotification n = new JNotification(message, JNotification.Type.INFO);
        n.setRememberDismissed(true);
        if (n.isDismissedBefore()) {
            return;
        }
        n.setExpiration(EXPIRATION_SECS);
        n.addPropertyChangeListener("dismissed", e -> ended(n));
        n.addPropertyChangeListener("expired", e -> ended(n));
        synchronized (TipOfTheDay.class) {
            showing = n;
        }
        frame.showNotification(n);
    }

    private static synchronized void ended(JNotification n) {
        if (showing == n) {
            showing = null;
        }
    }

    /**
     * Whether a tip is waiting to be shown.
     */
    public static synchronized boolean isPendingNotification() {
        return pending != null && !pending.isDone();
    }

    /**
     * Whether a tip notification is on screen.
     */
    public static synchronized boolean isShowingNotification() {
        return showing != null && !showing.isDismissed();
    }

    /**
     * Drops the tip waiting to be shown, e.g. when the user already does what it tells.
     */
    public static synchronized void interruptPendingNotification() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    /**
     * Shows the tip in a speech bubble at the component, for some seconds.
     *
     * @param position where the bubble points from, as on a clock face
     */
    public static void showSpeechBubble(JComponent comp, Hour position, String message, int secs) {
        if (Config.getConfig().isShowTipOfTheDay()) {
            JSpeechBubble.show(comp, position, message, 500, secs);
        }
    }
}
