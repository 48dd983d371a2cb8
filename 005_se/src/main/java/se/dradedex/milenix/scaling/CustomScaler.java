package se.dradedex.milenix.scaling;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Scales in software by separable resampling: each output pixel is the weighted sum of the input
 * pixels under a filter kernel, first along rows and then along columns. When shrinking, the
 * kernel is widened so that every input pixel contributes.
 */
public class CustomScaler extends ImageScaler {

    /**
     * The resampling filters.
     */
    public enum Type {
        /** Triangle filter, a linear average of the covered pixels */
        STANDARD(1),
        /** Mitchell-Netravali cubic filter, smooth with little ringing */
        MITCHELL(2),
        /** Lanczos filter with three lobes, the sharpest */
        LANCZOS3(3);

        final double support;

        Type(double support) {
            this.support = support;
        }

        double weight(double x) {
            x = Math.abs(x);
            switch (this) {
                case STANDARD:
                    return x < 1 ? 1 - x : 0;
                case MITCHELL: {
                    final double b = 1 / 3.0, c = 1 / 3.0;
                    if (x < 1) {
                        return ((12 - 9 * b - 6 * c) * x * x * x + (-18 + 12 * b + 6 * c) * x * x + (6 - 2 * b)) / 6;
                    } else if (x < 2) {
                        return ((-b - 6 * c) * x * x * x + (6 * b + 30 * c) * x * x + (-12 * b - 48 * c) * x + (8 * b + 24 * c)) / 6;
                    }
                    return 0;
                }
                default:
                    if (x == 0) {
                        return 1;
                    } else if (x >= 3) {
                        return 0;
                    }
                    double px = Math.PI * x;
                    return 3 * Math.sin(px) * Math.sin(px / 3) / (px * px);
            }
        }
    }

    private final Type type;

    public CustomScaler(Type type) {
        this.type = type != null ? type : Type.STANDARD;
    }

    @Override
    public BufferedImage scale(Image image, int width, int height) {
        boolean alpha = hasAlpha(image);
        BufferedImage src = toBufferedImage(image, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = src.getRGB(0, 0, sw, sh, null, 0, sw);
        // Rows first, giving sh rows of width pixels, then columns
        float[] rows = resample(toChannels(in), sw, sh, width, true);
        float[] out = resample(rows, width, sh, height, false);
        BufferedImage dst = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        dst.setRGB(0, 0, width, height, toPixels(out, alpha), 0, width);
        return dst;
    }

    private static float[] toChannels(int[] pixels) {
        float[] channels = new float[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            channels[i * 4] = p >>> 24;
            channels[i * 4 + 1] = (p >> 16) & 0xff;
            channels[i * 4 + 2] = (p >> 8) & 0xff;
            channels[i * 4 + 3] = p & 0xff;
        }
        return channels;
    }

    private static int[] toPixels(float[] channels, boolean alpha) {
        int[] pixels = new int[channels.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            int a = alpha ? clamp(channels[i * 4]) : 0xff;
            pixels[i] = a << 24 | clamp(channels[i * 4 + 1]) << 16 | clamp(channels[i * 4 + 2]) << 8 | clamp(channels[i * 4 + 3]);
        }
        return pixels;
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    /**
     * Resamples along one axis.
     *
     * @param in channels (alpha, red, green, blue) of an image w pixels wide and h high
     * @param dstLength the new length of the axis being resampled
     * @param horizontal true to resample rows, false to resample columns
     */
    private float[] resample(float[] in, int w, int h, int dstLength, boolean horizontal) {
        int srcLength = horizontal ? w : h;
        int lines = horizontal ? h : w;
        double scale = (double) dstLength / srcLength;
        double filterScale = Math.max(1, 1 / scale);
        double support = type.support * filterScale;
        int outW = horizontal ? dstLength : w;
        float[] out = new float[outW * (horizontal ? h : dstLength) * 4];
        for (int d = 0; d < dstLength; d++) {
            double center = (d + 0.5) / scale - 0.5;
            int first = Math.max(0, (int) Math.floor(center - support));
            int last = Math.min(srcLength - 1, (int) Math.ceil(center + support));
            double[] weights = new double[last - first + 1];
            double sum = 0;
            for (int s = first; s <= last; s++) {
                sum += weights[s - first] = type.weight((s - center) / filterScale);
            }
            if (sum == 0) {
                // Nearest pixel when the kernel covers no pixel centre
                first = last = Math.min(srcLength - 1, Math.max(0, (int) Math.round(center)));
                weights = new double[] {1};
                sum = 1;
            }
            for (int line = 0; line < lines; line++) {
                double a = 0, r = 0, g = 0, b = 0;
                for (int s = first; s <= last; s++) {
                    int i = (horizontal ? line * w + s : s * w + line) * 4;
                    double wt = weights[s - first];
                    a += in[i] * wt;
                    r += in[i + 1] * wt;
                    g += in[i + 2] * wt;
                    b += in[i + 3] * wt;
                }
                int o = (horizontal ? line * outW + d : d * outW + line) * 4;
                out[o] = (float) (a / sum);
                out[o + 1] = (float) (r / sum);
                out[o + 2] = (float) (g / sum);
                out[o + 3] = (float) (b / sum);
            }
        }
        return out;
    }
}
