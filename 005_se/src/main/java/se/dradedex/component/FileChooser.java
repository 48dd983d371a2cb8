package se.dradedex.component;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * A dialog for choosing files, with the members of JFileChooser that the program uses.
 */
public interface FileChooser extends PathChooser {

    void setDialogType(int dialogType);

    void setMultiSelectionEnabled(boolean b);

    void setFileSelectionMode(int mode);

    void addActionListener(ActionListener l);

    void setFileView(FileView fileView);

    void setFileFilter(FileFilter filter);

    int showDialog(Component parent, String approveButtonText) throws HeadlessException;

    int showSaveDialog(Component parent) throws HeadlessException;

    File[] getSelectedFiles();

    /**
     * Shows the dialog from the event thread, after the caller has returned.
     *
     * @return the result of showDialog, when the dialog has closed
     */
    default CompletableFuture<Integer> showDialogAsync(Component parent, String approveButtonText) {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                future.complete(showDialog(parent, approveButtonText));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }
}
