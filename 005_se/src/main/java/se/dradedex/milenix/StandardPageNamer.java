package se.dradedex.milenix;

import java.io.File;

import se.dradedex.util.IO;

/**
 * Names the first index page of a folder after the index page name, e.g. "index.html", the
 * following ones with their number added, "index2.html", "index3.html", and slide pages after the
 * name their image gets in the album, "beach.html" for "beach.jpg".
 */
public class StandardPageNamer implements PageNamer {

    private final AlbumBean engine;

    public StandardPageNamer(AlbumBean engine) {
        this.engine = engine;
    }

    @Override
    public String getIndexName(File dir, int n) {
        return engine.getIndexPageName() + (n > 0 ? String.valueOf(n + 1) : "") + engine.getPageExtension();
    }

    @Override
    public String getSlideName(File file) {
        return IO.baseName(engine.getTargetName(file.getName())) + engine.getPageExtension();
    }
}
