/*
 * A JDialog that passes itself to WindowUtilities.loadBounds when constructed and to saveBounds
 * when hidden or disposed. Most constructors also pick their GraphicsConfiguration from
 * WindowUtilities.getLastScreen for the calling subclass. Those given an explicit configuration
 * use it instead, and the Window-owner forms with a title or modality type leave the choice to
 * JDialog. The subclass is found from the call stack, because it is needed inside the super(...)
 * call, before this or getClass() may be used.
 */
package net.milenix.component;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

import se.dradedex.util.WindowUtilities;

public class JRememberedDialog extends JDialog {
    public JRememberedDialog() {
        // The null is cast to JFrame only to select the Frame overload; the dialog has no owner
        // and is non-modal.
        super((JFrame)null, null, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Frame owner) {
        super(owner, null, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Frame owner, boolean modal) {
        super(owner, null, modal, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Frame owner, String title) {
        super(owner, title, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Dialog owner) {
        super(owner, null, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Dialog owner, boolean modal) {
        super(owner, null, modal, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Dialog owner, String title) {
        super(owner, title, false, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Window owner) {
        super(owner, null, Dialog.ModalityType.MODELESS, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Window owner, ModalityType modalityType) {
        super(owner, modalityType);
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Window owner, String title) {
        super(owner, title);
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Window owner, String title, ModalityType modalityType) {
        super(owner, title, modalityType);
        WindowUtilities.loadBounds(this);
    }

    public JRememberedDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) {
        super(owner, title, modalityType, gc);
        WindowUtilities.loadBounds(this);
    }

    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            // Bounds are stored on every hide, before the superclass hides the window.
            WindowUtilities.saveBounds(this);
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        // Only a dialog still on screen is saved here; one that was shown and then hidden through
        // setVisible(false) was saved at that point.
        if (isShowing()) {
            WindowUtilities.saveBounds(this);
        }
        super.dispose();
    }

    private static Class getAnnotatedWindowClass() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Frames run from the innermost call outward, so after this method and the
        // JRememberedDialog constructor, the first subclass frame met is the nearest constructor
        // in the chain. A subclass without @RememberedName is skipped and the search goes on; null
        // is returned when none matches.
        for (StackTraceElement element : stackTrace) {
            try {
                Class<?> clazz = Class.forName(element.getClassName());
                if (JRememberedDialog.class.isAssignableFrom(clazz)
                        && clazz != JRememberedDialog.class) {
                    RememberedName rn = clazz.getAnnotation(RememberedName.class);
                    if (rn == null) {
                        continue;
                    }
                    return clazz;
                }
            } catch (ClassNotFoundException e) {
                // A frame whose class cannot be loaded is printed to standard output and skipped.
                e.printStackTrace(System.out);
            }
        }
        return null;
    }
}
