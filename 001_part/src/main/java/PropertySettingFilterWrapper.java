import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.ModifiesSize;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;

/**
 * PropertySettingFilterWrapper is a class that allows wrapping of an
 * arbitrary JAFilter in a way that will cause the variables of the current
 * image to be set as properties on the wrapped filter before it is applied.
 */
public class PropertySettingFilterWrapper implements JAFilter, ModifiesSize {
    JAFilter filter;
    
    public PropertySettingFilterWrapper(JAFilter filter) {
        this.filter = filter;
    }

    /**
     * Leaves filter null; call setFilter before any other method, since they all dereference it.
     */
    public PropertySettingFilterWrapper() {
    }

    /**
     * @return the filter
     */
    public JAFilter getFilter() {
        return filter;
    }

    /**
     * @param filter the filter to set
     */
    public void setFilter(JAFilter filter) {
        this.filter = filter;
    }

    @Override
    public String getName() {
        return filter.getName()+" (wrapped)";
    }

    @Override
    public String getDescription() {
        return filter.getDescription();
    }

    @Override
    public BufferedImage filter(BufferedImage bi, Map vars) {
        try {
            BeanBinder.setProperties(filter, vars);
        } catch (BeanBinderException ex) {
            ex.printStackTrace(System.err);
        }
        // A failed property binding is only logged, so the wrapped filter still runs with whatever
        // properties it already had.
        return filter.filter(bi, vars);
    }

    @Override
    public Dimension getModifiedSize(Dimension originalSize, Map vars) {
        // The wrapper always declares ModifiesSize, so a wrapped filter without it must report the
        // original size unchanged.
        if (filter instanceof ModifiesSize) {
            return ((ModifiesSize) filter).getModifiedSize(originalSize, vars);
        } else {
            return originalSize;
        }
    }

}
