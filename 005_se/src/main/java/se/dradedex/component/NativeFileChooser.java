/*
 * Base for the choosers that show a native dialog: the setters only store values in
 * package-private fields that a subclass reads when it builds its dialog. After the dialog closes,
 * the subclass passes the chosen files to chosen, which updates the selection and current
 * directory and sends listeners the command that JFileChooser would send. The value the show
 * methods return comes from fire.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * What the choosers that show a native dialog share: the settings given before the dialog is
 * shown, and the choice read after it.
 */
abstract class NativeFileChooser implements FileChooser {
    File currentDirectory;
    File selectedFile;
    /**
     * Empty rather than null until a choice is made.
     */
    File[] selectedFiles = new File[0];
    String title;
    int dialogType = JFileChooser.OPEN_DIALOG;
    int selectionMode = JFileChooser.FILES_ONLY;
    boolean multiSelection;
    FileFilter fileFilter;
    private final List<ActionListener> listeners = new ArrayList<>();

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
        // A null listener is ignored.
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

    /**
     * Keeps the files the dialog chose, none when it was cancelled, and tells the listeners.
     */
    int chosen(File[] files) {
        // A null or empty array counts as a cancel, and the earlier selection is kept.
        if (files == null || files.length == 0) {
            return fire(JFileChooser.CANCEL_OPTION);
        }
        selectedFiles = files;
        // The first file also becomes the single selection.
        selectedFile = files[0];
        // In folder mode the chosen folder becomes the current directory; otherwise its parent
        // does, so /a/b.txt gives /a.
        currentDirectory = selectionMode == JFileChooser.DIRECTORIES_ONLY ? selectedFile : selectedFile.getParentFile();
        return fire(JFileChooser.APPROVE_OPTION);
    }

    int fire(int answer) {
        String command = answer == JFileChooser.APPROVE_OPTION ? JFileChooser.APPROVE_SELECTION : JFileChooser.CANCEL_SELECTION;
        // Iterates over a copy, so a listener can add listeners during notification without a
        // ConcurrentModificationException.
        for (ActionListener l : new ArrayList<>(listeners)) {
            l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
        }
        // The answer is returned unchanged, so the show methods can return what fire returns.
        return answer;
    }
}
