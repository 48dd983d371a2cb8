/*
 * Each change of the selected file starts a background SwingWorker that reads the file with
 * ImageIO and scales it to fit 160 pixels. Its done method then sets the result on the accessory
 * label on the event thread. The icon is cleared and the previous worker cancelled first, so an
 * earlier image is not left showing for a new selection.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

/**
 * The Swing file chooser with a preview of the selected image beside the file list.
 */
public class JXFileChooser extends JSwingFileChooser {
    private static final int PREVIEW_SIZE = 160;
    private final JLabel preview = new JLabel();
    private SwingWorker<ImageIcon, Void> loader;

    public JXFileChooser() {
        // The label is 10 pixels larger than the image to hold the 5-pixel empty border on each
        // side.
        preview.setPreferredSize(new Dimension(PREVIEW_SIZE + 10, PREVIEW_SIZE + 10));
        preview.setHorizontalAlignment(JLabel.CENTER);
        preview.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        setAccessory(preview);
        addPropertyChangeListener(SELECTED_FILE_CHANGED_PROPERTY, this::selectionChanged);
    }

    private void selectionChanged(PropertyChangeEvent e) {
        File file = (File) e.getNewValue();
        preview.setIcon(null);
        // done checks isCancelled, so a cancelled load never sets its icon.
        if (loader != null) loader.cancel(true);
        // A null selection or a folder leaves the preview empty.
        if (file == null || !file.isFile()) return;
        loader = new SwingWorker<>() {
            @Override
            protected ImageIcon doInBackground() throws Exception {
                java.awt.image.BufferedImage im = ImageIO.read(file);
                // ImageIO.read returns null when no reader handles the format.
                if (im == null) return null;
                // The scale is capped at 1, so small images keep their size; an 800x400 image gets
                // 0.2, giving 160x80, and Math.max(1, ...) keeps a very thin image at least one
                // pixel wide.
                double scale = Math.min(1.0, (double) PREVIEW_SIZE / Math.max(im.getWidth(), im.getHeight()));
                return new ImageIcon(im.getScaledInstance(Math.max(1, (int) (im.getWidth() * scale)),
                        Math.max(1, (int) (im.getHeight() * scale)), Image.SCALE_SMOOTH));
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a failure of doInBackground, which the catch below swallows.
                    if (!isCancelled()) preview.setIcon(get());
                } catch (Exception ex) {
                    // not a readable image: no preview
                }
            }
        };
        loader.execute();
    }
}
