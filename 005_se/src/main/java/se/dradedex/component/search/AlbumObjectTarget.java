package se.dradedex.component.search;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.IncludeOption;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.TreeCollection;

/**
 * An object of the album in the main window, found by its name or title, and also by its caption
 * and keywords if metadata is indexed. Opening it goes to it in the main window.
 */
public class AlbumObjectTarget implements Target {

    private final AlbumObject ao;
    private String text;

    public AlbumObjectTarget(AlbumObject ao) {
        this.ao = ao;
    }

    @Override
    public String getText() {
        if (text == null) {
            String title = ao.getTitle();
            text = ao.getName() + (title != null && !title.isBlank() && !title.equals(ao.getName()) ? " – " + title : "")
                    + "  (/" + ao.getPathFromRoot() + ")";
        }
        return text;
    }

    @Override
    public String getSearchText() {
        if (Config.getConfig().isIndexMetadata()) {
            return getText() + " " + Objects.toString(ao.getComment(), "") + " " + ao.getKeywords();
        }
        return getText();
    }

    @Override
    public void open(int modifiers) {
        MileNixContext.getInstance().getFrame().toFront();
        MileNixContext.getInstance().getExplorer().show(ao);
    }

    /**
     * Finds the objects of the album in the main window, excluded and hidden ones too. Views are
     * not entered.
     */
    public static class Provider implements Target.Provider {

        private List<AlbumObjectTarget> targets;

        @Override
        public List<AlbumObjectTarget> getTargets() {
            if (targets == null) {
                targets = new ArrayList<>();
                MileNixExplorer explorer = MileNixContext.getInstance().getExplorer();
                AlbumObject root = explorer != null ? explorer.getRootFolder() : null;
                if (root != null) {
                    new TreeCollection(root, EnumSet.allOf(IncludeOption.class))
                            .filter(ao -> !ao.isFolder() || !ao.isView())
                            .forEach(ao -> targets.add(new AlbumObjectTarget(ao)));
                }
            }
            return targets;
        }
    }
}
