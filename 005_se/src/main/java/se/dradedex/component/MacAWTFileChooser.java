/*
 * Builds a java.awt.FileDialog from the settings stored in NativeFileChooser's fields, shows it,
 * and passes its files to chosen, which stores them, notifies listeners and gives the result. The
 * window given to the constructor becomes the dialog's owner; the component passed to the show
 * methods is not used.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A FileChooser showing the AWT file dialog, which is the native one on a Mac. With the
 * directories-only selection mode it chooses folders.
 */
public class MacAWTFileChooser extends NativeFileChooser {
    private final Window parent;

    public MacAWTFileChooser(Window parent) {
        this.parent = parent;
    }

    @Override
    public int showOpenDialog(Component parent) {
        return show(FileDialog.LOAD, null);
    }

    @Override
    public int showSaveDialog(Component parent) {
        return show(FileDialog.SAVE, null);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) {
        // The save dialog type gives a save dialog, and any other type gives a load dialog.
        return show(dialogType == JFileChooser.SAVE_DIALOG ? FileDialog.SAVE : FileDialog.LOAD, approveButtonText);
    }

    private int show(int mode, String approveButtonText) {
        // FileDialog takes either a Dialog or a Frame as owner, so any other window, or null,
        // gives a null Frame owner.
        FileDialog dialog = parent instanceof Dialog ? new FileDialog((Dialog) parent, title, mode)
                : new FileDialog(parent instanceof Frame ? (Frame) parent : null, title, mode);
        if (currentDirectory != null) dialog.setDirectory(currentDirectory.getAbsolutePath());
        if (selectedFile != null) {
            // When the selected file has a parent folder, that folder overrides the current
            // directory.
            if (selectedFile.getParentFile() != null) dialog.setDirectory(selectedFile.getParent());
            dialog.setFile(selectedFile.getName());
        }
        // Multiple selection is allowed only when opening.
        dialog.setMultipleMode(multiSelection && mode == FileDialog.LOAD);
        if (fileFilter != null && selectionMode != JFileChooser.DIRECTORIES_ONLY) {
            // Wraps the Swing FileFilter as a FilenameFilter by rebuilding the File from folder
            // and name.
            dialog.setFilenameFilter((dir, name) -> fileFilter.accept(new File(dir, name)));
        }
        boolean directories = selectionMode == JFileChooser.DIRECTORIES_ONLY;
        // This property makes the Mac AWT dialog choose folders; it is set only while the dialog
        // shows and then restored to its former value, or cleared.
        String key = "apple.awt.fileDialogForDirectories";
        String old = System.getProperty(key);
        if (directories) System.setProperty(key, "true");
        try {
            // FileDialog is modal, so this returns once the dialog closes.
            dialog.setVisible(true);
        } finally {
            if (directories) {
                if (old == null) System.clearProperty(key);
                else System.setProperty(key, old);
            }
        }
        // A cancelled dialog gives no files, which chosen treats as a cancel.
        File[] files = dialog.getFiles();
        dialog.dispose();
        return chosen(files);
    }
}
