/*
 * Abstract panel whose children are MileNixObject thumbnails, laid out by a left-aligned
 * SmartFlowLayout. It looks up children by album object, by point or by selection, rescales the
 * thumbnails, and applies rating, flag and include edits to the whole selection. Those edits are
 * grouped into one named edit group and run through a monitored work queue. Keyboard navigation
 * builds a mouse press on the target object and feeds it to the subclass's
 * getMouseOnComponentAdapter, so keys and clicks share handleSelection. Selection logic is split
 * between press and release, and selectionModel keeps the shared anchor and focus state.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.milenix.undo.EditGroup;
import net.milenix.util.MonitoredWorkQueue;
import net.milenix.util.Operation;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumSynchronizer;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;

public abstract class MileNixObjectsPanel
    extends JPanel {

  final MileNixExplorer context;
  static final int SMALL_OBJECT_SIZE = 96;
  /**
   * Thumbnail size at scale 1; setIconScale multiplies it to get iconBounds.
   */
  static final Dimension THUMBNAIL_DIMENSION = new Dimension(160, 160);
  public ExplorerSelectionModel selectionModel = new ExplorerSelectionModel(this);
  /**
   * Stays null until setIconScale is first called.
   */
  protected Dimension iconBounds;
  SmartFlowLayout explorerThumbsLayout = new SmartFlowLayout();
  MileNixObject closestObject;

  public MileNixObjectsPanel(MileNixExplorer context) {
    this.context = context;
    explorerThumbsLayout.setAlignment(FlowLayout.LEFT);
  }

  public Config.LabelType getLabelType() {
    return Config.getConfig().getLabelType();
  }

  public Dimension getIconBounds() {
    return iconBounds;
  }

  /**
   * At scale 0.5 the bounds are 80x80 with gaps of 16 and 13. At scale 2 they are 320x320, and the
   * gaps are capped at 32 and 26. The whole tree is invalidated and validated before scrolling, so
   * the selected object's position already reflects the new layout.
   */
  public void setIconScale(double scale) {
    iconBounds = new Dimension((int) (THUMBNAIL_DIMENSION.width * scale), (int) (THUMBNAIL_DIMENSION.height * scale));
    explorerThumbsLayout.setHgap(Math.min(32, (int) (scale * 32)));
    explorerThumbsLayout.setVgap(Math.min(26, (int) (scale * 26)));
    invalidateTree(this);
    validate();
    List<MileNixObject> selected = selectionModel.getSelectedObjects();
    if (selected.size() > 0) {
      // Centres the view on the middle selected object, for example index 2 of 5. The rectangle is
      // placed around that object's top-left corner, not its centre.
      MileNixObject center = selected.get(selected.size() / 2);
      Rectangle visible = getVisibleRect();
      scrollRectToVisible(new Rectangle(
          center.getX() - visible.width / 2,
          center.getY() - visible.height / 2,
          visible.width,
          visible.height));
    }
  }

  public MileNixObject getMileNixObject(AlbumObject ao) {
    Component[] comps = getComponents();
    for (Component element : comps) {
      MileNixObject jao = (MileNixObject) element;
      // Matches with equals, whereas indexOf(AlbumObject) compares references. Every child must be
      // a MileNixObject or the cast fails.
      if (jao.ao.equals(ao)) {
        return jao;
      }
    }
    return null;
  }

  /**
   * Compares by reference and returns -1 when the component is not a child.
   */
  public int indexOf(MileNixObject jao) {
    int count = getComponentCount();
    for (int i = 0; i < count; i++) {
      if (jao == getComponents()[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Compares album objects by reference, unlike getMileNixObject, which uses equals.
   */
  public int indexOf(AlbumObject ao) {
    int count = getComponentCount();
    for (int i = 0; i < count; i++) {
      if (ao == ((MileNixObject) getComponents()[i]).ao) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Every child must be a MileNixObject, or the cast fails when the stream is consumed.
   */
  public Stream<MileNixObject> objects() {
    return Stream.of(getComponents()).map(e -> (MileNixObject) e);
  }

  public List<AlbumObject> listSelectedAlbumObjects() {
    // The result follows component order, not the order of selection.
    return objects().filter(jao -> jao.isSelected()).map(jao -> jao.ao).collect(Collectors.toList());
  }

  public AlbumObject[] getSelectedAlbumObjects() {
    List<AlbumObject> selected = listSelectedAlbumObjects();
    return selected.toArray(new AlbumObject[selected.size()]);
  }

  /**
   * Find the nearest object to the given point.
   */
  MileNixObject getNearestObject(Point p) {
    Component nearestComp = null;
    Rectangle smallest = null;
    Component[] comps = getComponents();
    for (Component comp : comps) {
      // Invisible children are skipped, so a panel with no visible children returns null.
      if (comp.isVisible()) {
        Rectangle bounds = comp.getBounds();
        if (bounds.contains(p)) {
          // This is the one!
          return (MileNixObject) comp;
        }

        // getBounds returns a new Rectangle, so growing it to include p changes no child. The
        // child whose grown box has the smallest area wins. For a 100x100 child at (0,0) and a
        // point at (150,50), the box grows to 150x100, an area of 15000. When areas tie, the
        // earlier child is kept.
        bounds.add(p);
        if (smallest == null || (bounds.width * bounds.height < smallest.width * smallest.height)) {
          smallest = bounds;
          nearestComp = comp;
        }
      }
    }
    return (MileNixObject) nearestComp;
  }

  protected void forSelected(String editName, Operation<MileNixObject> op) {
    // All edits made by the queued tasks fall under one group named editName, which is closed only
    // after awaitCompletion returns. An exception from any stage, including the wait, is shown in
    // a friendly error dialog.
    try (EditGroup group = new EditGroup(editName)) {
      MonitoredWorkQueue queue = new MonitoredWorkQueue<>(context, editName);
      for (MileNixObject jao : selectionModel.getSelectedObjects()) {
        queue.submit(() -> {
          op.accept(jao);
        });
      }
      queue.awaitCompletion();
    } catch (Exception ex) {
      Debug.showFriendlyErrorDialog(this, ex);
    }
  }

  public void setRating(int rating) {
    forSelected(Msg.get("ui.ratingToolTip", rating), jao -> jao.ao.setRating(rating));
  }

  public void setFlag(Flag flag) {
    forSelected(Msg.get("edit.flag", flag), jao -> jao.ao.setFlag(flag));
  }

  public void toggleIncluded() {
    // The new state is the opposite of the first selected object's state, and every selected
    // object gets it. An empty selection makes get(0) throw before anything is queued. Excluding
    // also passes each album object to AlbumSynchronizer.delete before the object is marked.
    final boolean include = !selectionModel.getSelectedObjects().get(0).isIncluded();
    AlbumSynchronizer sync = new AlbumSynchronizer(context.parent.engine);
    forSelected(Msg.get("edit.exclude"), jao -> {
      if (!include) {
        sync.delete(jao.ao);
      }

      jao.setIncluded(include);
    });
  }

  protected void go(ExplorerSelectionModel.Direction dir, ActionEvent e) {
    MileNixObject focused = selectionModel.getFocusedObject();
    // Does nothing when no object has focus or the panel is empty.
    if (focused != null && getComponentCount() > 0) {
      MileNixObject jao = selectionModel.getNeighbourObject(focused, dir);
      if (jao != null) {
        // The synthetic press carries the key event's modifiers, so Shift with an arrow key
        // reaches handleSelection as a range selection.
        MouseEvent me = new MouseEvent(
            jao,
            MouseEvent.NOBUTTON,
            e.getWhen(), e.getModifiers(),
            0, 0,
            1,
            false);
        scrollRectToVisible(jao.getBounds());
        getMouseOnComponentAdapter().mousePressed(me);
      }
    }
  }

  private void go(int i, ActionEvent e) {
    // Out-of-range indexes are ignored, so End on an empty panel, which passes -1, does nothing.
    if (i >= 0 && i < getComponentCount()) {
      MileNixObject jao = (MileNixObject) getComponent(i);
      if (jao != null) {
        MouseEvent me = new MouseEvent(
            jao,
            MouseEvent.NOBUTTON,
            e.getWhen(), e.getModifiers(),
            0, 0,
            1,
            false);
        scrollRectToVisible(jao.getBounds());
        getMouseOnComponentAdapter().mousePressed(me);
      }
    }
  }

  public void configureKeys(JScrollPane explorerScrollPane) {
    // The action map entries below replace the scroll pane's own actions for these names, so
    // scrolling keys move between objects instead. Under the standard Swing look and feels, the
    // plain arrow keys are already bound to the same unitScroll names.
    InputMap im = explorerScrollPane.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    // Arrow and page scroll
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK),
        "unitScrollUp");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK),
        "unitScrollDown");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK),
        "unitScrollLeft");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK),
        "unitScrollRight");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
        "home");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
        "end");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
        "pageUp");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
        "pageDown");

    ActionMap am = explorerScrollPane.getActionMap();
    am.put("unitScrollUp", new LambdaAction<>(ae -> go(ExplorerSelectionModel.Direction.NORTH, ae)));
    am.put("unitScrollDown", new LambdaAction<>(ae -> go(ExplorerSelectionModel.Direction.SOUTH, ae)));
    am.put("unitScrollLeft", new LambdaAction<>(ae -> go(ExplorerSelectionModel.Direction.PREVIOUS, ae)));
    am.put("unitScrollRight", new LambdaAction<>(ae -> go(ExplorerSelectionModel.Direction.NEXT, ae)));
    am.put("home", new LambdaAction<>(ae -> go(0, ae)));
    am.put("end", new LambdaAction<>(ae -> go(getComponentCount() - 1, ae)));
    am.put("pageUp", new LambdaAction<>(ae -> go(ExplorerSelectionModel.Direction.PAGE_UP, ae)));
    am.put("pageDown", new LambdaAction<>(ae -> go(ExplorerSelectionModel.Direction.PAGE_DOWN, ae)));

    // Ratings and flags
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.SHIFT_DOWN_MASK),
        "unrated");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.SHIFT_DOWN_MASK),
        "1rated");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK),
        "2rated");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK),
        "3rated");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.SHIFT_DOWN_MASK),
        "4rated");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, InputEvent.SHIFT_DOWN_MASK),
        "5rated");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, InputEvent.SHIFT_DOWN_MASK),
        "select");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.SHIFT_DOWN_MASK),
        "second");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_8, InputEvent.SHIFT_DOWN_MASK),
        "approved");
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.SHIFT_DOWN_MASK),
        "review");

    // Rating and flag keys are ignored while a text component has focus, so typing Shift with a
    // digit in a field inside the scroll pane does not change ratings.
    am.put("unrated", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setRating(0);
      }
    }));
    am.put("1rated", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setRating(1);
      }
    }));
    am.put("2rated", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setRating(2);
      }
    }));
    am.put("3rated", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setRating(3);
      }
    }));
    am.put("4rated", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setRating(4);
      }
    }));
    am.put("5rated", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setRating(5);
      }
    }));
    am.put("select", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setFlag(Flag.Select);
      }
    }));
    am.put("second", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setFlag(Flag.Second);
      }
    }));
    am.put("approved", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setFlag(Flag.Approved);
      }
    }));
    am.put("review", new LambdaAction<>(() -> {
      if (!isEditingText()) {
        setFlag(Flag.Review);
      }
    }));
  }

  private static boolean isEditingText() {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() instanceof JTextComponent;
  }

  /**
   * Child containers are handled by the recursive call, which also invalidates the child container
   * itself. The tree lock is held for the whole walk.
   */
  private static void invalidateTree(Container container) {
    synchronized (container.getTreeLock()) {
      Component[] children = container.getComponents();
      for (Component child : children) {
        if (child instanceof Container) {
          invalidateTree((Container) child);
        } else if (child.isValid()) {
          child.invalidate();
        }
      }
      if (container.isValid()) {
        container.invalidate();
      }
    }
  }

  /**
   * Subclasses supply the listener that both mouse clicks and keyboard navigation go through.
   */
  protected abstract MouseAdapter getMouseOnComponentAdapter();

  public List<MileNixObject> getVisibleObjects() {
    // Keeps only the objects that are at least partly scrolled into view.
    return objects().filter(jao -> !jao.getVisibleRect().isEmpty()).collect(Collectors.toList());
  }

  protected void handleSelection(MouseEvent e) {
    // Figure out selection based on keyboard too...
    final MileNixObject jao = (MileNixObject) e.getComponent();
    // Remember whether the object was selected before this press
    selectionModel.wasAlreadySelected = jao.isSelected();

    if (e.isShiftDown()) {
      // Multiselect
      int clickedIndex = selectionModel.indexOf(jao);
      // lastClickedIndex is not updated on a Shift press, so repeated Shift-clicks all extend from
      // the same anchor.
      selectionModel.selectRange(selectionModel.lastClickedIndex, clickedIndex);
    } else if ((!MileNixExplorer.isPortableControlDown(e)
        || SwingUtilities.isRightMouseButton(e))
        && !jao.isSelected()) {
      // A plain or right-button press on an already selected object keeps the current selection,
      // so dragging or opening a popup keeps the whole group. A Ctrl left press is resolved on
      // release instead.
      selectionModel.selectSingle(jao);
    }

    // Focus moves only when this press newly selects the object.
    if (!selectionModel.wasAlreadySelected && jao.isSelected()) {
      selectionModel.setFocusedObject(jao);
    }
    if (!e.isShiftDown()) {
      selectionModel.lastClickedIndex = selectionModel.indexOf(jao);
    }
  }

  protected void handleSelectionMouseReleased(MouseEvent e) {
    // A right-button release passes the outer test but changes nothing, since only the left button
    // is handled inside.
    if (SwingUtilities.isLeftMouseButton(e)
        || SwingUtilities.isRightMouseButton(e)) {
      final MileNixObject jao = (MileNixObject) e.getComponent();

      if (SwingUtilities.isLeftMouseButton(e)) {
        // Left mouse button
        if (MileNixExplorer.isPortableControlDown(e)) {
          // Toggle selected
          jao.setSelected(!jao.isSelected());
        } else if (!e.isShiftDown()) {
          // Single select
          selectionModel.selectSingle(jao);
        }
      }
    }
  }
}
