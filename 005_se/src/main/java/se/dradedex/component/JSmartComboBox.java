/*
 * Widens a combo box's popup just before it opens so that long items are not cut off. The popup is
 * found through the accessibility tree. It is made as wide as the list's preferred width plus a
 * margin, and never narrower than the box itself.
 */
package se.dradedex.component;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A combo box whose popup list is as wide as its widest item, also when the box itself is
 * narrower.
 */
public class JSmartComboBox<E> extends JComboBox<E> {

    public JSmartComboBox() {
        init();
    }

    public JSmartComboBox(ComboBoxModel<E> model) {
        super(model);
        init();
    }

    private void init() {
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // With the basic look and feel, the combo box's first accessible child is its
                // popup; any other child leaves the popup as it is.
                Object child = getAccessibleContext().getAccessibleChild(0);
                if (child instanceof BasicComboPopup popup) {
                    JList<?> list = popup.getList();
                    // The 24 pixels added to the list's width give room beyond the widest item;
                    // the box's own width is the lower bound.
                    int width = Math.max(getWidth(), list.getPreferredSize().width + 24);
                    Dimension d = popup.getPreferredSize();
                    // The popup is only ever widened, never shrunk.
                    if (d.width < width) {
                        popup.setPreferredSize(new Dimension(width, d.height));
                        // This runs before the popup becomes visible, so the new size already
                        // applies to the popup about to open.
                        popup.setPopupSize(width, d.height);
                    }
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }
}
