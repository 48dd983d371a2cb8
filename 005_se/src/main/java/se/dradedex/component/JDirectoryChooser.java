package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * The Swing file chooser set to choose folders only.
 */
public class JDirectoryChooser extends JFileChooser implements DirectoryChooser {

    public JDirectoryChooser() {
        setFileSelectionMode(DIRECTORIES_ONLY);
    }
}
