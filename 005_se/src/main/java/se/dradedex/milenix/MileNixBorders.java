package se.dradedex.milenix;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * The program's borders.
 */
public class MileNixBorders {

    private MileNixBorders() {
    }

    /**
     * The thin frame around a thumbnail.
     */
    public static Border createImageBorder() {
        return BorderFactory.createCompoundBorder(new LineBorder(MileNixColor.imageBorder, 1),
                new EmptyBorder(1, 1, 1, 1));
    }

    /**
     * The frame around a selected thumbnail, as wide as the image border.
     */
    public static Border createSelectedImageBorder() {
        return new LineBorder(MileNixColor.textHighlight, 2);
    }

    /**
     * A horizontal line between groups of components.
     */
    public static JComponent createSeparator() {
        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setForeground(MileNixColor.border);
        return separator;
    }

    /**
     * A titled frame with round corners around a group of settings. The TitledBorder is the
     * compound border's inside border.
     *
     * @param useExtraSpace more room around the frame
     */
    public static CompoundBorder createTitledCurveBorder(String title, boolean useExtraSpace) {
        int pad = useExtraSpace ? 8 : 4;
        TitledBorder titled = new TitledBorder(
                BorderFactory.createCompoundBorder(new LineBorder(MileNixColor.border, 1, true), new EmptyBorder(pad, pad, pad, pad)),
                title);
        return BorderFactory.createCompoundBorder(new EmptyBorder(pad / 2, 0, pad / 2, 0), titled);
    }
}
