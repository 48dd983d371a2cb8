/*
 * Hides faces in an album image by painting a softened patch over each one, blurred or pixelated,
 * when the filter is enabled. filter picks the album object, using a folder's representing object
 * for folder pages, and asks the face service which face rectangles to hide for the chosen target.
 * Each rectangle goes to hide, which widens it into an ellipse-shaped patch, averages it down,
 * scales it back up and feathers its border before drawing it over the image in place. targetOf
 * reads the same applyTo setting back from an album's filter variables, and a panel built once
 * edits the properties through the bean setters.
 */
package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.milenix.faces.FaceService;
import net.milenix.faces.HiddenFaces;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JHintText;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.Msg;
import se.dradedex.tags.AttributeTokenizer;
import se.dradedex.tags.ElementException;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Unbound;

/**
 * Blurs or pixelates faces: of people excluded in the People window, of everyone not named,
 * or all faces.
 */
public class HideFacesFilter extends AbstractFilter implements BeforeImageTools {
    /** How much wider a face's hidden patch is than the detected face's width. */
    private static final float GROW_W = 1.7f;
    /** Extra height above the face (fraction of the head height). */
    private static final float GROW_TOP = 0.525f;
    /** Extra height below the face (fraction of the head height). */
    private static final float GROW_BOTTOM = 0.175f;
    /** Pixelation blocks across the patch. */
    private static final int BLOCKS = 8;
    /** Blur cells across the patch. */
    private static final int BLUR_DETAIL = 6;
    /** Width of the feathered border of the mask (fraction of the ellipse radius). */
    private static final float FEATHER = 0.25f;
    /** How long to wait for the face analysis of an image while generating. */
    private static final long ANALYSIS_TIMEOUT = 60_000;

    /**
     * The style combo box shows these values through toString, so each entry appears as its
     * localized name.
     */
    public enum Style {
        BLUR,
        PIXELATE;

        @Override
        public String toString() {
            return Msg.get("effects.hideFaces" + (this == BLUR ? "Blur" : "Pixelate"));
        }
    }

    /**
     * Off by default, so filter returns images untouched until it is enabled.
     */
    private boolean enabled = false;
    private Style style = Style.BLUR;
    private HiddenFaces applyTo = HiddenFaces.EXCLUDED;
    private boolean folders;
    private boolean prescale;
    private UI myUI;

    public HideFacesFilter() {
    }

    /**
     * Passes the same flag twice to the superclass and also uses it for folders and prescale.
     */
    public HideFacesFilter(boolean effect) {
        super(effect, effect);
        this.folders = effect;
        this.prescale = effect;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        changeSupport.firePropertyChange("enabled", old, enabled);
    }

    public Style getHideStyle() {
        return style;
    }

    public void setHideStyle(Style style) {
        Style old = this.style;
        // Null falls back to BLUR, so filter always has a style, and the event carries the stored
        // value rather than the argument.
        this.style = (style != null) ? style : Style.BLUR;
        changeSupport.firePropertyChange("hideStyle", old, this.style);
    }

    public HiddenFaces getApplyTo() {
        return applyTo;
    }

    public void setApplyTo(HiddenFaces applyTo) {
        HiddenFaces old = this.applyTo;
        // Null falls back to EXCLUDED, the same default that targetOf uses.
        this.applyTo = (applyTo != null) ? applyTo : HiddenFaces.EXCLUDED;
        changeSupport.firePropertyChange("applyTo", old, this.applyTo);
        if (myUI != null) { // keep the hint in step with the setting
            myUI.hint.setText(hint(this.applyTo));
        }
    }

    public boolean isFolders() {
        return folders;
    }

    public void setFolders(boolean folders) {
        this.folders = folders;
    }

    public boolean isPrescale() {
        return prescale;
    }

    public void setPrescale(boolean prescale) {
        this.prescale = prescale;
    }

    /**
     * The faces this filter hides in the album of the given engine, read from the filter
     * settings in its user variables. Null when the filter isn't applied to the album at all.
     */
    public static HiddenFaces targetOf(AlbumBean engine) {
        // A null engine or a null variable map ends the loop at once and yields null.
        Map vars = (engine == null) ? null : engine.getUserVariables();
        // Scans filter1, filter2 and so on, stopping at the first missing key, so an entry after a
        // gap in the numbering is never seen. The first entry whose text contains this class name
        // decides the result. A missing or unparsable applyTo gives EXCLUDED, so null means only
        // that no such entry exists.
        for (int i = 1; vars != null && vars.get("filter" + i) != null; i++) {
            String attributes = String.valueOf(vars.get("filter" + i));
            if (attributes.contains(HideFacesFilter.class.getName())) {
                try {
                    String t = AttributeTokenizer.getProperties(attributes)
                            .getProperty("applyTo");
                    return (t == null) ? HiddenFaces.EXCLUDED : HiddenFaces.valueOf(t);
                } catch (ElementException | IllegalArgumentException ex) {
                    return HiddenFaces.EXCLUDED;
                }
            }
        }
        return null;
    }

    /**
     * ALL and UNNAMED have their own hint keys, and any other target uses the default hint.
     */
    private static String hint(HiddenFaces target) {
        return Msg.get((target == HiddenFaces.ALL) ? "effects.hideFacesHintAll"
                : (target == HiddenFaces.UNNAMED) ? "effects.hideFacesHintUnnamed" : "effects.hideFacesHint");
    }

    @Unbound
    public String getName() {
        return Msg.get("effects.hideFacesName");
    }

    @Unbound
    public ImageIcon getIcon() {
        return Icons.small("facetagging");
    }


    @Unbound
    public String getDescription() {
        return "Blurs or pixelates faces: of people excluded in the People window, of everyone not named, or all faces";
    }

    /**
     * Always returns the same image object, which is changed in place only when at least one face
     * is hidden.
     */
    public BufferedImage filter(BufferedImage bi, Map vars) {
        if (!enabled) {
            return bi;
        }

        AlbumObject ao = JAFilter.getAlbumObject(vars);
        if (ao != null && ao.isFolder()) {
            ao = ao.getRepresentingAlbumObject(true); // folder pages: the cover photo's faces
        }
        // Non-image objects, and folders without a representing object, pass through unchanged.
        if (ao == null || ao.getCategory() != Category.image) {
            return bi;
        }

        FaceService service = FaceService.getInstance();
        if (applyTo == HiddenFaces.EXCLUDED && !service.hasExcludedPeople()) {
            return bi; // nobody to hide: skip reading this picture's faces entirely
        }
        // While generating, wait for the face analysis of this image first.
        boolean making = vars != null && vars.get("stage") instanceof Number;
        // The wait lasts at most 60 s, and the flag passed to getHiddenFaces below is the opposite
        // of this one.
        if (making) {
            service.awaitAnalysis(ao, ANALYSIS_TIMEOUT);
        }

        List<Rectangle2D> faces = service.getHiddenFaces(ao, !making, applyTo);
        if (faces.isEmpty()) {
            return bi;
        }

        for (Rectangle2D face : faces) {
            hide(bi, face);
        }
        return bi;
    }

    /** Hides one face region in place with a feathered ellipse, pixelated or blurred. */
    private void hide(BufferedImage bi, Rectangle2D face) {
        // Face rectangles are fractions of the image size. Example on a 1000×800 image with face
        // (0.4, 0.25, 0.1, 0.125): fh = 100, w = 170, h = 100 × 1.7 = 170, cx = 450, cy = 200 −
        // 52.5 + 85 = 232.5, so the patch reaches 52.5 px above the face and 17.5 px below it.
        int iw = bi.getWidth();
        int ih = bi.getHeight();

        double fh = face.getHeight() * ih; // head height in pixels
        double w = face.getWidth() * iw * GROW_W;
        double h = fh * (1 + GROW_TOP + GROW_BOTTOM);
        double cx = (face.getX() + face.getWidth() / 2.0) * iw;
        double cy = face.getY() * ih - fh * GROW_TOP + h / 2.0;

        // The patch is clipped to the image bounds, and the example gives (365, 147, 170, 170). A
        // patch narrower or shorter than 2 px is skipped.
        Rectangle area = new Rectangle(
                (int) Math.floor(cx - w / 2), (int) Math.floor(cy - h / 2),
                (int) Math.ceil(w), (int) Math.ceil(h)).intersection(new Rectangle(iw, ih));
        if (area.width < 2 || area.height < 2) {
            return;
        }

        // The region is copied into a separate ARGB image because getSubimage shares the source
        // raster and the mask step needs an alpha channel. Nothing reaches bi until the final
        // draw.
        BufferedImage hidden = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = hidden.createGraphics();
        g.drawImage(bi.getSubimage(area.x, area.y, area.width, area.height), 0, 0, null);
        g.dispose();

        int across = (style == Style.PIXELATE) ? BLOCKS : BLUR_DETAIL;
        // Both counts divide by the full patch width w, so cells stay square and a patch clipped
        // at an image edge gets proportionally fewer of them. Pixelating the example gives 8 × 8
        // cells of about 21 px, and there is at least one cell each way.
        int sw = Math.max(1, (int) Math.round(across * area.width / w));
        int sh = Math.max(1, (int) Math.round(across * area.height / w));
        BufferedImage small = average(hidden, sw, sh);

        g = hidden.createGraphics();
        // Src replaces the pixels outright, alpha included, instead of blending over the copy.
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, (style == Style.PIXELATE)
                ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (style == Style.BLUR) { // smoother look: scale the averaged cells up bilinearly in two steps
            BufferedImage mid = new BufferedImage(sw * 4, sh * 4, BufferedImage.TYPE_INT_ARGB);
            Graphics2D m = mid.createGraphics();
            m.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            m.drawImage(small, 0, 0, mid.getWidth(), mid.getHeight(), null);
            m.dispose();
            small = mid;
        }
        // Stretches the cells over the whole patch with the interpolation chosen above, giving
        // hard blocks for pixelation and smooth gradients for blur.
        g.drawImage(small, 0, 0, area.width, area.height, null);

        // Fade out towards the ellipse border so the edge isn't a hard square shape on the face.
        g.setComposite(AlphaComposite.DstIn);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // These are the ellipse's top-left corner in patch coordinates; it is not (0, 0) when the
        // patch was clipped at an image edge.
        double ex = cx - w / 2 - area.x;
        double ey = cy - h / 2 - area.y;
        // Maps the gradient's unit circle onto the ellipse with radii w/2 and h/2, centred on the
        // face centre inside the patch.
        AffineTransform toEllipse = new AffineTransform(w / 2, 0, 0, h / 2, ex + w / 2, ey + h / 2);
        // DstIn scales each patch pixel's alpha by the paint's alpha. Pixels stay fully kept
        // within 75% of the radius and fade to nothing at the ellipse, and NO_CYCLE leaves
        // everything outside transparent, which clears the corners.
        g.setPaint(new RadialGradientPaint(
                new Point2D.Double(0, 0), 1f, new Point2D.Double(0, 0),
                new float[] {0f, 1f - FEATHER, 1f},
                new Color[] {Color.BLACK, Color.BLACK, new Color(0, 0, 0, 0)},
                MultipleGradientPaint.CycleMethod.NO_CYCLE,
                MultipleGradientPaint.ColorSpaceType.SRGB, toEllipse));
        g.fillRect(0, 0, area.width, area.height);
        g.dispose();

        g = bi.createGraphics();
        // The default SrcOver composite blends the feathered edge with the original pixels.
        g.drawImage(hidden, area.x, area.y, null);
        g.dispose();
    }

    /**
     * Small average: each output pixel is the mean of the source block it covers — the
     * pixelation itself, and the first step of the blur.
     */
    private static BufferedImage average(BufferedImage src, int w, int h) {
        // Block bounds come from integer division, and the max keeps every block at least one
        // pixel wide so n is never zero. Example: 170 px into 8 cells gives x ranges 0–21, 21–42,
        // …, 148–170. Source alpha is ignored, and every output pixel is opaque.
        int sw = src.getWidth(), sh = src.getHeight();
        int[] px = src.getRGB(0, 0, sw, sh, null, 0, sw);
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int cy = 0; cy < h; cy++) {
            int y0 = cy * sh / h, y1 = Math.max(y0 + 1, (cy + 1) * sh / h);
            for (int cx = 0; cx < w; cx++) {
                int x0 = cx * sw / w, x1 = Math.max(x0 + 1, (cx + 1) * sw / w);
                long r = 0, gr = 0, b = 0, n = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        int p = px[y * sw + x];
                        r += (p >> 16) & 0xff;
                        gr += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                dst.setRGB(cx, cy, 0xff000000 | (int) (r / n) << 16 | (int) (gr / n) << 8 | (int) (b / n));
            }
        }
        return dst;
    }

    /**
     * The panel is built once and the same instance is returned later, which also lets setApplyTo
     * update its hint.
     */
    public JComponent userInterface() {
        if (myUI == null) {
            myUI = new UI();
        }
        return myUI;
    }

    /**
     * Holds controls for enabled, applyTo and hideStyle, and folders and prescale have no control
     * here.
     */
    private class UI extends ControlPanel {
        @Text("effects.enabled")
        JCheckBox enabled = new JCheckBox();
        @Text("effects.hideFacesApplyTo")
        JLabel applyToLabel = new JLabel();
        JComboBox<HiddenFaces> applyTo = new JComboBox<HiddenFaces>(HiddenFaces.values());
        @Text("effects.hideFacesStyle")
        JLabel hideStyleLabel = new JLabel();
        JComboBox<Style> hideStyle = new JComboBox<Style>(Style.values());
        /**
         * The hint starts from the target at construction, and setApplyTo updates it after that.
         */
        JHintText hint = new JHintText(HideFacesFilter.hint(HideFacesFilter.this.applyTo));

        UI() {
            Msg.maintainTranslated(this);
            add(enabled);
            add("br", applyToLabel);
            add("tab", applyTo);
            add("br", hideStyleLabel);
            add("tab", hideStyle);
            add("p hfill", hint);

            // Reads the filter's properties into the controls once, then writes them back after
            // each user change to the three monitored controls.
            BeanBinder.getProperties(HideFacesFilter.this, this);
            StateMonitor.monitoring(enabled, applyTo, hideStyle)
                    .onUserChange(c -> BeanBinder.setProperties(HideFacesFilter.this, this));
        }
    }
}
