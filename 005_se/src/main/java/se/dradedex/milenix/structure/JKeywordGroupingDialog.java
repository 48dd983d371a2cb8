package se.dradedex.milenix.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.JPanel;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * Dialog that moves the selected objects into folders by keyword, one nested folder for each
 * keyword in alphabetical order, as {@link JTagGroupingDialog} does with tags. Objects without
 * keywords stay where they are.
 */
public class JKeywordGroupingDialog extends JOrganizeDialog {

    private final Action okAction = new OrganizeAction("Group by keywords") {
        @Override
        protected void organize() throws Exception {
            group(ao -> {
            }, (o1, o2) -> Long.compare(Support.getDate(o1), Support.getDate(o2)), JKeywordGroupingDialog::keywords);
        }
    };

    public JKeywordGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupByKeywords"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        JPanel content = hintPanel(Msg.get("edit.groupByKeywordsHint"));
        content.add("p", deleteEmptyFolders);
        add(content);
        super.init();
    }

    /**
     * The keywords, sorted; those differing only by case count once.
     */
    private static List<String> keywords(AlbumObject ao) {
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String keyword : ao.getKeywordSet()) {
            if (!keyword.trim().isEmpty()) {
                names.add(keyword.trim());
            }
        }
        return new ArrayList<>(names);
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
