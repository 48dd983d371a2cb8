/*
 * The JFrame counterpart of the remembered dialog: bounds go through WindowUtilities on
 * construction and on hide or dispose. The constructors without a GraphicsConfiguration take the
 * last screen for the nearest @RememberedName subclass found on the call stack. Loading the class
 * also registers a JVM shutdown hook.
 */
package net.milenix.component;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.JFrame;

import se.dradedex.milenix.Config;
import se.dradedex.util.WindowUtilities;

public class JRememberedFrame extends JFrame {
    static {
        // The hook runs once, at JVM shutdown, and saves only when the configuration enables
        // remembering window bounds. The setVisible and dispose overrides save regardless of that
        // setting.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (Config.getConfig().isRememberWindowBounds()) {
                JRememberedFrame.onExit();
            }
        }));
    }


    public JRememberedFrame() throws HeadlessException {
        super(WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedFrame(GraphicsConfiguration gc) {
        super(gc);
        WindowUtilities.loadBounds(this);
    }

    public JRememberedFrame(String title) throws HeadlessException {
        super(title, WindowUtilities.getLastScreen(getAnnotatedWindowClass()));
        WindowUtilities.loadBounds(this);
    }

    public JRememberedFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
        WindowUtilities.loadBounds(this);
    }

    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            WindowUtilities.saveBounds(this);
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        if (isShowing()) {
            WindowUtilities.saveBounds(this);
        }
        super.dispose();
    }

    private static Class getAnnotatedWindowClass() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            try {
                Class<?> clazz = Class.forName(element.getClassName());
                // Same stack scan as the dialog: the nearest JRememberedFrame subclass annotated
                // with @RememberedName wins, otherwise null is returned.
                if (JRememberedFrame.class.isAssignableFrom(clazz) && clazz != JRememberedFrame.class) {
                    RememberedName rn = clazz.getAnnotation(RememberedName.class);
                    if (rn == null) {
                        continue;
                    }
                    return clazz;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace(System.out);
            }
        }
        return null;
    }

    public static void onExit() {
        // Saves bounds for every window returned by Window.getWindows, not only JRememberedFrame
        // instances.
        for (Window win : Window.getWindows()) {
            WindowUtilities.saveBounds(win);
        }
    }
}
