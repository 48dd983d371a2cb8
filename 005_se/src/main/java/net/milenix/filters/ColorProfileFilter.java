package net.milenix.filters;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Map;

/**
 * Converts images whose pixels are in the color space of an embedded color profile to sRGB, the
 * color space of the web.
 */
public class ColorProfileFilter {

    /**
     * @param sourceModel the color model the image was read with, or null when it is sRGB
     * @param bi the image; its pixel values are in the source color space, even if scaling has
     * given it a plain RGB color model
     * @param vars not used, may be null
     * @return an sRGB image, or bi itself if there was nothing to convert
     */
    public BufferedImage filter(ColorModel sourceModel, BufferedImage bi, Map vars) {
        if (sourceModel == null || sourceModel.getColorSpace().isCS_sRGB()) {
            return bi;
        }
        ColorSpace sRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        if (!bi.getColorModel().getColorSpace().isCS_sRGB()) {
            // The image still carries its profile
            BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(),
                    bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            new ColorConvertOp(null).filter(bi, out);
            return out;
        }
        ColorSpace source = sourceModel.getColorSpace();
        WritableRaster raster = bi.getRaster();
        if (raster.getNumBands() == source.getNumComponents() + 1) {
            // Leave the alpha band, the last one of the ARGB and ABGR types, out of the conversion
            int[] bands = new int[source.getNumComponents()];
            for (int i = 0; i < bands.length; i++) {
                bands[i] = i;
            }
            raster = raster.createWritableChild(0, 0, bi.getWidth(), bi.getHeight(), 0, 0, bands);
        } else if (raster.getNumBands() != source.getNumComponents()) {
            return bi;
        }
        BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(),
                raster == bi.getRaster() ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        WritableRaster target = out.getRaster();
        if (raster != bi.getRaster()) {
            // Copy the alpha band over and convert into the color bands only
            target.setSamples(0, 0, bi.getWidth(), bi.getHeight(), 3, bi.getRaster().getSamples(0, 0,
                    bi.getWidth(), bi.getHeight(), source.getNumComponents(), (int[]) null));
            target = target.createWritableChild(0, 0, bi.getWidth(), bi.getHeight(), 0, 0, new int[] {0, 1, 2});
        }
        new ColorConvertOp(source, sRGB, null).filter(raster, target);
        return out;
    }
}
