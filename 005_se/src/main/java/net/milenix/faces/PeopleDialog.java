/*
 * Shows a single modeless dialog listing the album's people, each with a round face thumbnail, and
 * lets the user rename, merge, exclude, include and delete them through the shared FaceService.
 * reload rebuilds the list model from the service, filtered by name and sorted, and refills
 * facesOf, the per-person faces the thumbnails are cut from. Thumbnails are cached in thumbs by
 * person id and loaded on one background thread, which only replaces an entry still meant for the
 * same face. Renames, merges and exclusions end by offering to rewrite the face names in the
 * album's picture files, in two Work passes: find, then write. A people listener keeps the list
 * current until dispose unregisters it and stops the loader.
 */
package net.milenix.faces;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.milenix.component.RememberedName;
import net.milenix.util.Work;

import se.dradedex.component.JSmartDialog;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.WindowUtilities;

/**
 * Browse the people of the album, with a thumbnail of their face, and merge,
 * rename, exclude, include and delete people.
 */
@RememberedName("People dialog")
public final class PeopleDialog extends JSmartDialog {

    /** Thumbnail size in pixels. */
    private static final int THUMB = 40;

    /**
     * The one open dialog, if any; showPeople reuses it and dispose clears it.
     */
    private static PeopleDialog instance;

    /**
     * Shows the small, modeless People dialog, or brings an already open one to
     * front.
     *
     * @param parent
     *            Parent component.
     */
    public static void showPeople(final Component parent) {
        // A disposed dialog is not displayable, so a new one is built rather than fronting a dead
        // window.
        if (instance != null && instance.isDisplayable()) {
            instance.toFront();
            return;
        }
        // A Window parent is the owner itself; any other component lends its window ancestor, and
        // a null parent gives an unowned dialog.
        Window owner;
        if (parent instanceof Window w) {
            owner = w;
        } else {
            owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        }
        instance = new PeopleDialog(owner);
        instance.setVisible(true);
    }

    /**
     * The shared face service; reload holds its monitor while reading the people.
     */
    private final FaceService service;

    /** Backing data of the list. */
    private final DefaultListModel<Person> model = new DefaultListModel<>();

    /** The people, as icon and name, edited from here. */
    private final JList<Person> list = new JList<>(model);

    /** Filters the list by name. */
    private final JTextField filter = new JTextField(16);

    /** Shown when there are no people, or when they could not be read. */
    private final JLabel empty = new JLabel(Msg.get("faces.peopleNone"), SwingConstants.CENTER);

    /** The center panel, the list or the message shown in its place. */
    private final JPanel center;

    /** Whether excluded people are shown. */
    private final JCheckBox showExcluded;

    /**
     * Each button carries two actions; updateActions decides which one it shows for the current
     * selection.
     */
    private final SwitchingButton renameOrIncludeButton, excludeOrDeleteButton;

    /** Reloads whenever the person table changes anywhere. */
    private final Runnable listener = this::reload;

    /**
     * Field initializers, including the actions and thumbLoader declared further down, run before
     * this body, so the buttons and key bindings set up here already have their actions.
     */
    private PeopleDialog(final Window owner) {
        super(owner, Msg.get("faces.people"), Dialog.ModalityType.MODELESS);

        service = FaceService.getInstance();

        // Closing runs the overridden dispose, which unregisters the listener and stops the
        // thumbnail thread.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Look-and-feel hints for a placeholder text and a clear button; look-and-feels that don't
        // read these keys ignore them.
        filter.putClientProperty("JTextField.placeholderText", Msg.get("ui.search"));
        filter.putClientProperty("JTextField.showClearButton", true);
        // Every edit of the filter, typed or deleted, rebuilds the list from the service.
        filter.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                reload();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                reload();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                reload();
            }
        });

        // Several people can be selected, since merge, exclude, include and delete act on the
        // whole selection.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new Renderer());
        // 40 px icon plus the renderer's 4 px top and bottom border gives 48 px rows; a fixed
        // height also spares the list from measuring every cell.
        list.setFixedCellHeight(THUMB + 8);
        // Buttons, menu items and key bindings follow the selection through the enabled state of
        // the actions.
        list.addListSelectionListener(e -> updateActions());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // A double-click acts only when exactly one person is selected: an excluded person
                // is included, anyone else is renamed.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    final int[] indices = list.getSelectedIndices();
                    if (indices.length == 1) {
                        (list.getSelectedValue().isExcluded() ? includeAction : renameAction).actionPerformed(null);
                    }
                }
            }

            @Override
            public void mousePressed(final MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                popup(e);
            }

            // Called on both press and release, since platforms differ in which of the two is the
            // popup trigger.
            private void popup(final MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                // Right-clicking an unselected row selects only that row; right-clicking inside
                // the selection keeps it, so the menu acts on all selected people.
                final int i = list.locationToIndex(e.getPoint());
                if (i >= 0 && !list.isSelectedIndex(i)) {
                    list.setSelectedIndex(i);
                }
                final JPopupMenu menu = new JPopupMenu();
                final List<Person> selected = list.getSelectedValuesList();
                // Any excluded person in the selection gives the include and delete menu; with a
                // mixed selection those items are still disabled by updateActions.
                if (selected.stream().anyMatch(Person::isExcluded)) {
                    menu.add(includeAction);
                    menu.addSeparator();
                    menu.add(deleteAction);
                } else {
                    menu.add(renameAction);
                    menu.add(mergeAction);
                    menu.addSeparator();
                    menu.add(excludeAction);
                }
                menu.show(list, e.getX(), e.getY());
            }
        });

        // Delete and Backspace both map to the same binding.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "deletePeople");
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "deletePeople");
        list.getActionMap().put("deletePeople", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // This wrapper action is itself always enabled, so it checks the action the button
                // shows: the key excludes regular people and deletes people who are all excluded,
                // and does nothing when that action is disabled.
                final var a = excludeOrDeleteButton.getAction();
                if (a != null && a.isEnabled()) {
                    a.actionPerformed(e);
                }
            }
        });

        // F2 renames; Swing key bindings skip disabled actions, so it only acts on a single
        // non-excluded person.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "renamePerson");
        list.getActionMap().put("renamePerson", renameAction);

        empty.setForeground(UIManager.getColor("Label.disabledForeground"));
        // Holds the scrolling list; reload adds the empty label above it or removes it.
        center = new JPanel(new BorderLayout());
        center.add(new JScrollPane(list), BorderLayout.CENTER);

        // FlowLayout puts its 4 px gap before the first button too, and the -4 left border below
        // cancels it so the first button lines up with the filter field.
        final JPanel edit = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        renameOrIncludeButton = new SwitchingButton();
        edit.add(renameOrIncludeButton);
        edit.add(new JButton(mergeAction));
        excludeOrDeleteButton = new SwitchingButton();
        edit.add(excludeOrDeleteButton);
        // The first choice of each button shows at first; both names count toward the button's
        // width.
        renameOrIncludeButton.setChoices(renameAction, includeAction);
        excludeOrDeleteButton.setChoices(excludeAction, deleteAction);

        showExcluded = new JCheckBox();
        final JPanel buttons = new JPanel(new BorderLayout());
        edit.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, 0));
        buttons.add(edit, BorderLayout.WEST);

        showExcluded.setToolTipText(Msg.get("faces.showExcludedToolTip"));
        // The scroll runs later, after the rows added by reload have been laid out.
        showExcluded.addActionListener(e -> {
            reload();
            if (showExcluded.isSelected()) {
                SwingUtilities.invokeLater(this::scrollToExcluded);
            }
        });

        buttons.add(showExcluded, BorderLayout.EAST);

        // WHEN_IN_FOCUSED_WINDOW makes F5 work wherever the focus is in the dialog.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
                "refreshPeople");
        getRootPane().getActionMap().put("refreshPeople", refreshAction);

        final JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        content.add(filter, BorderLayout.NORTH);
        content.add(center, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(content, BorderLayout.CENTER);

        // The close action disposes, so it gets the same cleanup as the window's close box.
        registerActions(new AbstractAction(Msg.get("close")) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                dispose();
            }
        });

        // Paired with removePeopleListener in dispose.
        service.addPeopleListener(listener);

        // pack below measures the checkbox with this two-digit count; reload then writes the real
        // count and hides the box when it is zero.
        showExcluded.setText(Msg.get("faces.showExcluded", 99));
        showExcluded.setVisible(true);

        pack();
        // The minimum width is the packed width or 380 px, whichever is larger.
        final int minWidth = Math.max(getWidth(), 380);
        setMinimumSize(new Dimension(minWidth, 300));

        // The list is filled before the size is chosen; saved bounds are widened to the minimum
        // width if needed, otherwise the dialog opens minWidth wide and 480 px tall.
        reload();
        final Rectangle saved = WindowUtilities.getSavedBounds(this);
        if (saved != null) {
            saved.width = Math.max(saved.width, minWidth);
            setBounds(saved);
        } else {
            setSize(new Dimension(minWidth, 480));
        }
    }

    /**
     * A button that swaps between actions depending on what is selected.
     * <p>
     * Its preferred width fits the widest name of all its actions, so it does
     * not change width when the action changes.
     */
    private static final class SwitchingButton extends JButton {
        /**
         * Empty until setChoices, so a size asked for earlier just uses the current text.
         */
        private Action[] choices = new Action[0];

        /**
         * Needs at least one action, as the first becomes the button's action.
         */
        void setChoices(Action... choices) {
            this.choices = choices;
            setAction(choices[0]);
        }

        /**
         * Widens the size by the gap between the current text and the widest action name; for
         * example, text 50 px wide with a widest name of 70 px adds 20 px. An explicit preferred
         * size or a null text is returned unchanged.
         */
        @Override
        public Dimension getPreferredSize() {
            final var size = super.getPreferredSize();
            if (isPreferredSizeSet() || getText() == null) {
                return size;
            }

            final var fontMetrics = getFontMetrics(getFont());
            final var own = fontMetrics.stringWidth(getText());
            var widest = own;
            for (final var a : choices) {
                final var name = a.getValue(Action.NAME);
                if (name != null) {
                    widest = Math.max(widest, fontMetrics.stringWidth(name.toString()));
                }
            }

            size.width += widest - own;

            return size;
        }
    }

    /**
     * Hides first, then stops reload callbacks and interrupts the loader, dropping queued
     * thumbnail tasks. instance is cleared only when it is this dialog, so disposing an older
     * dialog leaves a newer one registered.
     */
    @Override
    public void dispose() {
        if (isVisible()) {
            setVisible(false);
        }
        service.removePeopleListener(listener);
        thumbLoader.shutdownNow();
        if (instance == this) {
            instance = null;
        }
        super.dispose();
    }

    /**
     * Remembers the selection by id, so the same people are selected again after the model is
     * rebuilt even if the service hands out new Person objects.
     */
    private void reload() {
        final List<String> selectedIds = new ArrayList<>();
        for (final Person p : list.getSelectedValuesList()) {
            selectedIds.add(p.id());
        }
        List<Person> people = new ArrayList<>();
        // facesOf is rebuilt for all people, excluded ones and ones filtered out included;
        // thumbnail reads it.
        facesOf.clear();
        // Resets the text, which an earlier read error may have replaced.
        empty.setText(Msg.get("faces.peopleNone"));
        try {
            // Holds the service's monitor while reading, so other code synchronized on the service
            // cannot run in between.
            synchronized (service) {
                for (final Person p : service.getPeople().people()) {
                    people.add(p);
                    // Only marked faces with a source file can be shown. The sort is by area as
                    // fractions of the picture, so a 0.2 by 0.3 face (0.06) comes before a 0.1 by
                    // 0.1 face (0.01).
                    final List<Exemplar> faces = new ArrayList<>(p.positives());
                    faces.removeIf(e -> !e.hasSource());
                    // Largest face first
                    faces.sort(Comparator.comparingDouble((Exemplar e) -> e.w() * e.h()).reversed());
                    facesOf.put(p.id(), faces);
                }
            }
        } catch (final IOException ex) {
            people = new ArrayList<>();
            empty.setText(Msg.get("ui.facesPeopleError", ex.getMessage()));
        }
        // Counted before the name filter, so the checkbox shows every excluded person; with none
        // it is hidden and also unchecked.
        final long excluded = people.stream().filter(Person::isExcluded).count();
        showExcluded.setText(Msg.get("faces.showExcluded", excluded));
        showExcluded.setVisible(excluded > 0);
        if (excluded == 0) {
            showExcluded.setSelected(false);
        }
        // Case-insensitive substring match: "an" keeps "Anna" and "Johan". By precedence the test
        // reads (filter misses) or (excluded while hidden).
        final String f = filter.getText().trim().toLowerCase();
        people.removeIf(p -> (!f.isEmpty()) && !p.name().toLowerCase().contains(f)
                || (p.isExcluded() && !showExcluded.isSelected()));
        final var collator = Collator.getInstance(Msg.getLocale());
        // false sorts before true, so regular people come first and excluded ones last, each group
        // by name with the locale's collator.
        people.sort(Comparator.comparing(Person::isExcluded).thenComparing(Person::name, collator));

        model.clear();
        // model.size() before each add is the index the person gets, so select gathers the rows of
        // previously selected people.
        final List<Integer> select = new ArrayList<>();
        for (final Person p : people) {
            if (selectedIds.contains(p.id())) {
                select.add(model.size());
            }
            model.addElement(p);
        }
        // An empty array clears the selection.
        list.setSelectedIndices(select.stream().mapToInt(Integer::intValue).toArray());
        center.remove(empty);
        // The message shows only when the list is empty without a filter; an unmatched filter just
        // leaves the list empty.
        if (model.isEmpty() && f.isEmpty()) {
            center.add(empty, BorderLayout.NORTH);
        }
        // Needed after adding or removing the label so the panel lays out and paints again.
        center.revalidate();
        center.repaint();
        updateActions();
    }

    /**
     * Scrolls the excluded people, at the end of the list, into view, starting
     * with the first of them.
     */
    private void scrollToExcluded() {
        // Scrolling to the last row first and then up to the first excluded row leaves that row at
        // the top, with as many excluded people below it as fit.
        int first = -1;
        for (int i = 0; i < model.size(); i++) {
            if (model.get(i).isExcluded()) {
                first = i;
                break;
            }
        }
        if (first >= 0) {
            list.ensureIndexIsVisible(model.size() - 1);
            list.ensureIndexIsVisible(first);
        }
    }

    /**
     * Rename needs one regular person, merge two or more regular people, include and delete only
     * excluded people, exclude only regular people. For example, three selected with one excluded
     * enables none of the five.
     */
    private void updateActions() {
        final List<Person> selected = list.getSelectedValuesList();
        final int n = selected.size();
        final long excluded = selected.stream().filter(Person::isExcluded).count();
        renameAction.setEnabled(n == 1 && excluded == 0);
        mergeAction.setEnabled(n >= 2 && excluded == 0);
        includeAction.setEnabled(n >= 1 && excluded == n);
        excludeAction.setEnabled(n >= 1 && excluded == 0);
        deleteAction.setEnabled(n >= 1 && excluded == n);

        // Swap the two buttons for excluded people.
        final var all = n >= 1 && excluded == n;
        // When every selected person is excluded, the buttons show include and delete; otherwise
        // rename and exclude.
        setAction(renameOrIncludeButton, all ? includeAction : renameAction);
        setAction(excludeOrDeleteButton, all ? deleteAction : excludeAction);
    }

    /**
     * Replaces the button's action only when it differs, since this runs on every selection
     * change.
     */
    private static void setAction(JButton button, Action action) {
        if (button.getAction() != action)
            button.setAction(action);
    }

    /**
     * Clearing the cache makes every thumbnail load again from its file when the list repaints.
     */
    private final Action refreshAction = new AbstractAction() {
        @Override
        public void actionPerformed(final ActionEvent e) {
            thumbs.clear();
            reload();
            list.repaint();
        }
    };

    /**
     * Acts only on a single selection; this action does not reload the list itself.
     */
    private final Action renameAction = new AbstractAction(Msg.get("faces.rename") + "...") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            final Person p = list.getSelectedValue();
            if (p != null && list.getSelectedIndices().length == 1) {
                renameEverywhere(PeopleDialog.this, p);
            }
        }
    };

    /**
     * Merges every other selected person into one chosen target.
     */
    private final Action mergeAction = new AbstractAction(Msg.get("faces.merge") + "...") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            final List<Person> selected = list.getSelectedValuesList();
            if (selected.size() < 2) {
                return;
            }
            // Merge into the person with most marked faces by default.
            final Person best = selected.stream().max(Comparator.comparingInt(p -> p.positives().size())).get();
            final JComboBox<Person> into = new JComboBox<>(selected.toArray(new Person[0]));
            into.setSelectedItem(best);
            // The combo box shows names rather than the Person objects' text.
            into.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(final JList<?> l, final Object value, final int index,
                        final boolean sel, final boolean focus) {
                    return super.getListCellRendererComponent(l, value instanceof Person p ? p.name() : value, index,
                            sel, focus);
                }
            });
            // The option pane stacks the label and the combo box.
            final Object[] message = { Msg.get("faces.mergeInto"), into };
            final int answer = JOptionPane.showConfirmDialog(PeopleDialog.this, message, Msg.get("faces.merge"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
            final Person target = (Person) into.getSelectedItem();
            final List<String> oldNames = new ArrayList<>();
            try {
                for (final Person p : selected) {
                    // Compared by identity, so only the target itself is skipped; the loop stops
                    // at the first failing merge.
                    if (p != target) {
                        oldNames.add(p.name());
                        service.mergePeople(p, target);
                    }
                }
            } catch (final IOException ex) {
                error(PeopleDialog.this, Msg.get("faces.merge"), ex);
            }
            // Offers to write the target's name into files that still carry the merged names, then
            // selects the target and scrolls to it.
            offerToUpdateImageFiles(PeopleDialog.this, oldNames, target.name());
            list.setSelectedValue(target, true);
        }
    };

    /**
     * Refused when any selected person is already excluded; the question is worded for one person
     * or for several.
     */
    private final Action excludeAction = new AbstractAction(Msg.get("faces.exclude") + "...") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            final List<Person> selected = list.getSelectedValuesList();
            if (selected.isEmpty() || selected.stream().anyMatch(Person::isExcluded)) {
                return;
            }
            final String question = selected.size() == 1 ? Msg.get("faces.excludeConfirm", selected.get(0).name())
                    : Msg.get("faces.excludeManyConfirm", selected.size());
            final int answer = JOptionPane.showConfirmDialog(PeopleDialog.this, question, Msg.get("faces.exclude"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
            exclude(selected);
        }
    };

    /** Excludes people and offers to drop them from the picture files. */
    private void exclude(final List<Person> people) {
        // A name is collected only after its exclusion succeeds, so after a failure the people
        // excluded so far are still offered for removal from the files.
        final List<String> names = new ArrayList<>();
        try {
            for (final Person p : people) {
                service.excludePerson(p);
                names.add(p.name());
            }
        } catch (final IOException ex) {
            error(PeopleDialog.this, Msg.get("faces.exclude"), ex);
        }
        offerToRemoveFromImageFiles(PeopleDialog.this, names);
    }

    /**
     * Acts only when every selected person is excluded, and asks with a warning icon.
     */
    private final Action deleteAction = new AbstractAction(Msg.get("faces.delete") + "...") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            final List<Person> selected = list.getSelectedValuesList();
            if (selected.isEmpty() || selected.stream().anyMatch(p -> !p.isExcluded())) {
                return;
            }
            final String question = selected.size() == 1 ? Msg.get("faces.forgetConfirm", selected.get(0).name())
                    : Msg.get("faces.forgetManyConfirm", selected.size());
            final int answer = JOptionPane.showConfirmDialog(PeopleDialog.this, question, Msg.get("faces.delete"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
            try {
                // Stops at the first failure; people deleted before it stay deleted.
                for (final Person p : selected) {
                    service.deletePerson(p);
                }
            } catch (final IOException ex) {
                error(PeopleDialog.this, Msg.get("faces.delete"), ex);
            }
        }
    };

    /**
     * Includes the whole selection with no confirmation; the action is enabled only when every
     * selected person is excluded.
     */
    private final Action includeAction = new AbstractAction(Msg.get("faces.include")) {
        @Override
        public void actionPerformed(final ActionEvent e) {
            try {
                for (final Person p : list.getSelectedValuesList()) {
                    service.includePerson(p);
                }
            } catch (final IOException ex) {
                error(PeopleDialog.this, Msg.get("faces.include"), ex);
            }
        }
    };

    /**
     * Asks for a new name for a person, renames him or her in the People
     * database, and offers to update the picture files. If the new name
     * belongs to another person already, offers to merge the two.
     *
     * @param parent
     *            The parent component for the dialog
     * @param person
     *            The person to rename.
     * @return True if he or she was renamed or merged, false otherwise.
     */
    public static boolean renameEverywhere(final Component parent, final Person person) {
        // The old name is captured up front for the file update that follows the rename or merge.
        final String oldName = person.name();
        final String title = Msg.get("faces.renameEverywhere", person.name());
        final Object input = JOptionPane.showInputDialog(parent, Msg.get("faces.renamePrompt", person.name()), title,
                JOptionPane.PLAIN_MESSAGE, null, null, person.name());
        // Cancel gives null, which becomes an empty name and returns false, as does an unchanged
        // name; the input is trimmed, so " Anna " counts as "Anna".
        final String name = input == null ? "" : input.toString().trim();
        if (name.isEmpty() || name.equals(person.name())) {
            return false;
        }

        final var service = FaceService.getInstance();
        try {
            // The inner try treats an IllegalArgumentException from renamePerson as the name being
            // taken; the outer one catches I/O failures from the rename, the lookup and the merge.
            try {
                service.renamePerson(person, name);
                offerToUpdateImageFiles(parent, List.of(oldName), name);
                return true;
            } catch (final IllegalArgumentException taken) {
                // The new name is a person already, so this is a merge.
                final Person other = service.getPeople().findByName(name).orElse(null);
                // If no person has that name after all, nothing is done.
                if (other == null) {
                    return false;
                }
                // Merging into an excluded person is refused with a message.
                if (other.isExcluded()) {
                    JOptionPane.showMessageDialog(parent, Msg.get("faces.nameExcluded", other.name()), title,
                            JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }
                final int answer = JOptionPane.showConfirmDialog(parent,
                        Msg.get("faces.mergeConfirm", person.name(), other.name()), Msg.get("faces.merge"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (answer != JOptionPane.OK_OPTION) {
                    return false;
                }
                // The renamed person merges into the one already holding the name, and the files
                // get that person's name.
                service.mergePeople(person, other);
                offerToUpdateImageFiles(parent, List.of(oldName), other.name());
                return true;
            }
        } catch (final IOException ex) {
            error(parent, title, ex);
            return false;
        }
    }

    /**
     * Offers to update the picture files that mention any of the old names,
     * after a merge or rename.
     */
    static void offerToUpdateImageFiles(final Component parent, final List<String> oldNames, final String newName) {
        // The question is built only once the number of affected files is known, for example 12
        // files, "Ann, Anne" and the new name.
        updateImageFiles(parent, oldNames, affected -> Msg.get("faces.updateImageFilesConfirm", affected,
                String.join(", ", oldNames), newName));
    }

    /**
     * Offers to drop the given names from the picture files that mention them.
     */
    static void offerToRemoveFromImageFiles(final Component parent, final List<String> names) {
        // Same two passes as a rename, with a question about removing the names.
        updateImageFiles(parent, names, affected -> Msg.get("faces.removeFromImageFilesConfirm", affected,
                String.join(", ", names)));
    }

    /**
     * Finds the images of the album whose face regions mention any of the old
     * names and, if the user agrees, rewrites the face names in their files.
     * <p>
     * The images found are collected in a synchronized list, since the search
     * runs as background work.
     */
    private static void updateImageFiles(final Component parent, final List<String> oldNames,
            final IntFunction<String> question) {
        // With no explorer, no root folder or no names there is nothing to search.
        final var explorer = MileNixContext.getInstance().getExplorer();
        final var root = explorer == null ? null : explorer.getRootFolder();
        if (root == null || oldNames.isEmpty()) {
            return;
        }

        // Only images of the album are scanned.
        final List<AlbumObject> images = new ArrayList<>();
        for (final var ao : root.getDescendants()) {
            if (ao.getCategory() == Category.image) {
                images.add(ao);
            }
        }

        // First pass, read only: each image whose face regions name any old name is collected
        // once, as the return stops at the first match. The list is synchronized because the work
        // may run off this thread.
        final List<AlbumObject> stale = Collections.synchronizedList(new ArrayList<>());
        Work.on(images).titled(Msg.get("edit.writeFaceNames")).owner(parent).forEach(ao -> {
            for (final var name : XmpFaceRegions.personNames(ao)) {
                if (oldNames.contains(name)) {
                    stale.add(ao);
                    return;
                }
            }
        });

        // Nothing to rewrite, so no question is asked.
        if (stale.isEmpty()) {
            return;
        }

        // Second pass over a copy of the found images; it carries the question with the count and
        // rewrites each file's face names from the service.
        final Work<AlbumObject> work = Work.on(new ArrayList<>(stale)).titled(Msg.get("edit.writeFaceNames"))
                .owner(parent).ask(question.apply(stale.size()))
                .forEach(ao -> FaceService.getInstance().writeNamesToXmp(ao));
        // Skipped when the work was cancelled.
        if (!work.isCancelled()) {
            // The picture files changed, show the new names.
            explorer.refreshAction.actionPerformed(null);
        }
    }

    /**
     * Shows the exception's message under the given title.
     */
    private static void error(final Component parent, final String title, final Exception ex) {
        JOptionPane.showMessageDialog(parent, ex.getMessage(), title, JOptionPane.ERROR_MESSAGE);
    }

    // -------------------------------------------------- Thumbnails
    /** Stands in while a person's face is read. */
    private static final Icon PLACEHOLDER = centered(Icons.small("facetagging"));

    /** Makes the album objects of the face source files; created lazily. */
    private static AlbumObjectFactory factory;

    /** The faces each person has, positives with a source only, largest first. */
    private final Map<String, List<Exemplar>> facesOf = new HashMap<>();

    /** The thumbnail of each person, for the face it was made of. */
    private final Map<String, Thumb> thumbs = new ConcurrentHashMap<>();

    /**
     * face is the text of the exemplar the icon is for, or an empty string for a person with no
     * face to show.
     */
    private record Thumb(String face, Icon icon) {
    }

    /** Reads the faces one at a time, on a low priority daemon thread. */
    private final ExecutorService thumbLoader = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the program running, and minimum priority keeps loading
        // behind the interface.
        final var thread = new Thread(r, "People thumbnails");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * A thumbnail of the person, cropped to the face, shown at once.
     * <p>
     * If the cached thumbnail was not made of the person's current largest
     * face, the old one, or a placeholder, is shown while a new one is loaded
     * in the background from the first face that can be read.
     */
    private Icon thumbnail(final Person person) {
        // The cache key is the person's largest readable face; a person with none gets an empty
        // face text.
        final var faces = facesOf.getOrDefault(person.id(), Collections.emptyList());
        final var face = faces.isEmpty() ? "" : faces.get(0).toString();

        final var thumb = thumbs.get(person.id());
        // A cached icon counts only if it was made for the same face; a changed largest face
        // triggers a new load.
        if (thumb != null && thumb.face.equals(face)) {
            return thumb.icon;
        }

        // Keep showing the old icon, or a placeholder, until the face is loaded.
        final var shown = thumb == null ? PLACEHOLDER : thumb.icon;
        // Recording the face right away makes later paints hit the cache, so one person queues
        // only one load per face.
        thumbs.put(person.id(), new Thumb(face, shown));
        if (!faces.isEmpty()) {
            // Tries the faces largest first until one loads, then repaints on the event thread.
            // computeIfPresent skips the entry if a refresh cleared it or a newer face took it
            // over; a later paint then queues a fresh load.
            thumbLoader.execute(() -> {
                for (final var e : faces) {
                    final var loaded = loadFace(e);
                    if (loaded == null) {
                        continue;
                    }
                    // Put it in only if it still is for the face we now show.
                    thumbs.computeIfPresent(person.id(),
                            (k, t) -> t.face.equals(face) ? new Thumb(face, loaded) : t);
                    SwingUtilities.invokeLater(list::repaint);
                    return;
                }
            });
        }
        return shown;
    }

    /**
     * A round thumbnail of the face, or null if its source file is missing or
     * can't be read.
     **/
    private static Icon loadFace(final Exemplar e) {
        // Files that are missing, unreadable or fail to load give null, so the loader moves on to
        // the next face.
        if (!e.hasSource()) {
            return null;
        }
        final var file = new File(e.sourceFolder(), e.sourceFile());
        if (!file.isFile()) {
            return null;
        }
        try {
            // The folder object is made first, as the file's album object is created inside it;
            // the image is requested at 512 by 512.
            final var folder = factory().createInstance(file.getParentFile());
            final var ao = factory().createInstance(file, folder);
            final var im = ao.loadImage(true, new Dimension(512, 512), false);
            if (im == null) {
                return null;
            }

            // The face region is in fractions of the picture, scaled by these pixel sizes.
            final int w = im.getWidth(null);
            final int h = im.getHeight(null);

            // The rectangle, a little bigger, and squared.
            final float side = Math.max(e.w() * w, e.h() * h) * 1.3f;
            final float cx = (e.x() + e.w() / 2f) * w;
            final float cy = (e.y() + e.h() / 2f) * h;
            final int sx = Math.round(cx - side / 2);
            final int sy = Math.round(cy - side / 2);
            // At least 1 px, so a zero-sized region still gives a source square.
            final int s = Math.max(1, Math.round(side));

            // Normal and double resolution.
            final var cropped = new Image[] { roundCrop(im, sx, sy, s, THUMB), roundCrop(im, sx, sy, s, THUMB * 2) };
            return new ImageIcon(new BaseMultiResolutionImage(cropped));
        } catch (IOException | RuntimeException ex) {
            System.err.println("People: can't show the face in " + file + ": " + ex);
            return null;
        }
    }

    /**
     * The square size x size, clipped to a circle, with the square s x s taken
     * from (sx, sy).
     */
    private static BufferedImage roundCrop(final Image im, final int sx, final int sy, final int s, final int size) {
        // ARGB keeps the corners outside the circle transparent; the s by s source square is
        // scaled into the size by size result.
        final var out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        final var g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setClip(new Ellipse2D.Float(0, 0, size, size));
        g.drawImage(im, 0, 0, size, size, sx, sy, sx + s, sy + s, null);
        g.dispose();
        return out;
    }

    /**
     * Synchronized because the loader thread calls it; the factory is created once on first use
     * and then shared.
     */
    private static synchronized AlbumObjectFactory factory() {
        if (factory == null) {
            factory = new AlbumObjectFactory(MileNixContext.getInstance().getEngine());
        }
        return factory;
    }

    /** Centers the icon in a slot of constant size. */
    private static Icon centered(final Icon icon) {
        // Pads the icon into a THUMB-sized transparent square so rows stay aligned; a 16 px icon
        // would be drawn at (12, 12).
        final var out = new BufferedImage(THUMB, THUMB, BufferedImage.TYPE_INT_ARGB);
        final var g = out.createGraphics();
        icon.paintIcon(null, g, (THUMB - icon.getIconWidth()) / 2, (THUMB - icon.getIconHeight()) / 2);
        g.dispose();
        return new ImageIcon(out);
    }

    /**
     * Each paint asks thumbnail for the icon, which is a map lookup once the face is cached.
     */
    private final class Renderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(final JList<?> l, final Object value, final int index,
                final boolean selected, final boolean focus) {
            final Person p = (Person) value;
            // Excluded people show a formatted name and are greyed unless selected, so selected
            // rows keep the selection colours.
            super.getListCellRendererComponent(l, p.isExcluded() ? Msg.get("faces.excludedName", p.name()) : p.name(),
                    index, selected, focus);
            if (p.isExcluded() && !selected) {
                setForeground(UIManager.getColor("Label.disabledForeground"));
            }
            setIcon(thumbnail(p));
            // The 4 px top and bottom border around the 40 px icon matches the fixed 48 px row
            // height.
            setIconTextGap(10);
            setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
            return this;
        }
    }
}
