/*
 * Orders a folder's AlbumObjects and keeps that folder's ordering settings. Any getter, setter or
 * sort first loads the settings from the folder's properties, but only while ordering is still
 * null, so they are read once per instance. Each setter then rewrites all the settings through
 * writeProperties, and nothing is written to disk for a VirtualDirectory folder. sort either uses
 * the engine's image ordering when the folder's ordering is milenix, or uses the folder's own file
 * and folder orderings, or leaves the array as it is for custom. The nested comparators each carry
 * their own reverse flag, and sortFoldersFirst places folders ahead of files before sorting each
 * group.
 */
package se.dradedex.milenix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.dradedex.milenix.io.VirtualDirectory;
import se.dradedex.util.IO;

/**
 * Sorts on AlbumObjects and holds ordering properties of a folder.
 * Ordering is persisted into the folder's meta file.
 */
public class AlbumObjectOrderer {
    
    /**
     * These keys are stored in the folder properties map as strings: the orderings as enum names,
     * and the flags as "true" or left out.
     */
    private static final String ORDERING_KEY = "ordering";
    private static final String REVERSE_ORDERING_KEY = "reverseOrdering";
    private static final String FOLDERS_FIRST_KEY = "foldersFirst";
    private static final String FOLDER_ORDERING_KEY = "folderOrdering";
    private static final String REVERSE_FOLDER_ORDERING_KEY = "reverseFolderOrdering";
    
    private AlbumObjectImpl currentFolder;
    /**
     * A null value means the properties are not loaded yet, and readProperties uses this as its
     * only load marker; after a load that does not throw, it is never null again.
     */
    private AlbumObject.Ordering ordering = null;
    /**
     * This default of date is kept when the properties have no folderOrdering key.
     */
    private AlbumObject.Ordering folderOrdering = AlbumObject.Ordering.date;
    private boolean foldersFirst;
    private boolean reverseOrdering;
    private boolean reverseFolderOrdering;

    public AlbumObjectOrderer(AlbumObjectImpl currentFolder) {
        this.currentFolder = currentFolder;
    }
    
    public AlbumObject.Ordering getFolderOrdering() {
        readProperties();
        return folderOrdering;
    }
    
    /**
     * Every setter reads before it changes and writes, so the other fields hold their stored
     * values when writeProperties saves all of them; without the read, ordering could still be
     * null at write time, and stored settings would be replaced by defaults.
     */
    public void setFolderOrdering(AlbumObject.Ordering folderOrdering) throws IOException {
        readProperties();
        this.folderOrdering = folderOrdering;
        writeProperties();
    }
    
    public boolean isFoldersFirst() {
        readProperties();
        return foldersFirst;
    }

    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        readProperties();
        this.foldersFirst = foldersFirst;
        writeProperties();
    }

    public AlbumObject.Ordering getOrdering() {
        readProperties();
        return ordering;
    }
    
    public void setOrdering(AlbumObject.Ordering ordering) throws IOException {
        readProperties();
        this.ordering = ordering;
        writeProperties();
    }
    
    public boolean isReverseFolderOrdering() {
        readProperties();
        return reverseFolderOrdering;
    }
    
    public void setReverseFolderOrdering(boolean reverse) throws IOException {
        readProperties();
        this.reverseFolderOrdering = reverse;
        writeProperties();
    }
    
    public boolean isReverseOrdering() {
        readProperties();
        return reverseOrdering;
    }
    
    public void setReverseOrdering(boolean reverse) throws IOException {
        readProperties();
        this.reverseOrdering = reverse;
        writeProperties();
    }
    
    /**
     * The engine is reached through the folder's factory, whose engine field has package access.
     */
    private AlbumBean getEngine() {
        return currentFolder.factory.engine;
    }
    
    /**
     * A stored ordering name that is not an enum constant makes valueOf throw
     * IllegalArgumentException, and ordering stays null. A missing ordering key falls back to
     * milenix.
     */
    private void readProperties() {
        if (ordering == null) {
            // ordering not yet set, so try reading from properties
            Map props = getFolderProperties();
            if (props.containsKey(ORDERING_KEY)) {
                ordering = AlbumObject.Ordering.valueOf((String) props.get(ORDERING_KEY));
            } else {
                ordering = AlbumObject.Ordering.milenix;
            }
            String orderingName = (String) props.get(FOLDER_ORDERING_KEY);
            if (orderingName != null) {
                folderOrdering = AlbumObject.Ordering.valueOf(orderingName);
            }
            foldersFirst = isTrue(FOLDERS_FIRST_KEY, props);
            reverseOrdering = isTrue(REVERSE_ORDERING_KEY, props);
            reverseFolderOrdering = isTrue(REVERSE_FOLDER_ORDERING_KEY, props);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void writeProperties() throws IOException {
        // A virtual folder reads its map through getFolderProperties, which turns an IOException
        // into an empty map; any other folder calls AlbumBean.getFolderProperties directly, so the
        // IOException reaches the setter's caller. Entries under other keys survive because the
        // map is read back and then changed.
        Map props = currentFolder.getFile() instanceof VirtualDirectory
                ? getFolderProperties() : AlbumBean.getFolderProperties(currentFolder.getFile());
        // ordering is not null here because the calling setter ran readProperties first.
        props.put(ORDERING_KEY, ordering.name());
        if (reverseOrdering) {
            props.put(REVERSE_ORDERING_KEY, ""+reverseOrdering);
        } else {
            props.remove(REVERSE_ORDERING_KEY);
        }
        // The folder ordering keys are written only while foldersFirst is true; turning it off
        // removes only FOLDERS_FIRST_KEY, so the earlier folderOrdering and reverseFolderOrdering
        // values stay in the map and are read again on the next load.
        if (foldersFirst) {
            props.put(FOLDERS_FIRST_KEY, ""+foldersFirst);
            props.put(FOLDER_ORDERING_KEY, folderOrdering.name());
            props.put(REVERSE_FOLDER_ORDERING_KEY, ""+reverseFolderOrdering);
        } else {
            props.remove(FOLDERS_FIRST_KEY);
        }
        setFolderProperties(props);
    }
    
    /**
     * Only the exact lower-case string "true" counts; a missing key or any other value gives
     * false.
     */
    private boolean isTrue(String key, Map props) {
        return "true".equals(props.get(key));
    }

    /**
     * When an IOException occurs, a fresh empty map is returned, so readProperties falls back to
     * milenix, date and false.
     */
    private Map getFolderProperties() {
        try {
            return AlbumBean.getFolderProperties(currentFolder.getFile());
        } catch (IOException ex) {
            return new HashMap<>();
        }
    }

    /**
     * The early return means a virtual folder's settings exist only in this instance's fields and
     * are never marked clean. For a real folder, the milenix control directory is made before the
     * meta file is written.
     */
    private void setFolderProperties(Map properties) throws IOException {
        if (currentFolder.getFile() instanceof VirtualDirectory) {
            return; // Virtual directories are not persisted
        }
        ControlFiles.milenix(currentFolder.getFile()).mkdir();
        IO.writeMapFile(properties, ControlFiles.meta(currentFolder.getFile()));
        currentFolder.markAsClean();
    }
    
    /**
     * Converts the engine's ordering string to an enum value; any string that matches none of the
     * four AlbumBean constants becomes simpleName.
     */
    private AlbumObject.Ordering toOrdering(String mileNixOrdering) {
        switch (mileNixOrdering) {
            case AlbumBean.ORDER_BY_DATE:
                return AlbumObject.Ordering.date;
            case AlbumBean.ORDER_BY_ADDED_DATE:
                return AlbumObject.Ordering.addedDate;
            case AlbumBean.ORDER_BY_CAMERA_DATE:
                return AlbumObject.Ordering.cameraDate;
            case AlbumBean.ORDER_BY_NAME:
                return AlbumObject.Ordering.name;
            default:
                return AlbumObject.Ordering.simpleName;
        }
    }
    
    /**
     * The list is copied into an array, sorted in place, and returned as a new ArrayList, so the
     * caller's list keeps its order.
     */
    public List<AlbumObject> sort(List<AlbumObject> objects) {
        ArrayList<AlbumObject> list = new ArrayList<>();
        AlbumObject[] arr = objects.toArray(new AlbumObject[objects.size()]);
        list.addAll(Arrays.asList(sort(arr)));
        return list;
    }
    
    /**
     * The array is sorted in place and the same array is returned. For milenix, an engine custom
     * comparator takes precedence and the engine's reverse flag is not applied to it; the folder's
     * own reverse and folder settings are also not used on this path. With custom, the array is
     * returned unchanged.
     */
    @SuppressWarnings("unchecked")
    public AlbumObject[] sort(AlbumObject[] objects) {
        readProperties();
        if (getOrdering() == AlbumObject.Ordering.milenix) {
            // get properties from engine
            AlbumObject.Ordering imageOrdering = toOrdering(getEngine().getImageOrdering());
            boolean reverseOrder = getEngine().isReverseOrder();
            boolean directoriesFirst = getEngine().isDirectoriesFirst();
            Comparator fileComparator;
            Comparator customImageOrdering = getEngine().getCustomImageOrdering();
            if (customImageOrdering != null) {
                fileComparator = new CustomComparator(customImageOrdering);
            } else {
                fileComparator = getComparator(imageOrdering, reverseOrder);
            }
            // Do we sort folders first?
            sortFoldersFirst(objects, fileComparator, directoriesFirst ? new NameComparator(false) : null);
        } else if (getOrdering() != AlbumObject.Ordering.custom) {
            // Example: with ordering name, reverse true, and foldersFirst with ordering date,
            // folders come first from oldest to newest modification, then files in descending
            // natural name order.
            Comparator<AlbumObject> fileComparator = getComparator(getOrdering(), isReverseOrdering());
            Comparator folderComparator = null;
            if (isFoldersFirst()) {
                folderComparator = getComparator(getFolderOrdering(), isReverseFolderOrdering());
            }
            sortFoldersFirst(objects, fileComparator, folderComparator);
        }
        return objects;
    }

    /**
     * With no folder comparator, folders and files are sorted as one group. Otherwise a first sort
     * moves folders to the front, and then each range is sorted with its own comparator. Example:
     * [file a, folder X, file b, folder Y] becomes [X, Y, a, b] with i = 2; range 0 to 2 uses
     * folderComparator and range 2 to 4 uses objectComparator.
     */
    @SuppressWarnings("unchecked")
    private static AlbumObject[] sortFoldersFirst(AlbumObject[] objects, Comparator<AlbumObject> objectComparator, Comparator folderComparator) {
        if (folderComparator == null) {
            Arrays.sort(objects, objectComparator);
            return objects;
        } else {
            // First put folders first
            Arrays.sort(objects, (o1, o2) -> {
                // The result is -1 when only o1 is a folder, 1 when only o2 is, and 0 when both or
                // neither are, so the first sort only splits folders from files.
                int diff = 0;
                if (o1.isFolder()) {
                    diff--;
                }
                if (o2.isFolder()) {
                    diff++;
                }
                return diff;
            });
            // Then sort on both
            int i = 0;
            // After the split, the folders form the leading run, and i ends at the first
            // non-folder or at the length.
            while (i < objects.length && objects[i].isFolder()) {
                i++;
            }
            Arrays.sort(objects, 0, i, folderComparator);
            Arrays.sort(objects, i, objects.length, objectComparator);
        }
        return objects;
    }

    /**
     * Reversal is built into each comparator. Orderings without a case, such as milenix or custom,
     * sort by simple name.
     */
    static Comparator<AlbumObject> getComparator(AlbumObject.Ordering ordering, boolean reverseOrdering) {
        // Each call builds a new comparator, so the reverse flag is fixed for that instance.
        switch (ordering) {
            case date:
                return new LastModifiedDateComparator(reverseOrdering);
            case name:
                return new NameComparator(reverseOrdering);
            case cameraDate:
                return new CameraDateComparator(reverseOrdering);
            case addedDate:
                return new AddedDateComparator(reverseOrdering);
            case rating:
                return new RatingComparator(reverseOrdering);
            case title:
                return new TitleComparator(reverseOrdering);
            case comment:
                return new CommentComparator(reverseOrdering);
            case category:
                return new CategoryComparator(reverseOrdering);
            default:
                // simple name
                return new SimpleFileNameComparator(reverseOrdering);
        }
    }
    
    /**
     * Adapts a comparator over the objects' files to AlbumObjects by comparing getFile() results;
     * the raw type leaves the file comparator's element type unchecked.
     */
    private static class CustomComparator implements Comparator<AlbumObject> {

        Comparator fileComparator;

        public CustomComparator(Comparator fileComparator) {
            this.fileComparator = fileComparator;
        }
   
        @SuppressWarnings("unchecked")
        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            return fileComparator.compare(o1.getFile(), o2.getFile());
        }
        
    }

    /**
     * This is plain case-insensitive string order, so "img10" sorts before "img2" because '1' is
     * less than '2'.
     */
    private static class SimpleFileNameComparator implements Comparator<AlbumObject> {

        boolean reverseOrder;

        public SimpleFileNameComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject f1, AlbumObject f2) {
            int diff = f1.getName().compareToIgnoreCase(f2.getName());
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }

    }

    /**
     * This is a natural order that ignores case: names are upper-cased, runs of digits compare by
     * numeric value, and other characters compare by code.
     */
    private static class NameComparator implements Comparator<AlbumObject> {

        boolean reverseOrder;

        public NameComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            char[] c1 = o1.getName().toUpperCase().toCharArray();
            char[] c2 = o2.getName().toUpperCase().toCharArray();
            int i = 0;
            int j = 0;

            int diff = 0;
            // Runs of digits are compared by numeric value, other characters one by one
            while (i < c1.length && j < c2.length) {
                // Example: "IMG2" against "IMG10" matches on I, M and G, then parses the runs 2
                // and 10, giving -1, so IMG2 sorts first. A run too long for a long makes
                // parseLong throw NumberFormatException.
                if (Character.isDigit(c1[i]) && Character.isDigit(c2[j])) {
                    int startI = i;
                    int startJ = j;
                    for (; i < c1.length && Character.isDigit(c1[i]); i++);
                    for (; j < c2.length && Character.isDigit(c2[j]); j++);
                    long num1 = Long.parseLong(new String(c1, startI, i - startI));
                    long num2 = Long.parseLong(new String(c2, startJ, j - startJ));
                    if (num1 < num2) {
                        diff = -1;
                    } else if (num1 > num2) {
                        diff = 1;
                    }
                } else {
                    // This is the difference of character codes, so a digit facing a letter sorts
                    // first because '0' to '9' are below 'A'.
                    diff = c1[i] - c2[j];
                    i++;
                    j++;
                }
                if (diff != 0) {
                    break;
                }
            }
            if (diff == 0) {
                // When every compared position is equal, the shorter name sorts first: "A" before
                // "AB", and "A1" before "A01", whose numbers both parse to 1.
                diff = c1.length - c2.length;
            }

            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }

    }

    private static class LastModifiedDateComparator implements Comparator<AlbumObject> {

        boolean reverseOrder;

        public LastModifiedDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // The long difference is clamped to -1, 0 or 1 before the int cast, because a raw
            // millisecond difference could exceed the int range and change sign when cast.
            long diff = o1.getFile().lastModified() - o2.getFile().lastModified();
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff = -diff;
            }
            return (int) diff;
        }
    }

    private static class AddedDateComparator implements Comparator<AlbumObject> {

        boolean reverseOrder;

        public AddedDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // The same clamp as the date comparator is used, so large gaps between getWhenAdded
            // values cannot overflow the int result.
            long diff = o1.getWhenAdded() - o2.getWhenAdded();
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff = -diff;
            }
            return (int) diff;
        }
        
    }


    private static class CameraDateComparator implements Comparator<AlbumObject> {

        boolean reverseOrder;

        public CameraDateComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // A camera date of 0 is treated as absent, and the object's getLastModified is used in
            // its place, so images with and without camera dates still sort together on one time
            // scale.
            long d1 = o1.getMetadata().getCameraDate();
            long d2 = o2.getMetadata().getCameraDate();
            if (d1 == 0) {
                d1 = o1.getLastModified();
            }
            if (d2 == 0) {
                d2 = o2.getLastModified();
            }
            long diff = d1 - d2;
            if (diff < 0) {
                diff = -1;
            }
            if (diff > 0) {
                diff = 1;
            }
            if (reverseOrder) {
                diff = -diff;
            }
            return (int) diff;
        }

    }

    private static class RatingComparator implements Comparator<AlbumObject> {
        
        boolean reverseOrder;

        public RatingComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // order decreasingly
            int diff = o1.getRating() - o2.getRating();
            // Unlike the other comparators, the default here is descending, and reverse gives
            // ascending. Example: ratings 5 and 3 give diff 2, which returns -2, so the 5 comes
            // first.
            return reverseOrder ? diff : -diff;
        }

    }

    /**
     * An empty text falls back to the name; the title or comment passed in must not be null.
     */
    private static String textOrName(String title, String name) {
        return title.length() > 0 ? title : name;
    }

    private static class TitleComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public TitleComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            int diff = textOrName(o1.getTitle(), o1.getName()).compareToIgnoreCase(textOrName(o2.getTitle(), o2.getName()));
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }
    }

    private static class CommentComparator implements Comparator<AlbumObject> {
        boolean reverseOrder;

        public CommentComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            int diff = textOrName(o1.getComment(), o1.getName()).compareToIgnoreCase(textOrName(o2.getComment(), o2.getName()));
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }
    }

    private static class CategoryComparator implements Comparator<AlbumObject> {

        boolean reverseOrder;

        public CategoryComparator(boolean reverseOrder) {
            this.reverseOrder = reverseOrder;
        }

        @Override
        public int compare(AlbumObject o1, AlbumObject o2) {
            // The category text and the name are joined before comparing, which groups objects by
            // category and then by name. Example: category "A" with name "Z" against category "AB"
            // with name "C" compares "AZ" with "ABC", so the AB object comes first.
            int diff = (o1.getCategory().toString()+o1.getName()).compareToIgnoreCase(o2.getCategory().toString()+o2.getName());
            if (reverseOrder) {
                diff = -diff;
            }
            return diff;
        }
    }
}
