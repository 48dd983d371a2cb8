package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * An image filter of album making. Filters are added to the engine for one of the stages of image
 * processing and get the variables of the object being processed.
 */
public interface JAFilter {

    String getName();

    String getDescription();

    /**
     * @param bi the image to filter
     * @param vars the variables of the object, with "stage", "scale" and "engine" added; may be null
     * @return the filtered image, which may be bi itself
     */
    BufferedImage filter(BufferedImage bi, Map vars);

    /**
     * The object whose image is being filtered, or null if the variables don't tell.
     */
    static AlbumObject getAlbumObject(Map vars) {
        Object ao = vars != null ? vars.get("currentObject") : null;
        return ao instanceof AlbumObject ? (AlbumObject) ao : null;
    }
}
