package se.dradedex.milenix;

import com.formdev.flatlaf.FlatLaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import se.dradedex.component.AnimatedIcon;
import se.dradedex.component.FlatToolBarCombo;
import se.dradedex.component.Hour;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.JPopupButton;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.MarginIcon;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.util.AliasAction;
import se.dradedex.util.IO;
import se.dradedex.util.LaF;
import se.dradedex.util.LambdaAction;

/**
 * Workflow bar in the explorer's top panel: change status, make, preview, upload and share buttons, with the
 * next step to take highlighted.
 */
@SuppressWarnings("serial")
class JWorkflowBar extends JPanel {

  private static final boolean DARK_UI = LaF.isDark();

  // Fill and text color of the button highlighted as the next step (see setPrimary())
  private static final Color PRIMARY_BG = DARK_UI ? new Color(0x58, 0x80, 0x30) : new Color(0xac, 0xd4, 0x74);
  private static final Color PRIMARY_FG = DARK_UI ? Color.WHITE : new Color(0x1c, 0x2c, 0x0a);

  /** Uniform toolbar-row height so every widget in the bar lines up. */
  static final int BUTTON_HEIGHT = JToolBarButton.TOP_BAR_HEIGHT;

  /**
   * Maximum width of the skin and style combo boxes. When the selected name is wider, the tooltip shows it
   * in full.
   */
  private static final int SKIN_STYLE_MAX_WIDTH = 240;

  private static final String TIP = "JWorkflowBar.tip";

  private final MileNixFrame frame;
  private final JMainSettingsPanel msp;

  // Holds the skin and style combo boxes and the settings button
  private final JPanel stylePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0)) {
    // Keeps the skin and style combos and the settings button from being squeezed when the bar
    // runs out of room.
    @Override
    public Dimension getMinimumSize() {
      // Never shrink below the preferred size
      return getPreferredSize();
    }
  };

  private final JMenuButton publishedButton;

  // Fixed icon of the share button
  private static final Icon SHARE_ICON = Icons.toolbar("btn-share");

  private final JMenuButton makeButton;
  private final JMenuButton uploadButton;

  private PropertyChangeListener rootPropsListener;
  // Root that rootPropsListener is currently registered on
  private AlbumObject rootPropsRoot;

  private static final String ANIMATED = "workInProgress";
  private static final String DIMMED_WHILE_BUSY = "dimmedWhileBusy";
  private static final String TOOL_TIP_SUPPLIER = "toolTipSupplier";

  JWorkflowBar(MileNixFrame frame) {
    super(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    stylePanel.setOpaque(false);
    stylePanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
    this.frame = frame;
    msp = frame.mainSettingsPanel;
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

    // Pricing link first
    pricingHolder.setOpaque(false);
    pricingHolder.add(frame.toolBars.pricingLink);
    add(pricingHolder);

    // Skin and style combo boxes, flat-toolbar styled and sized to their selected item
    for (JComboBox<?> c: java.util.List.of(msp.skin, msp.style)) {
      FlatToolBarCombo.style(c);
      c.putClientProperty(TIP, Msg.get(c == msp.skin ? "ui.skin" : "ui.style"));
      fitToSelected(c);
      // Only the SELECTED half of a selection change refits, which avoids measuring twice per
      // change.
      c.addItemListener(e -> { if (e.getStateChange() == ItemEvent.SELECTED) fitToSelected(c); });
      // A replaced model brings a new selected item, so the box is refitted.
      c.addPropertyChangeListener("model", e -> fitToSelected(c));
    }
    withIcon(msp.skin, Icons.toolbar("skin-outline"));
    stylePanel.add(msp.skin);
    stylePanel.add(msp.style);
    stylePanel.add(Box.createHorizontalStrut(12));

    // Settings button without text, with the settings and skin info items in its menu
    @SuppressWarnings("serial")
    JMenuButton settingsButton = new JMenuButton(frame.actions.toolBarSettingsAction) {
      // The action's name is never shown; the button is icon only.
      @Override public void setText(String text) { super.setText(""); }
    };
    settingsButton.getMenu().add(new JMenuItem(new AliasAction(frame.actions.settingsAction,
                                                               Msg.get("ui.settings") + "...", Icons.small("btn-settings"))));
    settingsButton.getMenu().add(new JMenuItem(new AliasAction(frame.actions.skinInfoAction,
                                                               Msg.get("skinInfo.title") + "...", Icons.small("information"))));
    toolBarStyle(settingsButton);
    // Takes the preview button's margin so the settings button matches it before its height is
    // fitted.
    settingsButton.setMargin(msp.previewButton.getMargin());
    fitHeight(settingsButton, 0);
    stylePanel.add(settingsButton);

    JPanel flow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    flow.setOpaque(false);
    flow.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
    flow.add(frame.changeStatus);
    flow.add(Box.createHorizontalStrut(4));

    makeButton = createMenuButton(msp.makeAlbumButton, t -> compactLevel >= 2 ? Msg.get("ui.makeShort") : t,
                                  () -> makeAnim.isRunning() || makeAnim.isWaiting(),
                                  b -> frame.progressManager.showTasksPanelBelow(b));
    makeButton.putClientProperty(TOOL_TIP_SUPPLIER, (Supplier<String>)
                                  () -> Msg.get(albumMade ? "ui.updateAlbumToolTip" : "ui.makeAlbumIntroToolTip"));
    // Re-applied once the supplier is set, so that a null tooltip becomes "" and the button stays
    // registered for tooltips; the supplier then gives the text on each hover.
    makeButton.setToolTipText(makeButton.getToolTipText());
    msp.setMakeAlbumAnchor(makeButton);
    flow.add(makeButton);

    JButton previewButton = msp.previewButton;
    toolBarStyle(previewButton);
    fitHeight(previewButton, 1);  // content nudged up slightly
    previewButton.addPropertyChangeListener("enabled", e -> showPreviewTipIfDue());  // show it when it's ready to be used
    new InstantPreview(frame, previewButton);
    if (previewButton instanceof JMenuButton) {
      JPhoneMenu phoneMenu = new JPhoneMenu(Msg.get("ui.phonePreview"), frame, frame::getPreviewURL);
      Action phoneAction = frame.actions.phonePreviewerAction;
      phoneMenu.setEnabled(phoneAction.isEnabled());
      phoneAction.addPropertyChangeListener(e -> phoneMenu.setEnabled(phoneAction.isEnabled()));
      JPopupMenu menu = ((JMenuButton) previewButton).getMenu();
      // The plain "open in the default browser" action first, above the Preview flavors
      menu.insert(new JMenuItem(new AliasAction(frame.actions.viewAlbumAction,
                                                Msg.get("ui.openInBrowser"), Icons.small("open-in-browser"))), 0);
      menu.insert(phoneMenu, 1);

      // Reveal the album's index file in the file manager, or its folder if the file doesn't exist yet;
      // enabled along with the view album action
      Action showFilesAction = new AbstractAction(Msg.get("edit.showInFilesystem"),
                                                  Icons.small("folder")) {
        public void actionPerformed(ActionEvent e) {
          File index = frame.getIndexFile();
          // The index file doesn't exist before the first make, so its folder is shown instead.
          MyDesktop.getDesktop().browseFileDirectory(index.exists() ? index : index.getParentFile());
        }
      };
      Action viewAction = frame.actions.viewAlbumAction;
      showFilesAction.setEnabled(viewAction.isEnabled());
      viewAction.addPropertyChangeListener(e -> showFilesAction.setEnabled(viewAction.isEnabled()));
      menu.insert(new JMenuItem(showFilesAction), 2);
      menu.insert(new JPopupMenu.Separator(), 3);
    }
    flow.add(previewButton);

    // A subtle ">" between Preview and Upload
    flow.add(new Chevron());

    uploadButton = createMenuButton(msp.publishButton, t -> compactLevel >= 4 ? "" : t,
                                    () -> uploadAnim.isRunning() || uploadAnim.isWaiting(),
                                    b -> frame.progressManager.showTasksPanelBelow(b));
    // Upload tooltip is supplied dynamically
    uploadButton.putClientProperty(TOOL_TIP_SUPPLIER, (Supplier<String>) msp::getUploadToolTip);
    // Keep the make and upload icons animating while those tasks run
    new Timer(400, e -> updateWorkInProgress()).start();
    flow.add(uploadButton);

    // Share button: fixed icon, no text, menu rebuilt on each opening
    publishedButton = new JMenuButton(frame.actions.viewRemoteAlbumAction) {
        @Override public void setText(String text) { super.setText(""); }
        // Whatever icon the action sets, the share button keeps its fixed icon.
        @Override public void setIcon(Icon icon) { super.setIcon(SHARE_ICON); }
        @Override protected void onShowMenu() { rebuildShareMenu(); }
      };
    toolBarStyle(publishedButton);
    // Same height as the other bar widgets (see JWorkflowBar.BUTTON_HEIGHT)
    fitHeight(publishedButton, 0);
    flow.add(publishedButton);
    add(flow);

    frame.changeStatus.addPropertyChangeListener(JChangeStatus.STATE_PROPERTY, e -> updateHighlight());
    frame.changeStatus.addPropertyChangeListener(JChangeStatus.REFRESHED_PROPERTY, e -> updateHighlight());
    // Deferred so the refresh runs after the current event has been handled.
    frame.addPropertyChangeListener("projectLoaded", e ->
      SwingUtilities.invokeLater(() -> {
          frame.changeStatus.refresh();
          updateHighlight();
        }));
    // Repaint the root pane when the window is activated
    frame.addWindowListener(new WindowAdapter() {
      @Override public void windowActivated(WindowEvent e) { frame.getRootPane().repaint(); }
    });
    // Album viewed: clear the fresh state, and after previewing a fresh make suggest uploading
    frame.addPropertyChangeListener("albumViewed", e -> {
        boolean previewed = "preview".equals(e.getNewValue());
        // Read before the fresh flag is cleared below; the upload tip depends on the state before
        // this view.
        boolean wasFresh = previewed ? freshMake : freshUpload;
        if (previewed)
          freshMake = false;  // the made album has been previewed
        else
          freshUpload = false;  // the uploaded album has been viewed
        updateHighlight();
        // First preview after a fresh make is past, so upload now reads as the next step
        if (previewed && wasFresh && isPrimary(uploadButton))
          TipOfTheDay.showSpeechBubble(uploadButton, new Hour(6), Msg.get("tip.upload"), 8);
      });

    // Follow property changes of the new root (such as its made and published dates) and refresh
    frame.addPropertyChangeListener("rootFolder", e -> {
        AlbumObject root = frame.getRoot();
        // Stop following the previous root
        if (rootPropsRoot != null && rootPropsListener != null)
          rootPropsRoot.getProperties().removePropertyChangeListener(rootPropsListener);
        rootPropsRoot = root;
        // Property changes may arrive off the event thread; refresh and highlight are moved onto
        // it.
        rootPropsListener = ev -> SwingUtilities.invokeLater(() -> {
            frame.changeStatus.refresh();
            updateHighlight();
          });
        // There is no root when no project is open; only the deferred refresh below then runs.
        if (root != null)
          root.getProperties().addPropertyChangeListener(rootPropsListener);
        SwingUtilities.invokeLater(() -> {
            frame.changeStatus.refresh();
            updateHighlight();
          });
      });

    updateHighlight();
  }

  /** Create a toolbar menu button mirroring a settings panel popup button: its menu, text (through
   *  {@code textFilter}), icon, tooltip and enabled state. While {@code busy} holds, clicking calls
   *  {@code onBusy} instead of the source's action. */
  private static JMenuButton createMenuButton(JPopupButton source, UnaryOperator<String> textFilter,
                                              BooleanSupplier busy, Consumer<JMenuButton> onBusy) {
    @SuppressWarnings("serial")
    JMenuButton b = new JMenuButton() {
        {
          // Clicking while busy shows the tasks panel instead of starting another run; the source
          // action runs only when it is enabled.
          defaultAction = new LambdaAction<>(e -> {
              if (busy.getAsBoolean()) {
                onBusy.accept(this);
                return;
              }
              Action a = source.getAction();
              if (a != null && a.isEnabled())
                a.actionPerformed(e);
            });
        }
        @Override public String getToolTipText(MouseEvent e) {
          Object s = getClientProperty(TOOL_TIP_SUPPLIER);
          // The supplier is asked on every hover, so the tooltip follows state such as whether the
          // album has been made.
          return s instanceof Supplier<?> s2 ? (String) s2.get() : super.getToolTipText(e);
        }
        @Override public void setToolTipText(String text) {
          // Client property "toolTipSupplier" supersedes normal setting of ToolTipText property
          super.setToolTipText(text == null && getClientProperty(TOOL_TIP_SUPPLIER) != null ? "" : text);
        }
      };
    b.setMenu(source.getPopup());
    // The filter lets the compact level shorten or blank the text the source provides.
    b.setText(textFilter.apply(source.getText()));
    b.putClientProperty("textFilter", textFilter);
    b.putClientProperty("source", source);
    b.setIcon(source.getIcon());
    b.setToolTipText(source.getToolTipText());
    b.setEnabled(source.isEnabled());
    source.addPropertyChangeListener(e -> {
        switch (e.getPropertyName()) {
          case "text" -> b.setText(textFilter.apply(source.getText()));
          // An icon change from the source is ignored while the animation is showing; showWork()
          // restores the source icon afterwards.
          case "icon" -> {if (b.getClientProperty(ANIMATED) == null) b.setIcon(source.getIcon());} // Don't replace the animation
          case "ToolTipText" -> b.setToolTipText(source.getToolTipText());
          // While dimmed for a running make, the source becoming enabled doesn't re-enable the
          // button; dimWhileBusy() restores it when work ends.
          case "enabled" -> b.setEnabled(source.isEnabled() && b.getClientProperty(DIMMED_WHILE_BUSY) == null);
        }
      });
    toolBarStyle(b);
    b.setMargin(new Insets(3, 6, 4, 6));  // generous padding for the primary action buttons
    fitHeight(b, 1);
    return b;
  }

  private final AnimatedIcon makeAnim = animation("btn-make", 4);
  private final AnimatedIcon uploadAnim = animation("btn-upload", 3);

  private static AnimatedIcon animation(String name, int frames) {
    Icon[] icons = new Icon[frames];
    for (int i = 0; i < frames; i++)
      icons[i] = new MarginIcon(2, Icons.get(name + "-" + (i + 1), 20));
    // Frames are loaded as name-1 to name-N at size 20 and stepped every 280 ms.
    return new AnimatedIcon(280, icons);
  }

  /** Animate the make and upload buttons while such tasks run for the current project, and show the waiting
   *  state while they are only queued (or an upload is still preparing). Called periodically by a timer
   *  (see constructor). */
  private void updateWorkInProgress() {
    AlbumProject ap = frame.getCurrentProject();
    JMultiMaker mm = frame.multiMaker;
    boolean making = false, makeQueued = false, uploading = false, uploadQueued = false;
    if (ap != null && mm != null) {
      making = mm.maker.getTasks(ap).anyMatch(t -> t.isRunning());
      // Only counted as queued when nothing is running, so a running task always shows the
      // animation rather than the waiting state.
      makeQueued = !making && mm.maker.getQueuedTasks(ap).findAny().isPresent();
      // A preparing upload counts as queued, not as running
      uploading = mm.uploader.getTasks(ap).anyMatch(t -> t.isRunning() && !t.isPreparing());
      uploadQueued = !uploading && (mm.uploader.getQueuedTasks(ap).findAny().isPresent() ||
                                    mm.uploader.getTasks(ap).anyMatch(t -> t.isPreparing()));
    }
    showWork(makeButton, makeAnim, making, makeQueued);
    showWork(uploadButton, uploadAnim, uploading, uploadQueued);
    // Make is disabled while making is running or queued
    dimWhileBusy(makeButton, making || makeQueued);
  }

  /** Show work in progress on a toolbar button: the animation while a task is running, the waiting state
   *  while one is only queued, and the source's icon otherwise */
  private static void showWork(JMenuButton b, AnimatedIcon anim, boolean running, boolean queued) {
    if (running) {
      // The timer calls this every 400 ms. Starting only when not already running keeps the
      // animation from restarting each tick.
      if (!anim.isRunning()) {
        b.putClientProperty(ANIMATED, true);
        b.setIcon(anim);
        b.setDisabledIcon(anim);  // animate while disabled too
        anim.start(b);
      }
    } else if (queued) {
      // Start waiting only once
      if (!anim.isWaiting()) {
        b.putClientProperty(ANIMATED, true);
        b.setIcon(anim);
        b.setDisabledIcon(anim);
        anim.showWaiting(b);
      }
    } else if (b.getClientProperty(ANIMATED) != null) {
      anim.stop();
      b.putClientProperty(ANIMATED, null);
      // The "icon" listener skipped updates while ANIMATED was set, so the source's current icon
      // is fetched here.
      b.setIcon(((JPopupButton) b.getClientProperty("source")).getIcon());
      b.setDisabledIcon(null);  // derive the disabled icon from the icon again
    }
  }

  /** Disable a menu button while busy, and follow the source's enabled state again when no longer busy. */
  private static void dimWhileBusy(JMenuButton b, boolean busy) {
    // Acts only when the busy state flips, so the 400 ms timer doesn't reset the enabled state on
    // every tick.
    if ((b.getClientProperty(DIMMED_WHILE_BUSY) != null) != busy) {
      b.putClientProperty(DIMMED_WHILE_BUSY, busy ? true : null);
      JPopupButton source = (JPopupButton) b.getClientProperty("source");
      b.setEnabled(source.isEnabled() && !busy);
    }
  }

  /** Give the button the uniform bar height with margins centering its content (raise moves it up
   *  slightly), re-applied whenever the content changes size. */
  static void fitHeight(AbstractButton b, int raise) {
    Runnable fit = () -> {
      Insets m = b.getMargin();
      // Current margins are subtracted so that running this again for the same content gives the
      // same margins.
      int content = b.getPreferredSize().height - m.top - m.bottom;
      // Example with a bar height of 28 and 20 px of content: extra is 8, and with raise 1 the top
      // is (8 - 1) / 2 = 3 and the bottom is 5. Content taller than the bar gets zero vertical
      // margins.
      int extra = Math.max(0, BUTTON_HEIGHT - content);
      int top = Math.max(0, (extra - raise) / 2);
      if (top != m.top || extra - top != m.bottom)
        b.setMargin(new Insets(top, m.left, extra - top, m.right));
    };
    fit.run();
    b.addPropertyChangeListener(ev -> {
        switch (ev.getPropertyName()) {
          case "text", "icon", "font" -> fit.run();
        }
      });
  }

  private static final boolean FLAT = UIManager.getLookAndFeel() instanceof FlatLaf;

  /**
   * How much to shrink the bar: 0 = full labels everywhere; 1 = no preview label; 2 = short make label;
   * 3 = pricing link hidden; 4 = no upload label; 5 = compact change status.
   */
  private int compactLevel;
  /** Deepest compact level. */
  private static final int MAX_COMPACT_LEVEL = 5;
  /** Set while updateCompact() runs, so that updateHighlight() doesn't schedule another run */
  private boolean computingCompact;

  /** Flat toolbar button styling with rounded corners; outside FlatLaf the hover effect is driven by hand. */
  private static void toolBarStyle(AbstractButton b) {
    b.putClientProperty("JButton.buttonType", "toolBarButton");
    b.putClientProperty("FlatLaf.style", "arc: 12");
    b.setFocusable(false);
    if (!FLAT) {
      b.setBorderPainted(false);
      b.setContentAreaFilled(false);
      b.setRolloverEnabled(true);
      b.addMouseListener(new MouseAdapter() {
          @Override public void mouseEntered(MouseEvent e) {
            b.setBorderPainted(true);
            // A highlighted button carries its own fill, so the standard content area isn't
            // painted over it on hover.
            b.setContentAreaFilled(b.getClientProperty("JToolBarButton.fill") == null);
          }
          @Override public void mouseExited(MouseEvent e) {
            b.setBorderPainted(false);
            b.setContentAreaFilled(false);
          }
        });
    }
  }

  /** Show an icon on the combo box's closed face */
  private static void withIcon(JComboBox<?> c, Icon icon) {
    @SuppressWarnings("unchecked")
    JComboBox<Object> combo = (JComboBox<Object>) c;
    @SuppressWarnings("unchecked")
    ListCellRenderer<Object> renderer = (ListCellRenderer<Object>) combo.getRenderer();
    combo.setRenderer((list, value, index, isSelected, cellHasFocus) -> {
            Component comp = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (comp instanceof JLabel label) {
              // Index -1 is the combo's closed face.
              label.setIcon(index == -1 ? icon : null);  // only the closed face carries the mark, not the list
              label.setIconTextGap(6);
            }
            return comp;
          });
    fitToSelected(c);
  }

  /**
   * Size the combo box to fit its currently selected item, capped at {@link #SKIN_STYLE_MAX_WIDTH}; when
   * capped, the tooltip shows the full name.
   */
  private static void fitToSelected(JComboBox<?> c) {
    Object selected = c.getSelectedItem();
    // Cleared first so that getPreferredSize() comes from the UI again and not from the size fixed
    // on a previous call.
    c.setPreferredSize(null);  // measure without a previously set size
    int height = c.getPreferredSize().height;
    // Measure the selected item's width via the prototype display value
    @SuppressWarnings("unchecked") JComboBox<Object> combo = (JComboBox<Object>) c;
    // Measured with the selected item as prototype so the width fits that item alone and not the
    // widest item in the list; the prototype is cleared right after.
    combo.setPrototypeDisplayValue(selected);
    int width = c.getUI().getPreferredSize(c).width;
    combo.setPrototypeDisplayValue(null);
    String tip = (String) c.getClientProperty(TIP);
    // The tooltip is decided on the uncapped width, so the full name appears only when the cap
    // below cuts it off.
    c.setToolTipText(width > SKIN_STYLE_MAX_WIDTH ? tip + ": " + selected : tip);
    width = Math.min(width, SKIN_STYLE_MAX_WIDTH);
    c.setPreferredSize(new Dimension(width, height));
    // Correct for any difference between the set and the reported preferred size
    Dimension got = c.getPreferredSize();
    // Setting the size a UI reports can differ from the size that was set. This corrects by that
    // difference, assuming it stays constant: set 200x24 and get back 204x26, then 196x22 is set
    // so the box reports 200x24.
    c.setPreferredSize(new Dimension(2 * width - got.width, 2 * height - got.height));
    c.revalidate();
    c.repaint();
  }

  /** A subtle grey ">" between workflow buttons. */
  private static class Chevron extends JComponent {
    @Override public Dimension getPreferredSize() { return new Dimension(12, 24); }

    @Override protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      Color faint = UIManager.getColor("Label.disabledForeground");
      g2.setColor(faint != null ? faint : Color.GRAY);
      g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      float cx = getWidth() / 2f, cy = getHeight() / 2f;
      Path2D.Float p = new Path2D.Float();
      p.moveTo(cx - 2f, cy - 4.5f);
      p.lineTo(cx + 2.5f, cy);
      p.lineTo(cx - 2f, cy + 4.5f);
      g2.draw(p);
      g2.dispose();
    }
  }

  private final JPanel pricingHolder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
  private ComponentListener parentResizeListener;

  /** Whether the album has been made; selects the make button's tooltip */
  private boolean albumMade;

  @Override public void addNotify() {
    super.addNotify();
    Container parent = topBar();
    // addNotify() can run again when the bar is re-added; the listener is only ever added once.
    if (parent != null && parentResizeListener == null) {
      parentResizeListener = new ComponentAdapter() {
        @Override public void componentResized(ComponentEvent e) { updateCompact(); }
      };
      parent.addComponentListener(parentResizeListener);
    }
  }

  /** The skin and style panel, for placement elsewhere */
  JComponent getStylePanel() { return stylePanel; }

  private Container topBar() {
    return frame.albumExplorer.topPanel;
  }

  /** Progressively shrink the bar's labels (see compactLevel) until the top panel fits its width. */
  private void updateCompact() {
    // Does nothing until both buttons exist.
    if (makeButton == null || uploadButton == null) return;
    Container parent = topBar();
    if (parent == null) return;
    // Width of the top panel's other visible components
    int others = 0;
    for (Component c: parent.getComponents())
      if (c != this && !SwingUtilities.isDescendingFrom(this, c) && c.isVisible())
        others += c.getPreferredSize().width;
    int oldLevel = compactLevel;
    // Reset in finally so that an exception while applying a level can't leave updateHighlight()
    // unable to schedule updateCompact().
    computingCompact = true;
    try {
      // Shorten step by step until it fits
      for (compactLevel = 0; compactLevel <= MAX_COMPACT_LEVEL; compactLevel++) {
        applyCompactLevel();
        // Before the top panel has been laid out its width is 0, so no level fits and the deepest
        // one is applied until the next resize recomputes it.
        if (getPreferredSize().width + others <= parent.getWidth())
          break;
      }
      compactLevel = Math.min(compactLevel, MAX_COMPACT_LEVEL);
      applyCompactLevel();
    } finally {
      computingCompact = false;
    }
    if (compactLevel != oldLevel) {
      revalidate();
    }
  }

  /** Apply the labels and change status state (see updateCompact()) for the current compactLevel */
  private void applyCompactLevel() {
    updatePreviewText();
    // The pricing link is hidden from level 3 on.
    pricingHolder.setVisible(compactLevel < 3);
    updateMakeText();
    updateText(uploadButton, Msg.get("ui.upload"), compactLevel >= 4);
    frame.changeStatus.setCompact(compactLevel >= 5);
  }

  /** Show the preview label only at compact level 0 (through the "previewLabel" client property) and
   *  refresh the preview button's text */
  private void updatePreviewText() {
    JButton b = msp.previewButton;
    // Set before the text so that the label follows the new level.
    b.putClientProperty("previewLabel", compactLevel < 1);
    Object name = b.getAction() != null ? b.getAction().getValue(Action.NAME) : null;
    b.setText(name != null ? name.toString() : Msg.get("ui.preview"));
  }

  /** The make label shortens at level 2 */
  private void updateMakeText() {
    updateText(makeButton, Msg.get("ui.makeAlbum"), compactLevel >= 2);
  }

  /** Set whether the album has been made and update the label accordingly */
  void setAlbumMade(boolean made) {
    if (made != albumMade) {
      albumMade = made;
      updateMakeText();
      // The make label's width may change with its text, so the compact level is recomputed.
      updateCompact();
    }
  }

  /** Refresh a menu button's text from its source through its text filter; when shortened, the tooltip
   *  shows the full name */
  private static void updateText(JMenuButton b, String fullName, boolean shortened) {
    if (b == null) return;
    JPopupButton source = (JPopupButton) b.getClientProperty("source");
    @SuppressWarnings("unchecked") UnaryOperator<String> filter = (UnaryOperator<String>) b.getClientProperty("textFilter");
    b.setText(filter.apply(source.getText()));
    // A shortened label gets the full name as its tooltip; otherwise the source's tooltip applies.
    b.setToolTipText(shortened ? fullName : source.getToolTipText());
  }

  /** Rebuild the share button's menu on each opening, for the root folder's album URL. */
  private void rebuildShareMenu() {
    JPopupMenu menu = publishedButton.getMenu();
    menu.removeAll();
    MileNixExplorer ax = frame.albumExplorer;
    AlbumObject root = ax.getRootFolder();
    // Without an album URL the copy item does nothing, the phone item is disabled and the share
    // panel keeps its previous information.
    String albumURL = root != null ? (String) root.getProperties().get("albumURL") : null;
    if (albumURL != null) {
      String title = (String) root.getProperties().get("title");
      if (title == null) title = root.getName();
      ax.sharePanel.updateAlbumInformation(albumURL, title, root.getThumbnailPath());
    }
    menu.add(new AliasAction(frame.actions.viewRemoteAlbumAction,
                             Msg.get("ui.openInBrowser"), Icons.small("open-in-browser")));
    menu.add(withIcon(new LambdaAction(Msg.get("ui.copyLink"), e -> {
          if (albumURL != null) {
            // The clipboard gets the encoded URL, while the status bar shows it as stored.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(IO.urlEncode(albumURL)), null);
            frame.statusBar.setText(Msg.get("ui.linkCopied") + ": " + albumURL);
          }
        }), Icons.small("copy")));
    // View the album URL on a phone
    JPhoneMenu phoneViewer = new JPhoneMenu(Msg.get("ui.viewOnPhone"), frame, () -> {
          try {
            return new URL(IO.urlEncode(albumURL));
          } catch (MalformedURLException ex) {
            throw new RuntimeException(ex);
          }
        });
    phoneViewer.setEnabled(albumURL != null);
    menu.add(phoneViewer);
    menu.addSeparator();
    menu.add(new AliasAction(ax.sharePanel.emailAction, Icons.small("email")));
    menu.add(new AliasAction(ax.sharePanel.milenixSharingAction, Icons.small("share-milenix")));
    menu.add(new AliasAction(ax.sharePanel.facebookAction, Icons.small("share-facebook")));
    menu.add(new AliasAction(ax.sharePanel.twitterAction, Icons.small("share-x")));
    menu.add(new AliasAction(ax.sharePanel.tumblrAction, Icons.small("share-tumblr")));
    menu.add(new AliasAction(ax.sharePanel.redditAction, Icons.small("share-reddit")));
    menu.add(new AliasAction(ax.sharePanel.pinterestAction, Icons.small("share-pinterest")));
    menu.addSeparator();
    menu.add(new AliasAction(frame.actions.embedAlbumAction, Icons.small("embed")));
  }
  private static Action withIcon(Action a, Icon icon) {
    a.putValue(Action.SMALL_ICON, icon);
    return a;
  }

  // Root the highlight was last computed for
  private AlbumObject highlightRoot;
  /** Root whose made and published dates were last seen */
  private AlbumObject seenRoot;
  /** Last seen made and published dates of seenRoot */
  private long seenMade, seenPublished;
  // Whether the album was just made or just uploaded and hasn't been viewed since
  private boolean freshMake;
  private boolean freshUpload;
  // The preview tip waits until the preview button is enabled and showing
  private boolean previewTipDue;
  private static boolean isPrimary(AbstractButton b) {
    // Reads back the marker setPrimary() leaves: the lime background on FlatLaf, the fill client
    // property otherwise.
    return FLAT ? PRIMARY_BG.equals(b.getBackground())
                : b.getClientProperty("JToolBarButton.fill") != null;
  }

  private void updateHighlight() {
    // While a project or skin loads, the highlight is kept to avoid flicker, and it is cleared
    // only if the root has changed.
    if (frame.isLoadingProject() || msp.isLoadingSkin()) {
      // While loading, only clear the highlight if the root has changed
      if (frame.getRoot() != highlightRoot) {
        setPrimary(makeButton, false);
        setPrimary(msp.previewButton, false);
        setPrimary(uploadButton, false);
        setPrimary(publishedButton, false);
      }
      return;
    }
    highlightRoot = frame.getRoot();
    boolean makeNext = false, previewNext = false, uploadNext = false, viewNext = false;
    if (frame.albumExplorer.isProjectLoaded() && frame.getRoot() != null) {
      AlbumObjectProperties props = frame.getRoot().getProperties();
      long lastMade = props.get("lastMadeDate", 0L);
      long lastPublishedNow = props.get("lastPublishedDate", 0L);
      boolean justUploaded = false;
      // On the first sighting of a root its dates are only recorded, so switching projects never
      // makes an album look just made or just uploaded.
      if (frame.getRoot() != seenRoot) {
        seenRoot = frame.getRoot();
        freshUpload = freshMake = false;  // new root: nothing is fresh
      } else {
        if (lastMade > seenMade) {  // newly made
          freshMake = true;  freshUpload = false;
        }
        if (lastPublishedNow > seenPublished) {  // newly uploaded
          // Checked after the make date, so if both dates advanced in one call the upload wins and
          // the album counts as freshly uploaded.
          freshUpload = true;  freshMake = false;  justUploaded = true;
        }
      }
      seenMade = lastMade;
      seenPublished = lastPublishedNow;
      JChangeStatus.State state = frame.changeStatus.getState();
      // Make is next when the album has never been made (date 0) or there are pending changes;
      // that also clears any fresh state.
      makeNext = lastMade == 0 || state == JChangeStatus.State.CHANGES || state == JChangeStatus.State.IMAGE_CHANGES;
      if (makeNext) {
        freshUpload = freshMake = false;
      } else if (freshMake) {  // just made: preview next
        previewNext = true;
      } else {
        long lastPublished = props.get("lastPublishedDate", 0L);
        // Upload is next when the album has no URL yet or was last published before it was last
        // made.
        uploadNext = props.get("albumURL") == null || lastPublished < lastMade;
        viewNext = !uploadNext && freshUpload;
        // Just uploaded: suggest sharing
        if (viewNext && justUploaded)
          TipOfTheDay.showSpeechBubble(publishedButton, new Hour(7),
                                       Msg.get("tip.shareAfterUpload"), 20);
      }
    }
    // Read before setPrimary() changes it, to detect preview becoming the next step.
    boolean wasPreviewNext = isPrimary(msp.previewButton);
    setPrimary(makeButton, makeNext);
    setPrimary(msp.previewButton, previewNext);
    // Preview just became the next step: queue its tip
    if (previewNext && !wasPreviewNext)
      previewTipDue = true;
    else if (!previewNext)
      previewTipDue = false;
    showPreviewTipIfDue();
    setPrimary(uploadButton, uploadNext);
    setPrimary(publishedButton, viewNext);
    if (!computingCompact) {
      // The labels' widths may have changed: update when the layout has caught up
      SwingUtilities.invokeLater(this::updateCompact);
    }
  }

  /** Show the queued preview tip once the preview button is enabled and showing */
  private void showPreviewTipIfDue() {
    if (previewTipDue && msp.previewButton.isEnabled() && msp.previewButton.isShowing()) {
      previewTipDue = false;
      TipOfTheDay.showSpeechBubble(msp.previewButton, new Hour(6), Msg.get("tip.preview"), 8);
    }
  }

  /** Highlight the button as the next workflow step with a lime fill, or restore its original colors
   *  as recorded on the button. */
  private static void setPrimary(AbstractButton b, boolean primary) {
    // Recorded once, on the first call and so before any highlight, so unhighlighting always
    // returns to the button's own colors.
    if (b.getClientProperty("origBackground") == null) {
      b.putClientProperty("origBackground", b.getBackground());
      b.putClientProperty("origForeground", b.getForeground());
    }
    if (!FLAT) {
      b.putClientProperty("JToolBarButton.fill", primary ? PRIMARY_BG : null);
      b.setForeground(primary ? PRIMARY_FG : (Color) b.getClientProperty("origForeground"));
      b.repaint();
      return;
    }
    // On FlatLaf, hover and press use shades of the fill blended towards the text color
    if (primary) {
      b.setBackground(PRIMARY_BG);
      b.setForeground(PRIMARY_FG);
      b.putClientProperty("FlatLaf.style", "arc: 12; toolbar.hoverBackground: " +
                                           hex(shade(.12)) + "; toolbar.pressedBackground: " + hex(shade(.24)));
    } else {
      b.setBackground((Color) b.getClientProperty("origBackground"));
      b.setForeground((Color) b.getClientProperty("origForeground"));
      b.putClientProperty("FlatLaf.style", "arc: 12");
    }
  }

  /** PRIMARY_BG blended towards PRIMARY_FG by amount (0..1) */
  private static Color shade(double amount) {
    // Example with the light colors at amount .12: red 172 + (28 - 172) * .12 = 154.72, rounded to
    // 155; green gives 192 and blue 103, so the result is #9bc067.
    return new Color(
      (int) Math.round(PRIMARY_BG.getRed()   + (PRIMARY_FG.getRed()   - PRIMARY_BG.getRed())   * amount),
      (int) Math.round(PRIMARY_BG.getGreen() + (PRIMARY_FG.getGreen() - PRIMARY_BG.getGreen()) * amount),
      (int) Math.round(PRIMARY_BG.getBlue()  + (PRIMARY_FG.getBlue()  - PRIMARY_BG.getBlue())  * amount));
  }
  private static String hex(Color c) {
    // The mask drops the alpha byte and %06x zero-pads to six hex digits, as FlatLaf style values
    // expect.
    return String.format("#%06x", c.getRGB() & 0xffffff);
  }
}
