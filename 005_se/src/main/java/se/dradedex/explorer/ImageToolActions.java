/*
 * Builds the Swing actions for the image-editing panel: one action per image filter plugin class
 * named by FilterPluginList, plus undo and redo over the panel's filter manager. init sorts the
 * tool actions into three public arrays using the fixed class-name sets. Each tool action creates
 * its filter by reflection through the MileNix class loader, once at construction to read its
 * name, icon, description and shortcut, and again on every invocation. Invoking a tool closes it
 * if it is already open and otherwise hands a new filter instance to the panel. setEnabled and
 * setUndoRedoEnabled keep the enabled state of all these actions in step with each other.
 */
package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.milenix.ActionTracker;
import se.dradedex.milenix.FilterPluginList;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Main;
import se.dradedex.milenix.Msg;
import se.dradedex.util.AliasAction;
import se.dradedex.util.Debug;
import se.dradedex.util.StringUtil;
import se.dradedex.util.annotations.Shortcut;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class ImageToolActions {

  private final JEditPanel context;
  public Action[] toolActions;
  /**
   * markupActions and effectActions start as empty arrays, but toolActions stays null until init
   * assigns it. The constructor calls init, so all three are set once construction returns.
   */
  public Action[] markupActions = new Action[0];
  public Action[] effectActions = new Action[0];
  /**
   * Plugin classes whose actions go into toolActions. Any other image filter that is not in
   * MARKUP_TOOLS goes into effectActions.
   */
  private static final Set<String> TOOLBAR_TOOLS = new HashSet<>(Arrays.asList(
      "net.milenix.filters.CroppingFilterPlugin",
      "net.milenix.filters.AdjustPlugin"));
  private static final Set<String> MARKUP_TOOLS = new HashSet<>(Arrays.asList(
      "net.milenix.filters.RegionPixelateFilterPlugin",
      "net.milenix.filters.TextFilterPlugin",
      "net.milenix.filters.ShapesPlugin"));
  /**
   * Actions for these classes get the JToolBarButton.showLabel property, so their buttons can show
   * text.
   */
  private static final Set<String> LABELED_TOOLS = new HashSet<>(Arrays.asList(
      "net.milenix.filters.AdjustPlugin"));

  public ImageToolActions(JEditPanel context) {
    this.context = context;
    init();
  }

  private void init() {
    Msg.maintainTranslated(this);

    List<String> filters = FilterPluginList.getInstance().getFilterClasses();
    List<Action> ta = new ArrayList<>();
    List<Action> ma = new ArrayList<>();
    List<Action> ea = new ArrayList<>();
    for (String filter : filters) {
      try {
        // Album effects are listed too; only image tools get an action here.
        if (!MileNixImageFilter.class.isAssignableFrom(Main.getMileNixClassLoader().loadClass(filter))) {
          continue;
        }
        Action a = new ActionTracker(new ImageToolAction(filter));
        if (LABELED_TOOLS.contains(filter)) {
          a.putValue("JToolBarButton.showLabel", Boolean.TRUE);
        }

        (TOOLBAR_TOOLS.contains(filter) ? ta : MARKUP_TOOLS.contains(filter) ? ma : ea).add(a);
      } catch (ReflectiveOperationException ex) {
        ex.printStackTrace(System.err);
      }
    }

    toolActions = ta.toArray(new Action[ta.size()]);
    markupActions = ma.toArray(new Action[ma.size()]);
    effectActions = ea.toArray(new Action[ea.size()]);
  }

  public void setEnabled(boolean enabled) {
    // Undo and redo are not switched directly, because they also depend on whether the filter
    // manager can currently undo or redo.
    setUndoRedoEnabled(enabled);
    for (Action a : toolActions) {
      a.setEnabled(enabled);
    }
    for (Action a : markupActions) {
      a.setEnabled(enabled);
    }
    for (Action a : effectActions) {
      a.setEnabled(enabled);
    }
  }

  @Text("edit.undo")
  @ToolTipText("edit.undoToolTip")
  @Shortcut("cmd Z")
  public Action undoAction = new AbstractAction(
      null,
      Icons.small("undo")) {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Runs nothing on an empty filter list. After the undo the filters are saved and the image
      // is refreshed before the undo and redo states are checked again. An IOException skips the
      // remaining steps and shows an error dialog.
      if (context.filterManager.hasFiltersInList()) {
        try {
          context.filterManager.undo();
          context.saveFilters();
          context.updateImage(false);
          setUndoRedoEnabled(true);
          context.requestFocusInWindow();
        } catch (IOException ex) {
          Debug.showErrorDialog(context, ex);
        }
      }
    }
  };
  @Text("edit.redo")
  @ToolTipText("edit.redoToolTip")
  @Shortcut("cmd shift Z")
  public Action redoAction = new AbstractAction(
      null,
      Icons.small("redo")) {

    @Override
    public void actionPerformed(ActionEvent e) {
      if (context.filterManager.hasFiltersInList()) {
        try {
          context.filterManager.redo();
          context.saveFilters();
          context.updateImage(false);
          setUndoRedoEnabled(true);
          context.requestFocusInWindow();
        } catch (IOException ex) {
          Debug.showErrorDialog(context, ex);
        }
      }
    }
  };

  /**
   * With isImage false both actions are disabled, whatever the filter manager reports.
   */
  void setUndoRedoEnabled(boolean isImage) {
    undoAction.setEnabled(isImage && context.filterManager.isUndoPossible());
    redoAction.setEnabled(isImage && context.filterManager.isRedoPossible());
  }

  /**
   * Unwraps any chain of AliasAction wrappers. Returns the filter class name for a tool action and
   * null for any other action, such as undo.
   */
  static String toolOf(Action a) {
    while (a instanceof AliasAction) {
      a = ((AliasAction) a).getAction();
    }
    return a instanceof ImageToolAction ? ((ImageToolAction) a).filterName : null;
  }

  private class ImageToolAction
      extends AbstractAction {

    private final String filterName;

    public ImageToolAction(String filterName)
        throws ReflectiveOperationException {
      this.filterName = filterName;

      MileNixImageFilter filter = getFilter();

      // Built from the filter's simple class name. It serves both as the action command and as the
      // key that Msg.getShortcut uses for the accelerator.
      String actionCommand = StringUtil.stripSuffix(filter.getClass().getSimpleName(), "Plugin");
      putValue(Action.ACTION_COMMAND_KEY, actionCommand);

      String shortcut = Msg.getShortcut(actionCommand);
      // A missing or empty shortcut leaves the action without an accelerator.
      if (shortcut != null && shortcut.length() > 0) {
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(shortcut));
      }

      putValue(Action.NAME, filter.getProperties().getShortName());
      putValue(Action.SMALL_ICON, filter.getProperties().getIcon());

      // The tooltip is set only for a non-empty description.
      if (filter.getProperties().getDescription() != null
          && !filter.getProperties().getDescription().isEmpty()) {
        putValue(Action.SHORT_DESCRIPTION, filter.getProperties().getDescription());
      }
    }

    private MileNixImageFilter getFilter()
        throws ReflectiveOperationException {
      ClassLoader cl = Main.getMileNixClassLoader();
      // Needs a public no-arg constructor and returns a fresh instance on each call, so each
      // opening of a tool starts from new filter state.
      return (MileNixImageFilter) cl.loadClass(filterName).getConstructor().newInstance();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The same action toggles the tool: a second press closes the tool that the first press
      // opened.
      if (context.isToolOpen(filterName)) {
        context.closeTool();
      } else {
        try {
          MileNixImageFilter filter = getFilter();
          // Outside edit mode the properties action runs first, and useFilter is deferred with
          // invokeLater so that it runs after the events queued by that switch. An IOException
          // inside the deferred call is only logged, because no dialog context is kept there.
          if (!context.context.isEditMode()) {
            context.context.propertiesAction.actionPerformed(null);

            SwingUtilities.invokeLater(() -> {
              try {
                context.useFilter(filter);
              } catch (IOException ex) {
                Logger.getLogger(ImageToolActions.class.getName()).log(Level.SEVERE, null, ex);
              }
            });
          } else {
            context.useFilter(filter);
          }
        } catch (IOException | ReflectiveOperationException ex) {
          Debug.showErrorDialog(context, ex);
        }
      }
    }
  }
}
