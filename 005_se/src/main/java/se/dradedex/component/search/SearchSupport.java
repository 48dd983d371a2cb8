/*
 * Runs an incremental search in a popup below a text field. Each insert or removal in the field's
 * document schedules search() on the event queue. search() filters every provider's targets by the
 * typed words, refills the shared list model and shows or hides the popup. Key presses on the
 * field and mouse releases on the list read that same model. Taking a hit hides the popup, clears
 * the field and then calls acceptedListItem, which a subclass may override.
 */
package se.dradedex.component.search;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Searches as the user types in a text field: the targets of the providers whose text holds
 * every word typed are listed below the field. Up and Down move in the list, Enter or a click
 * takes a hit, Escape closes the list.
 */
public class SearchSupport {

    /**
     * The scan stops once this many hits are collected, so providers later in the list may not be
     * searched at all when earlier ones fill it.
     */
    private static final int MAX_HITS = 30;

    private final JTextField field;
    /**
     * The list starts out mutable so that addProvider works; after setProviders, addProvider adds
     * to the list that was passed in.
     */
    private List<Target.Provider> providers = new ArrayList<>();
    private final DefaultListModel<Target> hits = new DefaultListModel<>();
    private final JList<Target> list = new JList<>(hits);
    private final JScrollPane scroller = new JScrollPane(list);
    private final JPopupMenu popup = new JPopupMenu();

    public SearchSupport(JTextField field, Target.Provider... providers) {
        this.field = field;
        this.providers.addAll(Arrays.asList(providers));

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The field keeps the focus while the list shows
        list.setFocusable(false);
        popup.setFocusable(false);
        scroller.setBorder(null);
        popup.add(scroller);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Each row shows the target's display text instead of the value's toString.
                return super.getListCellRendererComponent(l, ((Target) value).getText(), index, isSelected, cellHasFocus);
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // -1 means the point maps to no row, for example when the list is empty.
                int index = list.locationToIndex(e.getPoint());
                if (index >= 0) {
                    accept(e, hits.get(index));
                }
            }
        });
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // Deferred with invokeLater so the search reads the field's text after the
                // document change is complete, not from inside the notification.
                SwingUtilities.invokeLater(SearchSupport.this::search);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                SwingUtilities.invokeLater(SearchSupport.this::search);
            }

            // Attribute changes leave the text as it is, so no search is run.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Keys reach the field as usual unless the popup is showing hits, so Up, Down,
                // Enter and Escape keep their normal meaning otherwise.
                if (!popup.isVisible() || hits.isEmpty()) {
                    return;
                }
                int index = list.getSelectedIndex();
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_DOWN:
                        // Clamped at the last row. With 3 hits and index 2, Down stays on 2; with
                        // nothing selected (index -1), Down goes to 0.
                        select(Math.min(index + 1, hits.size() - 1));
                        break;
                    case KeyEvent.VK_UP:
                        // Up from row 0 stays on 0.
                        select(Math.max(index - 1, 0));
                        break;
                    case KeyEvent.VK_ENTER:
                        if (index >= 0) {
                            accept(e, hits.get(index));
                        }
                        break;
                    case KeyEvent.VK_ESCAPE:
                        popup.setVisible(false);
                        break;
                    default:
                        // Other keys return before consume, so typed characters still reach the
                        // field.
                        return;
                }
                // Consumed so the field's own handling of these keys does not also run.
                e.consume();
            }
        });
    }

    public void setProviders(List<Target.Provider> providers) {
        this.providers = providers;
    }

    public void addProvider(Target.Provider provider) {
        providers.add(provider);
    }

    /**
     * Shows the hit chosen; the list is closed and the field cleared before.
     *
     * @param ie the key or mouse event that chose it
     */
    protected void acceptedListItem(InputEvent ie, Target selected) {
        selected.open(ie != null ? ie.getModifiersEx() : 0);
    }

    private void accept(InputEvent ie, Target selected) {
        // The popup is hidden and the field cleared before the target opens. Clearing a non-empty
        // field fires removeUpdate, which schedules a search. That search finds an empty query and
        // keeps the popup hidden.
        popup.setVisible(false);
        field.setText("");
        acceptedListItem(ie, selected);
    }

    private void select(int index) {
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
    }

    private void search() {
        // The trimmed, lower-cased text is split on runs of whitespace, so "  Red  car " gives
        // ["red", "car"]. A blank field gives [""], which the next check treats as no query.
        String[] words = field.getText().trim().toLowerCase(Locale.ROOT).split("\\s+");
        hits.clear();
        if (!words[0].isEmpty()) {
            found:
            for (Target.Provider provider : providers) {
                for (Target target : provider.getTargets()) {
                    if (matches(target.getSearchText(), words)) {
                        hits.addElement(target);
                        // The labelled break leaves both loops at once when the cap is reached.
                        if (hits.size() == MAX_HITS) {
                            break found;
                        }
                    }
                }
            }
        }
        // The popup is hidden when nothing matches or when the field is not on screen, because the
        // popup is placed relative to the field.
        if (hits.isEmpty() || !field.isShowing()) {
            popup.setVisible(false);
            return;
        }
        // At most 12 rows show at once; further hits are reached by scrolling.
        list.setVisibleRowCount(Math.min(hits.size(), 12));
        // The first hit is selected so that Enter can take it straight away.
        select(0);
        Dimension size = scroller.getPreferredSize();
        // The popup is at least as wide as the field and 4 pixels larger each way than the
        // scroller's preferred size.
        popup.setPopupSize(Math.max(field.getWidth(), size.width + 4), size.height + 4);
        // Placed anew each time, as the field may have moved
        popup.show(field, 0, field.getHeight());
    }

    /**
     * Every word must occur as a substring, in any order. For example, "car red" matches "Red Car"
     * because both words are found after lower-casing. Null text never matches.
     */
    private static boolean matches(String text, String[] words) {
        if (text == null) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
