/*
 * A view that gathers the files added within a number of days, 30 for a new view, and offers a
 * spinner that writes each change straight into the FlattenTransformer.
 */
package net.milenix.views;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.FlattenTransformer;

/**
 * The files added lately, in one folder, the newest first.
 */
public class RecentlyAddedView extends AbstractView<FlattenTransformer> {

    private final static ImageIcon icon = Icons.get("view recently added", 192);

    public RecentlyAddedView() {
        super(new FlattenTransformer());
        transformer.setAddedWithin(30);
    }

    @Override
    protected JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
        JPanel ui = new JPanel(new MigLayout("insets 0"));
        // Held to 1 to 3650 days in steps of 1; SpinnerNumberModel throws IllegalArgumentException
        // if the transformer's current value lies outside that range.
        JSpinner days = new JSpinner(new SpinnerNumberModel(transformer.getAddedWithin(), 1, 3650, 1));
        // Every int argument makes the model's value an Integer, so the cast holds.
        days.addChangeListener(e -> transformer.setAddedWithin((Integer) days.getValue()));
        ui.add(new JLabel(Msg.get("view.addedWithinDays")));
        ui.add(days);
        return ui;
    }

    @Override
    public String getName() {
        return Msg.get("view.recentlyAdded");
    }

    @Override
    public ImageIcon getIcon() {
        return icon;
    }
}
