package se.dradedex.component;

import java.awt.Window;

import javax.swing.JFileChooser;

/**
 * The AWT file dialog set to choose folders, as the native Mac dialog can.
 */
public class MacAWTDirectoryChooser extends MacAWTFileChooser implements DirectoryChooser {

    public MacAWTDirectoryChooser(Window parent) {
        super(parent);
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
}
