/*
 * Checks that PropertySettingFilterWrapper hands each image's variable map to the filter it wraps,
 * with a text filter that draws on the image and a crop filter that changes its size.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.milenix.filters.CropFilter;
import net.milenix.filters.TextFilter;

class PropertySettingFilterWrapperTest {

    @Test
    void variablesOfTheImageSetTheWrappedFilter() {
        PropertySettingFilterWrapper text = new PropertySettingFilterWrapper(new TextFilter());
        BufferedImage bi = text.filter(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB),
                Map.of("text", "XXXX", "size", "60"));
        // getRGB reads all 200x100 = 20000 pixels of the black image into one array, and more than
        // 100 opaque white ones count as drawn text.
        assertTrue(Arrays.stream(bi.getRGB(0, 0, 200, 100, null, 0, 200)).filter(c -> c == 0xffffffff).count() > 100);
        // A wrapped filter that doesn't change the size keeps it
        assertEquals(new Dimension(200, 100), text.getModifiedSize(new Dimension(200, 100), Map.of()));

        PropertySettingFilterWrapper crop = new PropertySettingFilterWrapper(new CropFilter());
        assertEquals(50, crop.filter(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), Map.of("bounds", "50x40")).getWidth());
        // Called with an empty map after the filter call, so the expected 50x40 can only come from
        // the bounds that call set on the crop filter.
        assertEquals(new Dimension(50, 40), crop.getModifiedSize(new Dimension(200, 100), Map.of()));
    }
}
