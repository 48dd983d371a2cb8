package se.dradedex.component;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import se.dradedex.util.WindowUtilities;

/**
 * Global {@link PopupFactory} that moves tooltips so that they don't cover the
 * component they belong to. Other popups are passed on unchanged.
 * <p>
 * A tooltip that would overlap its owner is placed above the owner, or below it
 * when there is no room above. For a tall owner only the row pointed to by the
 * mouse is kept clear.
 */
public final class ToolTipPopupFactory extends PopupFactory {
    private static final int GAP = 4;
    private static final int SMALL_COMPONENT_HEIGHT = 64;
    private static final int ROW_HEIGHT = 24;

    private final PopupFactory delegate;

    private ToolTipPopupFactory(PopupFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Installs the global popup factory, unless it is already installed.
     */
    public static void install() {
        PopupFactory current = PopupFactory.getSharedInstance();
        // Skipped when already installed, so calling install twice never wraps one factory in
        // another.
        if (!(current instanceof ToolTipPopupFactory)) {
            PopupFactory.setSharedInstance(new ToolTipPopupFactory(current));
        }
    }

    @Override
    public Popup getPopup(Component owner, Component contents, int x, int y)
            throws IllegalArgumentException {
        // Only tooltips with a showing owner are moved. getLocationOnScreen needs a showing
        // component.
        if ((contents instanceof JToolTip) && owner != null && owner.isShowing()) {
            try {
                // Only y is changed. The tooltip keeps its horizontal position.
                y = clearOf(owner, contents.getPreferredSize(), x, y);
            } catch (RuntimeException ex) {
                // Catch exceptions from stuff like getLocationOnScreen
            }
        }
        return delegate.getPopup(owner, contents, x, y);
    }

    private static int clearOf(Component owner, Dimension size, int x, int y) {
        Point at = owner.getLocationOnScreen();
        Rectangle keepClear = new Rectangle(at.x, at.y, owner.getWidth(), owner.getHeight());
        // For a tall owner only a ROW_HEIGHT band around the mouse is kept clear. For example,
        // mouse.y 500 gives rows 488 to 512, clipped to the owner.
        if (keepClear.height > SMALL_COMPONENT_HEIGHT) {
            PointerInfo pointer = MouseInfo.getPointerInfo();
            // Without pointer information the tooltip stays where it was asked to be.
            if (pointer == null) return y;
            Point mouse = pointer.getLocation();
            keepClear = keepClear.intersection(
                    new Rectangle(keepClear.x, mouse.y - (ROW_HEIGHT / 2), keepClear.width, ROW_HEIGHT));
            if (keepClear.isEmpty()) return y;
        }

        Rectangle showAt = new Rectangle(x, y, size.width, size.height);
        if (!showAt.intersects(keepClear)) {
            return y;
        }
        Rectangle screen = WindowUtilities.getUsableScreenBounds(owner.getGraphicsConfiguration());
        // Above is tried first, leaving GAP pixels. Below is used only if it fits on the usable
        // screen. Otherwise the original y is kept, overlap and all.
        int above = keepClear.y - GAP - size.height;
        if (above >= screen.y) {
            return above;
        }
        int below = keepClear.y + keepClear.height + GAP;
        if (below + size.height <= screen.y + screen.height) {
            return below;
        }
        return y;
    }
}
