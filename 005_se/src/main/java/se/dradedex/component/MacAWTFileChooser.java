package se.dradedex.component;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * A FileChooser showing the AWT file dialog, which is the native one on a Mac. With the
 * directories-only selection mode it chooses folders.
 */
public class MacAWTFileChooser implements FileChooser {
    private final Window parent;
    private File currentDirectory;
    private File selectedFile;
    private File[] selectedFiles = new File[0];
    private String title;
    private int dialogType = JFileChooser.OPEN_DIALOG;
    private int selectionMode = JFileChooser.FILES_ONLY;
    private boolean multiSelection;
    private FileFilter fileFilter;
    private final List<ActionListener> listeners = new ArrayList<>();

    public MacAWTFileChooser(Window parent) {
        this.parent = parent;
    }

    @Override
    public void setCurrentDirectory(File dir) {
        currentDirectory = dir;
    }

    @Override
    public File getCurrentDirectory() {
        return currentDirectory;
    }

    @Override
    public void setSelectedFile(File file) {
        selectedFile = file;
    }

    @Override
    public File getSelectedFile() {
        return selectedFile;
    }

    @Override
    public void setDialogTitle(String title) {
        this.title = title;
    }

    @Override
    public void setDialogType(int dialogType) {
        this.dialogType = dialogType;
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        multiSelection = b;
    }

    @Override
    public void setFileSelectionMode(int mode) {
        selectionMode = mode;
    }

    @Override
    public void addActionListener(ActionListener l) {
        if (l != null) listeners.add(l);
    }

    @Override
    public void setFileView(FileView fileView) {
        // The native dialog draws its own file view
    }

    @Override
    public void setFileFilter(FileFilter filter) {
        fileFilter = filter;
    }

    @Override
    public File[] getSelectedFiles() {
        return selectedFiles;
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
        return show(dialogType == JFileChooser.SAVE_DIALOG ? FileDialog.SAVE : FileDialog.LOAD, approveButtonText);
    }

    private int show(int mode, String approveButtonText) {
        FileDialog dialog = parent instanceof Dialog ? new FileDialog((Dialog) parent, title, mode)
                : new FileDialog(parent instanceof Frame ? (Frame) parent : null, title, mode);
        if (currentDirectory != null) dialog.setDirectory(currentDirectory.getAbsolutePath());
        if (selectedFile != null) {
            if (selectedFile.getParentFile() != null) dialog.setDirectory(selectedFile.getParent());
            dialog.setFile(selectedFile.getName());
        }
        dialog.setMultipleMode(multiSelection && mode == FileDialog.LOAD);
        if (fileFilter != null && selectionMode != JFileChooser.DIRECTORIES_ONLY) {
            dialog.setFilenameFilter((dir, name) -> fileFilter.accept(new File(dir, name)));
        }
        boolean directories = selectionMode == JFileChooser.DIRECTORIES_ONLY;
        String key = "apple.awt.fileDialogForDirectories";
        String old = System.getProperty(key);
        if (directories) System.setProperty(key, "true");
        try {
            dialog.setVisible(true);
        } finally {
            if (directories) {
                if (old == null) System.clearProperty(key);
                else System.setProperty(key, old);
            }
        }
        File[] files = dialog.getFiles();
        int result;
        if (files.length == 0) {
            result = JFileChooser.CANCEL_OPTION;
        } else {
            selectedFiles = files;
            selectedFile = files[0];
            currentDirectory = directories ? selectedFile : selectedFile.getParentFile();
            result = JFileChooser.APPROVE_OPTION;
        }
        String command = result == JFileChooser.APPROVE_OPTION ? JFileChooser.APPROVE_SELECTION : JFileChooser.CANCEL_SELECTION;
        for (ActionListener l : new ArrayList<>(listeners)) {
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
        }
        return result;
    }
}
