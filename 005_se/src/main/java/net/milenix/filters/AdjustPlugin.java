/*
 * Adjusts brightness, contrast, saturation and warmth of an image, each held as an int that the
 * sliders keep between -100 and 100. The four values are bean properties: the controls copy them
 * into their sliders when built and write them back on each user change before calling refresh().
 * render() first builds one lookup table per channel from brightness, contrast and warmth, then
 * maps every pixel through them and spreads or draws in saturation around its luminance. state()
 * and restore() pass the four values as a list of Integers in a fixed order.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.milenix.filterManager.FilterGeometry;
import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;

/**
 * The adjust tool: brightness, contrast, colour saturation and warmth of the image, each from
 * -100 to 100 with 0 leaving the image as it is.
 */
public class AdjustPlugin extends AbstractImageTool {

    private static final long serialVersionUID = 1L;

    /**
     * The sliders share these names, and 0 in all four makes isNeutral() true, so render() leaves
     * the image untouched.
     */
    private int brightness;
    private int contrast;
    private int saturation;
    private int warmth;

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public int getWarmth() {
        return warmth;
    }

    public void setWarmth(int warmth) {
        this.warmth = warmth;
    }

    @Override
    protected String textKey() {
        return "tools.adjust";
    }

    @Override
    protected String iconName() {
        return "adjust";
    }

    /** The value of a channel after brightness, contrast and warmth, for each value before. */
    private int[] table(int shift) {
        // Contrast spreads the values from the middle grey by up to four times, or draws them
        // together down to nothing.
        double gain = Math.pow((100 + contrast) / 100.0, 2);
        // One entry for each 8-bit channel value, so a pixel costs a table lookup instead of the
        // arithmetic.
        int[] t = new int[256];
        for (int v = 0; v < 256; v++) {
            // Brightness 100 adds 128 before the gain, and the gain works around 128; with
            // contrast 50 the gain is 2.25, so v = 200 gives (200 - 128) * 2.25 + 128 = 290.
            double out = (v + brightness * 1.28 - 128) * gain + 128 + shift;
            // Clamped to 0..255, so 290 becomes 255 and every entry fits in a channel byte.
            t[v] = (int) Math.max(0, Math.min(255, Math.round(out)));
        }
        return t;
    }

    @Override
    protected BufferedImage render(BufferedImage image, FilterGeometry geometry) {
        // The pixels are neither read nor written when all four values are zero.
        if (isNeutral()) {
            return image;
        }
        // Warmth moves red and blue apart by up to 30 steps each.
        int shift = (int) Math.round(warmth * 0.3);
        // Warmth 100 gives a shift of 30, so red gains 30 and blue loses 30, while -100 does the
        // opposite and green never shifts.
        int[] red = table(shift), green = table(0), blue = table(-shift);
        // The factor runs from 0 at -100, where every pixel becomes grey, to 2 at 100, where its
        // distance from grey doubles.
        double s = 1 + saturation / 100.0;
        int w = image.getWidth(), h = image.getHeight();
        // A single row buffer is reused for every line, and the pixels are written back into the
        // image passed in, which is also what gets returned.
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            image.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                int r = red[(p >> 16) & 0xff], g = green[(p >> 8) & 0xff], b = blue[p & 0xff];
                if (saturation != 0) {
                    // Away from or towards the grey of the same luminance.
                    double l = 0.299 * r + 0.587 * g + 0.114 * b;
                    // For r = 200, g = 100, b = 50 the luminance is about 124.2, so with s = 2 red
                    // becomes 124.2 + 75.8 * 2 = 275.8, which clamp() turns into 255.
                    r = clamp(l + (r - l) * s);
                    g = clamp(l + (g - l) * s);
                    b = clamp(l + (b - l) * s);
                }
                // The alpha byte is taken over from the source pixel, and the three channels are
                // already within 0..255, so their shifted bits never overlap.
                row[x] = (p & 0xff000000) | r << 16 | g << 8 | b;
            }
            image.setRGB(0, y, w, 1, row, 0, w);
        }
        return image;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    @Override
    public Object state() {
        // The order brightness, contrast, saturation, warmth is the order in which restore() reads
        // the list back.
        return Arrays.asList(brightness, contrast, saturation, warmth);
    }

    @Override
    public boolean isNeutral() {
        return brightness == 0 && contrast == 0 && saturation == 0 && warmth == 0;
    }

    @Override
    public void restore(Object state) {
        // The state must be a list of at least four Integers in the order state() builds it;
        // anything else fails with a cast or index exception.
        List<?> s = (List<?>) state;
        brightness = (Integer) s.get(0);
        contrast = (Integer) s.get(1);
        saturation = (Integer) s.get(2);
        warmth = (Integer) s.get(3);
    }

    @Override
    public void continueFrom(MileNixImageFilter predecessor) {
        // The predecessor must be an AdjustPlugin, and all four settings are carried over.
        restore(((AdjustPlugin) predecessor).state());
    }

    @Override
    protected JPanel createControls() {
        return new Controls();
    }

    private class Controls extends ControlPanel {
        @Text("tools.brightness")
        JLabel brightnessLabel = new JLabel();
        JSlider brightness = new JSlider(-100, 100, 0);
        @Text("tools.contrast")
        JLabel contrastLabel = new JLabel();
        JSlider contrast = new JSlider(-100, 100, 0);
        @Text("tools.saturation")
        JLabel saturationLabel = new JLabel();
        JSlider saturation = new JSlider(-100, 100, 0);
        @Text("tools.warmth")
        JLabel warmthLabel = new JLabel();
        JSlider warmth = new JSlider(-100, 100, 0);
        @Text("tools.reset")
        JButton resetButton = new JButton();

        Controls() {
            Msg.maintainTranslated(this);
            add(brightnessLabel);
            add("tab hfill", brightness);
            add("br", contrastLabel);
            add("tab hfill", contrast);
            add("br", saturationLabel);
            add("tab hfill", saturation);
            add("br", warmthLabel);
            add("tab hfill", warmth);
            add("br", resetButton);
            // Fills the sliders from the plugin's current values before the change listener is
            // attached.
            BeanBinder.getProperties(AdjustPlugin.this, this);
            // After a user moves any slider, all four slider values are copied into the plugin and
            // the image is redrawn.
            StateMonitor.monitoring(brightness, contrast, saturation, warmth).onUserChange(c -> {
                BeanBinder.setProperties(AdjustPlugin.this, this);
                refresh();
            });
            resetButton.addActionListener(e -> {
                // The settings are zeroed first and then pushed into the sliders, so the sliders
                // show the neutral values that will be rendered.
                restore(Arrays.asList(0, 0, 0, 0));
                BeanBinder.getProperties(AdjustPlugin.this, this);
                refresh();
            });
        }
    }
}
