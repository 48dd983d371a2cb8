/*
 * Shows the listing of one remote folder as a sortable Swing table inside a scroll pane, and
 * passes every user action on it to a Host that owns the remote file system. showFolder turns a
 * RemoteFSNode's entries into Entry rows, adding a ".." row when the folder has a parent, and
 * replaces the model's list as a whole. Each cell holds the whole Entry, so the renderers and
 * comparators pick what they need. Selection changes call updateActions, which enables the Action
 * objects shared by the popup menu, key bindings and double clicks. Renames depend on the renaming
 * flag: the Rename action sets it, the model allows editing only while it is set, and setValueAt
 * clears it and renames on the server.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableRowSorter;

import net.milenix.component.Dialogs;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.util.IO;

/**
 * Table listing the contents of one remote folder.
 */
final class RemoteFSTable extends JScrollPane {

    private static final long serialVersionUID = 1L;

    /** What the table needs from its surroundings. */
    interface Host extends RemoteFSTransfer.Context {
        /** Opens this folder. */
        void openFolder(RemoteFSNode node);
        /** Called when this folder's contents have changed. */
        void folderChanged(RemoteFSNode node);
        /** Runs a download of these paths, then onDone. */
        void download(String title, List<String> paths, TransferTask.Work work, Runnable onDone);
        /** Deletes these paths, then runs onDone. */
        void delete(String title, List<String> paths, List<Boolean> folders, Runnable onDone);
        /** A mark to show beside this path's name, or null. */
        String markOf(String path);
        /**
         * The host's own new-folder action; each time the popup opens, it copies this action's
         * name and icon onto the table's menu item.
         */
        Action newFolderAction();
        /** Whether this folder is password protected. */
        boolean isPasswordProtected(String path);
        /** The web address of this path, or null if it has none. */
        String webAddressOf(String path, boolean folder);
        /** Opens this address. */
        void browse(String address);
    }

    /**
     * Model column indices. The model, renderers and comparators switch on them, so a column
     * position seen in the view must go through convertColumnIndexToModel before it is compared
     * with them.
     */
    private static final int NAME = 0, SIZE = 1, TYPE = 2, MODIFIED = 3;

    /**
     * One row of the table; {@link #PARENT} stands for the ".." row.
     */
    static final class Entry {
        final String name;
        final boolean folder;
        final boolean link;
        final boolean parent;
        /**
         * Shown and sorted only for rows that are not folder-like; the Size column leaves folders
         * and links blank.
         */
        final long size;
        /** Null when unknown or implausibly early. */
        final Date modified;

        /**
         * Copies the file's properties once, so the row shows them as they were when showFolder
         * built the listing.
         */
        Entry(RemoteFile f) {
            name = f.getName();
            folder = f.isDirectory();
            link = f.isLink();
            parent = false;
            size = f.size();
            modified = known(f.getModificationDate());
        }

        /**
         * Modification times in epoch milliseconds below this threshold count as unknown; the
         * Modified column shows a dash for them, and they sort with the nulls.
         */
        private static final long NO_DATE_BEFORE = 315619200000L;

        /**
         * Keeps d when it is at or after the threshold; an earlier time and a null input both give
         * null.
         */
        private static Date known(Date d) {
            return d != null && d.getTime() >= NO_DATE_BEFORE ? d : null;
        }

        /**
         * Only used to build PARENT. folder is true, so ".." behaves as folder-like, and the
         * parent flag lets each action filter it out.
         */
        private Entry() {
            name = "..";
            folder = true;
            link = false;
            parent = true;
            size = 0;
            modified = null;
        }

        /**
         * The one ".." row shared by every listing; rows are tested with the parent flag rather
         * than by name.
         */
        static final Entry PARENT = new Entry();

        /** Folders and links are treated as folders. */
        boolean isFolderLike() {
            // A link counts as folder-like whatever it points to, so Open looks for a tree child
            // of that name, and its size stays blank.
            return folder || link;
        }

        /** Parent row first, then folders and links, then files. */
        int group() {
            // Sort group used by sortBy before any column. For example, a link "docs" gives 1 and
            // a file "a.txt" gives 2, so the link comes first whatever the sort column or
            // direction.
            return parent ? 0 : isFolderLike() ? 1 : 2;
        }

        @Override
        public String toString() {
            // getValueAt returns the Entry itself, so the name editor's text field, which shows
            // value.toString(), starts out holding the plain name.
            return name;
        }

        /** What the Type column says. */
        String type() {
            // ".." and folders give the folder type, and links give the link type even when the
            // name has an extension. A plain file with a non-empty extension gets that extension
            // upper-cased inside publish.fileTypeOf; without one it gets the generic file type.
            if (parent || folder) return Msg.get("publish.folderType");
            String ext = IO.extensionOf(name);
            if (link) return Msg.get("publish.linkType");
            return ext.isEmpty() ? Msg.get("publish.fileType") : Msg.get("publish.fileTypeOf", ext.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Table model whose every cell is the row's Entry. The list is replaced whole by showFolder,
     * and indices here are model indices, so view rows are converted with convertRowIndexToModel
     * first.
     */
    private final class Model extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        List<Entry> rows = new ArrayList<>();

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case NAME: return Msg.get("ui.fileName");
                case SIZE: return Msg.get("publish.fileSize");
                case TYPE: return Msg.get("publish.fileTypeColumn");
                default: return Msg.get("publish.lastModified");
            }
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Object for every column: the renderers and comparators set per column read the Entry
            // themselves.
            return Object.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // The column is ignored; renderers and comparators decide which field of the Entry
            // they use.
            return rows.get(row);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // only while a rename is under way, and never for ".."
            return renaming && column == NAME && !rows.get(row).parent;
        }

        /**
         * JTable calls this when the name editor stops with its text. The flag is cleared before
         * anything else, so every exit path leaves cells non-editable. A blank or unchanged name
         * does nothing; a bad or taken name is refused; otherwise the server rename runs, the host
         * is asked to reload, and the new name is selected.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            renaming = false;
            Entry e = rows.get(row);
            // Null becomes empty and surrounding spaces are trimmed; for example "  a.txt "
            // becomes "a.txt", while "   " is empty and so is ignored.
            String newName = value == null ? "" : value.toString().trim();
            if (newName.isEmpty() || newName.equals(e.name)) return;
            // a slash would make it a move; "." and ".." are not names
            if (newName.contains("/") || newName.equals(".") || newName.equals("..")) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            // Case-sensitive match against every other row in the listing shown now; the listing
            // may be out of step with the server.
            for (Entry other : rows) {
                if (other != e && other.name.equals(newName)) {
                    Dialogs.showNameTakenWarning(host.getOwningWindow(), newName);
                    // JTable is still in the middle of stopping this edit, so a new edit started
                    // right away would be removed with this one. invokeLater reopens the editor
                    // after that, and it shows the old name because the model did not change.
                    SwingUtilities.invokeLater(() -> renameAction.actionPerformed(null));
                    return;
                }
            }
            try {
                // The new path is built in the folder shown now, so a rename never moves an entry
                // elsewhere.
                host.getRemoteFS().rename(path(e), IO.combinePaths(folder.remotePath(), newName));
            } catch (RemoteFSException | IOException ex) {
                // On failure the error is shown and the method returns without refreshing or
                // reselecting.
                JOptionPane.showMessageDialog(host.getOwningWindow(), ex.getMessage(), Msg.get("edit.renameFile"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            refresh();
            // select looks only at the rows present when it runs; if none matches, the selection
            // just ends up empty.
            select(newName);
        }
    }

    private final Host host;
    private final Model model = new Model();
    private final JTable table = new JTable(model);
    /** The folder this table is showing now, null before the first one arrives. */
    private RemoteFSNode folder;
    /** True while a rename is under way, set by the Rename action and read by the model. */
    private boolean renaming;

    RemoteFSTable(Host host) {
        // Field initializers, including this timer and the actions declared further down, run
        // before the constructor body, so they already exist here. A non-repeating timer means
        // each restart schedules one rename attempt.
        renameTimer.setRepeats(false);
        this.host = host;
        setViewportView(table);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setShowGrid(false);
        table.setFillsViewportHeight(true);

        TableRowSorter<Model> sorter = new TableRowSorter<>(model);
        for (int c = 0; c < model.getColumnCount(); c++) {
            // Each comparator gets the sorter so it can read the current sort direction when it
            // keeps the group order.
            sorter.setComparator(c, sortBy(c, sorter));
        }
        // Starts sorted by name, ascending; within that, the comparator still puts "..", then
        // folders and links, then files.
        sorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(NAME, SortOrder.ASCENDING)));
        sorter.setSortsOnUpdates(true);
        table.setRowSorter(sorter);

        // Preferred starting widths in pixels; users may resize the columns afterwards.
        table.getColumnModel().getColumn(NAME).setPreferredWidth(260);
        table.getColumnModel().getColumn(SIZE).setPreferredWidth(80);
        table.getColumnModel().getColumn(TYPE).setPreferredWidth(100);
        table.getColumnModel().getColumn(MODIFIED).setPreferredWidth(140);
        table.getColumnModel().getColumn(NAME).setCellRenderer(new NameRenderer());
        table.getColumnModel().getColumn(NAME).setCellEditor(createNameEditor());
        table.getColumnModel().getColumn(SIZE).setCellRenderer(new SizeRenderer());
        table.getColumnModel().getColumn(TYPE).setCellRenderer(new TypeRenderer());
        table.getColumnModel().getColumn(MODIFIED).setCellRenderer(new DateRenderer());
        // the Size header is aligned like its cells, the others leading
        javax.swing.table.TableCellRenderer headings = table.getTableHeader().getDefaultRenderer();
        table.getTableHeader().setDefaultRenderer((t, value, isSelected, hasFocus, row, column) -> {
            Component c = headings.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
            // The header cell is converted to its model column, so the Size header stays
            // trailing-aligned after columns are dragged into a new order.
            if (c instanceof JLabel) ((JLabel) c).setHorizontalAlignment(t.convertColumnIndexToModel(column) == SIZE ? JLabel.TRAILING : JLabel.LEADING);
            return c;
        });

        // The menu items and key bindings share these Action objects, so the enabled state set in
        // updateActions applies to both. openItem is kept so updateActions can hide it.
        JPopupMenu menu = new JPopupMenu();
        openItem = menu.add(openAction);
        menu.add(copyAddressAction);
        menu.addSeparator();
        menu.add(newFolderAction);
        menu.add(refreshAction);
        menu.addSeparator();
        menu.add(deleteAction);
        menu.add(renameAction);
        menu.addSeparator();
        menu.add(downloadAction);

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                renameTimer.stop(); // a double click is not two slow clicks
                // Platforms differ on whether the popup trigger comes on press or on release, so
                // both handlers check it.
                popup(e);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }
            @Override
            public void mouseClicked(MouseEvent e) {
                // clicked is the Entry under the pointer, or null on empty space below the rows.
                int row = table.rowAtPoint(e.getPoint());
                Entry clicked = row >= 0 ? model.rows.get(table.convertRowIndexToModel(row)) : null;
                // clicks with modifiers change the selection, they don't rename
                boolean plain = SwingUtilities.isLeftMouseButton(e)
                        && (e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == 0;
                // only a click on the name starts a rename
                boolean onName = row >= 0 && table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint())) == NAME;
                // Slow-click rename: a second plain single click on the name of the same entry,
                // while it is the only selected row, starts the 1.2 s timer. A press in the
                // meantime, such as the second click of a double click, or a selection change
                // stops it.
                if (e.getClickCount() == 1 && plain && onName && clicked == lastClicked
                        && table.getSelectedRowCount() == 1 && table.isRowSelected(row)) {
                    renameTimer.restart();
                }
                // Only plain single clicks are remembered, and the Entry is compared by identity,
                // so a modified click or a reload that builds new rows breaks the chain.
                lastClicked = e.getClickCount() == 1 && plain ? clicked : null;
                // Open is enabled only for one folder-like row or one file with a web address;
                // otherwise a double click downloads the selected items.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    if (openAction.isEnabled()) {
                        openAction.actionPerformed(null); // "..", a folder, or a file with a web address
                    } else if (downloadAction.isEnabled()) {
                        // otherwise download it
                        downloadAction.actionPerformed(null);
                    }
                }
            }
            // A right-click on an unselected row selects just that row, a click inside the
            // selection keeps it, and a click on empty space clears it so the menu offers only
            // folder-wide actions. updateActions runs again so the menu matches the selection just
            // set.
            private void popup(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0 && !table.isRowSelected(row)) {
                    table.setRowSelectionInterval(row, row);
                } else if (row < 0) {
                    table.clearSelection();
                }
                updateActions();
                // name and icon come from the host's action
                newFolderAction.putValue(Action.NAME, host.newFolderAction().getValue(Action.NAME));
                newFolderAction.putValue(Action.SMALL_ICON, host.newFolderAction().getValue(Action.SMALL_ICON));
                menu.show(table, e.getX(), e.getY());
            }
        });

        // Bound in the table's WHEN_FOCUSED map, which Swing consults before its ancestor maps, so
        // Enter opens rather than moving to the next row. Backspace alone goes up, while the menu
        // shortcut key with Backspace deletes.
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), openAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), deleteAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), deleteAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), upAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), renameAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), refreshAction);
        int menuKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, menuKey), openAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_UP, menuKey), upAction);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK), upAction);
        // Type-ahead selection. Keys typed less than a second apart build one case-insensitive
        // prefix; for example "r" then "e" quickly selects the first row in view order whose name
        // starts with "re". ".." is skipped.
        table.addKeyListener(new KeyAdapter() {
            private final StringBuilder typed = new StringBuilder();
            private long lastTyped;
            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // typing a name selects the first row that starts with it
                if (table.isEditing() || Character.isISOControl(c) || (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) != 0) return;
                long now = e.getWhen();
                // e.getWhen is in milliseconds; a gap of more than 1000 ms starts a new prefix.
                if (now - lastTyped > 1000) typed.setLength(0);
                lastTyped = now;
                typed.append(c);
                String prefix = typed.toString().toLowerCase(Locale.ROOT);
                // Searches view rows, so the match is the first one in the current sort order, and
                // it is scrolled into view.
                for (int row = 0; row < table.getRowCount(); row++) {
                    Entry candidate = model.rows.get(table.convertRowIndexToModel(row));
                    if (candidate.parent) continue;
                    if (candidate.name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                        table.setRowSelectionInterval(row, row);
                        table.scrollRectToVisible(table.getCellRect(row, 0, true));
                        break;
                    }
                }
                // The key is consumed even when nothing matches, so the table does not act on it
                // as well.
                e.consume();
            }
        });

        // editing starts only through the rename action, never from a typed key
        table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

        // Each selection change also refreshes which actions are enabled.
        table.getSelectionModel().addListSelectionListener(e -> {
            // a pending rename belongs to the previous selection
            renameTimer.stop();
            updateActions();
        });

        table.setDragEnabled(true);
        // DropMode.ON reports the row under the pointer, which dropFolder turns into a target
        // folder.
        table.setDropMode(DropMode.ON);
        table.setTransferHandler(new TableTransferHandler());
        setTransferHandler(table.getTransferHandler()); // an empty corner or pane is a drop zone for the folder

        // No folder is set yet, so every action except the ones that depend only on selection
        // starts disabled.
        updateActions();
    }

    /**
     * Shared by the editor and the Rename action, which focuses it and preselects part of its text
     * once editCellAt succeeds.
     */
    private final JTextField nameField = new JTextField();

    /** The name editor: the text field beside the row's icon. */
    private TableCellEditor createNameEditor() {
        JLabel iconLabel = new JLabel();
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(iconLabel, BorderLayout.WEST);
        panel.add(nameField, BorderLayout.CENTER);
        DefaultCellEditor editor = new DefaultCellEditor(nameField) {
            private static final long serialVersionUID = 1L;
            @Override
            public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column) {
                // The superclass fills nameField with value.toString(), which is the entry's name.
                super.getTableCellEditorComponent(t, value, isSelected, row, column);
                // Asks the column's renderer for this row so the editor reuses the same icon:
                // folder, lock-badged folder or file.
                Component rendered = t.getCellRenderer(row, column).getTableCellRendererComponent(t, value, true, false, row, column);
                if (rendered instanceof JLabel) {
                    JLabel label = (JLabel) rendered;
                    iconLabel.setIcon(label.getIcon());
                    Insets insets = label.getInsets();
                    // The icon keeps the renderer's left inset; the gap to the text is the label's
                    // icon-text gap less 2 pixels, never below 0.
                    iconLabel.setBorder(BorderFactory.createEmptyBorder(0, insets.left, 0, Math.max(0, label.getIconTextGap() - 2)));
                } else {
                    iconLabel.setIcon(null);
                }
                return panel;
            }
        };
        // No click count reaches this, so only editCellAt from the Rename action, which has no
        // mouse event, opens the editor.
        editor.setClickCountToStart(Integer.MAX_VALUE);
        nameField.setFont(table.getFont());
        Color frame = UIManager.getColor("Component.focusColor");
        // The frame uses the look and feel's focus color when it has one, and the table selection
        // background otherwise.
        nameField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(frame != null ? frame : UIManager.getColor("Table.selectionBackground")), BorderFactory.createEmptyBorder(0, 2, 0, 2)));
        // The row height grows to the text field's preferred height so the editor is not clipped.
        table.setRowHeight(Math.max(table.getRowHeight(), nameField.getPreferredSize().height));
        nameField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelRename");
        nameField.getActionMap().put("cancelRename", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editor.cancelCellEditing(); // Escape drops the edit without renaming
                table.requestFocusInWindow();
            }
        });
        return editor;
    }

    /**
     * The action-map key joins the action's name as it is now with the keystroke's text, so each
     * binding gets its own key. Later name changes, such as Open becoming Open in browser, do not
     * affect it.
     */
    private void bind(KeyStroke key, Action action) {
        String name = "" + action.getValue(Action.NAME) + key;
        table.getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
        table.getActionMap().put(name, action);
    }

    /**
     * Shows this folder, or nothing if null. Showing the same folder again keeps the
     * selection by name.
     */
    void showFolder(RemoteFSNode folder) {
        if (table.isEditing()) table.getCellEditor().cancelCellEditing();
        List<String> keep = new ArrayList<>();
        // The selection is kept by name only when the same remote path is shown again, as after a
        // refresh; opening another folder starts with nothing selected.
        if (folder != null && this.folder != null && folder.remotePath().equals(this.folder.remotePath())) {
            for (Entry e : selected()) keep.add(e.name);
        }
        this.folder = folder;
        List<Entry> rows = new ArrayList<>();
        if (folder != null) {
            // ".." appears only when the node has a parent, so the root folder has none.
            if (folder.getParent() != null) rows.add(Entry.PARENT);
            for (RemoteFile f : folder.getEntries()) {
                // "." and ".." entries from the server are dropped, because the table adds its own
                // ".." row.
                if (!".".equals(f.getName()) && !"..".equals(f.getName())) rows.add(new Entry(f));
            }
        }
        model.rows = rows;
        // Firing a data change makes the sorter re-sort all rows and clears the selection, which
        // is why the kept names are selected again afterwards.
        model.fireTableDataChanged();
        // Names that no longer exist simply match no row.
        if (!keep.isEmpty()) select(keep.toArray(new String[0]));
        updateActions();
    }

    /** Select these names (model order is not view order) and scroll the first one in. */
    void select(String... names) {
        table.clearSelection();
        int first = -1;
        for (int row = 0; row < table.getRowCount(); row++) {
            Entry e = model.rows.get(table.convertRowIndexToModel(row));
            for (String n : names) {
                if (!e.parent && e.name.equals(n)) {
                    table.addRowSelectionInterval(row, row);
                    if (first < 0) first = row;
                }
            }
        }
        if (first >= 0) table.scrollRectToVisible(table.getCellRect(first, 0, true));
    }

    /** The folder this table is showing, or null. */
    RemoteFSNode getFolder() {
        return folder;
    }

    /**
     * Does not reload by itself: it asks the host about the folder shown now, and does nothing
     * when no folder is shown.
     */
    void refresh() {
        if (folder != null) host.folderChanged(folder);
    }

    /** The selected rows, ".." included. */
    private List<Entry> selected() {
        List<Entry> list = new ArrayList<>();
        for (int viewRow : table.getSelectedRows()) {
            list.add(model.rows.get(table.convertRowIndexToModel(viewRow)));
        }
        return list;
    }

    /**
     * The selection without "..", used by every action that acts on entries.
     */
    private List<Entry> selectedItems() {
        List<Entry> list = selected();
        list.removeIf(e -> e.parent);
        return list;
    }

    /**
     * Needs a folder; every caller checks folder first or runs only when rows exist.
     */
    private String path(Entry e) {
        return IO.combinePaths(folder.remotePath(), e.name);
    }

    /**
     * Works out fileURL and the enabled state of each action from the selection. For example, one
     * file with a web address turns Open into Open in browser; one file without an address
     * disables Open and hides its menu item; two rows disable Open but keep it visible.
     */
    private void updateActions() {
        List<Entry> items = selectedItems();
        List<Entry> all = selected();
        // Only a single row that is not folder-like is looked up; fileURL stays null otherwise and
        // is read later by openAction.
        fileURL = all.size() == 1 && folder != null && !all.get(0).isFolderLike() ? host.webAddressOf(path(all.get(0)), false) : null;
        boolean openable = all.size() == 1 && (all.get(0).isFolderLike() || fileURL != null);
        openAction.putValue(Action.NAME, Msg.get(fileURL != null ? "ui.openInBrowser" : "publish.open"));
        openAction.setEnabled(openable);
        if (openItem != null) openItem.setVisible(openable || all.size() != 1); // hidden when its one row can't be opened
        downloadAction.setEnabled(!items.isEmpty());
        // Rename needs exactly one entry other than "..".
        renameAction.setEnabled(items.size() == 1);
        deleteAction.setEnabled(!items.isEmpty());
        // Asks the host for every selected entry's address on each selection change; enabled when
        // at least one has an address.
        copyAddressAction.setEnabled(!addressesOf(items).isEmpty());
        upAction.setEnabled(folder != null && folder.getParent() != null);
        refreshAction.setEnabled(folder != null);
        newFolderAction.setEnabled(folder != null);
    }

    /**
     * Finds the tree child with this remote name, or null when the tree has no such child.
     */
    private RemoteFSNode childNode(String name) {
        folder.getChildCount(); // called once before the loop, the children may be loaded lazily
        for (int i = 0; i < folder.getChildCount(); i++) {
            RemoteFSNode child = (RemoteFSNode) folder.getChildAt(i);
            if (name.equals(child.getRemoteName())) return child;
        }
        return null;
    }

    /** Opens the selected folder, "..", or the selected file's web address. */
    private final Action openAction = new AbstractAction(Msg.get("publish.open")) {
        @Override
        public void actionPerformed(ActionEvent ev) {
            List<Entry> sel = selected();
            if (sel.size() != 1 || folder == null) return;
            Entry e = sel.get(0);
            if (e.parent) {
                upAction.actionPerformed(null);
            } else if (e.isFolderLike()) {
                RemoteFSNode child = childNode(e.name);
                if (child != null) host.openFolder(child);
            } else if (fileURL != null) {
                host.browse(fileURL);
            }
        }
    };

    /**
     * Starts a rename after a second slow click on a selected name.
     */
    private final Timer renameTimer = new Timer(1200, ev -> {
        if (RemoteFSTable.this.renameAction.isEnabled() && !table.isEditing()) RemoteFSTable.this.renameAction.actionPerformed(null);
    });
    /**
     * The Entry of the last plain single click, or null; the slow-click check compares it by
     * identity.
     */
    private Entry lastClicked;

    private String fileURL;
    /**
     * The popup's Open item, hidden by updateActions when the single selected row cannot be
     * opened.
     */
    private JMenuItem openItem;

    /**
     * Goes to the parent through the host, the same way as the ".." row.
     */
    private final Action upAction = new AbstractAction("..") {
        @Override
        public void actionPerformed(ActionEvent ev) {
            if (folder != null && folder.getParent() != null) host.openFolder((RemoteFSNode) folder.getParent());
        }
    };

    private final Action renameAction = new AbstractAction(Msg.get("edit.renameFile")) {
        @Override
        public void actionPerformed(ActionEvent ev) {
            // getSelectedRow is the lowest selected view row; the flag must be set before
            // editCellAt, because the model answers isCellEditable from it.
            int row = table.getSelectedRow();
            if (row < 0 || selectedItems().size() != 1) return;
            renaming = true; // before editCellAt
            if (table.editCellAt(row, table.convertColumnIndexToView(RemoteFSTable.NAME))) {
                CellEditor cellEditor = table.getCellEditor();
                // On cancel this listener clears the flag; on stop, setValueAt has already cleared
                // it. Either way the listener removes itself, so listeners do not pile up over
                // several renames.
                cellEditor.addCellEditorListener(new CellEditorListener() {
                    @Override
                    public void editingStopped(ChangeEvent e) {
                        cellEditor.removeCellEditorListener(this);
                    }
                    @Override
                    public void editingCanceled(ChangeEvent e) {
                        renaming = false;
                        cellEditor.removeCellEditorListener(this);
                    }
                });
                // Focus moves into the field so typing goes straight into the new name.
                nameField.requestFocusInWindow();
                // preselect the name without its extension
                Entry e = model.rows.get(table.convertRowIndexToModel(row));
                // For example "report.pdf" preselects "report"; ".bashrc" has its dot at 0, and
                // folders are not split, so both select all.
                int dot = e.name.lastIndexOf('.');
                if (!e.isFolderLike() && dot > 0) {
                    nameField.select(0, dot);
                } else {
                    nameField.selectAll();
                }
            } else {
                renaming = false; // the editor declined, so nothing else resets the flag
            }
        }
    };

    /**
     * Created without a name; the popup copies the host's action name and icon onto it before
     * showing. It picks a free name, creates the folder on the server, reloads, and starts a
     * rename of the new row.
     */
    private final Action newFolderAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            if (folder == null) return;
            String base = Msg.get("publish.newDirectory");
            String name = base;
            // Tries the base name, then "base 2", "base 3" and so on, checked only against the
            // rows shown now.
            for (int i = 2; exists(name); i++) name = base + " " + i;
            try {
                host.getRemoteFS().createDirectory(IO.combinePaths(folder.remotePath(), name));
            } catch (RemoteFSException | IOException ex) {
                // The error dialog's title is this action's name, as last copied from the host's
                // action.
                JOptionPane.showMessageDialog(host.getOwningWindow(), ex.getMessage(), String.valueOf(getValue(Action.NAME)), JOptionPane.ERROR_MESSAGE);
                return;
            }
            refresh();
            select(name);
            // Rename starts only if select found the new row, because Rename needs exactly one
            // selected entry.
            renameAction.actionPerformed(null); // let the user name it right away
        }
        private boolean exists(String name) {
            for (Entry e : model.rows) if (e.name.equals(name)) return true;
            return false;
        }
    };

    private final Action copyAddressAction = new AbstractAction(Msg.get("publish.copyAddress")) {
        @Override
        public void actionPerformed(ActionEvent ev) {
            List<String> addresses = addressesOf(selectedItems());
            // One address per line; entries without an address are left out.
            if (!addresses.isEmpty()) Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(String.join("\n", addresses)), null);
        }
    };

    private final Action refreshAction = new AbstractAction(Msg.get("publish.refreshDirectory")) {
        @Override
        public void actionPerformed(ActionEvent ev) {
            refresh();
        }
    };

    private final Action deleteAction = new AbstractAction(Msg.get("edit.delete")) {
        @Override
        public void actionPerformed(ActionEvent ev) {
            List<Entry> items = selectedItems();
            if (items.isEmpty()) return;
            String names = names(items);
            // The folder-specific warning is used only for a single real folder; links and several
            // entries get the general one.
            String question = items.size() == 1 && items.get(0).folder
                    ? Msg.get("publish.DeleteDirectoryWarning", names)
                    : Msg.get("publish.deleteItemsWarning", names);
            int answer = JOptionPane.showConfirmDialog(host.getOwningWindow(), question, Msg.get("edit.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) return;
            // The folder is captured now, so the reload targets the folder where the delete
            // started even if another is shown by then.
            RemoteFSNode shown = folder;
            List<String> paths = new ArrayList<>();
            List<Boolean> folders = new ArrayList<>();
            for (Entry e : items) {
                paths.add(path(e));
                // folders runs parallel to paths, one flag per path in the same order.
                folders.add(e.folder);
            }
            // afterwards, reload the folder that was shown when the delete started
            host.delete(Msg.get("ui.deleting", names), paths, folders, () -> host.folderChanged(shown));
        }
    };

    private final Action downloadAction = new AbstractAction(Msg.get("ui.download") + "...") {
        @Override
        public void actionPerformed(ActionEvent ev) {
            List<Entry> items = selectedItems();
            if (items.isEmpty()) return;
            DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(host.getOwningWindow());
            // The chooser starts in the last destination chosen by any table, and the new choice
            // is remembered for the next download.
            chooser.setCurrentDirectory(lastDownloadDir);
            chooser.setDialogTitle(Msg.get("ui.selectDestinationFolder"));
            if (chooser.showOpenDialog(host.getOwningWindow()) != JFileChooser.APPROVE_OPTION) return;
            File dir = chooser.getSelectedFile();
            lastDownloadDir = dir;
            // The remote folder is read now, so the work downloads from the folder where the
            // download started.
            String remoteDir = folder.remotePath();
            List<String> paths = new ArrayList<>();
            for (Entry e : items) paths.add(path(e));
            AtomicReference<File> saved = new AtomicReference<>();
            host.download(Msg.get("publish.downloadingItem", names(items)), paths, work -> {
                for (Entry e : items) {
                    // Each entry gets its own unique local name in the destination, and saved
                    // keeps the last one so the finishing step can reveal it.
                    File target = IO.ensureUnique(dir, e.name);
                    saved.set(target);
                    if (e.folder) {
                        // Only entries with the folder flag go through downloadFiles; links take
                        // the single-file path.
                        work.downloadFiles(IO.combinePaths(remoteDir, e.name), target);
                    } else {
                        work.downloadFile(remoteDir, e.name, e.size, target);
                    }
                }
            }, () -> MyDesktop.getDesktop().browseFileDirectory(items.size() == 1 && saved.get() != null ? saved.get() : dir));
        }
    };

    /**
     * Addresses of the entries that have one, in selection order; empty when no folder is shown.
     */
    private List<String> addressesOf(List<Entry> items) {
        List<String> addresses = new ArrayList<>();
        if (folder != null) {
            for (Entry e : items) {
                String url = host.webAddressOf(path(e), e.isFolderLike());
                if (url != null) addresses.add(url);
            }
        }
        return addresses;
    }

    /** Folder the download chooser starts in, shared by all tables. */
    private static File lastDownloadDir = new File(System.getProperty("desktop.path", System.getProperty("user.home")));

    /**
     * Joins names with ", " and stops once the text passes 60 characters. For example, three
     * 30-character names give name1 (30), then ", name2" (62); at the third the text reaches 64,
     * so it ends as "name1, name2, ...".
     */
    private static String names(List<Entry> items) {
        StringBuilder sb = new StringBuilder();
        for (Entry e : items) {
            if (sb.length() > 0) sb.append(", ");
            if (sb.length() > 60) {
                sb.append("...");
                break;
            }
            sb.append(e.name);
        }
        return sb.toString();
    }

    /**
     * Dims dot-files unless they are selected; ".." is never dimmed.
     */
    private static class RowRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // reset first, so a dimmed color from an earlier row doesn't stick
            setForeground(null);
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Entry e = (Entry) value;
            // Only unselected rows are dimmed, so selected rows keep the selection colors.
            if (!isSelected && !e.parent && e.name.startsWith(".")) {
                Color dim = UIManager.getColor("Label.disabledForeground");
                if (dim != null) c.setForeground(dim);
            }
            return c;
        }
    }

    /**
     * Inner class because it needs the host and the folder shown now. A mark is appended after a
     * middle dot, and the whole unselected text is then dimmed. Folder-like rows other than ".."
     * get a lock badge when the host reports the path as password protected.
     */
    private final class NameRenderer extends RowRenderer {

        private static final long serialVersionUID = 1L;
        private final Icon folderIcon = UIManager.getIcon("FileView.directoryIcon");
        private final Icon fileIcon = UIManager.getIcon("FileView.fileIcon");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Entry e = (Entry) value;
            // The superclass applies dot-file dimming first, and mark dimming may then apply the
            // same color.
            JLabel l = (JLabel) super.getTableCellRendererComponent(table, e, isSelected, hasFocus, row, column);
            // a marked entry shows its mark after the name, dimmed
            String mark = e.parent || folder == null ? null : host.markOf(path(e));
            l.setText(mark == null ? e.name : e.name + "  \u00b7  " + mark);
            if (mark != null && !isSelected) {
                Color dim = UIManager.getColor("Label.disabledForeground");
                if (dim != null) l.setForeground(dim);
            }
            l.setIcon(e.isFolderLike()
                ? (!e.parent && folder != null && host.isPasswordProtected(path(e)) ? new LockBadgeIcon(folderIcon) : folderIcon)
                : fileIcon);
            return l;
        }
    }

    private static final class SizeRenderer extends RowRenderer {
        private static final long serialVersionUID = 1L;
        /**
         * DefaultTableCellRenderer passes each cell's value to setValue, which this class
         * overrides to draw from the Entry.
         */
        SizeRenderer() {
            setHorizontalAlignment(TRAILING);
        }
        @Override
        protected void setValue(Object value) {
            Entry e = (Entry) value;
            setText(e.isFolderLike() ? "" : formatSize(e.size));
        }
    }

    /** Size in bytes, or in SI units with one decimal below 10. */
    static String formatSize(long bytes) {
        if (bytes < 1000) return bytes + " B";
        final String[] units = { "kB", "MB", "GB", "TB" }; // SI units, powers of 1000
        double scaled = bytes;
        int unit = -1;
        do {
            scaled /= 1000;
            unit++;
        } while (scaled >= 1000 && unit < units.length - 1);
        return String.format(scaled < 10 ? "%.1f %s" : "%.0f %s", scaled, units[unit]);
    }

    /**
     * Both formats and the calendar use the default locale and time zone; a time exactly at local
     * midnight shows as a date alone.
     */
    private static final class DateRenderer extends RowRenderer {
        private static final long serialVersionUID = 1L;
        private final java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
        private final java.text.DateFormat dateOnly = java.text.DateFormat.getDateInstance(
                java.text.DateFormat.SHORT);
        private final java.util.Calendar cal = java.util.Calendar.getInstance();
        @Override
        protected void setValue(Object value) {
            Entry e = (Entry) value;
            // ".." shows nothing, and an unknown or too-early date shows an en dash.
            if (e.parent) setText("");
            else if (e.modified == null) setText("\u2013"); // unknown date
            else {
                // exactly midnight: show the date only
                cal.setTime(e.modified);
                boolean midnight = cal.get(java.util.Calendar.HOUR_OF_DAY) == 0 && cal.get(java.util.Calendar.MINUTE) == 0 && cal.get(java.util.Calendar.SECOND) == 0 && cal.get(java.util.Calendar.MILLISECOND) == 0;
                setText((midnight ? dateOnly : format).format(e.modified));
            }
        }
    }

    private static final class TypeRenderer extends RowRenderer {
        private static final long serialVersionUID = 1L;
        @Override
        protected void setValue(Object value) {
            Entry e = (Entry) value;
            // ".." has an empty Type cell, though its type() would say folder.
            setText(e.parent ? "" : e.type());
        }
    }

    /**
     * Builds the comparator for one column: the group order first, then the column's own key, then
     * the name without regard to case. The name column's key is always equal, so names decide it.
     * In the size column every folder-like row maps to -1 and so ties, and unknown dates come
     * first when ascending.
     */
    private static Comparator<Object> sortBy(int column, TableRowSorter<Model> sorter) {
        Comparator<Entry> byColumn;
        switch (column) {
            case SIZE:
                byColumn = Comparator.comparingLong(e -> e.isFolderLike() ? -1 : e.size);
                break;
            case TYPE:
                byColumn = Comparator.comparing(Entry::type, String.CASE_INSENSITIVE_ORDER);
                break;
            case MODIFIED:
                byColumn = Comparator.comparing(e -> e.modified, Comparator.nullsFirst(Comparator.naturalOrder()));
                break;
            default:
                byColumn = (a, b) -> 0;
        }
        Comparator<Entry> byName = Comparator.comparing(e -> e.name, String.CASE_INSENSITIVE_ORDER);
        Comparator<Entry> within = byColumn.thenComparing(byName); // ties broken by name
        return (o1, o2) -> {
            Entry a = (Entry) o1, b = (Entry) o2;
            // DefaultRowSorter negates the comparator's result when the primary key is descending,
            // so the group result is negated in advance. For example, descending by Size, ".."
            // against a file gives -2, returned as 2, and the sorter turns it back to -2, so ".."
            // stays on top.
            int group = Integer.compare(a.group(), b.group());
            if (group != 0) {
                // the sorter reverses descending results; undo that for the groups so ".."
                // and folders stay on top
                java.util.List<? extends RowSorter.SortKey> keys = sorter.getSortKeys();
                boolean descending = !keys.isEmpty() && keys.get(0).getSortOrder() == SortOrder.DESCENDING;
                return descending ? -group : group;
            }
            return within.compare(a, b);
        };
    }

    /**
     * Drags the selected entries out, and takes drops of remote entries (moved) and of
     * local files (uploaded).
     */
    private final class TableTransferHandler extends TransferHandler {
        private static final long serialVersionUID = 1L;

        @Override
        public int getSourceActions(JComponent c) {
            // Drags may copy or move; the drop side chooses the action.
            return COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Returns null, and so starts no drag, without a folder or with only ".." selected.
            // Each entry carries its name, folder flag and size, and the source folder travels
            // with them.
            List<Entry> items = selectedItems();
            if (folder == null || items.isEmpty()) return null;
            List<RemoteFSTransfer.Item> list = new ArrayList<>();
            for (Entry e : items) list.add(new RemoteFSTransfer.Item(e.name, e.folder, e.size));
            RemoteFSTransfer.Items dragged = new RemoteFSTransfer.Items(folder, list);
            setDragImage(RemoteFSTransfer.dragImage(table, dragged));
            return RemoteFSTransfer.transferable(host, dragged);
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // Called when any drag from this table ends, whatever the drop did.
            RemoteFSTransfer.dragEnded();
        }

        /**
         * Dropping on ".." targets the parent, and on a folder-like row with a tree child targets
         * that child. Anything else targets the folder shown now without a drop rectangle: a file
         * row, empty space, or a row with no child. Returns null without a folder.
         */
        private RemoteFSNode dropFolder(TransferSupport support) {
            if (folder == null) return null;
            int viewRow = support.getDropLocation() instanceof JTable.DropLocation ? ((JTable.DropLocation) support.getDropLocation()).getRow() : -1;
            if (viewRow >= 0 && viewRow < table.getRowCount()) {
                Entry e = model.rows.get(table.convertRowIndexToModel(viewRow));
                if (e.parent) return (RemoteFSNode) folder.getParent();
                if (e.isFolderLike()) {
                    RemoteFSNode child = childNode(e.name);
                    if (child != null) return child;
                }
            }
            support.setShowDropLocation(false); // no drop rectangle around rows that are not folders
            return folder;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Only drag-and-drop drops, never paste.
            if (!support.isDrop()) return false;
            RemoteFSNode to = dropFolder(support);
            // Remote entries are accepted only as a move, and only when RemoteFSTransfer allows
            // moving the current drag into this target.
            if (support.isDataFlavorSupported(RemoteFSTransfer.ITEMS_FLAVOR)) {
                if ((support.getSourceDropActions() & MOVE) == 0) return false;
                if (!RemoteFSTransfer.canMove(RemoteFSTransfer.dragged(), to)) return false;
                support.setDropAction(MOVE);
                return true;
            }
            // Local files need a target folder and a source that allows copying; they are
            // uploaded.
            if (to == null || !support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false;
            if ((support.getSourceDropActions() & COPY) == 0) return false;
            support.setDropAction(COPY);
            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            // Checked again so the target and drop action match the drop position.
            if (!canImport(support)) return false;
            RemoteFSNode to = dropFolder(support);
            try {
                Transferable transferable = support.getTransferable();
                if (support.isDataFlavorSupported(RemoteFSTransfer.ITEMS_FLAVOR)) {
                    RemoteFSTransfer.move(host, (RemoteFSTransfer.Items) transferable.getTransferData(RemoteFSTransfer.ITEMS_FLAVOR), to);
                } else {
                    // The dropped file list is copied into a new list before it is given to the
                    // host.
                    host.upload(new ArrayList<>((List) transferable.getTransferData(DataFlavor.javaFileListFlavor)), to);
                }
                return true;
            } catch (Exception ex) {
                // Any failure is printed to standard error and the drop reports false.
                ex.printStackTrace(System.err);
                return false;
            }
        }
    }
}
