package net.milenix.views;

import javax.swing.ImageIcon;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.structure.AlphabeticalTransformer;

/**
 * A folder structure with a folder for each first letter of the names.
 */
public class AlphabeticalView extends AbstractView<AlphabeticalTransformer> {

    private final static ImageIcon icon = Icons.get("view alphabetically", 192);

    public AlphabeticalView() {
        super(new AlphabeticalTransformer());
    }

    @Override
    public String getName() {
        return Msg.get("view.alphabetical");
    }

    @Override
    public ImageIcon getIcon() {
        return icon;
    }
}
