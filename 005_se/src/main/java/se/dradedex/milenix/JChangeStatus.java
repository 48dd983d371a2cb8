/*
 * Tracks how far the open project has drifted since the album was last made, and shows it as a
 * clickable pill-shaped button. Undo-stack events arrive on the Swing thread and update an edit
 * counter that is stored on the project root. They also trigger refresh, which compares the
 * engine's current settings with the ProjectSettings stored on the root, picks a State, and hands
 * it to applyState to set text, icon, colors and visibility. syncRoot runs before the counters are
 * read, because it resets them when the root or its last made date changes. Clicking while changes
 * are shown opens a dialog that lists the differing settings and offers a revert action.
 */
package se.dradedex.milenix;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.milenix.undo.UndoHandler;

import se.dradedex.component.Hour;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.WaitCursor;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.LaF;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;

/**
 * Label showing the number of accumulated changes (project settings changes combined with the
 * number of edit operations since the last "Make album"), or an "up to date" state.
 * Clicking opens a popup with the changed settings and an action to revert to the settings
 * stored with the project.
 */
public class JChangeStatus extends JPlainButton {

    /**
     * Key under which the edit count is stored in the root's properties; syncRoot reads it back
     * when it meets a root for the first time.
     */
    public static final String EDITS_SINCE_MADE = "editsSinceMade";

    /** Bound property: the displayed {@link State}. */
    public static final String STATE_PROPERTY = "changeState";

    /** Bound property: fired whenever the displayed state has been re-evaluated (new value is a timestamp). */
    public static final String REFRESHED_PROPERTY = "changeStatusRefreshed";

    /** What the button is currently showing. */
    public enum State {NONE, CHANGES, IMAGE_CHANGES, UP_TO_DATE}

    private final MileNixFrame window;
    private State state = State.NONE;
    /**
     * Last result of refreshProjectDirty; the window title is updated only when this value
     * changes.
     */
    private boolean projectDirty;
    /**
     * Root whose counters are held here, compared by identity in syncRoot; set to null while no
     * project is loaded.
     */
    private AlbumObject countedRoot;
    /**
     * The root's lastMadeDate when counting began; a different value on the same root means the
     * album was made again.
     */
    private long countedMadeDate;
    /**
     * Edits since the last make, kept at zero or above; it is added to settingsChanges to get the
     * shown count.
     */
    private int edits;
    /**
     * Undo-stack offset from the point of the last make: positive after new edits, negative after
     * undoing past that point. Unlike edits, it may go below zero.
     */
    private int position;

    public JChangeStatus(MileNixFrame window) {
        super((Icon) null);
        this.window = window;
        // Calls the superclass directly so the first-show tip logic in the overridden setVisible
        // is bypassed during construction.
        super.setVisible(false);
        setFocusable(false);
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setBorder(BorderFactory.createEmptyBorder(3, 12, 3, 12));
        updateUI();
        setIconTextGap(4);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Undo events are reposted to the event thread, so undoStackChanged and the refresh it
        // triggers run there.
        UndoHandler.getInstance().addChangeListener((change, name) -> SwingUtilities.invokeLater(() -> undoStackChanged(change, name)));

        addActionListener(ae -> {
            // In UP_TO_DATE or NONE a click does nothing. The refresh runs first so the dialog
            // shows current counts and names.
            if (state == State.CHANGES || state == State.IMAGE_CHANGES) {
                refresh();
                JSmartDialog dlg = new JSmartDialog(window, Msg.get("ui.settingsChangesTitle")) {{
                    addAction(new LambdaAction<>(Msg.get("ui.revertSettings"), ae1 -> {
                        // The stored settings are read again when the revert action runs, not
                        // taken from when the dialog opened.
                        ProjectSettings last = (ProjectSettings) window.getRoot().getProperties().get("projectSettings");
                        if (last != null) {
                            // Paired with workDone in the finally block, so the counter is
                            // balanced even if applying the settings throws.
                            window.configureCounter.workStarted();
                            Properties props = null;
                            try (WaitCursor.WaitToken _wt = window.waitCursor.getToken()) {
                                // The window is flagged as loading while the stored main, user and
                                // skin settings are pushed into the engine and then back into the
                                // UI.
                                window.loadingProject = true;
                                window.loadHints = false;
                                BeanBinder.setProperties(window.engine, last.main);
                                window.engine.setUserVariables(last.user);
                                window.engine.setSkinVariables(last.skin);
                                // Tags the skin combo box's action command before the skin is
                                // selected programmatically.
                                window.mainSettingsPanel.skin.setActionCommand("comboBoxChangedDuringProjectLoading");
                                window.mainSettingsPanel.setSelectedSkin(window.engine.getSkin());
                                window.engine2UI();
                                // Inside the dialog's double-brace initializer this resolves to
                                // the dialog, so a successful revert closes it.
                                setVisible(false);
                            } finally {
                                window.loadingProject = false;
                                window.loadHints = true;
                                window.configureCounter.workDone();
                                // The refresh is queued rather than run here, so it happens after
                                // the loading flags are cleared.
                                SwingUtilities.invokeLater(JChangeStatus.this::refresh);
                            }
                        }
                    }));
                    // Close only hides the dialog; setVisible here also targets the dialog.
                    registerActions(new LambdaAction(Msg.get("close"),
                            ae1 -> setVisible(false)));
                }};
                JPanel p = new JPanel(new BorderLayout(0, 8));
                p.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 12));
                // Two points smaller than the panel font; shared by the table, its header and the
                // edits list.
                Font small = p.getFont().deriveFont(p.getFont().getSize2D() - 2);
                ProjectSettings last = (ProjectSettings) window.getRoot().getProperties().get("projectSettings");
                if (last != null) {
                    // Snapshot of the engine's current settings. compareUnion against the stored
                    // settings yields the differing keys per group, and these become the table
                    // rows.
                    ProjectSettings s = new ProjectSettings(window.engine);
                    ProjectSettings.Differences diff = s.compareUnion(last);
                    JTable table = new JTable(new ChangeTableModel(last, s, diff));
                    // The default Object renderer, used by both custom renderers as the source of
                    // selection background and base border.
                    final TableCellRenderer defRenderer = table.getDefaultRenderer(Object.class);
                    final Border padding = BorderFactory.createEmptyBorder(2, 6, 2, 6);
                    table.setFont(small);
                    table.getTableHeader().setFont(small);
                    table.setRowHeight(table.getFontMetrics(small).getHeight() + 6);
                    // Column 0 holds JLabel values built by the model. The label itself is
                    // returned as the cell, taking only the background from the default renderer,
                    // so selection still shows while the label's own color and tooltip are kept.
                    table.setDefaultRenderer(JLabel.class, new TableCellRenderer() {
                        @Override
                        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                            JLabel template = (JLabel) defRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                            JLabel lab = (JLabel) value;
                            lab.setOpaque(true);
                            lab.setBackground(template.getBackground());
                            lab.setFont(table.getFont());
                            lab.setBorder(padding);
                            return lab;
                        }
                    });
                    // Value columns keep the default rendering, with padding added inside its
                    // border.
                    table.setDefaultRenderer(String.class, (t, value, isSelected, hasFocus, row, column) -> {
                        JComponent c = (JComponent) defRenderer.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                        c.setBorder(BorderFactory.createCompoundBorder(c.getBorder(), padding));
                        return c;
                    });

                    JScrollPane pane = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    p.add(pane, BorderLayout.CENTER);
                }
                // The edits section appears only when edits were counted. The names list can be
                // shorter than the count, because a count restored from the project comes without
                // names.
                if (edits > 0) {
                    JPanel ep = new JPanel(new BorderLayout(0, 4));
                    JLabel elab = new JLabel(Msg.get("ui.editsSinceMade", edits));
                    elab.setFont(small);
                    ep.add(elab, BorderLayout.NORTH);
                    if (!editNames.isEmpty()) {
                        JList<String> names = new JList<>(editNames.toArray(String[]::new));
                        names.setFont(small);
                        // At most six rows are visible before scrolling; for example, 10 names
                        // show 6 rows.
                        names.setVisibleRowCount(Math.min(6, editNames.size()));
                        ep.add(new JScrollPane(names), BorderLayout.CENTER);
                    }
                    // Placed below the table when there is one; otherwise it takes the center.
                    p.add(ep, last != null ? BorderLayout.SOUTH : BorderLayout.CENTER);
                }
                dlg.add(p);
                dlg.pack();
                dlg.setVisible(true);
            }
        });
    }

    public State getState() {
        return state;
    }

    /**
     * The total number of accumulated changes (project settings + edits), minimum 1 when changes are shown, else 0.
     */
    public int getChangeCount() {
        // Same count that applyState displays: 2 settings changes and 3 edits give 5.
        return state != State.CHANGES && state != State.IMAGE_CHANGES ? 0 : Math.max(1, settingsChanges + edits);
    }

    /**
     * Whether there are unsaved (dirty) project settings changes.
     */
    public boolean isProjectDirty() {
        return projectDirty;
    }

    @Override
    public void setVisible(boolean b) {
        boolean first = false;

        // Only a hidden-to-visible change while changes are shown counts as the first showing.
        // Visibility is checked before super.setVisible alters it.
        if (!isVisible() && b && (state == State.CHANGES || state == State.IMAGE_CHANGES)) {
            first = true;
        }

        super.setVisible(b);

        if (first) {
            TipOfTheDay.showSpeechBubble(window.mainSettingsPanel.getMakeAlbumAnchor(), new Hour(6), Msg.get("tip.updateChanges") + " ", 8);
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        Font f = UIManager.getFont("Label.font");
        if (f != null) {
            // Bold and three points smaller. If the look and feel defines no Label.font, the
            // inherited font is kept.
            setFont(f.deriveFont(Font.BOLD, f.getSize2D() - 3));
        }
    }

    /**
     * When true, applyState writes only the number, for example "5" instead of the full message.
     */
    private boolean compact;

    /**
     * Shows just a number instead of a text.
     */
    void setCompact(boolean compact) {
        // Refreshes only on an actual change, which re-renders the text.
        if (compact != this.compact) {
            this.compact = compact;
            refresh();
        }
    }

    /**
     * Paints an icon in the component's foreground color so it matches the text
     * in both light and dark themes.
     */
    private static class TintedIcon implements Icon {
        private final Icon icon;

        TintedIcon(Icon icon) {
            this.icon = icon;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Renders the wrapped icon offscreen at device scale, recolors it, and draws it back
            // with the scale undone, so it stays sharp on scaled displays.
            Graphics2D g2 = (Graphics2D) g.create();
            double sx = g2.getTransform().getScaleX();
            double sy = g2.getTransform().getScaleY();
            // Size in device pixels: a 14-pixel icon at scale 2 needs a 28 by 28 image.
            int w = (int) Math.ceil(icon.getIconWidth() * sx);
            int h = (int) Math.ceil(icon.getIconHeight() * sy);
            // At least 1 by 1, because BufferedImage rejects zero sizes.
            BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
            Graphics2D ig = img.createGraphics();
            ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ig.scale(sx, sy);
            icon.paintIcon(c, ig, 0, 0);
            // Identity transform so the fill covers the whole image in device pixels.
            ig.setTransform(new AffineTransform());
            // SrcIn keeps each pixel's alpha from the icon but takes the color from the fill,
            // producing a one-color silhouette in the component's foreground.
            ig.setComposite(AlphaComposite.SrcIn);
            ig.setColor(c.getForeground());
            ig.fillRect(0, 0, w, h);
            ig.dispose();
            g2.translate(x, y);
            // Undoes the device scale so each image pixel maps to one device pixel at the icon
            // position.
            g2.scale(1 / sx, 1 / sy);
            g2.drawImage(img, 0, 0, null);
            g2.dispose();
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

    /**
     * Colors for the image-changes and up-to-date states; the DARK_UI variants are chosen when
     * LaF.isDark() returns true.
     */
    private static final Color IMAGE_CHANGES_BG = new Color(0xFF, 0xF1, 0xE3);
    private static final Color IMAGE_CHANGES_BORDER = new Color(0xF5, 0xC7, 0x9A);
    private static final Color IMAGE_CHANGES_FG = new Color(0xB0, 0x60, 0x1A);
    private static final Color IMAGE_CHANGES_BG_DARK_UI = new Color(0x4E, 0x36, 0x1C);
    private static final Color IMAGE_CHANGES_BORDER_DARK_UI = new Color(0x78, 0x52, 0x28);
    private static final Color IMAGE_CHANGES_FG_DARK_UI = new Color(0xF5, 0xC7, 0x9A);
    private static final Color UP_TO_DATE_FG = new Color(0x63, 0x8C, 0x3A);
    private static final Color UP_TO_DATE_FG_DARK_UI = new Color(0xA0, 0xC8, 0x78);

    // a neutral border derived from the foreground, so it works in both light and dark themes
    private static Color neutralBorder() {
        // Label foreground at alpha 80 of 255; gray is used when the look and feel has no
        // Label.foreground.
        Color c = UIManager.getColor("Label.foreground");
        if (c == null) c = Color.gray;
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 80);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Only the two changes states get a pill; UP_TO_DATE and NONE paint just the button
        // content.
        if (state == State.CHANGES || state == State.IMAGE_CHANGES) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            boolean dark = LaF.isDark();
            float w = getWidth() - 1f;
            float h = getHeight() - 1f;
            // Inset by half a pixel and one pixel smaller, so the one-pixel outline falls inside
            // the bounds. An arc equal to the height gives fully rounded ends.
            RoundRectangle2D pill = new RoundRectangle2D.Float(0.5f, 0.5f, w, h, h, h);
            if (state == State.IMAGE_CHANGES) {
                g2.setColor(dark ? IMAGE_CHANGES_BG_DARK_UI : IMAGE_CHANGES_BG);
                // Only image changes get a filled background; plain changes get just the neutral
                // outline.
                g2.fill(pill);
                g2.setColor(dark ? IMAGE_CHANGES_BORDER_DARK_UI : IMAGE_CHANGES_BORDER);
            } else {
                g2.setColor(neutralBorder());
            }
            g2.draw(pill);
            g2.dispose();
        }
        // Text and icon are painted on top of the pill.
        super.paintComponent(g);
    }

    /**
     * Number of differing settings from the last full refresh, at least 1 when any differ; reset
     * to 0 at the start of each full refresh.
     */
    private int settingsChanges;
    /**
     * Names of counted edits, most recent last; removed from the end as edits are taken back.
     */
    private final List<String> editNames = new ArrayList<>();

    /**
     * Adjusts the edit count for one undo-stack event, using position to tell whether an undo or
     * redo moves toward or away from the state at the last make.
     */
    private void undoStackChanged(UndoHandler.Change change, String name) {
        if (!syncRoot()) {
            return;
        }
        switch (change) {
            case EDIT:
                // A new edit adds one change.
                edits++;
                position++;
                editNames.add(name);
                break;
            case DISCARD:
                // Removes the most recent counted edit; position drops as it does for an undo.
                edits = Math.max(0, edits - 1);
                if (!editNames.isEmpty()) editNames.remove(editNames.size() - 1);
                position--;
                break;
            case UNDO:
                // Undoing an edit made after the make takes a change back. At or before the make
                // point, undoing alters the made state, so it counts as a new change. For example,
                // edit, undo, undo gives edits 1, 0, 1 and position 1, 0, -1.
                if (position > 0) {
                    edits = Math.max(0, edits - 1);
                    if (!editNames.isEmpty()) editNames.remove(editNames.size() - 1);
                } else {
                    edits++;
                    editNames.add(name);
                }
                position--;
                break;
            case REDO:
                // Mirror of UNDO: a redo at or after the make point adds a change, while a redo
                // from below zero moves back toward the made state. Continuing the example, a redo
                // from -1 brings edits and position to 0.
                if (position >= 0) {
                    edits++;
                    editNames.add(name);
                } else {
                    edits = Math.max(0, edits - 1);
                    if (!editNames.isEmpty()) editNames.remove(editNames.size() - 1);
                }
                position++;
                break;
            default:
                break;
        }
        // countedRoot was set by the successful syncRoot above. The count is stored only when
        // positive, so a project at zero carries no key.
        AlbumObjectProperties props = countedRoot.getProperties();
        if (edits > 0) {
            props.put(EDITS_SINCE_MADE, edits);
        } else {
            props.remove(EDITS_SINCE_MADE);
        }
        // The saved value is what syncRoot reads back the next time it meets this root as a new
        // one.
        props.save(true);
        refresh();
    }

    /**
     * Binds the counters to the loaded root and returns false when no project is loaded. A new
     * root restores the stored count with position equal to it, so undos can take those edits
     * back. A changed lastMadeDate on the same root means the album was made again, so everything
     * restarts at zero and the stored key is removed.
     */
    private boolean syncRoot() {
        if (!window.albumExplorer.isProjectLoaded()) {
            countedRoot = null;
            return false;
        }
        AlbumObject root = window.getRoot();
        AlbumObjectProperties props = root.getProperties();
        long madeDate = props.get("lastMadeDate", 0L);
        if (root != countedRoot) {
            countedRoot = root;
            countedMadeDate = madeDate;
            edits = ((Number) props.get(EDITS_SINCE_MADE, 0)).intValue();
            position = edits;
            editNames.clear();
        } else if (madeDate != countedMadeDate) {
            countedMadeDate = madeDate;
            edits = 0;
            position = 0;
            editNames.clear();
            props.remove(EDITS_SINCE_MADE);
            props.save(true);
        }
        return true;
    }

    /**
     * Root seen by the last full refresh; lets a refresh during loading detect a project switch.
     */
    private AlbumObject stateRoot;
    private long changeVersion;
    // the last evaluated settings, edit count and root, used to detect changes between evaluations
    private ProjectSettings seenSettings;
    private int seenEdits;
    private AlbumObject seenRoot;

    /**
     * Re-evaluates the displayed state and the project's dirty flag.
     */
    void refresh() {
        if (window.isLoadingProject() || window.mainSettingsPanel.isLoadingSkin()) {
            // transient state during a settings load/apply - leave it, just notice a root change
            if (window.getRoot() != stateRoot) {
                // A different root means the shown counts belong to another project, so the button
                // is hidden until loading ends.
                applyState(State.NONE);
            }
            return;
        }
        stateRoot = window.getRoot();
        State newState = State.NONE;
        // Cleared before evaluation, so it stays 0 when no project or no stored settings exist.
        settingsChanges = 0;
        boolean imageChanges = false;
        if (syncRoot()) {
            AlbumObjectProperties props = window.getRoot().getProperties();
            ProjectSettings last = (ProjectSettings) props.get("projectSettings");
            // Without stored settings the state stays NONE, even if edits were counted.
            if (last != null) {
                if (!window.mainSettingsPanel.isLoadingSkin()) {
                    ProjectSettings current = new ProjectSettings(window.engine);
                    if (!current.unionEquals(last)) {
                        ProjectSettings.Differences diff = current.compareUnion(last);
                        // At least 1, so a detected difference never shows as zero. For example, 2
                        // main, 0 skin and 1 user difference give 3.
                        settingsChanges = Math.max(1, diff.main.size() + diff.skin.size() + diff.user.size());
                        // Image-related settings are compared on their own; a difference there
                        // selects IMAGE_CHANGES.
                        imageChanges = !current.imageRelated().unionEquals(last.imageRelated());
                    }
                    // Recorded even when the settings are equal, so the next refresh compares
                    // against this snapshot.
                    noteChange(current);
                }
                // Edits alone are enough to show changes.
                if (settingsChanges + edits > 0) {
                    newState = imageChanges ? State.IMAGE_CHANGES : State.CHANGES;
                } else {
                    long lastMade = ((Number) props.get("lastMadeDate", 0L)).longValue();
                    long lastPublished = ((Number) props.get("lastPublishedDate", 0L)).longValue();
                    // Up to date requires an album URL and a publish at or after the last make;
                    // for example, made at 1000 and published at 900 leaves NONE.
                    if (props.get("albumURL") != null && lastMade > 0 && lastPublished >= lastMade) {
                        newState = State.UP_TO_DATE;
                    }
                }
            }
        }
        applyState(newState);
        refreshProjectDirty();
    }

    /**
     * Bumps changeVersion only when the same root was seen before and its settings or edit count
     * differ from the previous snapshot. The first evaluation of a root only records the snapshot.
     */
    private void noteChange(ProjectSettings current) {
        AlbumObject root = window.getRoot();
        if (root == seenRoot && (!current.unionEquals(seenSettings) || edits != seenEdits)) {
            changeVersion++;
        }
        seenRoot = root;
        seenSettings = current;
        seenEdits = edits;
    }

    /**
     * Counter that is incremented whenever the evaluated settings or the edit count change
     * for the same project root.
     */
    long getChangeVersion() {
        return changeVersion;
    }

    /**
     * Renders the given state and notifies listeners. It runs even when the state is unchanged,
     * because counts and theme colors may still differ.
     */
    private void applyState(State newState) {
        State oldState = state;
        state = newState;
        boolean dark = LaF.isDark();
        switch (state) {
            case CHANGES, IMAGE_CHANGES -> {
                // Same minimum of 1 as getChangeCount; a count of one uses the singular message.
                int count = Math.max(1, settingsChanges + edits);
                setText(compact ? String.valueOf(count)
                        : count == 1 ? Msg.get("ui.oneChange") : Msg.get("ui.nChanges", count));
                if (state == State.IMAGE_CHANGES) {
                    setForeground(dark ? IMAGE_CHANGES_FG_DARK_UI : IMAGE_CHANGES_FG);
                    // render the image icon monochrome so it matches the foreground in both themes
                    setIcon(new TintedIcon(Icons.get("image-changes", 14)));
                    setToolTipText(Msg.get("ui.imageChangesToolTip"));
                } else {
                    setForeground(UIManager.getColor("Label.foreground"));
                    setIcon(null);
                    setToolTipText(Msg.get("ui.changesToolTip"));
                }
                // Hand cursor only where a click opens the dialog; UP_TO_DATE uses the default
                // cursor.
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                // Goes through the overridden setVisible, which may show the tip when the button
                // first appears.
                setVisible(true);
            }
            case UP_TO_DATE -> {
                setText(Msg.get("ui.upToDate"));
                setIcon(new TintedIcon(Icons.get("apply", 14)));
                setForeground(dark ? UP_TO_DATE_FG_DARK_UI : UP_TO_DATE_FG);
                setToolTipText(Msg.get("ui.upToDateToolTip"));
                setCursor(Cursor.getDefaultCursor());
                setVisible(true);
            }
            default -> {
                setVisible(false);
                setToolTipText(null);
            }
        }
        repaint();
        // STATE_PROPERTY fires only on a real state change. REFRESHED_PROPERTY has a null old
        // value, so it is delivered on every call.
        if (oldState != newState) {
            firePropertyChange(STATE_PROPERTY, oldState, newState);
        }
        firePropertyChange(REFRESHED_PROPERTY, null, System.nanoTime());
    }

    /**
     * Recomputes whether project settings differ from the clean ones. It stays false when no
     * project is loaded, a skin is loading, or the check throws. Only a change updates the macOS
     * modified marker and the title.
     */
    void refreshProjectDirty() {
        boolean dirty = false;
        try {
            if (window.albumExplorer.isProjectLoaded() && !window.mainSettingsPanel.isLoadingSkin()) {
                dirty = window.checkProjectSettings(window.getCleanProjectSettings());
            }
        } catch (Exception e) {
        }
        if (dirty != projectDirty) {
            projectDirty = dirty;
            JRootPane rp = window.getRootPane();
            if (rp != null && Platform.isMac()) {
                // marks the window as having unsaved changes on macOS
                rp.putClientProperty("Window.documentModified", dirty);
            }
            window.setTitle();
        }
    }

    /**
     * toString returns the label text, so converting the cell value to a string gives the setting
     * name.
     */
    private static class JPlainLabel extends JLabel {
        public JPlainLabel(String key) {
            super(key);
        }

        @Override
        public String toString() {
            return getText();
        }
    }

    /**
     * Table of differing settings with one row per key, in the order main, then user, then skin.
     * The columns are name, new value and old value.
     */
    private static class ChangeTableModel implements TableModel {
        private final ProjectSettings old;
        private final ProjectSettings current;

        /**
         * Differing keys per group, fixed at construction.
         */
        String[] main;
        String[] user;
        String[] skin;

        private final String[] colNames = new String[]{Msg.get("ui.name"), Msg.get("ui.new"), Msg.get("ui.old")};

        public ChangeTableModel(ProjectSettings old, ProjectSettings current, ProjectSettings.Differences diff) {
            this.old = old;
            this.current = current;
            main = diff.main.toArray(String[]::new);
            user = diff.user.toArray(String[]::new);
            skin = diff.skin.toArray(String[]::new);
        }

        @Override
        public int getRowCount() {
            return main.length + skin.length + user.length;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return colNames[columnIndex];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return JLabel.class;
            } else {
                return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex > 0;
        }

        @SuppressWarnings("IfCanBeSwitch")
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The row index maps into main, then user, then skin. With 2 main and 3 user keys, row
            // 4 is user[2] and row 5 is skin[0].
            if (rowIndex < main.length) {
                int i = rowIndex;
                if (columnIndex == 0) {
                    return new JPlainLabel(main[i]);
                } else if (columnIndex == 1) {
                    return current.main.get(main[i]);
                } else if (columnIndex == 2) {
                    return old.main.get(main[i]);
                }
            } else if (rowIndex < main.length + user.length) {
                int i = rowIndex - main.length;
                if (columnIndex == 0) {
                    JLabel lab = new JPlainLabel(user[i]);
                    // User variables and skin settings get their own name colors and tooltips;
                    // main settings keep the default look.
                    lab.setForeground(Color.green);
                    lab.setToolTipText(Msg.get("ui.userVariable"));
                    return lab;
                } else if (columnIndex == 1) {
                    return current.user.get(user[i]);
                } else if (columnIndex == 2) {
                    return old.user.get(user[i]);
                }
            } else {
                int i = rowIndex - main.length - user.length;
                if (columnIndex == 0) {
                    JLabel lab = new JPlainLabel(skin[i]);
                    lab.setForeground(new Color(0xe4, 0xb7, 0x69));
                    lab.setToolTipText(Msg.get("ui.skinSetting"));
                    return lab;
                } else if (columnIndex == 1) {
                    return current.skin.get(skin[i]);
                } else if (columnIndex == 2) {
                    return old.skin.get(skin[i]);
                }
            }
            // Reached for a column outside 0 to 2.
            throw new RuntimeException("Invalid row/column: " + rowIndex + ", " + columnIndex);
        }

        @Override
        @SuppressWarnings("NullableProblems")
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        }

        /**
         * No listeners are kept; the model never fires events.
         */
        @Override
        @SuppressWarnings("NullableProblems")
        public void addTableModelListener(TableModelListener l) {
        }

        @Override
        @SuppressWarnings("NullableProblems")
        public void removeTableModelListener(TableModelListener l) {
        }
    }
}
