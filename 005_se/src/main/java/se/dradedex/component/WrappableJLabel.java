package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

/**
 * A label whose text wraps into lines of the preferred width, growing in height as needed.
 */
public class WrappableJLabel extends JLabel {
    private static final int DEFAULT_WIDTH = 320;

    public WrappableJLabel() {
    }

    public WrappableJLabel(String text) {
        super(text);
    }

    @Override
    public void setText(String text) {
        super.setText(text == null || BasicHTML.isHTMLString(text) ? text
                : "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>");
    }

    /**
     * @return the width the text wraps at: the laid out width, or a default before layout
     */
    public int getPreferredWidth() {
        return getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet() || getText() == null) return super.getPreferredSize();
        Insets in = getInsets();
        int width = getPreferredWidth();
        View view = BasicHTML.createHTMLView(this, getText());
        view.setSize(Math.max(1, width - in.left - in.right), 0);
        int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
        return new Dimension(width, height + in.top + in.bottom);
    }
}
