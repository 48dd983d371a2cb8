/*
 * Wraps a JFileChooser subclass, given as a Class, and creates it only when a dialog is shown or a
 * method with no stored counterpart is called. Until then, each setter records its value in a
 * field and each getter returns that field. instantiate() creates the chooser through its
 * no-argument constructor and replays the stored listeners and settings onto it. After that, every
 * call is forwarded to the live chooser and the fields are no longer read.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.FileChooser;

/**
 * A wrapper for a JFileChooser class.
 * It doesn't instanciate the chooser until it is first needed;
 * settings made before that are applied when it is created.
 */
public class DeferredChooser implements FileChooser, DirectoryChooser {
    /**
     * Created reflectively through newInstance, so it needs an accessible no-argument constructor,
     * and the instance is cast to JFileChooser.
     */
    private Class chooserClass;
    private JFileChooser chooser;
    /**
     * -1 marks the mode as never set, so instantiate() leaves the chooser's default mode alone.
     * JFileChooser's own modes are non-negative.
     */
    private int fileSelectionMode = -1;
    private String title;
    private File selectedFile;
    private File currentDirectory;
    private FileFilter fileFilter;
    /**
     * Holds listeners added before creation, in the order they were added. instantiate() registers
     * them on the chooser in that same order.
     */
    private LinkedList listenerList = new LinkedList();

    public DeferredChooser(Class chooserClass) {
        this.chooserClass = chooserClass;
    }

    public void addActionListener(ActionListener l) {
        if (chooser == null)
            listenerList.add(l);
        else
            chooser.addActionListener(l);
    }

    public void setDialogTitle(String title) {
        if (chooser == null)
            this.title = title;
        else
            chooser.setDialogTitle(title);
    }

    public void setSelectedFile(File file) {
        if (chooser == null)
            selectedFile = file;
        else
            chooser.setSelectedFile(file);
    }

    /**
     * Before creation this returns only what setSelectedFile stored, or null. Nothing is read from
     * disk or the chooser.
     */
    public File getSelectedFile() {
        if (chooser == null)
            return selectedFile;
        else
            return chooser.getSelectedFile();
    }

    public void setFileSelectionMode(int mode) {
        if (chooser == null)
            fileSelectionMode = mode;
        else
            chooser.setFileSelectionMode(mode);
    }

    public void setFileFilter(FileFilter filter) {
        if (chooser == null)
            fileFilter = filter;
        else
            chooser.setFileFilter(filter);
    }

    public void setCurrentDirectory(File dir) {
        if (chooser == null)
            currentDirectory = dir;
        else
            chooser.setCurrentDirectory(dir);
    }

    public File getCurrentDirectory() {
        if (chooser == null)
            return currentDirectory;
        else
            return chooser.getCurrentDirectory();
    }

    /**
     * The first dialog request builds the chooser, so the stored settings take effect here at the
     * latest.
     */
    public int showOpenDialog(Component parent) {
        if (chooser == null)
            instantiate();
        return chooser.showOpenDialog(parent);
    }

    public int showSaveDialog(Component parent) {
        if (chooser == null)
            instantiate();
        return chooser.showSaveDialog(parent);
    }

    private void instantiate() {
        // If newInstance throws IllegalAccessException or InstantiationException, the empty catch
        // drops it and chooser stays null.
        try {
            chooser = (JFileChooser) chooserClass.newInstance();

            Iterator it = listenerList.iterator();
            while (it.hasNext())
                chooser.addActionListener((ActionListener) it.next());
            if (fileFilter != null)
                chooser.setFileFilter(fileFilter);
            if (fileSelectionMode != -1)
                chooser.setFileSelectionMode(fileSelectionMode);
            // Current directory is applied before the selected file. JFileChooser.setSelectedFile
            // can move the current directory to the file's parent, so the file's location takes
            // precedence over a stored directory.
            if (currentDirectory != null)
                chooser.setCurrentDirectory(currentDirectory);
            if (selectedFile != null)
                chooser.setSelectedFile(selectedFile);
            if (title != null)
                chooser.setDialogTitle(title);
        } catch (IllegalAccessException | InstantiationException e) {
        }
    }

    /**
     * There is no stored field for dialog type, multi-selection or file view. These methods force
     * creation at once instead of deferring the value.
     */
    @Override
    public void setDialogType(int dialogType) {
        if (chooser == null)
            instantiate();
        chooser.setDialogType(dialogType);
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        if (chooser == null)
            instantiate();
        chooser.setMultiSelectionEnabled(b);
    }

    @Override
    public void setFileView(FileView fileView) {
        if (chooser == null)
            instantiate();
        chooser.setFileView(fileView);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        if (chooser == null)
            instantiate();
        return chooser.showDialog(parent, approveButtonText);
    }

    /**
     * Forces creation, so calling this before any dialog has been shown returns the new chooser's
     * empty selection.
     */
    @Override
    public File[] getSelectedFiles() {
        if (chooser == null)
            instantiate();
        return chooser.getSelectedFiles();
    }
}
