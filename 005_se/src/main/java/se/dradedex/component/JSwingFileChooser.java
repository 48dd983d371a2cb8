package se.dradedex.component;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * The Swing file chooser as a FileChooser.
 */
public class JSwingFileChooser extends JFileChooser implements FileChooser {

    public JSwingFileChooser() {
    }

    public JSwingFileChooser(File currentDirectory) {
        super(currentDirectory);
    }
}
