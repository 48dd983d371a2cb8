package net.milenix.component;

import java.awt.Component;
import java.lang.reflect.Field;

import javax.swing.JProgressBar;
import javax.swing.ProgressMonitor;

/**
 * A progress monitor whose progress bar can be shown as indeterminate.
 * <p>
 * The constructor without min and max creates an indeterminate monitor.
 * The indeterminate state is applied to the bar on each progress update.
 */
public class SmartProgressMonitor extends ProgressMonitor {

    private boolean indeterminate;

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
    }

    public SmartProgressMonitor(Component parentComponent, Object message, String note, int min, int max) {
        super(parentComponent, message, note, min, max);
    }

    public SmartProgressMonitor(Component parentComponent, Object message, String note) {
        // This range only feeds the superclass; the bar is shown indeterminate.
        super(parentComponent, message, note, 1, 100);
        setIndeterminate(true);
    }

    @Override
    public void setProgress(int nv) {
        super.setProgress(nv);
        // ProgressMonitor creates its bar only once its dialog pops up, so this can be null. The
        // flag is reapplied on every update.
        JProgressBar bar = getProgressBar();
        if (bar != null) {
            bar.setIndeterminate(indeterminate);
        }
    }

    private JProgressBar getProgressBar() {
        try {
            // Reads the superclass's private bar field by reflection. On any failure it returns
            // null and the indeterminate flag has no effect.
            Field f = ProgressMonitor.class.getDeclaredField("myBar");
            f.setAccessible(true);
            return (JProgressBar) f.get(this);
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException ex) {
            return null;
        }
    }

}
