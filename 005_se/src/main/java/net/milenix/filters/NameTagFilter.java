/*
 * Draws a name plate under each face whose name the engine's name selection accepts, directly on
 * the image. filter finds the album object and engine from the variables, works out a text scale
 * from the maximum image size or a given scale, and sizes the font once. Then, for each accepted
 * face region, it draws a rounded background plate and the name centred below the face, clamped
 * inside the picture. The bean setters hold font, size, style, colors and antialiasing and fire
 * property changes, and a panel built once edits some of them.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.milenix.faces.FaceRegion;
import net.milenix.faces.NameSelection;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JAlphaColorSelector;
import se.dradedex.component.JFontComboBox;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Colors;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Unbound;

public class NameTagFilter extends AbstractFilter {
    /** Text sizes are relative to this height, so a rendering is independent of image resolution. */
    private static final float REFERENCE_HEIGHT = 1080f;

    /**
     * Size 28 is the smallest text height in reference units, and with relativeSize left at 0 this
     * size alone is used.
     */
    private Font font = new Font("SansSerif", Font.PLAIN, 28);
    private float relativeSize = 0;
    private Color color = new Color(255, 255, 255, 255);
    /**
     * An alpha of 150 gives a semi-transparent plate.
     */
    private Color bgColor = new Color(0, 0, 0, 150);
    private boolean antialias = true;
    private boolean enabled = false;
    private UI myUI;

    public NameTagFilter() {
    }

    public NameTagFilter(boolean closeups, boolean thumbnails) {
        super(closeups, thumbnails);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean oldEnabled = this.enabled;
        this.enabled = enabled;
        changeSupport.firePropertyChange("enabled", oldEnabled, enabled);
    }

    @Unbound
    public String getName() {
        return Msg.get("effects.nameTagsName");
    }

    @Unbound
    public ImageIcon getIcon() {
        return Icons.small("name-tags");
    }


    @Unbound
    public String getDescription() {
        return "Applies the names of recognized people below their faces";
    }

    /**
     * Returns the same image object, drawn on in place. It is unchanged when the filter is
     * disabled, when no album object is found or when no face is accepted.
     */
    public BufferedImage filter(BufferedImage bi, Map vars) {
        if( !enabled ) {
            return bi;
        }
        AlbumObject current = JAFilter.getAlbumObject(vars);
        if( current == null ) {
            return bi;
        }

        // The engine decides which names are shown
        Object e = vars.get("engine");
        // A missing or non-AlbumBean value falls back to the context's engine, and with no engine
        // at all CONFIDENT is used.
        AlbumBean engine = (e instanceof AlbumBean) ? (AlbumBean)e : MileNixContext.getInstance().getEngine();
        NameSelection names = (engine != null) ? engine.getNamesOfPeople() : NameSelection.CONFIDENT;

        int iw = bi.getWidth();
        int ih = bi.getHeight();

        int maxW = toInt(vars.get("maxImageWidth"));
        int maxH = toInt(vars.get("maxImageHeight"));
        float scale; // text scale relative to the reference height
        // With both limits known, text grows with the image's size relative to those limits.
        // Example: limits 1600×1200 and a 1600×1067 image give max(1, 0.889) × 1200/1080 ≈ 1.111.
        // Otherwise a positive numeric "scale" is used, or else 1.
        if( maxW > 0 && maxH > 0 ) {
            scale = Math.max((float)iw / maxW, (float)ih / maxH) * maxH / REFERENCE_HEIGHT;
        } else {
            Object s = vars.get("scale");
            scale = (s instanceof Number && ((Number)s).floatValue() > 0) ? ((Number)s).floatValue() : 1f;
        }
        // This is the longest side in reference units: 1600 × 1080/1200 = 1440 in the example, or
        // otherwise the image's longer side divided by scale.
        float nominalBounds = (maxW > 0 && maxH > 0) ? Math.max(maxW, maxH) * REFERENCE_HEIGHT / maxH : Math.max(iw, ih) / scale;

        Graphics2D g = null;
        Font f = null;
        int margin = 0;
        for( FaceRegion r : current.getFaceRegions() ) {
            if( !names.accepts(r) ) {
                continue; // this name is not to be shown
            }
            String name = r.getName();
            // Graphics, font and margin are set up only at the first accepted face, so an image
            // with nothing to label is never drawn on.
            if( g == null ) {
                g = bi.createGraphics();
                if( antialias ) {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }
                // relativeSize is a percentage of nominalBounds and is used only when larger than
                // the font size. Example: 3% of 1440 is 43.2, which beats 28, so size ≈ 48 after
                // scaling and margin = 12 + 2 = 14.
                float size = Math.max(font.getSize2D(), nominalBounds * relativeSize / 100f) * scale;
                f = font.deriveFont(size);
                g.setFont(f);
                margin = Math.round(size / 4) + 2;
            }
            // Face coordinates are fractions of the image size, and the plate's top sits on the
            // face's bottom edge.
            double centerX = (r.getX() + r.getWidth() / 2f) * iw;
            double bottom = (r.getY() + r.getHeight()) * ih;

            Rectangle2D rect = f.getStringBounds(name, g.getFontRenderContext());
            int tagW = (int)Math.ceil(rect.getWidth()) + 2 * margin;
            int tagH = (int)Math.ceil(rect.getHeight()) + 2 * margin;
            int tagX = (int)Math.round(centerX - tagW / 2d);
            // min is applied before max, so a plate wider than the image ends up at x = 0.
            tagX = Math.max(0, Math.min(tagX, iw - tagW));
            int tagY = (int)Math.round(bottom);
            tagY = Math.max(0, Math.min(tagY, ih - tagH)); // keep the plate on the picture

            g.setColor(bgColor);
            g.fillRoundRect(tagX, tagY, tagW, tagH, margin * 2, margin * 2);
            g.setColor(color);
            // String bounds are measured from the baseline, so subtracting their negative y puts
            // the top of the text margin pixels inside the plate.
            g.drawString(name, (float)(tagX + margin - rect.getX()), (float)(tagY + margin - rect.getY()));
        }
        if( g != null ) {
            g.dispose();
        }
        return bi;
    }

    /** Reads a value given as a number or as text; 0 when missing or not a number. */
    private static int toInt(Object o) {
        if( o instanceof Number ) {
            return ((Number)o).intValue();
        }
        try {
            // The text is trimmed before parsing, and a result of 0 makes filter use the "scale"
            // branch.
            return (o != null) ? Integer.parseInt(o.toString().trim()) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public void setFont(Font font) {
        Font old = this.font;
        this.font = font;
        changeSupport.firePropertyChange("font", old, font);
    }

    @Unbound
    public Font getFont() {
        return font;
    }

    /**
     * Keeps the font's name and style and replaces only the point size, and the event reports the
     * old and new point sizes.
     */
    public void setSize(int newSize) {
        int old = font.getSize();
        font = new Font(font.getName(), font.getStyle(), newSize);
        changeSupport.firePropertyChange("size", old, newSize);
    }

    public int getSize() {
        return font.getSize();
    }

    public void setRelativeSize(float relativeSize) {
        float old = this.relativeSize;
        this.relativeSize = relativeSize;
        changeSupport.firePropertyChange("relativeSize", old, relativeSize);
    }

    public float getRelativeSize() {
        return this.relativeSize;
    }

    /**
     * Both event values come from getFontFace, so they are families, which may differ from the
     * requested name.
     */
    public void setFontFace(String fontFace) {
        String old = getFontFace();
        font = new Font(fontFace, font.getStyle(), font.getSize());
        changeSupport.firePropertyChange("fontFace", old, getFontFace());
    }

    public String getFontFace() {
        return font.getFamily();
    }

    public void setStyle(String fontStyle) {
        int style = Font.PLAIN;
        // Matching ignores case, and any other text selects plain.
        if (fontStyle.equalsIgnoreCase("bold")) {
            style = Font.BOLD;
        } else if (fontStyle.equalsIgnoreCase("italic")) {
            style = Font.ITALIC;
        } else if (fontStyle.equalsIgnoreCase("bolditalic")) {
            style = Font.BOLD | Font.ITALIC;
        }
        String old = getStyle();
        font = new Font(font.getName(), style, font.getSize());
        changeSupport.firePropertyChange("style", old, getStyle());
    }

    public String getStyle() {
        // Maps the style bits back to the words setStyle accepts, so the two round-trip.
        switch (font.getStyle()) {
        case Font.BOLD:
            return "bold";
        case Font.ITALIC:
            return "italic";
        case (Font.BOLD | Font.ITALIC):
            return "bolditalic";
        default:
            return "plain";
        }
    }

    public void setColor(Color color) {
        Color old = this.color;
        this.color = color;
        changeSupport.firePropertyChange("color", old, color);
    }

    public void setColor(String htmlColor) {
        // Parses the HTML-style color text and goes through the Color setter, so the same event
        // fires.
        setColor(Colors.getHTMLColor(htmlColor));
    }

    public Color getColor() {
        return this.color;
    }

    public void setBgColor(Color color) {
        Color old = this.bgColor;
        this.bgColor = color;
        changeSupport.firePropertyChange("bgColor", old, color);
    }

    public void setBgColor(String htmlColor) {
        setBgColor(Colors.getHTMLColor(htmlColor));
    }

    public Color getBgColor() {
        return bgColor;
    }

    public void setAntialias(boolean newAntialias) {
        boolean old = this.antialias;
        this.antialias = newAntialias;
        changeSupport.firePropertyChange("antialias", old, newAntialias);
    }

    public boolean isAntialias() {
        return this.antialias;
    }

    public JComponent userInterface() {
        // The panel is created on first call and reused after that.
        if( myUI == null ) {
            myUI = new UI();
        }
        return myUI;
    }

    private class UI extends ControlPanel {
        @Text("effects.enabled")
        JCheckBox enabled = new JCheckBox();
        @Text("effects.font")
        JLabel fontFaceLabel = new JLabel();
        JFontComboBox fontFace = new JFontComboBox();
        @Text("effects.size")
        JLabel sizeLabel = new JLabel();
        /**
         * The spinner ranges from 6 to 200 in steps of 1 and starts at 28 before the filter's
         * values are read in.
         */
        JSpinner size = new JSpinner(new SpinnerNumberModel(28, 6, 200, 1));
        @Text("effects.color")
        JLabel colorLabel = new JLabel();
        JAlphaColorSelector color = new JAlphaColorSelector(new JTextField(6));
        @Text("effects.background")
        JLabel bgColorLabel = new JLabel();
        JAlphaColorSelector bgColor = new JAlphaColorSelector(new JTextField(6));

        UI() {
            init();
        }

        private void init() {
            Msg.maintainTranslated(this);

            // Fixes the font box at 180 px wide while keeping its natural height.
            fontFace.setPreferredSize(new Dimension(180, fontFace.getPreferredSize().height));

            add(enabled);
            add("br", fontFaceLabel);
            add("tab", fontFace);
            add(sizeLabel);
            add(size);
            add("br", colorLabel);
            add("tab", color);
            add(bgColorLabel);
            add(bgColor);

            // Reads the filter's properties into the controls, then writes them back after each
            // user change to the five monitored controls. relativeSize, style and antialias have
            // no control here.
            BeanBinder.getProperties(NameTagFilter.this, this);
            StateMonitor.monitoring(enabled, fontFace, size, color, bgColor)
                        .onUserChange(c -> BeanBinder.setProperties(NameTagFilter.this, this));
        }
    }
}
