/*
 * Crops an image to a rectangle kept as four float shares of the input image, so the same settings
 * fit any image size. pixels() turns the shares into a pixel rectangle clamped to the image, and
 * render(), getModifiedSize() and paintEditing() all work from it, while inputSize() and toInput()
 * map sizes and points of the cropped image back to the input. A drag is recorded in
 * mousePressed(), which notes the point, the part of the rectangle hit and the rectangle at that
 * moment; mouseDragged() builds each new rectangle from that record and then calls keepAspect().
 * state() and restore() pass the four shares and the aspect as a list.
 */
package net.milenix.filters;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.milenix.filterManager.FilterGeometry;
import net.milenix.filterManager.MapsPoints;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.filterManager.Reorientable;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.ModifiesSize;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;

/**
 * The crop tool: keeps a rectangle of the image, given as shares of the image before it. Drag in
 * the image to draw the rectangle, drag inside it to move it and drag its edges or corners to
 * change its size. An aspect ratio can be kept. As the crop changes the geometry of the image,
 * it renders before the image is scaled.
 */
public class CroppingFilterPlugin extends AbstractImageTool implements MapsPoints, ModifiesSize, Reorientable {

    private static final long serialVersionUID = 1L;

    /** The smallest crop, as a share of the image. */
    private static final float MIN_SIZE = 0.02f;

    /** The aspect ratios the crop can keep. */
    public enum Aspect {
        /**
         * FREE and ORIGINAL carry no ratio of their own: FREE makes keepAspect() do nothing, and
         * ORIGINAL takes the ratio of the preview image.
         */
        FREE(0), ORIGINAL(0), SQUARE(1), R4_3(4 / 3.0), R3_2(3 / 2.0), R16_9(16 / 9.0);

        private final double ratio;

        Aspect(double ratio) {
            this.ratio = ratio;
        }

        @Override
        public String toString() {
            // Gives the translated name, for example of the key "tools.aspectSQUARE", which the
            // combo box shows.
            return Msg.get("tools.aspect" + name());
        }
    }

    // The parts of the rectangle being dragged.
    private static final int LEFT = 1, RIGHT = 2, TOP = 4, BOTTOM = 8, MOVE = 16, NEW = 32;

    /**
     * Shares from 0 to 1 of the input image; 0, 0, 1, 1 is the whole image and counts as neutral.
     */
    private float cropX = 0;
    private float cropY = 0;
    private float cropWidth = 1;
    private float cropHeight = 1;
    private Aspect aspect = Aspect.FREE;

    /**
     * Only live during a drag: 0 means no drag, and the press point and the rectangle at press
     * time are kept so every drag step starts from them rather than from the previous step.
     */
    private transient int dragging;
    private transient Point2D.Double dragStart;
    private transient Rectangle2D.Float startRect;

    public float getCropX() {
        return cropX;
    }

    public void setCropX(float cropX) {
        this.cropX = cropX;
    }

    public float getCropY() {
        return cropY;
    }

    public void setCropY(float cropY) {
        this.cropY = cropY;
    }

    public float getCropWidth() {
        return cropWidth;
    }

    public void setCropWidth(float cropWidth) {
        this.cropWidth = cropWidth;
    }

    public float getCropHeight() {
        return cropHeight;
    }

    public void setCropHeight(float cropHeight) {
        this.cropHeight = cropHeight;
    }

    public Aspect getAspect() {
        return aspect;
    }

    public void setAspect(Aspect aspect) {
        // A null aspect becomes FREE, so the field is never null through the setter.
        this.aspect = aspect != null ? aspect : Aspect.FREE;
    }

    @Override
    protected String textKey() {
        return "tools.crop";
    }

    @Override
    protected String iconName() {
        return "crop";
    }

    @Override
    public boolean isPrescale() {
        return true;
    }

    @Override
    public boolean isPostscale() {
        return false;
    }

    // --- geometry ---------------------------------------------------------------

    /** The crop in pixels of an image of the given size: x, y, width, height. */
    private int[] pixels(int width, int height) {
        // For a 1000 x 800 image and shares 0.25, 0.1, 0.5, 0.5 this gives x 250, y 80, width 500
        // and height 400; width and height are at least 1 and at most the image size.
        int w = Math.max(1, Math.min(width, Math.round(cropWidth * width)));
        int h = Math.max(1, Math.min(height, Math.round(cropHeight * height)));
        // The origin is pulled in so the rectangle fits: a share of 0.8 with width 500 on a
        // 1000-wide image gives x 500, not 800.
        int x = Math.max(0, Math.min(width - w, Math.round(cropX * width)));
        int y = Math.max(0, Math.min(height - h, Math.round(cropY * height)));
        return new int[] { x, y, w, h };
    }

    @Override
    public Dimension getModifiedSize(Dimension originalSize, Map vars) {
        int[] p = pixels(originalSize.width, originalSize.height);
        return new Dimension(p[2], p[3]);
    }

    @Override
    public Dimension inputSize(Dimension output) {
        // Dividing by the shares undoes the crop: an output of 500 x 400 with shares of 0.5 gives
        // an input of 1000 x 800.
        return new Dimension(Math.round(output.width / cropWidth), Math.round(output.height / cropHeight));
    }

    @Override
    public Point2D toInput(double x, double y, Dimension output) {
        // cropX * output.width / cropWidth is the crop's left edge in input pixels; with 0.25, 500
        // and 0.5 that is 250, so output x 10 maps to input x 260.
        return new Point2D.Double(cropX * output.width / cropWidth + x, cropY * output.height / cropHeight + y);
    }

    @Override
    public void reorient(AffineTransform transform, Dimension frameSize) {
        // The transformed rectangle's bounding box becomes the new crop.
        Rectangle2D r = transform.createTransformedShape(
                new Rectangle2D.Float(cropX, cropY, cropWidth, cropHeight)).getBounds2D();
        cropX = (float) r.getX();
        cropY = (float) r.getY();
        cropWidth = (float) r.getWidth();
        cropHeight = (float) r.getHeight();
    }

    @Override
    protected BufferedImage render(BufferedImage image, FilterGeometry geometry) {
        int[] p = pixels(image.getWidth(), image.getHeight());
        // A crop covering the whole image returns the image itself.
        if (p[2] == image.getWidth() && p[3] == image.getHeight()) {
            return image;
        }
        // Indexed and binary images keep their palette, and a custom type becomes TYPE_INT_ARGB,
        // because BufferedImage cannot be built from TYPE_CUSTOM.
        BufferedImage cropped = image.getType() == BufferedImage.TYPE_BYTE_INDEXED || image.getType() == BufferedImage.TYPE_BYTE_BINARY
                ? new BufferedImage(p[2], p[3], image.getType(), (IndexColorModel) image.getColorModel())
                : new BufferedImage(p[2], p[3],
                image.getType() != BufferedImage.TYPE_CUSTOM ? image.getType() : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = cropped.createGraphics();
        // getSubimage shares its pixels with the source, so drawing it copies the area into the
        // new image.
        g.drawImage(image.getSubimage(p[0], p[1], p[2], p[3]), 0, 0, null);
        g.dispose();
        return cropped;
    }

    // --- editing ----------------------------------------------------------------

    /** While cropping, the whole image is shown, with what is cut off dimmed. */
    @Override
    protected BufferedImage renderEditing(BufferedImage image) {
        // The full image is returned so paintEditing() can dim what lies outside the crop instead
        // of cutting it off.
        return image;
    }

    @Override
    protected void paintEditing(BufferedImage shown) {
        int[] p = pixels(shown.getWidth(), shown.getHeight());
        Graphics2D g = shown.createGraphics();
        Area outside = new Area(new Rectangle2D.Float(0, 0, shown.getWidth(), shown.getHeight()));
        // The whole frame minus the crop rectangle is the area that gets dimmed.
        outside.subtract(new Area(new Rectangle2D.Float(p[0], p[1], p[2], p[3])));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
        g.setColor(Color.BLACK);
        g.fill(outside);
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(new Color(255, 255, 255, 120));
        // i = 1 and 2 give the two lines at one and two thirds in each direction.
        for (int i = 1; i < 3; i++) {
            // the thirds
            g.drawLine(p[0] + p[2] * i / 3, p[1], p[0] + p[2] * i / 3, p[1] + p[3]);
            g.drawLine(p[0], p[1] + p[3] * i / 3, p[0] + p[2], p[1] + p[3] * i / 3);
        }
        int hs = handleSize(shown);
        g.setColor(Color.WHITE);
        // The frame stroke is a quarter of the handle size, but never thinner than 1.
        g.setStroke(new BasicStroke(Math.max(1, hs / 4f)));
        // The width and height are reduced by 1 so the frame is drawn inside the crop's last pixel
        // row and column.
        g.drawRect(p[0], p[1], p[2] - 1, p[3] - 1);
        // One square handle is centred on each of the four corners.
        for (int cx : new int[] { p[0], p[0] + p[2] }) {
            for (int cy : new int[] { p[1], p[1] + p[3] }) {
                g.fillRect(cx - hs / 2, cy - hs / 2, hs, hs);
            }
        }
        g.dispose();
    }

    /** The parts of the crop rectangle at the point. */
    private int partAt(Point2D p, Point2D tol) {
        // Both the point and the tolerance are in image shares, matching the crop fields.
        double x = p.getX(), y = p.getY();
        // An edge counts only where the point lies along its span, give or take the tolerance, so
        // a point far above the crop but level with the left edge does not grab that edge.
        boolean inY = y >= cropY - tol.getY() && y <= cropY + cropHeight + tol.getY();
        boolean inX = x >= cropX - tol.getX() && x <= cropX + cropWidth + tol.getX();
        int part = 0;
        // LEFT is tested before RIGHT, and TOP before BOTTOM, so on a crop narrower than twice the
        // tolerance the left or top edge wins.
        if (inY && Math.abs(x - cropX) <= tol.getX()) {
            part |= LEFT;
        } else if (inY && Math.abs(x - cropX - cropWidth) <= tol.getX()) {
            part |= RIGHT;
        }
        if (inX && Math.abs(y - cropY) <= tol.getY()) {
            part |= TOP;
        } else if (inX && Math.abs(y - cropY - cropHeight) <= tol.getY()) {
            part |= BOTTOM;
        }
        // While nothing is cut off, a drag anywhere draws a new crop.
        if (part == 0 || isNeutral()) {
            // The inside test is strict, so a point exactly on an edge outside the tolerance
            // counts as outside and starts a new crop.
            part = !isNeutral() && x > cropX && x < cropX + cropWidth && y > cropY && y < cropY + cropHeight ? MOVE : NEW;
        }
        return part;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        int part = partAt(toImage(e), tolerance(e));
        // Edge pairs give diagonal cursors, single edges straight ones, MOVE the move cursor, and
        // NEW the crosshair.
        setCursor(part == MOVE ? Cursor.MOVE_CURSOR
                : part == (LEFT | TOP) ? Cursor.NW_RESIZE_CURSOR : part == (RIGHT | TOP) ? Cursor.NE_RESIZE_CURSOR
                : part == (LEFT | BOTTOM) ? Cursor.SW_RESIZE_CURSOR : part == (RIGHT | BOTTOM) ? Cursor.SE_RESIZE_CURSOR
                : part == LEFT ? Cursor.W_RESIZE_CURSOR : part == RIGHT ? Cursor.E_RESIZE_CURSOR
                : part == TOP ? Cursor.N_RESIZE_CURSOR : part == BOTTOM ? Cursor.S_RESIZE_CURSOR
                : Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        dragStart = toImage(e);
        dragging = partAt(dragStart, tolerance(e));
        startRect = new Rectangle2D.Float(cropX, cropY, cropWidth, cropHeight);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // A drag without a matching press, or after release, changes nothing.
        if (dragging == 0) {
            return;
        }
        Point2D.Double p = toImage(e);
        // The pointer is clamped to the image, so no rectangle built from it can reach outside.
        p.x = Math.max(0, Math.min(1, p.x));
        p.y = Math.max(0, Math.min(1, p.y));
        double dx = p.x - dragStart.x, dy = p.y - dragStart.y;
        double x0 = startRect.x, y0 = startRect.y, x1 = x0 + startRect.width, y1 = y0 + startRect.height;
        if (dragging == NEW) {
            // A new crop spans the press point and the pointer, whichever way the drag goes.
            x0 = Math.min(dragStart.x, p.x);
            x1 = Math.max(dragStart.x, p.x);
            y0 = Math.min(dragStart.y, p.y);
            y1 = Math.max(dragStart.y, p.y);
        } else if (dragging == MOVE) {
            // The shift is limited so the moved rectangle stays inside: with x0 0.3, x1 0.8 and dx
            // 0.4, dx becomes 0.2.
            dx = Math.max(-x0, Math.min(1 - x1, dx));
            dy = Math.max(-y0, Math.min(1 - y1, dy));
            x0 += dx;
            x1 += dx;
            y0 += dy;
            y1 += dy;
        } else {
            if ((dragging & LEFT) != 0) {
                // The dragged edge stops MIN_SIZE short of the opposite edge instead of crossing
                // it.
                x0 = Math.min(x1 - MIN_SIZE, p.x);
            }
            if ((dragging & RIGHT) != 0) {
                x1 = Math.max(x0 + MIN_SIZE, p.x);
            }
            if ((dragging & TOP) != 0) {
                y0 = Math.min(y1 - MIN_SIZE, p.y);
            }
            if ((dragging & BOTTOM) != 0) {
                y1 = Math.max(y0 + MIN_SIZE, p.y);
            }
        }
        // A new crop dragged less than MIN_SIZE in either direction is ignored, and the previous
        // crop stays.
        if (x1 - x0 < MIN_SIZE || y1 - y0 < MIN_SIZE) {
            return;
        }
        cropX = (float) x0;
        cropY = (float) y0;
        cropWidth = (float) (x1 - x0);
        cropHeight = (float) (y1 - y0);
        if (dragging != MOVE) {
            // Edges moved across keep the width, edges up and down the height.
            keepAspect((dragging & (LEFT | RIGHT | NEW)) != 0);
        }
        refresh();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        dragging = 0;
    }

    /**
     * Makes the crop keep the aspect ratio, within the image, around the corner held while it is
     * dragged and around its centre otherwise.
     *
     * @param byWidth the width decides and the height follows, or the other way round
     */
    private void keepAspect(boolean byWidth) {
        // Without a preview image there are no pixel sizes to turn the ratio into shares.
        if (aspect == Aspect.FREE || previewImage == null) {
            return;
        }
        double iw = previewImage.getWidth(), ih = previewImage.getHeight();
        double ratio = aspect == Aspect.ORIGINAL ? iw / ih : aspect.ratio;
        // A crop taller than wide keeps the ratio upright.
        if (aspect != Aspect.ORIGINAL && cropHeight * ih > cropWidth * iw) {
            ratio = 1 / ratio;
        }
        // the ratio as shares of the image
        double r = ratio * ih / iw;
        double w = cropWidth, h = cropHeight;
        if (byWidth) {
            h = w / r;
        } else {
            w = h * r;
        }
        // Both caps keep the ratio, so the crop shrinks rather than stretching past the image.
        if (w > 1) {
            w = 1;
            h = w / r;
        }
        if (h > 1) {
            h = 1;
            w = h * r;
        }
        // The edges that are not dragged stay where they are.
        boolean keepRight = dragging == NEW ? dragStart.x > cropX + cropWidth / 2 : (dragging & LEFT) != 0;
        boolean keepBottom = dragging == NEW ? dragStart.y > cropY + cropHeight / 2 : (dragging & TOP) != 0;
        // With no drag, as after reset or an aspect change, the crop shrinks or grows around its
        // centre.
        double x = dragging == 0 ? cropX + (cropWidth - w) / 2 : keepRight ? cropX + cropWidth - w : cropX;
        double y = dragging == 0 ? cropY + (cropHeight - h) / 2 : keepBottom ? cropY + cropHeight - h : cropY;
        // The origin is clamped so the adjusted rectangle stays within the image.
        cropX = (float) Math.max(0, Math.min(1 - w, x));
        cropY = (float) Math.max(0, Math.min(1 - h, y));
        cropWidth = (float) w;
        cropHeight = (float) h;
    }

    private void reset() {
        cropX = 0;
        cropY = 0;
        cropWidth = 1;
        cropHeight = 1;
        // With dragging at 0 this centres the largest crop of the chosen ratio: for SQUARE on 1000
        // x 800 the height share is capped at 1, the width becomes 0.8, and x becomes 0.1.
        keepAspect(true);
        refresh();
    }

    // --- state ------------------------------------------------------------------

    @Override
    public Object state() {
        // Floats for the four shares, then the aspect, in the order restore() reads them.
        return Arrays.asList(cropX, cropY, cropWidth, cropHeight, aspect);
    }

    @Override
    public boolean isNeutral() {
        // Written as bounds rather than equalities, so float results slightly beyond the image
        // still count as the whole image.
        return cropX <= 0 && cropY <= 0 && cropWidth >= 1 && cropHeight >= 1;
    }

    @Override
    public void restore(Object state) {
        List<?> s = (List<?>) state;
        cropX = (Float) s.get(0);
        cropY = (Float) s.get(1);
        cropWidth = (Float) s.get(2);
        cropHeight = (Float) s.get(3);
        aspect = (Aspect) s.get(4);
    }

    @Override
    public void continueFrom(MileNixImageFilter predecessor) {
        // Only the aspect carries over, so a following crop starts from the whole image with the
        // same ratio.
        aspect = ((CroppingFilterPlugin) predecessor).aspect;
    }

    @Override
    protected JPanel createControls() {
        return new Controls();
    }

    private class Controls extends ControlPanel {
        @Text("tools.aspect")
        JLabel aspectLabel = new JLabel();
        JComboBox<Aspect> aspect = new JComboBox<>(Aspect.values());
        @Text("tools.reset")
        JButton resetButton = new JButton();

        Controls() {
            Msg.maintainTranslated(this);
            add(aspectLabel);
            add("tab", aspect);
            add("br", resetButton);
            // The combo box shares its name with the aspect property, and its current choice is
            // filled in here.
            BeanBinder.getProperties(CroppingFilterPlugin.this, this);
            StateMonitor.monitoring(aspect).onUserChange(c -> {
                BeanBinder.setProperties(CroppingFilterPlugin.this, this);
                // The new aspect is applied to the current crop at once, normally around its
                // centre because no drag is in progress.
                keepAspect(true);
                refresh();
            });
            resetButton.addActionListener(e -> reset());
        }
    }
}
