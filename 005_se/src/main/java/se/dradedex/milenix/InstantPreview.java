package se.dradedex.milenix;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import se.dradedex.component.JMenuButton;
import se.dradedex.util.Debug;
import se.dradedex.util.LaF;

/**
 * Instant Preview mode: while turned on and background mode is available,
 * changes to the open project trigger a remake in the background once the
 * user has been quiet for a short while.
 * <p>
 * The on/off state is kept per project. A green dot on the preview button
 * shows that the mode is turned on.
 */
class InstantPreview {
    private final static int IDLE_MILLIS = 300; // User idle time
    private final static int BUSY_MILLIS = 1000; // Waiting time while a make is in progress
    private final MileNixFrame window;
    private final JButton previewButton;
    private final Timer quiet;
    /**
     * Last change version already scheduled or dismissed. A refresh with this same version is not
     * previewed again.
     */
    private long handledVersion;
    /**
     * True only while applyProject writes the project's own setting, so the listener neither saves
     * it back nor schedules a make.
     */
    private boolean applyingProject;

    InstantPreview(MileNixFrame window, JButton previewButton) {
        this.window = window;
        this.previewButton = previewButton;
        // A one-shot timer. Each restart postpones it, so a burst of edits gives one make after
        // 300 ms of quiet.
        this.quiet = new Timer(IDLE_MILLIS, e -> makeNow());
        this.quiet.setRepeats(false);
        // Changes present before this point are not previewed
        handledVersion = window.changeStatus.getChangeVersion();

        JCheckBoxMenuItem item = new JCheckBoxMenuItem(Msg.get("ui.instantPreview"));
        item.setToolTipText(Msg.get("ui.instantPreviewToolTip"));
        item.addActionListener(e -> {
            Config.getConfig().setInstantPreviewOn(item.isSelected());
        });
        // Keeps the menu item and the button's dot in line with Config. The item is disabled while
        // background mode is off.
        Runnable sync = () -> {
            Config c = Config.getConfig();
            item.setSelected(c.isInstantPreviewOn());
            item.setEnabled(c.isBackgroundMode());
            previewButton.repaint();
        };
        sync.run();
        if (previewButton instanceof JMenuButton menuButton)
            menuButton.add(item);

        // Store the on/off state with the project, except while applying the project's own state
        Config.getConfig().addPropertyChangeListener("instantPreview", e -> {
            sync.run();
            if (!applyingProject) {
                keep();
                makePending();
            }
        });
        Config.getConfig().addPropertyChangeListener("instantPreviewPreference", e -> keep());
        window.addPropertyChangeListener("projectLoaded", e -> {
            // Apply later on the EDT, once the project is fully loaded
            SwingUtilities.invokeLater(this::applyProject);
        });
        // Background mode becoming available may allow a make for pending changes
        Config.getConfig().addPropertyChangeListener("backgroundMode", e -> {
            sync.run();
            changed();
        });
        window.changeStatus.addPropertyChangeListener(JChangeStatus.REFRESHED_PROPERTY, e -> changed());
    }

    // Applies project's own setting when project set.
    // Turned off and turned on states are then both project specific.
    private void applyProject() {
        // Anything but a Boolean, or no loaded project, passes null.
        Object own = window.albumExplorer.isProjectLoaded()
                ? window.getRoot().getProperties().get("instantPreview") : null;
        applyingProject = true;
        try {
            Config.getConfig().setInstantPreviewOn(own instanceof Boolean ? (Boolean) own : null);
        } finally {
            applyingProject = false;
        }
        // Changes present when the project loads count as handled, so opening a project does not
        // start a make.
        handledVersion = window.changeStatus.getChangeVersion();
    }

    // Keeps the current on/off state with the current project
    private void keep() {
        if (window.albumExplorer.isProjectLoaded()) {
            var props = window.getRoot().getProperties();
            props.put("instantPreview", Config.getConfig().isInstantPreviewOn());
            props.save();
        }
    }

    static boolean isActive() {
        return isTurnedOn();
    }

    private static boolean isTurnedOn() {
        Config c = Config.getConfig();
        return c.isInstantPreviewOn() && c.isBackgroundMode();
    }

    // Schedules a make for pending changes
    private void makePending() {
        // Turning the mode on schedules a make for changes already pending, and turning it off
        // stops any pending make.
        handledVersion = window.changeStatus.getChangeVersion();
        if (!isActive()) {
            quiet.stop();
        } else if (hasChanges()) {
            // Wait longer while a make is in progress
            quiet.setInitialDelay(isMaking() ? BUSY_MILLIS : IDLE_MILLIS);
            quiet.restart();
        }
    }

    private boolean hasChanges() {
        JChangeStatus.State s = window.changeStatus.getState();
        return s == JChangeStatus.State.CHANGES || s == JChangeStatus.State.IMAGE_CHANGES;
    }

    private void changed() {
        if (!isActive()) {
            // Prevent any pending timer to fire later from making
            quiet.stop();
            return;
        }
        long version = window.changeStatus.getChangeVersion();
        if (version == handledVersion || !hasChanges())
            return; // Nothing new since last mark
        handledVersion = version;
        // Wait longer while a make is in progress
        quiet.setInitialDelay(isMaking() ? BUSY_MILLIS : IDLE_MILLIS);
        quiet.restart(); // Further changes before the quiet time postpone the make
    }

    private boolean isMaking() {
        AlbumProject ap = window.getCurrentProject();
        return ap != null && window.multiMaker.maker.getTasks(ap).findAny().isPresent();
    }

    private void makeNow() {
        // Checked again when the timer fires, since state may have changed during the wait.
        if (!isActive() || !hasChanges() || window.getCurrentProject() == null)
            return; // Turned off, no project or changes cleared since
        try {
            window.multiMaker.remakeCurrentProjectInBackground();
        } catch (Exception ex) {
            Debug.showErrorDialog(window, ex);
        }
    }

    /**
     * Render a template icon and a mark in the top-right corner.
     */
    static class DotIcon implements Icon, FlatLaf.DisabledIconProvider {
        private static final Color GREEN = new Color(0x638c3a); // Slightly dark green
        private static final Color GREEN_DARK_UI = new Color(0xa0, 0xc8, 0x78);
        private final Icon icon;

        DotIcon(Icon icon) {
            this.icon = icon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            icon.paintIcon(c, g, x, y);
            // The dot shows only while the mode is on and background mode is available.
            if (!InstantPreview.isTurnedOn())
                return;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // E.g. a 24 px icon gives an 8 px dot. Below 18 px the 6 px minimum applies.
            int d = Math.max(6, getIconWidth() / 3); // Dot diameter scaled with icon size
            int dx = x + getIconWidth() - d + 2; // +2 pushes mark outward past the icon
            int dy = y - 2;
            // A ring in the background colour, 1 px wider all round, separates the dot from the
            // icon beneath.
            g2.setColor(c.getBackground());
            g2.fillOval(dx - 1, dy - 1, d + 2, d + 2);
            g2.setColor(LaF.isDark() ? GREEN_DARK_UI : GREEN);
            g2.fillOval(dx, dy, d, d);
            g2.dispose();
        }

        @Override
        public Icon getDisabledIcon() {
            // Dim the wrapped icon and keep the mark on top of it
            Icon disabled = UIManager.getLookAndFeel().getDisabledIcon(null, icon);
            // Falls back to the undimmed icon when the look and feel gives no disabled version.
            return new DotIcon(disabled != null ? disabled : icon);
        }

        @Override
        public int getIconWidth() {
            return icon.getIconWidth();
        }

        @Override
        public int getIconHeight() {
            return icon.getIconHeight();
        }

    }

}
