/*
 * Adapts FlatLaf's SystemFileChooser to the FileChooser interface, forwarding most settings
 * straight through and translating Swing dialog types and extension filters into their system
 * counterparts. Each show method runs the dialog through onEDT, which ensures it runs on the event
 * dispatch thread, and then passes the result code to fireAndReturn. That method notifies the
 * registered action listeners before returning the code. Converted filters are cached by identity,
 * so setting the same Swing filter again reuses one system filter object.
 */
package se.dradedex.component;

import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

/**
 * A FileChooser based on the system file chooser. This is currently implemented using FlatLaf's
 * SystemFileChooser.
 */
public class SystemFileChooser2 implements FileChooser {
    private final SystemFileChooser fc;
    private final List<ActionListener> listeners = new ArrayList<>();
    /**
     * Keyed by object identity rather than equals, so two equal but distinct Swing filters each
     * get their own system filter.
     */
    private final Map<FileFilter, SystemFileChooser.FileFilter> filterMap = new IdentityHashMap<>();

    public SystemFileChooser2() {
        fc = new SystemFileChooser();
    }

    public SystemFileChooser2(File currentDirectory) {
        fc = new SystemFileChooser();
        fc.setCurrentDirectory(currentDirectory);
    }

    public SystemFileChooser getSystemFileChooser() {
        return fc;
    }

    @Override
    public void setCurrentDirectory(File dir) {
        fc.setCurrentDirectory(dir);
    }

    @Override
    public File getCurrentDirectory() {
        return fc.getCurrentDirectory();
    }

    @Override
    public void setSelectedFile(File file) {
        fc.setSelectedFile(file);
    }

    @Override
    public File getSelectedFile() {
        return fc.getSelectedFile();
    }

    @Override
    public void setDialogTitle(String title) {
        fc.setDialogTitle(title);
    }

    @Override
    public int showOpenDialog(Component parent) {
        return fireAndReturn(onEDT(() -> fc.showOpenDialog(parent)));
    }

    @Override
    public void setDialogType(int dialogType) {
        // Every other type, including CUSTOM_DIALOG, becomes an open dialog.
        fc.setDialogType(dialogType == JFileChooser.SAVE_DIALOG ? SystemFileChooser.SAVE_DIALOG : SystemFileChooser.OPEN_DIALOG);
    }

    @Override
    public void setMultiSelectionEnabled(boolean b) {
        fc.setMultiSelectionEnabled(b);
    }

    @Override
    public void setFileSelectionMode(int mode) {
        fc.setFileSelectionMode(mode);
    }

    @Override
    public void addActionListener(ActionListener l) {
        if (l != null) listeners.add(l);
    }

    @Override
    public void setFileView(FileView fileView) {
        // The system file chooser uses its own file view, so this is ignored
    }

    @Override
    public void setFileFilter(javax.swing.filechooser.FileFilter filter) {
        // A null filter or any look and feel's accept-all filter selects the system chooser's own
        // accept-all filter instead of converting it.
        if (filter == null || isAcceptAllFilter(filter)) {
            fc.setFileFilter(fc.getAcceptAllFileFilter());
        } else if (filter instanceof FileNameExtensionFilter extFilter) {
            // The cached conversion means repeated calls with one filter hand the same object to
            // addChoosableFileFilter and setFileFilter.
            SystemFileChooser.FileFilter sysFilter = filterMap.computeIfAbsent(filter,
                    f -> new SystemFileChooser.FileNameExtensionFilter(
                            extFilter.getDescription(),
                            extFilter.getExtensions()));
            fc.addChoosableFileFilter(sysFilter);
            fc.setFileFilter(sysFilter);
        } else {
            // Only extension filters can be passed on to the system file chooser
            throw new IllegalArgumentException("filter is not a FileNameExtensionFilter");
        }
    }

    @Override
    public int showDialog(Component parent, String approveButtonText) throws HeadlessException {
        return fireAndReturn(onEDT(() -> fc.showDialog(parent, approveButtonText)));
    }

    @Override
    public CompletableFuture<Integer> showDialogAsync(Component parent, String approveButtonText) {
        CompletableFuture<Integer> future = new CompletableFuture<>();
        // The dialog is always queued with invokeLater, so this returns before it opens even when
        // called on the event dispatch thread. A failure while showing completes the future
        // exceptionally rather than escaping into the event queue.
        SwingUtilities.invokeLater(() -> {
            try {
                future.complete(showDialog(parent, approveButtonText));
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    @Override
    public int showSaveDialog(Component parent) throws HeadlessException {
        return fireAndReturn(onEDT(() -> fc.showSaveDialog(parent)));
    }

    @Override
    public File[] getSelectedFiles() {
        return fc.getSelectedFiles();
    }

    private static boolean isAcceptAllFilter(javax.swing.filechooser.FileFilter filter) {
        // Recognizes the accept-all filter of any look and feel by its class name
        return filter.getClass().getName().endsWith("AcceptAllFileFilter");
    }

    private static int onEDT(IntSupplier dialog) {
        if (EventQueue.isDispatchThread()) return dialog.getAsInt();
        // The atomic holder carries the dialog's int back from the event dispatch thread to the
        // waiting caller.
        AtomicInteger result = new AtomicInteger(JFileChooser.ERROR_OPTION);
        try {
            EventQueue.invokeAndWait(() -> result.set(dialog.getAsInt()));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and reports the wait as a cancel instead of throwing.
            Thread.currentThread().interrupt();
            return JFileChooser.CANCEL_OPTION;
        } catch (InvocationTargetException ex) {
            // Rethrows the dialog's own unchecked exception unchanged, as if it had run on this
            // thread; checked causes are wrapped in a RuntimeException.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException rte) throw rte;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        }
        return result.get();
    }

    /**
     * Any result other than APPROVE_OPTION, including ERROR_OPTION, is reported as
     * CANCEL_SELECTION. Listeners run on the thread that called the show method, after the dialog
     * has closed.
     */
    private int fireAndReturn(int result) {
        if (!listeners.isEmpty()) {
            String command = (result == JFileChooser.APPROVE_OPTION)
                    ? JFileChooser.APPROVE_SELECTION : JFileChooser.CANCEL_SELECTION;
            ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
            // Iterating a copy lets a listener register further listeners without a
            // ConcurrentModificationException; those are notified from the next dialog on.
            for (ActionListener l : new ArrayList<>(listeners)) {
                l.actionPerformed(e);
            }
        }
        return result;
    }
}
