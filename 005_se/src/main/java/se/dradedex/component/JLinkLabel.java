/*
 * Shows text in the look and feel's link colour with a hand cursor and underlines it while the
 * pointer is over it. A click while enabled either runs its action or opens its URL through
 * BrowserLauncher, and the action takes precedence. For an action label, the name and enabled
 * state follow the action through a property listener that is attached only while the label is
 * displayable and removed again in removeNotify. The text is kept as plainText so hovering can
 * wrap it in HTML underline tags and put it back without losing the original.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.UIManager;

import edu.stanford.ejalbert.BrowserLauncher;
import se.dradedex.util.Debug;

/**
 * A label looking like a hyperlink. A click opens its URL in the browser, or performs its action.
 */
public class JLinkLabel extends JLabel {
    private String url;
    private Action action;
    private String plainText = "";
    /**
     * Set only by the action constructor; the other constructors leave it null, as they do action.
     */
    private PropertyChangeListener actionChangeListener;

    public JLinkLabel() {
        init();
    }

    public JLinkLabel(Action action) {
        this.action = action;
        init();
        setText((String) action.getValue(Action.NAME));
        setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
        setEnabled(action.isEnabled());
        actionChangeListener = e -> {
            if (Action.NAME.equals(e.getPropertyName())) setText((String) e.getNewValue());
            else if ("enabled".equals(e.getPropertyName())) setEnabled(action.isEnabled());
        };
    }

    public JLinkLabel(String url, String text) {
        this.url = url;
        init();
        setText(text);
    }

    public JLinkLabel(String url, String text, String toolTip) {
        this(url, text);
        setToolTipText(toolTip);
    }

    private void init() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        Color link = UIManager.getColor("Component.linkColor");
        setForeground(link != null ? link : new Color(0x2470B3));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) open();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                underline(true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                underline(false);
            }
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (action != null) {
            // Reads the action again here because changes made while the label was detached
            // reached no listener.
            setText((String) action.getValue(Action.NAME));
            setEnabled(action.isEnabled());
            action.addPropertyChangeListener(actionChangeListener);
        }
    }

    @Override
    public void removeNotify() {
        if (action != null) action.removePropertyChangeListener(actionChangeListener);
        super.removeNotify();
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public void setText(String text) {
        plainText = text == null ? "" : text;
        super.setText(plainText);
    }

    private void underline(boolean on) {
        // Bypasses the overridden setText so plainText keeps the unmarked text; an empty text is
        // never wrapped.
        super.setText(on && !plainText.isEmpty() ? "<html><u>" + plainText + "</u></html>" : plainText);
    }

    private void open() {
        if (action != null) {
            // The plain text travels as the event's action command.
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, plainText));
        } else if (url != null) {
            try {
                BrowserLauncher.openURL(url);
            } catch (IOException ex) {
                // A failure to open the browser is reported in an error dialog over this label.
                Debug.showErrorDialog(this, ex);
            }
        }
    }
}
