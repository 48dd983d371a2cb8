package se.dradedex.milenix;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.IgnoreRead;
import se.dradedex.util.annotations.Text;

/**
 * The general settings of the album: the folder its images are in, the folder it is made in, and
 * the title and description of the album, which are those of its root folder.
 */
public class JGeneralSettingsPanel extends ControlPanel {

    private final JSettingsWindow window;

    @Text("ui.imageDirectory")
    JLabel directoryLabel = new JLabel();
    public JTextField directory = new JSmartTextField(30);
    @Text("ui.outputDirectory")
    JLabel outputDirectoryLabel = new JLabel();
    public JTextField outputDirectory = new JSmartTextField(30);
    @Text("ui.albumTitle")
    JLabel albumTitleLabel = new JLabel();
    /**
     * The title and description are the root folder's, not settings of the project.
     */
    @IgnoreRead
    JTextField albumTitle = new JSmartTextField(30).spelling();
    @Text("ui.albumDescription")
    JLabel albumDescriptionLabel = new JLabel();
    @IgnoreRead
    JTextArea albumDescription = new JSmartTextArea(5, 30).spelling();

    private AlbumObject root;

    public JGeneralSettingsPanel(JSettingsWindow window) {
        this.window = window;
        Msg.maintainTranslated(this);
        JFileSelector directorySelector = new JFileSelector(directory, true);
        JFileSelector outputDirectorySelector = new JFileSelector(outputDirectory, true);
        albumDescription.setLineWrap(true);
        albumDescription.setWrapStyleWord(true);
        add("label", directoryLabel);
        add("tab hfill", directory);
        add(directorySelector);
        add("br label", outputDirectoryLabel);
        add("tab hfill", outputDirectory);
        add(outputDirectorySelector);
        add("p label", albumTitleLabel);
        add("tab hfill", albumTitle);
        add("br label", albumDescriptionLabel);
        add("tab hfill", new JScrollPane(albumDescription));
        // The title and description are the root folder's, written when the field is left.
        FocusAdapter rootWriter = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                writeRoot();
            }
        };
        albumTitle.addFocusListener(rootWriter);
        albumDescription.addFocusListener(rootWriter);
    }

    /**
     * Shows the title and description of the album whose root folder this is.
     */
    public void setAlbumObject(AlbumObject root) {
        this.root = root;
        albumTitle.setText(root != null && root.getTitle() != null ? root.getTitle() : "");
        albumDescription.setText(root != null && root.getComment() != null ? root.getComment() : "");
        albumTitle.setEnabled(root != null);
        albumDescription.setEnabled(root != null);
    }

    private void writeRoot() {
        if (root == null) {
            return;
        }
        try {
            if (!albumTitle.getText().equals(root.getTitle() != null ? root.getTitle() : "")) {
                root.setTitle(albumTitle.getText());
            }
            if (!albumDescription.getText().equals(root.getComment() != null ? root.getComment() : "")) {
                root.setComment(albumDescription.getText());
            }
        } catch (IOException ex) {
            Debug.showErrorDialog(window, ex);
        }
    }
}
