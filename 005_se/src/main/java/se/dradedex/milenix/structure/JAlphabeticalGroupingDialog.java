/*
 * Builds a dialog that groups the selected album objects by the first character of each name,
 * using AlphabeticalTransformer.groupOf so that the dialog and the structure transformer give the
 * same folder names.
 */
package se.dradedex.milenix.structure;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;

/**
 * Dialog that moves the selected objects into one folder for each first letter of their names, as
 * {@link AlphabeticalTransformer} groups them.
 */
public class JAlphabeticalGroupingDialog extends JOrganizeDialog {

    private final Action okAction = new OrganizeAction("Group alphabetically") {
        @Override
        protected void organize() throws Exception {
            // Objects are taken in case-insensitive name order, and each goes to exactly one
            // folder: "apple.jpg" gives "A", "7up.jpg" gives "0-9" and "_x.jpg" gives "#". The
            // first function is empty because only the name is read, while the date and creator
            // dialogs pass getMetadata there.
            group(ao -> {
            }, Comparator.comparing(AlbumObject::getName, String.CASE_INSENSITIVE_ORDER),
                    ao -> Collections.singletonList(AlphabeticalTransformer.groupOf(ao.getName())));
        }
    };

    public JAlphabeticalGroupingDialog(MileNixFrame window, List<AlbumObject> selectedObjects, AlbumObject dest, int insertIndex) {
        super(window, Msg.get("edit.groupAlpha"), selectedObjects, dest, insertIndex);
        init();
    }

    @Override
    protected void init() {
        Msg.maintainTranslated(this);
        JPanel content = hintPanel(Msg.get("edit.groupAlphaHint"));
        content.add("p", deleteEmptyFolders);
        add(content);
        super.init();
    }

    @Override
    protected Action getOkAction() {
        return okAction;
    }
}
