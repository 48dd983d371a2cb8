package se.dradedex.milenix;

import java.awt.Dimension;
import java.util.Map;

/**
 * A filter that changes the size of the images it filters, and can tell the new size without
 * filtering.
 */
public interface ModifiesSize {

    /**
     * @param originalSize the size of the image before filtering
     * @param vars the variables of the object, may be null
     */
    Dimension getModifiedSize(Dimension originalSize, Map vars);
}
