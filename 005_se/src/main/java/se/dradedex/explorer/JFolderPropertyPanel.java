package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixColor;

/**
 * The properties of the folder shown in the explorer, beside the thumbnails: its thumbnail and
 * its title, caption and keywords.
 */
@SuppressWarnings("serial")
public class JFolderPropertyPanel extends JPropertyPanel {

    /**
     * A wrapping text area in the small style of the property panels.
     */
    public static class JSmallTextArea extends JSmartTextArea {
        public JSmallTextArea(int rows, int columns) {
            super(rows, columns);
            setLineWrap(true);
            setWrapStyleWord(true);
            setFont(getFont().deriveFont(getFont().getSize2D() - 1));
        }
    }

    private static final Dimension THUMBNAIL_SIZE = new Dimension(180, 180);

    private final JLabel thumbnail = new JLabel("", SwingConstants.CENTER);

    public JFolderPropertyPanel(MileNixExplorer explorer) {
        super(explorer);
        thumbnail.setPreferredSize(THUMBNAIL_SIZE);
        thumbnail.setBorder(javax.swing.BorderFactory.createLineBorder(MileNixColor.border));
        add(thumbnail, "center", 0);
        setPreferredSize(new Dimension(220, 100));
        setMinimumSize(new Dimension(0, 0));
        explorer.addPropertyChangeListener("currentFolder", e -> setAlbumObject((AlbumObject) e.getNewValue()));
    }

    @Override
    public void setAlbumObject(AlbumObject folder) {
        super.setAlbumObject(folder);
        if (thumbnail == null) {
            // Called by the superclass before this class is built
            return;
        }
        thumbnail.setIcon(null);
        if (folder != null) {
            new Thread(() -> {
                try {
                    ImageIcon icon = folder.getRepresentingIcon(THUMBNAIL_SIZE, true);
                    SwingUtilities.invokeLater(() -> {
                        if (ao == folder) {
                            thumbnail.setIcon(icon);
                        }
                    });
                } catch (IOException ex) {
                    // The folder is shown without thumbnail
                }
            }, "Folder thumbnail").start();
        }
    }
}
