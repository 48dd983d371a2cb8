package net.milenix.filters;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Map;

import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.ModifiesSize;

/**
 * Crops images to a size. The weights tell where the cropped area lies: 0 keeps the left or top
 * edge, 1 the right or bottom edge, 0.5 the centre. Cloneable, so that the copy the engine makes
 * for each image keeps the settings.
 */
public class CropFilter implements JAFilter, ModifiesSize, Cloneable {

    private Dimension bounds;
    private float xWeight = 0.5f;
    private float yWeight = 0.5f;

    @Override
    public String getName() {
        return "Crop";
    }

    @Override
    public String getDescription() {
        return "Crops images to a given size";
    }

    /**
     * The size to crop to. Images smaller in a dimension keep their size in that dimension.
     */
    public void setBounds(Dimension bounds) {
        this.bounds = bounds;
    }

    public void setXWeight(float xWeight) {
        this.xWeight = xWeight;
    }

    public void setYWeight(float yWeight) {
        this.yWeight = yWeight;
    }

    @Override
    public Dimension getModifiedSize(Dimension originalSize, Map vars) {
        if (bounds == null) {
            return originalSize;
        }
        return new Dimension(Math.min(bounds.width, originalSize.width), Math.min(bounds.height, originalSize.height));
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map vars) {
        Dimension size = getModifiedSize(new Dimension(bi.getWidth(), bi.getHeight()), vars);
        if (size.width == bi.getWidth() && size.height == bi.getHeight()) {
            return bi;
        }
        int x = Math.round((bi.getWidth() - size.width) * xWeight);
        int y = Math.round((bi.getHeight() - size.height) * yWeight);
        BufferedImage cropped = bi.getType() == BufferedImage.TYPE_BYTE_INDEXED || bi.getType() == BufferedImage.TYPE_BYTE_BINARY
                ? new BufferedImage(size.width, size.height, bi.getType(), (IndexColorModel) bi.getColorModel())
                : new BufferedImage(size.width, size.height,
                bi.getType() != BufferedImage.TYPE_CUSTOM ? bi.getType() : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = cropped.createGraphics();
        g.drawImage(bi.getSubimage(x, y, size.width, size.height), 0, 0, null);
        g.dispose();
        return cropped;
    }
}
