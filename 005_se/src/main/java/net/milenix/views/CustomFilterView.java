/*
 * A view whose settings panel edits a FlattenTransformer's minimum rating, flag and keywords. Each
 * control writes its value straight into the transformer as the user changes it, so the edits live
 * in the transformer that AbstractView copies for Cancel and stores with the folder on OK. The
 * panel is built anew on each call, starting from the transformer's current values.
 */
package net.milenix.views;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.ViewAlbumObject;
import se.dradedex.milenix.structure.FlattenTransformer;

/**
 * The files that pass a filter, in one folder: those with at least a rating, with a flag and with
 * all of some keywords.
 */
public class CustomFilterView extends AbstractView<FlattenTransformer> {

    private final static ImageIcon icon = Icons.get("view by filter", 192);

    public CustomFilterView() {
        super(new FlattenTransformer());
    }

    @Override
    protected JComponent getUserInterfaceComponent(ViewAlbumObject viewObject, MileNixExplorer context) {
        JPanel ui = new JPanel(new MigLayout("wrap 2, insets 0", "[][grow]"));

        // The spinner starts at the transformer's current minimum and is held to 0 to 5 in steps
        // of 1; SpinnerNumberModel throws IllegalArgumentException if that minimum lies outside
        // the range.
        JSpinner rating = new JSpinner(new SpinnerNumberModel(transformer.getMinRating(), 0, 5, 1));
        // All of the model's arguments are ints, so its value is an Integer and the cast holds.
        rating.addChangeListener(e -> transformer.setMinRating((Integer) rating.getValue()));
        ui.add(new JLabel(Msg.get("view.minRating")));
        ui.add(rating);

        // The first choice, null, lets any flag through
        JComboBox<Flag> flag = new JComboBox<>();
        flag.addItem(null);
        for (Flag f : Flag.values()) {
            flag.addItem(f);
        }
        // A null flag in the transformer selects the first entry. The selection is made before the
        // action listener is added, so this starting selection does not call setFlag.
        flag.setSelectedItem(transformer.getFlag());
        flag.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The null entry is drawn with the localized any-flag text and no icon; every
                // other entry shows the flag itself with its icon.
                super.getListCellRendererComponent(list, value != null ? value : Msg.get("view.anyFlag"), index, isSelected, cellHasFocus);
                setIcon(value != null ? ((Flag) value).getIcon() : null);
                return this;
            }
        });
        flag.addActionListener(e -> transformer.setFlag((Flag) flag.getSelectedItem()));
        ui.add(new JLabel(Msg.get("view.flag")));
        ui.add(flag);

        // The text is copied to the transformer on every insertion and removal. changedUpdate
        // reports attribute changes, which do not alter the text, so it does nothing.
        JTextField keywords = new JTextField(transformer.getKeywords(), 20);
        keywords.setToolTipText(Msg.get("view.withKeywordsToolTip"));
        keywords.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                transformer.setKeywords(keywords.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                transformer.setKeywords(keywords.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        ui.add(new JLabel(Msg.get("view.withKeywords")));
        // growx lets the field fill the second column, which the layout lets grow.
        ui.add(keywords, "growx");
        return ui;
    }

    @Override
    public String getName() {
        return Msg.get("view.customFilter");
    }

    @Override
    public ImageIcon getIcon() {
        return icon;
    }
}
