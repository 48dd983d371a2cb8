/*
 * Each test writes JPEGs into a temporary folder tree with tree, reads it with a new
 * AlbumObjectFactory, runs one transformer and compares its output, written by names as nested
 * bracket lists. The expected strings show how each transformer names its folders and orders the
 * files. start loads Main and starts a MakerServicesServer on port 18585, tolerating one already
 * started by another test class of the run.
 */
package se.dradedex.milenix.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.MiniConfig;

import standin.MakerServicesServer;

/**
 * The rules by which the transformers of the album structure and the views put the files of a
 * folder tree into virtual folders.
 */
class TransformerTest {

    /**
     * A folder per test, so each tree starts empty.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        Class.forName("se.dradedex.milenix.Main");
        try {
            // An IOException is taken as the port being held by the server of another test, so it
            // is ignored.
            MakerServicesServer.start(18585);
        } catch (IOException alreadyRunning) {
            // Another test of this run has started it
        }
    }

    /**
     * The tree of the folder as the program reads it; the files are made first, last changed at
     * the given times (0 for now).
     */
    AlbumObject tree(String... namesAndTimes) throws Exception {
        File dir = tmp.resolve("in").toFile();
        // Arguments come in pairs, name then time; an odd count throws at i + 1.
        for (int i = 0; i < namesAndTimes.length; i += 2) {
            File file = new File(dir, namesAndTimes[i]);
            // The colour i * 0x1020 differs for each pair, 0, 0x2040, 0x4080 and so on, so no two
            // files are duplicates.
            JOrganizeDialogTest.image(file, i * 0x1020);
            // "0" leaves the time the file got when it was written.
            if (!namesAndTimes[i + 1].equals("0")) {
                file.setLastModified(Long.parseLong(namesAndTimes[i + 1]));
            }
        }
        // A fresh factory and bean, so the tree is read from disk rather than from an open window.
        return new AlbumObjectFactory(new AlbumBean()).createInstance(dir);
    }

    /**
     * The names of the objects in the new structure, folders with their contents in braces.
     */
    static String names(AlbumObject folder) {
        List<String> names = new ArrayList<>();
        // Folders recurse, so a folder A holding apple.jpg becomes A[apple.jpg]; the list's
        // toString adds the brackets and the ", " between names.
        for (AlbumObject ao : folder.getChildren(false)) {
            names.add(ao.isFolder() ? ao.getName() + names(ao) : ao.getName());
        }
        return names.toString();
    }

    /**
     * Milliseconds since the epoch, as parsed and passed to setLastModified by tree.
     */
    static final String JAN_2020 = "1578225600000", JAN_2020_NEXT_DAY = "1578312000000", MAR_2021 = "1615291200000";

    @Test
    void alphabeticalGroupsByFirstLetterDigitsAndOthersApart() throws Exception {
        AlbumObject tree = tree("banana.jpg", "0", "sub/apple.jpg", "0", "Avocado.jpg", "0", "9lives.jpg", "0", "-x.jpg", "0");
        // Letters group regardless of case (apple and Avocado both in A), digits go to 0-9 and
        // others such as - to #; sub disappears and its apple.jpg joins the rest.
        assertEquals("[#[-x.jpg], 0-9[9lives.jpg], A[apple.jpg, Avocado.jpg], B[banana.jpg]]",
                names(new AlphabeticalTransformer().transform(tree)));
    }

    @Test
    void calendarNestsALevelForEachPatternByTheDate() throws Exception {
        AlbumObject tree = tree("a.jpg", MAR_2021, "sub/b.jpg", JAN_2020_NEXT_DAY, "c.jpg", JAN_2020);
        CalendarTransformer calendar = new CalendarTransformer();
        calendar.setPatternGroups(List.of("yyyy", "MM"));
        // One level per pattern, yyyy then MM; b.jpg and c.jpg, a day apart in the same month,
        // share 2020/01, and c.jpg, the older, lists first.
        assertEquals("[2020[01[c.jpg, b.jpg]], 2021[03[a.jpg]]]", names(calendar.transform(tree)));
    }

    @Test
    void flattenKeepsTheFilesThatPassTheFilter() throws Exception {
        AlbumObject tree = tree("old.jpg", JAN_2020, "sub/new.jpg", "0", "newer.jpg", "0", "none.jpg", "0");
        // Ratings, keywords and the flag are set before the tree is read again below, which must
        // still see them.
        tree.getChild("old.jpg").setRating(3);
        tree.getChild("old.jpg").setKeywords("Sea, sun");
        tree.getChild("sub").getChild("new.jpg").setRating(4);
        tree.getChild("sub").getChild("new.jpg").setKeywords("sea");
        tree.getChild("sub").getChild("new.jpg").setFlag(Flag.Select);
        tree.getChild("newer.jpg").setRating(5);
        tree.getChild("newer.jpg").setKeywords("sea");
        long now = System.currentTimeMillis();
        // The times are set after the first read: newer.jpg now, none.jpg a day earlier, new.jpg
        // two days earlier, while old.jpg keeps its 2020 time.
        new File(tmp.toFile(), "in/newer.jpg").setLastModified(now);
        new File(tmp.toFile(), "in/none.jpg").setLastModified(now - 86400000);
        new File(tmp.toFile(), "in/sub/new.jpg").setLastModified(now - 2 * 86400000);
        // Read again so the factory picks up the new times.
        tree = new AlbumObjectFactory(new AlbumBean()).createInstance(tree.getFile());

        FlattenTransformer filter = new FlattenTransformer();
        filter.setMinRating(3);
        // SEA matches both sea and "Sea, sun", so keywords compare regardless of case; none.jpg,
        // with no rating, fails the minimum of 3.
        filter.setKeywords("SEA");
        // In the order of their folders
        assertEquals("[new.jpg, old.jpg, newer.jpg]", names(filter.transform(tree)));
        // Only new.jpg carries the Select flag, so it alone remains.
        filter.setFlag(Flag.Select);
        assertEquals("[new.jpg]", names(filter.transform(tree)));
        // Added lately: the newest first
        FlattenTransformer recent = new FlattenTransformer();
        // The last 30 days take in the three recent files but not old.jpg from 2020.
        recent.setAddedWithin(30);
        assertEquals("[newer.jpg, none.jpg, new.jpg]", names(recent.transform(tree)));
    }

    @Test
    void keywordPutsAFileIntoTheFolderOfEachKeywordCaseAside() throws Exception {
        AlbumObject tree = tree("a.jpg", JAN_2020, "sub/b.jpg", MAR_2021, "c.jpg", "0");
        tree.getChild("a.jpg").setKeywords("sea, Sun");
        tree.getChild("sub").getChild("b.jpg").setKeywords("sun, SUN");
        // sun and SUN count as one keyword, so b.jpg appears once under Sun, and a.jpg appears
        // under both its keywords; c.jpg, with none, is left out.
        assertEquals("[sea[a.jpg], Sun[a.jpg, b.jpg]]", names(new KeywordTransformer().transform(tree)));
    }

    @Test
    void placeNestsALevelForEachPatternOfThePlaceFound() throws Exception {
        // Answers cached by earlier runs would hide the service
        new File(MiniConfig.getMiniConfig().configDir, "places-cache.txt").delete();
        // c.jpg has no location and is left out of the result.
        AlbumObject tree = tree("a.jpg", "0", "sub/b.jpg", "0", "c.jpg", "0");
        tree.getChild("a.jpg").setGpsLocation("59.33,18.07");
        tree.getChild("sub").getChild("b.jpg").setGpsLocation("59.30,18.10");
        PlaceTransformer place = new PlaceTransformer();
        // Three patterns give two levels, so the empty pattern adds none, and the quoted cc comes
        // out literally as (cc).
        place.setPatternGroups(List.of("ccc", "", "ppp ('cc')"));
        assertEquals("[Sweden[Stockholm (cc)[a.jpg, b.jpg]]]", names(place.transform(tree)));
    }
}
