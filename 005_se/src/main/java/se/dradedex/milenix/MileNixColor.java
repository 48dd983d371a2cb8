package se.dradedex.milenix;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * The program's colours, taken from the look and feel when this class is first used. MileNix
 * sets the look and feel and its extra colours (textSublimeText, imageBorder, link.foreground)
 * before any window is built.
 */
public class MileNixColor {

    public static final Color control = color("control", new Color(0xF2F2F2));
    public static final Color controlShadow = color("controlShadow", new Color(0xC4C4C4));
    public static final Color text = color("text", Color.white);
    public static final Color textText = color("textText", Color.black);
    public static final Color textHighlight = color("textHighlight", new Color(0x2675BF));
    public static final Color textHighlightText = color("textHighlightText", Color.white);
    public static final Color textInactiveText = color("textInactiveText", new Color(0x8C8C8C));
    public static final Color border = color("Component.borderColor", controlShadow);
    public static final Color imageBorder = color("imageBorder", new Color(0xDCDCDC));
    public static final Color imageBackground = color("Panel.background", control);
    public static final Color linkText = color("link.foreground", new Color(0x2470B3));
    /**
     * The background of the album's own entry in the folder tree.
     */
    public static final Color albumHighlight = blend(textHighlight, text, 0.15f);

    private MileNixColor() {
    }

    /**
     * The colour a label type is shown in.
     */
    public static Color getColorFor(Config.LabelType labelType) {
        switch (labelType) {
            case fileName:
                return textText;
            case title:
                return new Color(0x3C78B4);
            case caption:
                return new Color(0x3C9650);
            case keywords:
                return new Color(0xB4783C);
            case tags:
                return new Color(0x9650A0);
            case people:
                return new Color(0xB4465A);
            case details:
            default:
                return textInactiveText;
        }
    }

    private static Color color(String key, Color fallback) {
        Color c = UIManager.getColor(key);
        return c != null ? new Color(c.getRGB(), true) : fallback;
    }

    /**
     * The colour a, share f, over the colour b.
     */
    private static Color blend(Color a, Color b, float f) {
        return new Color(
                Math.round(a.getRed() * f + b.getRed() * (1 - f)),
                Math.round(a.getGreen() * f + b.getGreen() * (1 - f)),
                Math.round(a.getBlue() * f + b.getBlue() * (1 - f)));
    }
}
