package se.dradedex.component;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.UIManager;

/**
 * A read-only, transparent HTML pane written in the font and colour of labels.
 */
public class JHtmlPane extends JEditorPane {

    public JHtmlPane() {
        super("text/html", "");
        setEditable(false);
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder());
        putClientProperty(HONOR_DISPLAY_PROPERTIES, true);
        setFont(UIManager.getFont("Label.font"));
        setForeground(UIManager.getColor("Label.foreground"));
    }

    /**
     * Sets the text, wrapped in html tags when it has none.
     */
    public void setHtmlText(String text) {
        setText(text == null ? "" : text.trim().toLowerCase().startsWith("<html") ? text : "<html>" + text + "</html>");
        setCaretPosition(0);
    }
}
