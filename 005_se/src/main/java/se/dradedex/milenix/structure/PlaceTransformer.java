/*
 * Builds a virtual folder tree that groups album objects by place. transform walks the source tree
 * in camera-date order and calls add for each object, which nests the object under one folder
 * level per non-empty pattern group. Each folder is named by formatting the object's place with
 * that level's pattern, and objects without a place are left out. Copies, equality and hashing
 * cover only the pattern list and the local-names flag.
 */
package se.dradedex.milenix.structure;

import static se.dradedex.milenix.structure.Support.sortFolders;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.PlaceService;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.VirtualFolder;
import se.dradedex.milenix.io.VirtualDirectory;

public class PlaceTransformer implements Transformer<PlaceTransformer> {

    private List<String> patternGroups = new ArrayList<>();
    private boolean useLocalNames;
    private transient PlaceService placeService;

    /**
     * The default list has three pattern groups, so the tree is three folder levels deep.
     */
    public PlaceTransformer() {
        patternGroups.add("ccc");
        patternGroups.add("rrr");
        patternGroups.add("ppp");
    }

    /**
     * @return the patternGroups
     */
    public List<String> getPatternGroups() {
        // Hands out a copy, so editing the returned list does not change this transformer's
        // grouping.
        return new ArrayList<>(patternGroups);
    }

    /**
     * @param patternGroups the patternGroups to set
     */
    public void setPatternGroups(List<String> patternGroups) {
        this.patternGroups = new ArrayList<>(patternGroups);
    }

    /**
     * @return the useLocalNames
     */
    public boolean isUseLocalNames() {
        return useLocalNames;
    }

    /**
     * @param useLocalNames the useLocalNames to set
     */
    public void setUseLocalNames(boolean useLocalNames) {
        this.useLocalNames = useLocalNames;
    }

    @Override
    public AlbumObject transform(AlbumObject tree, VirtualFolder newRoot) {
        // Fetched at the start of each transform for add to use; the field is transient and is
        // left out of copy, equals and hashCode.
        placeService = PlaceService.getInstance();
        Support.toStream(tree, false)
                .sorted((o1, o2) -> {
                    // Orders by ascending date, with ties returning 0; for dates 5 and 9 it
                    // returns -1, putting the first object first.
                    long d1 = getCameraDate(o1);
                    long d2 = getCameraDate(o2);
                    return d1 == d2 ? 0 : d1 > d2 ? 1 : -1;
                }).forEach(ao -> add(ao, newRoot));

        if (newRoot instanceof ViewAlbumObject) {
            sortFolders(((ViewAlbumObject) newRoot).safeGetChildren());
        } else {
            sortFolders(newRoot.getChildren());
        }

        return newRoot;
    }

    private void add(AlbumObject ao, VirtualFolder parent) {
        PlaceService.Place place = placeService.getPlace(ao, useLocalNames);
        if (place != null) {
            for (String pattern : patternGroups) {
                // Empty patterns add no level, so ["ccc", "", "ppp"] yields a two-level tree.
                if (pattern.length() > 0) {
                    PlaceFormat formatter = new PlaceFormat(pattern);
                    String part = formatter.format(place);
                    // Objects whose formatted parts match share the folder that already exists
                    // under this parent.
                    VirtualFolder folder = (VirtualFolder) parent.getChild(part);
                    if (folder == null) {
                        folder = new VirtualFolder(new VirtualDirectory(parent.getFile(), part), parent, parent.getFactory());
                        parent.add(folder);
                    }
                    parent = folder;
                }
            }

            // The file goes only into the deepest folder reached.
            parent.addFileOf(ao);
        }
    }

    private static long getCameraDate(AlbumObject ao) {
        long cameraDate = ao.getCameraDate();
        // Falls back to the last-modified time when the camera date is 0, so undated files still
        // get a sort position.
        return cameraDate != 0 ? cameraDate : ao.getLastModified();
    }

    @Override
    public PlaceTransformer copy() {
        PlaceTransformer copy = new PlaceTransformer();
        copy.patternGroups = new ArrayList<>(patternGroups);
        copy.useLocalNames = useLocalNames;
        return copy;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses the same two fields as equals, keeping the two methods consistent.
        hash = 89 * hash + Objects.hashCode(this.patternGroups);
        hash = 89 * hash + (this.useLocalNames ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PlaceTransformer other = (PlaceTransformer) obj;
        if (this.useLocalNames != other.useLocalNames) {
            return false;
        }
        return Objects.equals(this.patternGroups, other.patternGroups);
    }

}
