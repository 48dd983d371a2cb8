package se.dradedex.explorer;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.datatransfer.ClipboardOwner;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import se.dradedex.component.DotIcon;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JRoundedToggleButtonGroup;
import se.dradedex.component.ToggleAction;
import se.dradedex.component.search.UITarget;
import se.dradedex.component.tags.JTagPicker;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObject.Ordering;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Config.FieldType;
import se.dradedex.milenix.Config.LabelType;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Explorer panel with its popup menus, ordering and label type actions, and the status bar text.
 * Several methods dereference explorer, editor and currentFolder without checking, so those must
 * be set before such calls.
 */
public class MileNixExplorer extends JPanel implements PropertyChangeListener, ClipboardOwner {

    public final MileNixFrame parent;

    AlbumObject currentFolder;

    Consumer<JMenu> contextMenuListener;

    private static final LabelType[] SHOWN_LABEL_TYPES = {
            LabelType.details,
            LabelType.fileName,
            LabelType.title,
            LabelType.caption,
            LabelType.keywords,
            LabelType.tags,
            LabelType.people
    };

    final ShowComboBox showComboBox;

    @ToolTipText("ui.configure")
    final JPlainButton configureLabelTypeButton;

    @Text("ui.labelType")
    private final JLabel showLabel;
    private final JPanel showPanel;
    private final JPanel showComboRow;
    private JPanel showButtonRow;
    private JComponent showButtons;
    public final JTagPicker tagPicker;
    public JExplorerPanel explorer;
    public JEditPanel editor;

    JPopupMenu componentPopup;

    public final JMenu skinContextMenu;

    @Text("edit.rotateLeftToolTip")
    @ToolTipText("edit.rotateLeftToolTip")
    @Icon("16x16/rotate-left.svg")
    public Action rotateLeftAction;

    @Text("edit.rotateRightToolTip")
    @ToolTipText("edit.rotateRightToolTip")
    @Icon("16x16/rotate-right.svg")
    public Action rotateRightAction;

    @Text("edit.flipCameraToolTip")
    @ToolTipText("edit.flipCameraToolTip")
    @Icon("16x16/camera-flip.svg")
    public Action flipAction;

    @Text("ui.details")
    @ToolTipText("ui.doubleClickToEdit")
    public ToggleAction detailsLabelTypeAction;

    @Text("ui.caption")
    public ToggleAction captionLabelTypeAction;

    @Text("edit.titleLabel")
    public ToggleAction titleLabelTypeAction;

    @Text("ui.fileName")
    public ToggleAction fileNameLabelTypeAction;

    @Text("edit.keywords")
    public ToggleAction keywordsLabelTypeAction;

    @Text("edit.tags")
    @ToolTipText("ui.tagsLabelTypeToolTip")
    public ToggleAction tagsLabelTypeAction;

    @Text("edit.people")
    @ToolTipText("ui.peopleLabelTypeToolTip")
    public ToggleAction peopleLabelTypeAction;

    @Text("edit.include")
    public Action includeSelectedAction;

    @Text("ui.nameOrdering")
    public ToggleAction orderByNameAction;

    @Text("ui.dateOrdering")
    public ToggleAction orderByLastModifiedDateAction;

    @Text("edit.creationDateOrdering")
    public ToggleAction orderByCreationDateAction;

    @Text("edit.addedDateOrdering")
    public ToggleAction orderByAddedDateAction;

    @Text("edit.cameraDateOrdering")
    public ToggleAction orderByCameraDateAction;

    @Text("edit.ratingOrdering")
    public ToggleAction orderByRatingAction;

    @Text("edit.titleLabel")
    public ToggleAction orderByTitleAction;

    @Text("ui.caption")
    public ToggleAction orderByCommentAction;

    @Text("info.category")
    public ToggleAction orderByCategoryAction;

    @Text("info.type")
    public ToggleAction orderByExtensionAction;

    @Text("edit.customOrdering")
    public ToggleAction customOrderingAction;

    @Text("edit.milenixOrdering")
    public ToggleAction useMileNixOrderingAction;

    @Text("edit.reverseOrdering")
    public ToggleAction reverseOrderingAction;

    @Text("edit.foldersFirst")
    public ToggleAction foldersFirstAction;

    @Text("ui.nameOrdering")
    public ToggleAction orderFoldersByNameAction;

    @Text("ui.dateOrdering")
    public ToggleAction orderFoldersByLastModifiedDateAction;

    @Text("edit.creationDateOrdering")
    public ToggleAction orderFoldersByCreationDateAction;

    @Text("edit.addedDateOrdering")
    public ToggleAction orderFoldersByAddedDateAction;

    @Text("edit.reverseOrdering")
    public ToggleAction reverseFolderOrderingAction;

    @Text("edit.exclude")
    @ToolTipText("edit.excludeToolTip")
    @Icon("16x16/exclude.svg")
    public Action excludeSelectedAction;

    /**
     * Inserts the skin menu at popup index 7 with its separator at 8, or takes both out when the
     * listener is cleared. The insert and remove positions must stay in step with the popup's
     * fixed items.
     */
    public void onContextMenu(Consumer<JMenu> listener) {
        if (listener != null) {
            skinContextMenu.setText(parent.engine.getSkin());
            componentPopup.add(skinContextMenu, 7);
            componentPopup.add(new JSeparator(), 8);
        } else {
            // Only remove when a listener was set before, since otherwise the skin menu and
            // separator were never inserted.
            if (contextMenuListener != null) {
                // Remove the skin menu and its separator
                componentPopup.remove(7);
                // After the first removal the separator has shifted down to index 7, so index 7 is
                // removed again.
                componentPopup.remove(7);
            }
        }
        contextMenuListener = listener;
    }

    /**
     * Walks up the parent chain from comp and returns the first MileNixObject found, or null when
     * neither comp nor any ancestor is one.
     */
    private MileNixObject getMileNixObjectParent(Component comp) {
        while (comp != null) {
            if (comp instanceof MileNixObject) {
                return (MileNixObject) comp;
            }
            comp = comp.getParent();
        }
        return null;
    }

    void setTopBarActionsEnabled(boolean enabled) {
        rotateLeftAction.setEnabled(enabled);
        rotateRightAction.setEnabled(enabled);
        flipAction.setEnabled(enabled);
        includeSelectedAction.setEnabled(enabled);
        excludeSelectedAction.setEnabled(enabled);
    }

    public void updateStatusBar() {
        updateStatusBar(explorer.selectionModel);
    }

    void updateStatusBar(ExplorerSelectionModel selectionModel) {
        // In edit mode with an object loaded, the editor writes its own status text.
        if (editor != null && isEditMode() && editor.getAO() != null) {
            editor.updateStatusBar();
        } else {
            int total = explorer.getComponentCount();
            int excluded = 0;
            int visible = 0;
            for (Component cc : explorer.getComponents()) {
                // Every child of the explorer is assumed to be a MileNixObject; any other component
                // type would throw ClassCastException here.
                MileNixObject jao = (MileNixObject) cc;
                if (!jao.ao.isIncluded()) {
                    excluded++;
                }
                // Visibility is counted independently of inclusion, so an excluded item that is
                // visible also adds to visible.
                if (jao.isVisible()) {
                    visible++;
                }
            }
            // total now counts only the included items. For example, 10 items with 3 excluded
            // gives 7.
            total -= excluded;
            int selected = selectionModel.getSelectedObjects().size();
            // The excluded count is shown only when nothing is selected.
            if (selected == 0) {
                String s = visible + " " + Msg.get("ui.objects");
                if (excluded > 0) {
                    s += " (" + excluded + " " + Msg.get("ui.excluded") + ")";
                }
                parent.statusBar.setText(s);
            } else {
                parent.statusBar.setText(selected + " " + Msg.get("ui.objectsSelected"));
            }
            // Show a background hint over an empty grid when active filters
            // hide every item; clear it once anything is visible again.
            if (visible == 0 && total > 0) {
                explorer.setBackgroundText(Msg.get("ui.noMatchingItems"));
            } else {
                explorer.setBackgroundText(null);
            }
        }
    }

    private List<MileNixObject> getSelectMileNixObjects() {
        // In edit mode the result is a new one-element list wrapping the editor's object in a
        // fresh MileNixObject on each call.
        if (isExplorerMode()) {
            return explorer.selectionModel.getSelectedObjects();
        } else {
            List<MileNixObject> list = new ArrayList<>();
            list.add(new MileNixObject(editor.ao, explorer));
            return list;
        }
    }

    @Override
    public JPopupMenu getComponentPopupMenu() {
        return componentPopup;
    }

    void updateOrderingMenus() {
        // With no current folder the menus keep their previous state.
        if (currentFolder != null) {
            switch (currentFolder.getOrdering()) {
                case name -> orderByNameAction.setSelected(true);
                case date -> orderByLastModifiedDateAction.setSelected(true);
                case creationDate -> orderByCreationDateAction.setSelected(true);
                case cameraDate -> orderByCameraDateAction.setSelected(true);
                case addedDate -> orderByAddedDateAction.setSelected(true);
                case rating -> orderByRatingAction.setSelected(true);
                case title -> orderByTitleAction.setSelected(true);
                case comment -> orderByCommentAction.setSelected(true);
                case category -> orderByCategoryAction.setSelected(true);
                case extension -> orderByExtensionAction.setSelected(true);
                case custom -> customOrderingAction.setSelected(true);
                case milenix -> useMileNixOrderingAction.setSelected(true);
            }
            reverseOrderingAction.setSelected(currentFolder.isReverseOrdering());
            foldersFirstAction.setSelected(currentFolder.isFoldersFirst());
            // Only four folder orderings have menu items. For any other value, no folder ordering
            // item is selected here.
            switch (currentFolder.getFolderOrdering()) {
                case name -> orderFoldersByNameAction.setSelected(true);
                case date -> orderFoldersByLastModifiedDateAction.setSelected(true);
                case creationDate -> orderFoldersByCreationDateAction.setSelected(true);
                case addedDate -> orderFoldersByAddedDateAction.setSelected(true);
            }
            reverseFolderOrderingAction.setSelected(currentFolder.isReverseFolderOrdering());
        }
    }

    /**
     * Custom and mileNix orderings disable the reverse and folders-first options. The folder
     * ordering items also need folders-first to be selected.
     */
    void handleDisablingOfOrderingMenus() {
        boolean b = !customOrderingAction.isSelected() && !useMileNixOrderingAction.isSelected();
        reverseOrderingAction.setEnabled(b);
        foldersFirstAction.setEnabled(b);
        boolean foldersFirst = foldersFirstAction.isSelected();
        orderFoldersByNameAction.setEnabled(b && foldersFirst);
        orderFoldersByLastModifiedDateAction.setEnabled(b && foldersFirst);
        orderFoldersByCreationDateAction.setEnabled(b && foldersFirst);
        orderFoldersByAddedDateAction.setEnabled(b && foldersFirst);
        reverseFolderOrderingAction.setEnabled(b && foldersFirst);
    }

    /**
     * If saving the ordering fails, the error is shown, but the folder is still invalidated and
     * redrawn, so the view shows whatever ordering the folder now reports. currentFolder must be
     * non-null.
     */
    private void setOrdering(Ordering ordering) {
        try {
            currentFolder.setOrdering(ordering);
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
        currentFolder.invalidate();
        viewFolder(currentFolder);
        refreshCurrentNode();
    }

    /**
     * Same flow as setOrdering, applied to the folder ordering.
     */
    private void setFolderOrdering(Ordering folderOrdering) {
        try {
            currentFolder.setFolderOrdering(folderOrdering);
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
        currentFolder.invalidate();
        viewFolder(currentFolder);
        refreshCurrentNode();
    }

    // One radio menu item per label type, wired to the label type toggle
    // actions and showing the label type's colour dot. Kept in sync with the
    // label type setting via a Config.labelType listener.
    public List<JMenuItem> createLabelTypeItems() {
        List<JMenuItem> items = new ArrayList<>();
        ButtonGroup bg = new ButtonGroup();
        JRadioButtonMenuItem item;

        item = detailsLabelTypeAction.createJRadioButtonMenuItem();
        item.setIcon(labelTypeIcon(LabelType.details)); bg.add(item); items.add(item);
        item = fileNameLabelTypeAction.createJRadioButtonMenuItem();
        item.setIcon(labelTypeIcon(LabelType.fileName)); bg.add(item); items.add(item);
        item = titleLabelTypeAction.createJRadioButtonMenuItem();
        item.setIcon(labelTypeIcon(LabelType.title)); bg.add(item); items.add(item);
        item = captionLabelTypeAction.createJRadioButtonMenuItem();
        item.setIcon(labelTypeIcon(LabelType.caption)); bg.add(item); items.add(item);
        item = keywordsLabelTypeAction.createJRadioButtonMenuItem();
        item.setIcon(labelTypeIcon(LabelType.keywords)); bg.add(item); items.add(item);
        item = tagsLabelTypeAction.createJRadioButtonMenuItem();
        item.setIcon(labelTypeIcon(LabelType.tags)); bg.add(item); items.add(item);
        item = peopleLabelTypeAction.createJRadioButtonMenuItem();
        item.setIcon(labelTypeIcon(LabelType.people)); bg.add(item); items.add(item);

        // Selects the item matching the current setting before the items are returned. Each call
        // registers another labelType listener on Config.
        labelTypeChanged();
        Config.getConfig().addPropertyChangeListener("labelType", evt -> labelTypeChanged());
        return items;
    }
    private Iterable<JMenuItem> createFlagItems() {
        List<JMenuItem> list = new ArrayList<>();

        ButtonGroup bg = new ButtonGroup();
        for (Flag f : Flag.values()) {
            // One radio item per Flag. The enum name is stored as the action command so that
            // valueOf recovers the flag when the item is clicked.
            JRadioButtonMenuItem mi = new JRadioButtonMenuItem(f.getSelectedIcon());
            mi.setToolTipText(f.toString());
            mi.setName(f.name());
            mi.setActionCommand(f.name());
            mi.addActionListener((ae) -> {
                Flag flag = Flag.valueOf(ae.getActionCommand());
                explorer.setFlag(flag);
            });
            list.add(mi);
            bg.add(mi);
        }
        return list;
    }
    private Iterable<JMenuItem> createRatingItems() {
        List<JMenuItem> list = new ArrayList<>();

        ButtonGroup bg = new ButtonGroup();
        // Six items, for ratings 0 to 5 inclusive. The action command holds the digit that
        // parseInt reads back.
        for (int i = 0; i <= 5; i++) {
            JRadioButtonMenuItem mi = new JRadioButtonMenuItem(Icons.get("star-gray-" + i));
            mi.setToolTipText(Msg.get("ui.ratingToolTip", i));
            mi.setActionCommand(Integer.toString(i));
            mi.addActionListener((ae) -> {
                int rating = Integer.parseInt(ae.getActionCommand());
                explorer.setRating(rating);
            });
            list.add(mi);
            bg.add(mi);
        }
        return list;
    }

    // The fields configured for the details label view, in list order, read
    // from the preferences window's list.
    Set<FieldType> getFieldTypes() {
        // LinkedHashSet keeps the list order and drops duplicate entries.
        Set<FieldType> types = new LinkedHashSet<>();
        ListModel<FieldType> model = parent.preferencesWindow.detailsViewFields.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            types.add(model.getElementAt(i));
        }
        return types;
    }

    private void labelTypeChanged() {
        switch (explorer.getLabelType()) {
            case details -> {
                detailsLabelTypeAction.setSelected(true);
                // For the details type, the tag picker is shown only when keywords is one of the
                // configured detail fields.
                tagPicker.setVisible(getFieldTypes().contains(FieldType.keywords));
            }
            case title -> {
                titleLabelTypeAction.setSelected(true);
                tagPicker.setVisible(false);
            }
            case caption -> {
                captionLabelTypeAction.setSelected(true);
                tagPicker.setVisible(false);
            }
            case fileName -> {
                fileNameLabelTypeAction.setSelected(true);
                tagPicker.setVisible(false);
            }
            case keywords -> {
                keywordsLabelTypeAction.setSelected(true);
                tagPicker.setVisible(true);
            }
            case tags -> {
                tagsLabelTypeAction.setSelected(true);
                tagPicker.setVisible(false);
            }
            case people -> {
                peopleLabelTypeAction.setSelected(true);
                tagPicker.setVisible(false);
            }
        }
        // Keep the combo box in sync with the label type and resize it to
        // fit the newly selected value.
        LabelType lt = explorer.getLabelType();
        // The guard stops a redundant setSelectedItem, which would fire the combo box's action
        // listener again.
        if (showComboBox.getSelectedItem() != lt) {
            showComboBox.setSelectedItem(lt);
        }
        showComboBox.remeasure();
        // The detailed-view-fields configurator only applies to the details
        // label type.
        configureLabelTypeButton.setEnabled(lt == LabelType.details);
        showComboBox.setToolTipText(labelTypeToolTip(lt));
    }

    // Tooltip explaining the tags and people label types; null for the others.
    private String labelTypeToolTip(LabelType lt) {
        return switch (lt) {
            case tags -> Msg.get("ui.tagsLabelTypeToolTip");
            case people -> Msg.get("ui.peopleLabelTypeToolTip");
            default -> null;
        };
    }

    // Colour of a label type's dot, or null when it has no distinct colour.
    private static Color labelTypeColor(LabelType lt) {
        return switch (lt) {
            case title -> {
                // Falls back to plain blue when the look and feel defines no link.foreground.
                Color link = UIManager.getColor("link.foreground");
                yield link != null ? link : Color.blue;
            }
            case keywords -> KeywordsEditor.keywordsColor;
            case tags, people -> TagsEditor.tagsColor;
            default -> null;
        };
    }

    // Small coloured dot for a label type, used by the menu items and the
    // combo box renderer.
    private static javax.swing.Icon labelTypeIcon(LabelType lt) {
        // The colour comes from a lambda, so labelTypeColor is evaluated again each time the icon
        // asks for it rather than being fixed when the icon is created.
        return new DotIcon(12, 8, () -> labelTypeColor(lt));
    }

    private void initShowPanel() {
        showComboBox.setFocusable(false);
        // Lets every label type show in the popup without scrolling.
        showComboBox.setMaximumRowCount(SHOWN_LABEL_TYPES.length);
        showComboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof LabelType lt) {
                    // Index -1 is the closed combo box's own display cell, which gets no dot and
                    // no tooltip.
                    setIcon(index >= 0 ? labelTypeIcon(lt) : null); // dot in the expanded list only
                    // The combo box foreground is set to the highlight text colour, so unselected
                    // popup rows are switched back to the normal popup colours to stay readable.
                    if (index >= 0 && !isSelected) {
                        setForeground(UIManager.getColor("ComboBox.foreground"));
                        setBackground(UIManager.getColor("ComboBox.popupBackground"));
                    }
                    setIconTextGap(6);
                    list.setToolTipText(index >= 0 ? labelTypeToolTip(lt) : null);
                }
                return this;
            }
        });
        // Transparent, borderless pill-shaped combo box using the highlight
        // text colour.
        Map<String, Object> style = new HashMap<>();
        // FlatLaf client style. An arc much larger than the height gives fully rounded ends.
        style.put("arc", 999);
        style.put("borderWidth", 0);
        style.put("focusWidth", 0);
        style.put("innerFocusWidth", 0);
        style.put("padding", new Insets(0, 8, 0, 2));
        style.put("buttonStyle", "none");
        // Zero alpha makes the field and arrow button backgrounds fully transparent.
        Color clear = new Color(0, 0, 0, 0);
        style.put("background", clear);
        style.put("buttonBackground", clear);
        style.put("buttonArrowColor", MileNixColor.textHighlightText);
        style.put("buttonHoverArrowColor", MileNixColor.textHighlightText);
        style.put("buttonPressedArrowColor", MileNixColor.textHighlightText);
        style.put("popupBackground", UIManager.getColor("ComboBox.popupBackground"));
        showComboBox.putClientProperty("FlatLaf.style", style);
        showComboBox.setForeground(MileNixColor.textHighlightText);
        // Deferred so that remeasuring happens after the current event has finished, once the
        // language change has been applied.
        Config.getConfig().addPropertyChangeListener("language", evt -> SwingUtilities.invokeLater(showComboBox::remeasure));
        // Only write the setting when the selection actually changed.
        showComboBox.addActionListener(e -> {
            Object lt = showComboBox.getSelectedItem();
            // Writing the same value again would be redundant, because labelTypeChanged already
            // mirrors the setting into the combo box.
            if (lt instanceof LabelType && lt != Config.getConfig().getLabelType()) {
                Config.getConfig().setLabelType((LabelType) lt);
            }
        });
        // Open the preferences at the detailed-view fields list.
        configureLabelTypeButton.addActionListener(e -> new UITarget(parent.preferencesWindow.detailsViewFields).open(0));

        showLabel.setLabelFor(showComboBox);
        showComboRow.setOpaque(false);
        showComboRow.add(showLabel);
        showComboRow.add(Box.createHorizontalStrut(2));
        showComboRow.add(showComboBox);
        showComboRow.add(Box.createHorizontalStrut(4));

        JRoundedToggleButtonGroup buttons = new JRoundedToggleButtonGroup(
                detailsLabelTypeAction, fileNameLabelTypeAction, titleLabelTypeAction,
                captionLabelTypeAction, keywordsLabelTypeAction, tagsLabelTypeAction, peopleLabelTypeAction);
        showButtonRow = new JPanel(new FlowLayout(FlowLayout.TRAILING, 2, 0));
        showButtonRow.setOpaque(false);
        showButtonRow.add(buttons);
        showButtons = buttons;
        showButtonRow.add(Box.createHorizontalStrut(4));
        showPanel.setOpaque(false);

        // Runs once now and again after each language change, so the panel layout matches the
        // current text.
        Config.getConfig().addPropertyChangeListener("language", evt -> SwingUtilities.invokeLater(this::updateShowPanel));
        updateShowPanel();
        // Brings the toggle actions, combo box and tag picker in line with the current label type
        // at startup.
        labelTypeChanged();
    }

}
