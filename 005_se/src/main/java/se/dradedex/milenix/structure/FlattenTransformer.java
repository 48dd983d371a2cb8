package se.dradedex.milenix.structure;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.util.StringUtil;

/**
 * Puts all files of the tree into one folder, in the order of their folders. The files can be
 * limited to those added within a number of days (then the newest come first), to those with at
 * least a rating, with a flag or with all of some keywords.
 */
public class FlattenTransformer implements Transformer<FlattenTransformer> {

    /** Days since added, 0 for any */
    private int addedWithin;
    /** Lowest rating, 0 for any */
    private int minRating;
    /** The flag, null for any */
    private Flag flag;
    /** Keywords that must all be present, separated by commas; empty for any */
    private String keywords = "";

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        long since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(addedWithin);
        Set<String> required = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        required.addAll(StringUtil.stringToSet(keywords));
        Stream<AlbumObject> files = Support.toStream(tree, true)
                .filter(ao -> addedWithin <= 0 || ao.getWhenAdded() >= since)
                .filter(ao -> ao.getRating() >= minRating)
                .filter(ao -> flag == null || ao.getFlag() == flag)
                .filter(ao -> required.isEmpty() || hasAll(ao, required));
        if (addedWithin > 0) {
            files = files.sorted(Comparator.comparingLong(AlbumObject::getWhenAdded).reversed());
        }
        files.forEach(newRoot::addFileOf);
        return newRoot;
    }

    private static boolean hasAll(AlbumObject ao, Set<String> required) {
        Set<String> present = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ao.getKeywordSet().forEach(keyword -> present.add(keyword.trim()));
        return present.containsAll(required);
    }

    public int getAddedWithin() {
        return addedWithin;
    }

    public void setAddedWithin(int addedWithin) {
        this.addedWithin = addedWithin;
    }

    public int getMinRating() {
        return minRating;
    }

    public void setMinRating(int minRating) {
        this.minRating = minRating;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords != null ? keywords : "";
    }

    @Override
    public FlattenTransformer copy() {
        FlattenTransformer copy = new FlattenTransformer();
        copy.addedWithin = addedWithin;
        copy.minRating = minRating;
        copy.flag = flag;
        copy.keywords = keywords;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        FlattenTransformer other = (FlattenTransformer) obj;
        return addedWithin == other.addedWithin && minRating == other.minRating && flag == other.flag
                && keywords.equals(other.keywords);
    }

    @Override
    public int hashCode() {
        return Objects.hash(addedWithin, minRating, flag, keywords);
    }
}
