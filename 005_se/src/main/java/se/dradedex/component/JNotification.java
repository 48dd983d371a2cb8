package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * A notification banner: an icon for its type, an HTML message (or any content) and a close
 * button. It can hide itself some seconds after it is shown. Closing it marks it dismissed; a
 * notification that remembers its dismissal is not shown again until forgetAllShown is called.
 * Bound properties: "dismissed", and "expired" when the expiration time has passed.
 */
public class JNotification extends JPanel {

    public enum Type {INFO, ERROR, SKIN}

    public enum Priority {LOW, NORMAL, HIGH}

    private static final Preferences dismissedNode = Preferences.userNodeForPackage(JNotification.class).node("dismissedNotifications");

    /** Closes the notification. */
    public final JButton abortButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));

    private final JLabel iconLabel = new JLabel();
    private final JEditorPane textPane = new JEditorPane("text/html", "");
    private JComponent content = textPane;
    private String text = "";
    private Type type;
    private Priority priority = Priority.NORMAL;
    private int expiration;
    private Timer expirationTimer;
    private boolean dismissed;
    private boolean rememberDismissed;
    private Consumer<HyperlinkEvent> linkHandler;

    public JNotification() {
        super(new BorderLayout(8, 0));
        setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 6));
        textPane.setEditable(false);
        textPane.setOpaque(false);
        textPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        textPane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && linkHandler != null) {
                linkHandler.accept(e);
            }
        });
        abortButton.setToolTipText(Msg.get("close"));
        abortButton.addActionListener(e -> {
            setDismissed(true);
            setVisible(false);
        });
        add(iconLabel, BorderLayout.WEST);
        add(textPane, BorderLayout.CENTER);
        add(abortButton, BorderLayout.EAST);
        setType(Type.INFO);
    }

    public JNotification(String html, Type type) {
        this();
        setText(html);
        setType(type);
    }

    public String getText() {
        return text;
    }

    public void setText(String html) {
        text = html == null ? "" : html;
        textPane.setText(text.startsWith("<html>") ? text : "<html>" + text + "</html>");
    }

    /**
     * Shows the given component in place of the message.
     */
    public void setContent(JComponent content) {
        remove(this.content);
        this.content = content;
        add(content, BorderLayout.CENTER);
        revalidate();
    }

    public JComponent getContent() {
        return content;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
        Icon icon = Icons.small(type == Type.ERROR ? "warning-1" : "information");
        iconLabel.setIcon(icon);
        setBackground(type == Type.ERROR ? new Color(0xF8D7D5) : type == Type.SKIN ? new Color(0xDDEFD0) : new Color(0xFFF4C8));
        textPane.setForeground(Color.darkGray);
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public int getExpiration() {
        return expiration;
    }

    /**
     * @param secs seconds the notification stays once shown; 0 keeps it until it is closed
     */
    public void setExpiration(int secs) {
        this.expiration = secs;
    }

    /**
     * Sets what a click on a link of the message does.
     */
    public void onLinkClicked(Consumer<HyperlinkEvent> handler) {
        linkHandler = handler;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        boolean old = this.dismissed;
        this.dismissed = dismissed;
        if (dismissed && rememberDismissed) {
            dismissedNode.putBoolean(key(), true);
        }
        firePropertyChange("dismissed", old, dismissed);
    }

    public boolean isRememberDismissed() {
        return rememberDismissed;
    }

    public void setRememberDismissed(boolean rememberDismissed) {
        this.rememberDismissed = rememberDismissed;
    }

    /**
     * @return true when a notification with the same message was dismissed before and remembered
     */
    public boolean isDismissedBefore() {
        return dismissedNode.getBoolean(key(), false);
    }

    public void setCloseButtonToolTipText(String text) {
        abortButton.setToolTipText(text);
    }

    /**
     * Forgets every remembered dismissal, so those notifications can show again.
     */
    public static void forgetAllShown() throws BackingStoreException {
        dismissedNode.clear();
    }

    private String key() {
        String s = content instanceof JTextComponent ? ((JTextComponent) content).getText() : text;
        return Integer.toHexString(s.hashCode());
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (expiration > 0 && expirationTimer == null) {
            expirationTimer = new Timer(expiration * 1000, e -> {
                setVisible(false);
                firePropertyChange("expired", false, true);
            });
            expirationTimer.setRepeats(false);
            expirationTimer.start();
        }
    }

    @Override
    public void removeNotify() {
        if (expirationTimer != null) {
            expirationTimer.stop();
            expirationTimer = null;
        }
        super.removeNotify();
    }
}
