/*
 * Offers font families in a combo box, listing the user's recently chosen families first and then
 * all families the system reports, sorted. The model starts a background thread that fetches the
 * family names and hands them to the event thread, which adds them and only then reads the recent
 * list from user preferences. Opening the popup refreshes that list; closing it with a new
 * selection records the choice through remember, which keeps at most five names, newest first. The
 * renderer draws each list name in its own family where it can and a line under the last recent
 * name.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class JFontComboBox extends JComboBox<String> {

    public JFontComboBox() {
        super(new JFontComboBox.FontModel());
        init();
    }

    @Override
    public void setSelectedItem(Object anObject) {
        if (anObject != null && !getFontModel().names.contains(anObject)) {
            addItem((String) anObject);
        }
        super.setSelectedItem(anObject);
    }

    private FontModel getFontModel() {
        return (FontModel) getModel();
    }

    /**
     * Width in multiples of the font size: a font of size 12 gives a width of 168.
     */
    private static final int PREFERRED_WIDTH_EM = 14;

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Only the width is replaced, and only when no preferred size was set explicitly.
        if (!isPreferredSizeSet()) {
            d.width = PREFERRED_WIDTH_EM * getFont().getSize();
        }
        return d;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        // Keeps the minimum width from exceeding the preferred width.
        d.width = Math.min(d.width, getPreferredSize().width);
        return d;
    }

    private void init() {
        this.setMaximumRowCount(20);
        this.setRenderer(new FontRenderer());
        addPopupMenuListener(new PopupMenuListener() {
            private Object openedWith;

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Refresh the recent fonts before the list is shown
                JFontComboBox.this.getFontModel().updateRecent();
                // The selection at opening, compared on close to see whether the user picked
                // something new.
                openedWith = JFontComboBox.this.getSelectedItem();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Deferred until the events now queued have been handled before the selection is
                // read; only a changed, non-null choice is remembered.
                SwingUtilities.invokeLater(() -> {
                    Object now = JFontComboBox.this.getSelectedItem();
                    if (now != null && !now.equals(openedWith)) {
                        remember((String) now);
                    }
                });
            }
        });
    }

    // Lists the recently used fonts first, then all font families, which are loaded in the background.
    private static class FontModel extends AbstractListModel<String> implements MutableComboBoxModel<String> {

        // names the system reports; kept sorted for display after the recent items
        private Set<String> names = new TreeSet<>();
        private String[] namesArray = new String[]{};
        // recent item selected by the user, displayed first
        private List<String> recent = new ArrayList<>();
        private String selectedObject;

        private FontModel() {
            super();
            init();
        }

        private void init() {
            // Family names are fetched off the event thread, on a daemon thread at lowest priority
            // that does not keep the JVM running; all later steps run on the event thread.
            Thread fontAdderThread = new Thread("Font adder") {
                @Override
                public void run() {
                    String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
                    SwingUtilities.invokeLater(() -> {
                        addItems(fonts);
                        // Cleared before updateRecent, which returns early while loading;
                        // SansSerif is selected only if nothing was chosen in the meantime.
                        loadingFonts = false;
                        updateRecent();
                        if (selectedObject == null) {
                            setSelectedItem("SansSerif");
                        }
                    });
                }
            };
            fontAdderThread.setDaemon(true);
            fontAdderThread.setPriority(Thread.MIN_PRIORITY);
            fontAdderThread.start();
        }

        private void addItems(String[] items) {
            // Re-posts itself to the event thread when called elsewhere, so names and namesArray
            // change only there.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(() -> addItems(items));
                return;
            }
            // A fresh TreeSet sorts the names and drops duplicates. Example: names {B, D} and no
            // recent fonts; adding C gives size 3, an added interval 2..2, and a change over 0..2
            // because sorting moved D.
            Set<String> newSet = new TreeSet<>(names);
            newSet.addAll(Arrays.asList(items));
            int oldSize = getSize();
            names = newSet;
            namesArray = newSet.toArray(new String[0]);
            int newSize = getSize();
            if (newSize > oldSize) {
                fireIntervalAdded(this, oldSize, newSize - 1);
            }
            if (newSize > 0) {
                // Inserts can land anywhere in sorted order, so every row is reported changed, not
                // just the new tail.
                fireContentsChanged(this, 0, newSize - 1);
            }
        }

        // true until the system font list has been added
        private volatile boolean loadingFonts = true;

        public boolean isLoadingFonts() {
            return loadingFonts;
        }

        int recentCount() {
            return recent.size();
        }

        // Re-reads the remembered fonts, keeping only those that are available.
        // Does nothing while the system fonts are still loading.
        void updateRecent() {
            if (loadingFonts) {
                return;
            }
            List<String> now = new ArrayList<>();
            for (String name : recentFonts()) {
                // Remembered fonts this system does not report are hidden here but stay in the
                // preferences.
                if (names.contains(name)) {
                    now.add(name);
                }
            }
            // Example: with 100 names and recent growing from 2 to 3, the size goes from 102 to
            // 103, firing an added interval 102..102 and a change over 0..102.
            if (!now.equals(recent)) {
                int oldSize = getSize();
                recent = now;
                int newSize = getSize();
                if (newSize > oldSize) {
                    fireIntervalAdded(this, oldSize, newSize - 1);
                } else if (newSize < oldSize) {
                    fireIntervalRemoved(this, newSize, oldSize - 1);
                }
                fireContentsChanged(this, 0, newSize - 1);
            }
        }

        @Override
        public int getSize() {
            // Rows are the recent fonts followed by all names, so a recent font appears twice.
            return recent.size() + namesArray.length;
        }

        @Override
        public String getElementAt(int index) {
            return index < recent.size() ? recent.get(index) : namesArray[index - recent.size()];
        }

        @Override
        public void addElement(String item) {
            addItems(new String[]{item});
        }

        /**
         * Removal and insertion at an index do nothing; the list only grows through addElement.
         */
        @Override
        public void removeElement(Object obj) {
        }

        @Override
        public void insertElementAt(String item, int index) {
        }

        @Override
        public void removeElementAt(int index) {
        }

        @Override
        public void setSelectedItem(Object anObject) {
            if (anObject != null && !names.contains(anObject)) {
                addElement((String) anObject);
            }
            // Fires only on a real change, including a change to or from null; the range -1, -1 is
            // the Swing signal for a new selection.
            if ((selectedObject != null && !selectedObject.equals(anObject)) || (selectedObject == null && anObject != null)) {
                selectedObject = (String) anObject;
                fireContentsChanged(this, -1, -1);
            }
        }

        @Override
        public Object getSelectedItem() {
            return selectedObject;
        }
    }

    // Renders each item in its own family, and marks the most-recently-used fonts.
    private final class FontRenderer extends DefaultListCellRenderer {
        private final Map<String, Font> previews = new HashMap<>();
        private int previewSize = -1;
        private boolean separatorBelow;
        private Color separatorColor = Color.GRAY;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (separatorBelow) {
                // A subtle dividing line below the recent fonts.
                g.setColor(new Color(separatorColor.getRed(), separatorColor.getGreen(), separatorColor.getBlue(), 90));
                g.fillRect(0, getHeight() - 1, getWidth(), 1);
            }
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            String name = value == null ? "" : value.toString();
            Font ui = list.getFont();

            // The family name is shown as tooltip
            setToolTipText(name.isEmpty() ? null : name);
            separatorBelow = false;
            // Index -1 is the combo box's own display area, which keeps the box font and draws no
            // separator.
            if (index >= 0 && !name.isEmpty()) {
                // Render the item in its own family when that family can display its own name.
                Font font = preview(name, ui);
                setFont(font);
                // Separator after the last recent font
                separatorBelow = index == JFontComboBox.this.getFontModel().recentCount() - 1;
                separatorColor = list.getForeground() != null ? list.getForeground() : Color.GRAY;
            } else {
                setFont(JFontComboBox.this.getFont());
            }
            return this;
        }

        private Font preview(String name, Font ui) {
            // The font size changed: forget the previews.
            if (ui.getSize() != previewSize) {
                previews.clear();
                previewSize = ui.getSize();
            }
            return previews.computeIfAbsent(name, n -> {
                Font f = new Font(n, Font.PLAIN, ui.getSize());
                // canDisplayUpTo returns -1 only when the family can show every character of its
                // name; otherwise the list font is used.
                return f.canDisplayUpTo(n) == -1 ? f : ui;
            });
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            // The row height is based on the combo box font, not the preview font.
            Font font = getFont();
            setFont(JFontComboBox.this.getFont());
            Dimension uiSize = super.getPreferredSize();
            setFont(font);
            d.height = Math.round(uiSize.height * 1.15f);
            return d;
        }
    }

    public static final int RECENT_COUNT = 5;

    private static Preferences recentPreferences() {
        return Preferences.userNodeForPackage(JFontComboBox.class).node("recentFonts");
    }

    /**
     * The fonts most recently selected in this system, most recent first.
     *
     * @return at most five recent fonts
     */
    public static synchronized List<String> recentFonts() {
        List<String> list = new ArrayList<>();
        try {
            // Stored as one newline-joined string; empty parts and duplicates are skipped and at
            // most five are kept, so Arial, empty, Arial, Serif reads as [Arial, Serif].
            for (String name : recentPreferences().get("fonts", "").split("\n")) {
                if (!name.isEmpty() && !list.contains(name)
                        && list.size() < RECENT_COUNT) {
                    list.add(name);
                }
            }
        } catch (RuntimeException ignore) {
            // User preferences are not available; continue without remembering the fonts
        }
        return list;
    }

    /**
     * Notes the selection of the given font.
     *
     * @param font the font the user has selected
     */
    public static synchronized void remember(String font) {
        // Moves the font to the front, then trims to five: [A, B, C, D, E] with F gives [F, A, B,
        // C, D], and with C gives [C, A, B, D, E].
        List<String> list = recentFonts();
        list.remove(font);
        list.add(0, font);
        while (list.size() > RECENT_COUNT) {
            list.remove(list.size() - 1);
        }
        try {
            Preferences prefs = recentPreferences();
            prefs.put("fonts", String.join("\n", list));
            // flush writes the change to the backing store at once; failures are ignored, as when
            // no store is available.
            prefs.flush();
        } catch (BackingStoreException | RuntimeException ignore) {
            // User preferences are not available; continue without remembering the font
        }
    }
}
