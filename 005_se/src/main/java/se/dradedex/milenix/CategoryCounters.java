package se.dradedex.milenix;

import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * The number of album objects of each category. Counting may happen from several threads at once.
 */
public class CategoryCounters {

    private final AtomicIntegerArray counts = new AtomicIntegerArray(Category.values().length);

    public void increase(Category category) {
        counts.incrementAndGet(category.ordinal());
    }

    public int getCount(Category category) {
        return counts.get(category.ordinal());
    }

    /**
     * All objects counted.
     */
    public int getTotalCount() {
        int total = 0;
        for (int i = 0; i < counts.length(); i++) {
            total += counts.get(i);
        }
        return total;
    }

    /**
     * The objects that are not folders or views.
     */
    public int getFileCount() {
        return getTotalCount() - getCount(Category.folder) - getCount(Category.view);
    }
}
