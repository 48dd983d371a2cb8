/*
 * Shows JavaFX's native file and folder dialogs behind the NativeFileChooser interface. show
 * starts the JavaFX runtime if it is not running and posts runDialog to the JavaFX thread. On the
 * event thread it then waits in a secondary loop, so Swing keeps dispatching events; on any other
 * thread it blocks on a latch. runDialog picks a folder, save, multi-open or single-open dialog
 * from the selection mode, the save flag and the multi-selection flag. Its file list, or the
 * failure it threw, comes back through atomic references and is passed to chosen or fire.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * A chooser showing the native file dialogs of JavaFX. The dialog runs on the JavaFX thread; the
 * event thread keeps painting while it waits for it.
 */
public class FXFileChooser extends NativeFileChooser implements se.dradedex.component.DirectoryChooser {
    /**
     * Decided once, when the class loads, by looking up a JavaFX class; a missing class or a
     * failed link gives false.
     */
    public static final boolean FX_AVAILABLE = isFXAvailable();

    private static boolean isFXAvailable() {
        try {
            Class.forName("javafx.stage.FileChooser");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static se.dradedex.component.DirectoryChooser createDirectoryChooser() {
        FXFileChooser chooser = new FXFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser;
    }

    public static FileChooser createFileChooser() {
        return new FXFileChooser();
    }

    public static FileChooser createFilesChooser() {
        FXFileChooser chooser = new FXFileChooser();
        chooser.setMultiSelectionEnabled(true);
        return chooser;
    }

    @Override
    public int showOpenDialog(Component parent) {
        return show(false);
    }

    @Override
    public int showSaveDialog(Component parent) {
        return show(true);
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) {
        // Whether this is a save or an open dialog follows dialogType; only SAVE_DIALOG gives a
        // save dialog.
        return show(dialogType == JFileChooser.SAVE_DIALOG);
    }

    private File initialDirectory() {
        // The start is the selected file's parent if it has one, else the current directory. A
        // null or non-existing folder gives null, which sets no initial directory.
        File dir = selectedFile != null && selectedFile.getParentFile() != null ? selectedFile.getParentFile() : currentDirectory;
        return dir != null && dir.isDirectory() ? dir : null;
    }

    /**
     * Runs on the JavaFX thread.
     */
    private List<File> runDialog(boolean save) {
        if (selectionMode == JFileChooser.DIRECTORIES_ONLY) {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(title);
            // A selected folder is opened itself; otherwise the start comes from initialDirectory.
            chooser.setInitialDirectory(selectedFile != null && selectedFile.isDirectory() ? selectedFile : initialDirectory());
            File dir = chooser.showDialog(null);
            // A closed dialog yields null, which is passed on as null rather than as an empty
            // list.
            return dir == null ? null : Collections.singletonList(dir);
        }
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle(title);
        chooser.setInitialDirectory(initialDirectory());
        if (selectedFile != null) chooser.setInitialFileName(selectedFile.getName());
        if (fileFilter instanceof FileNameExtensionFilter) {
            FileNameExtensionFilter f = (FileNameExtensionFilter) fileFilter;
            List<String> patterns = new ArrayList<>();
            // Swing extensions become JavaFX glob patterns: "jpg" and "png" give "*.jpg" and
            // "*.png". Only FileNameExtensionFilter is carried over.
            for (String ext : f.getExtensions()) patterns.add("*." + ext);
            chooser.getExtensionFilters().add(new ExtensionFilter(f.getDescription(), patterns));
        }
        if (save) {
            File f = chooser.showSaveDialog(null);
            return f == null ? null : Collections.singletonList(f);
        } else if (multiSelection) {
            return chooser.showOpenMultipleDialog(null);
        } else {
            File f = chooser.showOpenDialog(null);
            return f == null ? null : Collections.singletonList(f);
        }
    }

    private int show(boolean save) {
        try {
            // Platform.startup throws IllegalStateException once the runtime is up, and that is
            // taken as success, so every show can call it.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the JavaFX runtime is running already
        }
        // Keeps the JavaFX runtime alive after its last window closes, so later dialogs can run on
        // it.
        Platform.setImplicitExit(false);
        AtomicReference<List<File>> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // A secondary loop is made only on the event thread, where blocking would stop Swing from
        // painting.
        SecondaryLoop loop = EventQueue.isDispatchThread() ? Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop() : null;
        Platform.runLater(() -> {
            try {
                // Any Throwable, errors included, is caught, so the finally block always releases
                // the latch and posts the loop exit.
                result.set(runDialog(save));
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                done.countDown();
                // Posted, so that the loop is left only after it has been entered
                if (loop != null) EventQueue.invokeLater(loop::exit);
            }
        });
        if (loop != null) {
            // enter returns once exit runs; exit is posted to the event queue, which this loop
            // keeps dispatching.
            loop.enter();
        } else {
            try {
                done.await();
            } catch (InterruptedException ex) {
                // Restores the thread's interrupt flag and reports a cancel.
                Thread.currentThread().interrupt();
                return JFileChooser.CANCEL_OPTION;
            }
        }
        if (failure.get() != null) {
            // The failure is printed and reported as ERROR_OPTION through fire.
            failure.get().printStackTrace(System.err);
            return fire(JFileChooser.ERROR_OPTION);
        }
        // The list becomes an array for chosen; a cancelled dialog passes null.
        return chosen(result.get() == null ? null : result.get().toArray(new File[0]));
    }
}
