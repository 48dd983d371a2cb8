package se.dradedex.explorer;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import se.dradedex.component.Autocompleter;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout2;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * Edits the title, caption and keywords of an album object. An edit is written when its field
 * loses the focus or Enter is pressed in a one line field.
 */
@SuppressWarnings("serial")
public class JPropertyPanel extends JPanel {

    /**
     * A label in the small, quiet style of property names.
     */
    public static class JSmallLabel extends JLabel {
        public JSmallLabel(String text) {
            super(text);
            setFont(getFont().deriveFont(getFont().getSize2D() - 1));
            setForeground(MileNixColor.textInactiveText);
        }
    }

    protected final MileNixExplorer explorer;

    protected AlbumObject ao;

    protected final JTextField title = new JSmartTextField();

    protected final JFolderPropertyPanel.JSmallTextArea caption = new JFolderPropertyPanel.JSmallTextArea(4, 12);

    protected final JTextField keywords = new JSmartTextField();

    /** The texts shown or last written, so that only what the user edited is written */
    private String shownTitle, shownCaption, shownKeywords;

    public JPropertyPanel(MileNixExplorer explorer) {
        super(new RiverLayout2());
        this.explorer = explorer;
        setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        new Autocompleter(keywords, explorer.knownKeywords).setSeparatorChars(",");
        add("p", new JSmallLabel(Msg.get("edit.titleLabel")));
        add("br hfill", title);
        add("p", new JSmallLabel(Msg.get("ui.caption")));
        add("br hfill", new JScrollPane(caption, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
        add("p", new JSmallLabel(Msg.get("edit.keywords")));
        add("br hfill", keywords);
        for (JTextComponent field : new JTextComponent[] {title, caption, keywords}) {
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    commit();
                }
            });
        }
        title.addActionListener(e -> commit());
        keywords.addActionListener(e -> commit());
        setAlbumObject(null);
    }

    public AlbumObject getAlbumObject() {
        return ao;
    }

    /**
     * Shows an object's properties, after writing the edits of the one shown before. Null shows
     * none.
     */
    public void setAlbumObject(AlbumObject ao) {
        commit();
        this.ao = ao;
        title.setText(ao != null && ao.getTitle() != null ? ao.getTitle() : "");
        caption.setText(ao != null && ao.getComment() != null ? ao.getComment() : "");
        keywords.setText(ao != null && ao.getKeywords() != null ? ao.getKeywords() : "");
        shownTitle = title.getText();
        shownCaption = caption.getText();
        shownKeywords = keywords.getText();
        title.setEnabled(ao != null);
        caption.setEnabled(ao != null);
        keywords.setEnabled(ao != null);
    }

    /**
     * Shows no object.
     */
    public void reset() {
        setAlbumObject(null);
    }

    /**
     * Writes the fields the user edited since they were shown; a value set on the object
     * elsewhere meanwhile is kept.
     */
    protected void commit() {
        if (ao == null) {
            return;
        }
        try {
            if (!title.getText().equals(shownTitle)) {
                ao.setTitle(title.getText());
                shownTitle = title.getText();
            }
            if (!caption.getText().equals(shownCaption)) {
                ao.setComment(caption.getText());
                shownCaption = caption.getText();
            }
            if (!keywords.getText().equals(shownKeywords)) {
                ao.setKeywords(keywords.getText());
                shownKeywords = keywords.getText();
            }
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
    }
}
