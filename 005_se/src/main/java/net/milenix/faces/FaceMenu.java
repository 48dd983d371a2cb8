package net.milenix.faces;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * The face recognition menu: enablement, match level, minimum face size and deletion of the
 * project's face data. Used both as a menu-bar menu (built lazily so it always reflects the current
 * settings) and as a right-click popup with a link to the People dialog.
 */
public final class FaceMenu {

  /**
   * This class has only static methods and is never instantiated.
   */
  private FaceMenu() {
  }

  /**
   * Build the menu; its items are (re)created on every open, to reflect the current settings.
   */
  public static JMenu createMenu() {
    JMenu menu = new JMenu(Msg.get("faces.menu"));
    menu.setIcon(Icons.small("facetagging"));
    menu.addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        // Items are rebuilt on every open, so the radio states reflect settings changed elsewhere
        // since the last open.
        menu.removeAll();
        fill(menu.getPopupMenu(), menu);
      }

      @Override
      public void menuDeselected(MenuEvent e) {
      }

      @Override
      public void menuCanceled(MenuEvent e) {
      }
    });
    // Placeholder so the menu opens and fires its first menuSelected.
    menu.add(new JMenuItem());
    return menu;
  }

  /**
   * A popup with the same settings as the menu-bar entry plus a {@link PeopleDialog} link.
   *
   * @param invoker the component invoking the popup, also the People dialog's owner
   */
  public static JPopupMenu createPopup(Component invoker) {
    JPopupMenu popup = new JPopupMenu();
    fill(popup, invoker);
    popup.addSeparator();
    JMenuItem people = new JMenuItem(Msg.get("faces.people") + "...");
    people.addActionListener(e -> PeopleDialog.showPeople(invoker));
    popup.add(people);
    return popup;
  }

  /**
   * Shared content of the menu bar's popup and the right-click popup.
   *
   * @param dialogParent anchor for dialogs
   */
  private static void fill(JComponent menu, Component dialogParent) {
    FaceService service = FaceService.getInstance();
    AlbumObject root = service.getProjectRoot();
    // With no project, root is null. All items are disabled at the end, so no setter is reached
    // with a null root.
    boolean hasProject = root != null;

    // --- Enablement: default (follow preference) / on / off ---
    Boolean setting = FaceSettings.getEnabledSetting(root);
    boolean byDefault = Config.getConfig().isFaceAnalysis();
    ButtonGroup enabledGroup = new ButtonGroup();
    // A null setting means "follow the global preference". The label shows what that preference
    // currently is.
    JRadioButtonMenuItem asDefault = radio(Msg.get("faces.default", Msg.get(byDefault ? "faces.on" : "faces.off")), setting == null, enabledGroup, () -> FaceSettings.setEnabled(root, null));
    asDefault.setToolTipText(Msg.get("faces.defaultToolTip"));
    JRadioButtonMenuItem on = radio(Msg.get("faces.on"), Boolean.TRUE.equals(setting), enabledGroup, () -> FaceSettings.setEnabled(root, Boolean.TRUE));
    on.setToolTipText(Msg.get("faces.onToolTip"));
    JRadioButtonMenuItem off = radio(Msg.get("faces.off"), Boolean.FALSE.equals(setting), enabledGroup, () -> FaceSettings.setEnabled(root, Boolean.FALSE));
    off.setToolTipText(Msg.get("faces.offToolTip"));
    menu.add(asDefault);
    menu.add(on);
    menu.add(off);
    menu.add(new JPopupMenu.Separator());

    // --- Match level ---
    // Index aligned with FaceSettings.getMatchLevel (0 = low /
    // 1 = moderate / 2 = high / 3 = perfect).
    JMenu matchLevelMenu = new JMenu(Msg.get("prefs.faceMatchLevelLabel"));
    matchLevelMenu.setToolTipText(Msg.get("prefs.faceMatchLevelToolTip"));
    ButtonGroup matchLevelGroup = new ButtonGroup();
    String[] levels = {"prefs.faceMatchLow", "prefs.faceMatchModerate", "prefs.faceMatchHigh", "prefs.faceMatchPerfect"};
    int level = FaceSettings.getMatchLevel(root);
    for (int i = 0; i < levels.length; i++) {
      // The loop index is copied so the lambda can capture it. The stored level is this array
      // index, so the levels order must match FaceSettings.
      final int l = i;
      matchLevelMenu.add(radio(Msg.get(levels[i]), level == i, matchLevelGroup, () -> FaceSettings.setMatchLevel(root, l)));
    }
    menu.add(matchLevelMenu);

    // --- Minimum face size in percent; 0 means all sizes ---
    JMenu size = new JMenu(Msg.get("prefs.faceMinSizeLabel"));
    size.setToolTipText(Msg.get("prefs.faceMinSizeToolTip"));
    ButtonGroup sizeGroup = new ButtonGroup();
    int minSize = FaceSettings.getMinSize(root);
    for (int percent : FaceSettings.MIN_SIZES) {
      String text = percent == 0 ? Msg.get("faces.allSizes") : percent + "%";
      size.add(radio(text, minSize == percent, sizeGroup, () -> FaceSettings.setMinSize(root, percent)));
    }
    menu.add(size);

    menu.add(new JPopupMenu.Separator());
    JMenuItem delete = new JMenuItem(Msg.get("faces.deleteProjectData") + "...");
    delete.addActionListener(e -> deleteProjectData(dialogParent));
    menu.add(delete);

    // Meaningless without a project loaded.
    for (Component c : menu.getComponents()) {
      c.setEnabled(hasProject);
    }
  }

  private static JRadioButtonMenuItem radio(String text, boolean selected, ButtonGroup group, Runnable action) {
    JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, selected);
    group.add(item);
    item.addActionListener(e -> action.run());
    return item;
  }

  private static void deleteProjectData(Component parent) {
    // Without an invoker, or outside a window, the owner is null and the dialogs have no parent
    // window.
    Component owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
    int answer = JOptionPane.showConfirmDialog(owner, Msg.get("faces.deleteProjectDataConfirm"), Msg.get("faces.deleteProjectData"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    if (answer != JOptionPane.OK_OPTION) {
      return;
    }
    // The deletion may complete on another thread. The invokeLater executor runs the result
    // dialogs on the event dispatch thread.
    FaceService.getInstance().deleteProjectFaceData().whenCompleteAsync((count, ex) -> {
      if (ex != null) {
        JOptionPane.showMessageDialog(owner, ex.toString(), Msg.get("faces.deleteProjectData"), JOptionPane.ERROR_MESSAGE);
      } else {
        JOptionPane.showMessageDialog(owner, Msg.get("faces.projectDataDeleted", count), Msg.get("faces.deleteProjectData"), JOptionPane.INFORMATION_MESSAGE);
      }
    }, SwingUtilities::invokeLater);
  }
}
