/*
 * Pixelates rectangular regions stored by the markup base class as parts of kind "region", with
 * the part's thickness slot holding the coarseness. The coarseness field holds the value for new
 * regions: newPart stamps it into each new region, selectionChanged loads it from the selected
 * region, and continueFrom copies it from the previous tool. When the user moves the slider, the
 * value is written back into the field and onto the selected region, then the image is refreshed.
 * paintPart replaces each region with square blocks of its average colour.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JHintText;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;

/**
 * The region pixelate tool: makes regions of the photo unrecognizable, such as faces or number
 * plates, by replacing them with blocks of their average colour. The block size of a region is
 * its coarseness in percent of the shorter side of the photo.
 */
public class RegionPixelateFilterPlugin extends AbstractMarkupTool {

    private static final long serialVersionUID = 1L;

    /**
     * Kind string written into every region this tool creates.
     */
    private static final String REGION = "region";

    /**
     * Default matches the slider's initial value of 3.
     */
    private int coarseness = 3;

    /** The regions, as written by the base class. */
    public String getRegions() {
        return encodeParts();
    }

    public void setRegions(String regions) {
        decodeParts(regions);
    }

    /** The coarseness of new regions, 1 to 10. */
    public int getCoarseness() {
        return coarseness;
    }

    public void setCoarseness(int coarseness) {
        this.coarseness = coarseness;
    }

    @Override
    protected String textKey() {
        return "tools.pixelate";
    }

    @Override
    protected String iconName() {
        return "pixelate";
    }

    @Override
    protected Part newPart(float x1, float y1, float x2, float y2) {
        // The thickness slot carries the coarseness, which paintPart and selectionChanged read
        // back.
        return new Part(x1, y1, x2, y2, REGION, Color.BLACK, coarseness);
    }

    @Override
    protected void paintPart(BufferedImage image, Graphics2D g, Part part, Point2D a, Point2D b, double side) {
        // Normalises the two corners, which may come in either order, and clips the rectangle to
        // the image, so a region dragged partly off the photo is pixelated only inside it.
        Rectangle r = new Rectangle((int) Math.round(Math.min(a.getX(), b.getX())), (int) Math.round(Math.min(a.getY(), b.getY())),
                (int) Math.round(Math.abs(b.getX() - a.getX())), (int) Math.round(Math.abs(b.getY() - a.getY())))
                .intersection(new Rectangle(image.getWidth(), image.getHeight()));
        // An empty intersection leaves nothing to do; past this check every block holds at least
        // one pixel, so n below is never zero.
        if (r.width <= 0 || r.height <= 0) {
            return;
        }
        // Example: on a shorter side of 1000 with coarseness 3, blocks are 30 pixels; on a side of
        // 50 with coarseness 1, 0.5 rounds to 1 and is raised to the floor of 2.
        int block = (int) Math.max(2, Math.round(side * part.thickness / 100));
        // One row-major array with scanline r.width, so pixel (x, y) of the region sits at y *
        // r.width + x.
        int[] px = image.getRGB(r.x, r.y, r.width, r.height, null, 0, r.width);
        for (int by = 0; by < r.height; by += block) {
            for (int bx = 0; bx < r.width; bx += block) {
                // Blocks at the right and bottom edges are cut short; a width of 70 with blocks of
                // 30 gives spans 0–30, 30–60 and 60–70.
                int ex = Math.min(r.width, bx + block), ey = Math.min(r.height, by + block);
                long red = 0, green = 0, blue = 0, alpha = 0, n = 0;
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        int p = px[y * r.width + x];
                        // The unsigned shift keeps alpha from turning negative through the sign
                        // bit; the channel sums are longs.
                        alpha += p >>> 24;
                        red += (p >> 16) & 0xff;
                        green += (p >> 8) & 0xff;
                        blue += p & 0xff;
                        n++;
                    }
                }
                // Each channel, alpha included, is averaged separately, truncated, and packed back
                // into ARGB.
                int average = (int) (alpha / n) << 24 | (int) (red / n) << 16 | (int) (green / n) << 8 | (int) (blue / n);
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        px[y * r.width + x] = average;
                    }
                }
            }
        }
        // Each block writes only its own pixels, so one write-back after all blocks are done is
        // enough.
        image.setRGB(r.x, r.y, r.width, r.height, px, 0, r.width);
    }

    @Override
    protected void selectionChanged() {
        Part p = getSelectedPart();
        if (p != null) {
            // Loading the region's coarseness and then pushing the properties to the controls
            // makes the slider show the selected region's value.
            coarseness = p.thickness;
            BeanBinder.getProperties(this, getControls());
        }
    }

    @Override
    public void continueFrom(MileNixImageFilter predecessor) {
        // The cast assumes the predecessor is the same tool and throws ClassCastException
        // otherwise.
        coarseness = ((RegionPixelateFilterPlugin) predecessor).coarseness;
    }

    @Override
    protected JPanel createControls() {
        return new Controls();
    }

    private class Controls extends ControlPanel {
        @Text("tools.coarseness")
        JLabel coarsenessLabel = new JLabel();
        JSlider coarseness = new JSlider(1, 10, 3);
        JHintText hint = new JHintText(Msg.get("tools.pixelateHint"));

        Controls() {
            Msg.maintainTranslated(this);
            add(coarsenessLabel);
            add("tab hfill", coarseness);
            add("p hfill", hint);
            BeanBinder.getProperties(RegionPixelateFilterPlugin.this, this);
            // Copies the slider into the coarseness property, restyles the selected region with
            // it, and refreshes even when nothing is selected, so the value still applies to new
            // regions.
            StateMonitor.monitoring(coarseness).onUserChange(c -> {
                BeanBinder.setProperties(RegionPixelateFilterPlugin.this, this);
                Part p = getSelectedPart();
                if (p != null) {
                    replaceSelected(p.withStyle(p.kind, p.color, getCoarseness()));
                }
                refresh();
            });
        }
    }
}
