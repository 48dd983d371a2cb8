/*
 * Builds the skin-and-style section of the main settings area: a skin combo filled from the
 * chained skins directory, a style combo refilled from the chosen skin's styles folder, and the
 * make, preview, settings and upload buttons. Choosing a skin runs skinSelectedActionListener. It
 * passes the skin to the frame's engine, refills the styles, applies hints and skin defaults, and
 * loads any onload script, ui.fxml or ui.html on a daemon thread. That thread clears loadingSkin
 * and signals the frame when it finishes. Choosing a style runs styleSelectedActionListener and
 * then styleChanged, which applies that style's hints. Each combo's selection listener is detached
 * while that combo is refilled, so repopulating it does not act as a user choice.
 */
package se.dradedex.milenix;

import mellera.util.FXBinder;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ObservableMap;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.milenix.browser.WebBrowser;
import net.miginfocom.swing.MigLayout;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JFallbackLabel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JPopupButton;
import se.dradedex.component.JSmartComboBox;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.JToolBarButton;
import se.dradedex.component.MarginIcon;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.tags.ElementException;
import se.dradedex.util.AliasAction;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.NameValue;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WebBinder;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.IgnoreRead;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JMainSettingsPanel extends JPanel implements JComponentHolder {

  /**
   * Set once by the constructor before init runs; every listener, renderer and helper here reads
   * the frame's actions, engine and windows through it, so it must be non-null first.
   */
  private MileNixFrame parent;

  //--------------------------------------------------------------------------

  static class DirectoryFilter implements FileFilter {
    /**
     * Used by scanSkins so that only subdirectories of the skins folder become skin entries; plain
     * files beside them are skipped.
     */
    @Override
    public boolean accept(File file) {
      return file.isDirectory();
    }
  }

  /**
   * The same key is applied again in setTexts, so the label follows a language change.
   */
  @Text("ui.skinAndStyle")
  JLabel skinAndStyleLabel = new JFallbackLabel();

  /**
   * The override keeps the model's moreSkins entry from ever becoming the selection. Picking it
   * opens the skins web page on a later event-thread turn and never calls super, so no action
   * event fires and the previous skin stays selected.
   */
  @IgnoreRead
  JComboBox skin = new JSmartComboBox(new SkinComboBoxModel()) {
    @Override
    public void setSelectedItem(Object anObject) {
      if (anObject == SkinComboBoxModel.moreSkins) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            try {
              // A failure to open the browser is only logged; the combo selection is not touched
              // either way.
              BrowserLauncher.openURL(MileNixSite.getInstance().getSkinsUrl() + "/?utm_source=client&utm_medium=downloadSkinsLink&utm_campaign=skinChooser");
            } catch (IOException ex) {
              Logger.getLogger(JMainSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
          }
        });
      } else {
        super.setSelectedItem(anObject);
      }
    }
  };

  /**
   * Together with uploadInBackgroundAction, this is the button pair used when background mode is
   * on; setupButtons chooses between this pair and the plain make/upload aliases.
   */
  @Text("ui.makeAlbum")
  @ToolTipText("ui.makeInBackground")
  @Icon("20x20/btn-make-bg.svg")
  Action makeInBackgroundAction;

  @Text("ui.upload")
  @ToolTipText("ui.uploadInBackground")
  @Icon("20x20/btn-upload-bg.svg")
  Action uploadInBackgroundAction;

  /**
   * Created in init as an alias of the frame's make action, with this field's own icon.
   */
  @Icon("20x20/btn-make.svg")
  Action makeAction;

  @Icon("20x20/btn-upload.svg")
  Action uploadAction;


  /**
   * Holds Item entries whose value is the style name as a String; getSelectedStyle and
   * styleSelectedActionListener both cast on that basis.
   */
  JComboBox style = new JSmartComboBox();
  /**
   * Its URL and texts are set in setTexts.
   */
  JLinkLabel moreSkinsLink = new JLinkLabel();

  /**
   * Selected state is reported by isMakeChanges; makeAll is the default choice.
   */
  private JRadioButton makeChanges = new JRadioButton();
  private JRadioButton makeAll = new JRadioButton();

  /**
   * The initializer works because makeChanges and makeAll are declared, and so initialized,
   * earlier in the class. The action commands "true" and "false" let the selected button's command
   * be read as a boolean: with makeChanges chosen, the group's selection yields "true".
   */
  @SuppressWarnings("LeakingThisInConstructor")
  public ButtonGroup appendImages = new ButtonGroup() {{
    add(makeChanges);
    add(makeAll);
    makeAll.setSelected(true);
    makeChanges.setActionCommand("true");
    makeAll.setActionCommand("false");
  }};

  //--------------------------------------------------------------------------

  private JCollapsiblePanel collapsiblePanel = new JCollapsiblePanel(new MigLayout());
  public JPopupButton makeAlbumButton;
  JPopupButton publishButton;
  JButton previewButton;
  private JComponent makeAlbumAnchor;
  private JButton previewRemoteButton;
  private JButton settingsButton;

  //--------------------------------------------------------------------------

  private PropertyChangeListener rootPropertyListener;

  //--------------------------------------------------------------------------

  private MouseListener skinsScanner = new MouseAdapter() {
    // Rescanning on mouse entry makes skins added on disk appear without a restart; scanSkins
    // reapplies a skin only when the selection actually changed.
    @Override
    public void mouseEntered(MouseEvent e) {
      scanSkins();
    }
  };

  /**
   * Shared by the skin and the style combos, so either popup shows the frame's skin preview while
   * it is open.
   */
  private PopupMenuListener skinPreviewer = new PopupMenuListener() {
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
      // The glass pane and preview image are prepared before the preview becomes visible, so it
      // does not flash stale content.
      parent.setSkinGlassPane();
      parent.setPreviewImage();
      parent.skinPreview.setVisible(true);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
      parent.skinPreview.setVisible(false);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {}
  };

  //--------------------------------------------------------------------------

  Thread scheduledOnLoadThread;

  /**
   * Runs on each skin selection, including the programmatic reselect in scanSkins and
   * setSelectedSkin. It disables the make actions while skin files load.
   * configureCounter.workStarted is matched by exactly one workDone, either in the onload thread's
   * finally block or in the branch with no skin files.
   */
  ActionListener skinSelectedActionListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      parent.albumExplorer.updateStatusBar();
      // The old skin and its family are read before setSkin replaces them. The family falls back
      // to the skin name, so two skins without skinFamily count as the same family only when their
      // names match.
      String oldSkin = parent.engine.getSkin();
      SkinProperties oldSkinProperties = parent.engine.getSkinProperties();
      String oldFamily = oldSkinProperties.getProperty("skinFamily", oldSkin);

      parent.abortCurrentSkinLoading();
      loadingSkin = true;
      parent.configureCounter.workStarted();
      @SuppressWarnings("unchecked")
      NameValue<File> selectedSkin = (NameValue<File>) skin.getSelectedItem();
      parent.engine.setSkin(selectedSkin.name);
      Tracer.getInstance().trace("skin selected", selectedSkin.name);
      parent.fireSkinChanged(new MileNixEvent(this));
      checkForSkinUpdate();
      // Clearing the skin UI here lets the onload thread tell afterwards whether a web UI or a
      // script set one, which decides whether the FXML UI is installed and whether skin-loaded
      // must still be fired.
      parent.setSkinUI((ControlPanel) null);
      // The style selection is remembered and the style listener detached, so that refilling the
      // combo does not run styleChanged for every intermediate item.
      Object selectedStyle = style.getSelectedItem();
      style.removeActionListener(styleSelectedActionListener);
      style.removeAllItems();
      File skinDir = selectedSkin.value;
      SkinProperties sp = parent.engine.getSkinProperties();
      // Thumbnail layout and variants controls follow the new skin's properties; the tooltip and
      // the no-variant label explain why a control is off.
      parent.settingsWindow.thumbnailLayoutPanel.setEnabled(sp.isEnableThumbnailLayout());
      parent.settingsWindow.thumbnailLayoutPanel.setToolTipText(sp.isEnableThumbnailLayout() ? "" : Msg.get("ui.notUsedBySkin"));
      parent.settingsWindow.variantsPanel.setVisible(sp.isSupportsVariants());
      parent.settingsWindow.noVariantSupportLabel.setVisible(!sp.isSupportsVariants());
      parent.skinVersion = sp.getVersion();
      MileNixUtilities.fillCombo(style, new File(skinDir, "styles"), new StyleFileFilter());
      // This restores the same style if the new skin has an equal entry. Otherwise the index is -1
      // and the first style is taken; if the new skin has no styles at all, nothing is selected.
      style.setSelectedItem(selectedStyle);
      if (style.getSelectedIndex() == -1 && style.getItemCount() > 0) {
        style.setSelectedIndex(0);
      }
      style.addActionListener(styleSelectedActionListener);
      File slideTemplateFile = new File(skinDir, "slide.htt");
      // Slides are enabled only when slide.htt exists and is non-empty; a zero-length file counts
      // as absent.
      parent.settingsWindow.slides.setEnabled(slideTemplateFile.exists() && slideTemplateFile.length() > 0);
      // Load skin hints
      if (parent.albumExplorer.isProjectLoaded() && !selectedSkin.name.equals(oldSkin) && oldFamily.equals(sp.getProperty("skinFamily"))) {
        // Hints are skipped only when a project is loaded, the skin name really changed and both
        // skins share a family; reselecting the same skin, or switching family, loads hints.
        System.out.println("Ignoring skin hints. Same family: " + oldFamily);
        // Reimport the old skin variables because they might have been altered by the user
        parent.engine.setSkinVariables(parent.engine.getSkinVariables());
      }
      else {
        // The new skin's model types the variables and adds its defaults
        parent.engine.setSkinVariables(parent.engine.getSkinVariables());
        // loadHints runs only in this branch, after the new skin's variables are set.
        parent.loadHints();
      }
      File skinDefaultsFile = parent.getSkinDefaultsFile();
      // A null event, as from a direct call, skips the skin defaults, as does a project load in
      // progress or a missing defaults file.
      if (!parent.loadingProject && e != null && (e.getModifiers() & ActionEvent.ALT_MASK) == 0 && skinDefaultsFile.exists()) {
        // Apply the skin dependent global properties, unless the Alt modifier is held
        try {
          Properties defaults = IO.readPropertyFile(skinDefaultsFile);
          parent.engine.setProperties(defaults);
          // engine2UI copies the merged engine properties back into the controls, so the defaults
          // become visible right away.
          parent.engine2UI();
          parent.statusBar.setText(Msg.get("ui.skinDefaultsApplied"));
        } catch (IOException ex) {
          Logger.getLogger(JMainSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
      // A missing requiredMilenixVersion skips the check; the dialog appears only when the running
      // internal version compares lower than the required one.
      String req = sp.getProperty("requiredMilenixVersion");
      VersionNumber current = new VersionNumber(AlbumBean.getInternalVersion());
      if (req != null && current.compareTo(new VersionNumber(req)) < 0) {
        int answer = JOptionPane.showConfirmDialog(parent, Msg.get("ui.upgradeRecommended", selectedSkin, req), Msg.get("ui.upgradeRecommendedTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) {
          try {
            String uic = "";
            LicenseManager mgr = MileNixContext.getInstance().getLicenseManager();
            // The uic parameter is added only when the license is valid and the manager has a UIC.
            if (mgr.isLicenseValid() && ((LicenseManagerImpl)mgr).getUIC() != null) {
              uic += "&uic=" + ((LicenseManagerImpl)mgr).getUIC();
            }
            // doExit runs only after openURL returns; if opening the page throws, the application
            // keeps running.
            BrowserLauncher.openURL(MileNixSite.getTrueInstance().getUpgradeUrl() + "?utm_source=client&utm_medium=yesButton&utm_campaign=skinNeedsUpdatedMileNix" + uic);
            parent.doExit();
          } catch (IOException ex) {
          } catch (ElementException ex) {
          }
        }
      }
      // Clearing the preferred size lets the settings window compute its size again for the new
      // skin's UI.
      parent.settingsWindow.setPreferredSize(null);
      // Run skin onload script
      File onLoadScript = AlbumBean.resolveScriptFile(selectedSkin.value, "onload");
      final File fxmlFile = new File(selectedSkin.value, "ui.fxml");
      final File webUIFile = new File(selectedSkin.value, "ui.html");
      // The background thread is used only if the skin has at least one of the three files;
      // otherwise the else branch finishes synchronously.
      if (onLoadScript.exists() || fxmlFile.exists() || webUIFile.exists()) {
        // The same string object is later popped in the finally block, so status text pushed here
        // is removed exactly once.
        final String statusMessage = Msg.get("ui.loadingSkinInfo", selectedSkin) + "...";
        parent.statusBar.pushText(statusMessage);
        parent.progressSpinner.workStarted();
        parent.actions.makeAction.setEnabled(false);
        parent.actions.makeAllAction.setEnabled(false);
        parent.actions.makeTestAction.setEnabled(false);

        interruptSkinLoading(); // Interrupt any previous skin loading
        scheduledOnLoadThread = new Thread("Skin onload thread") {

          boolean loadingProject;
          {setDaemon(true); // So we can quit the app while this runs
           loadingProject = parent.loadingProject;
          }

          @Override
          public void run() {
            // Holding MileNix.initializedOkMonitor makes each onload run wait until no other thread
            // holds that monitor, so overlapping skin loads run one after another.
            synchronized(MileNix.initializedOkMonitor) {
              // The stopwatch times the whole load, including waits, and prints in the finally
              // block.
              Stopwatch sw = new Stopwatch("Skin loading");
              sw.start();
              try {
                Parent ui = null;
                ObservableMap map = null;
                if (webUIFile.exists()) {
                  // Load and set skin UI
                  JWebBrowser browserView = parent.settingsWindow.getSkinSettingsBrowser();
                  WebBrowser browser = browserView.getBrowser();
                  String oldLocation = browser.getLocation();
                  String newLocation = webUIFile.toURI().toURL().toExternalForm();
                  // Loading a new location or reloading the same one makes the browser always show
                  // the current ui.html, even when the same skin is chosen again.
                  if (!newLocation.equals(oldLocation)) {
                    browser.load(newLocation);
                  } else {
                    browser.reload();
                  }
                  try {
                    // This blocks only the onload thread. An interrupt from interruptSkinLoading
                    // ends the wait early, and the browser view is still installed as the skin UI.
                    browser.waitUntilLoaded();
                  } catch (InterruptedException ex) {
                  }
                  parent.setSkinUI(browserView);
                }
                if (fxmlFile.exists()) {
                  // Load skin UI
                  FXMLLoader loader = new FXMLLoader(fxmlFile.toURI().toURL()); // todo: add controller
                  ui = loader.load();
                  // The FXML namespace holds the loaded objects by their fx:id; it is handed to
                  // the onload script as its variable map, and it is null when there is no
                  // ui.fxml.
                  map = loader.getNamespace();
                }
                if (onLoadScript.exists()) {
                  parent.engine.initInterpreter(); // Resets the interpreter variables
                  parent.executeScript(onLoadScript, (Map)map);
                }
                if (fxmlFile.exists() && parent.getSkinUI() == null) {
                  // fix-me: There might be a race-condition here if the system is really slow
                  // and a new skin load is started before we get here.
                  parent.setSkinUI(ui);
                }
              } catch (MalformedURLException ex) {
                throw new RuntimeException(ex); // Should never happen
              } catch (IOException ex) {
                // I/O failures are shown in a dialog; the finally block still resets the flag,
                // counter and status text.
                Debug.showErrorDialog(parent, ex);
              } finally {
                // Status text, spinner and directory refresh are changed on the event thread. The
                // loading flag and counter are updated on this thread, the flag first, so that the
                // refresh finds the skin loaded.
                loadingSkin = false;
                // setSkinUI has already fired skin loaded when the skin set a UI.
                final boolean skinUISet = parent.getSkinUI() != null;
                SwingUtilities.invokeLater(()-> {
                  parent.statusBar.popText(statusMessage);
                  parent.progressSpinner.workDone();
                  parent.directorySelected();
                  if (!skinUISet) {
                    parent.fireSkinLoaded();
                  }
                });
                parent.configureCounter.workDone();
                sw.print();
              }
            }
          }

        };
        // Starting the thread returns control to the event thread at once; loadingSkin stays true
        // until the thread's finally block runs.
        scheduledOnLoadThread.start();
      } else {
        // Without skin files, skin-loaded fires right away and the counter is balanced on the
        // calling thread.
        parent.fireSkinLoaded();
        loadingSkin = false;
        parent.configureCounter.workDone();
      }
    }

    // Runs on a separate thread for each skin selection and reads whatever skin the engine holds
    // when it runs. A notification is shown only when the skin declares a version, the
    // repository's current version is newer, and the user has not dismissed it before. An
    // IOException ends the check without a notification.
    private void checkForSkinUpdate() {
      new Thread("Skin update checker") {
        @Override
        public void run() {
          try {
            SkinProperties skinProps = parent.engine.getSkinProperties();
            String iv = skinProps.getProperty("version");
            if (iv != null) {
              VersionNumber installedVersion = new VersionNumber(iv);
              SkinProperties.RepositoryProperties rp = skinProps.getRepositoryProperties();
              if (rp.getCurrentVersion().compareTo(installedVersion) > 0) {
                final String skinName = parent.engine.getSkin();
                final JNotification n = new JNotification();
                n.setType(JNotification.Type.SKIN);
                // The skin page address is URL-decoded as UTF-8 before it is placed into the
                // message text.
                JHtmlBox box = new JHtmlBox(Msg.get("ui.newSkinUpdate",
                        skinName, rp.getCurrentVersion(),
                        rp.getFormattedLastUpdated(),
                        URLDecoder.decode(rp.getSkinPage(), "UTF-8"),
                        installedVersion,
                        MileNixSite.getInstance().getSkinDownloadUrl(skinName))) {

                  @Override
                  protected void linkActivated(HyperlinkEvent e) {
                    String address = e.getURL().toExternalForm();
                    // Only the skin's own download URL is handled here: the notification is closed
                    // through its abort button and the skin is installed from that URL. Any other
                    // link follows the default behaviour.
                    if (address.equals(MileNixSite.getInstance().getSkinDownloadUrl(skinName))) {
                      SkinManager sm = new SkinManager();
                      n.abortButton.doClick();
                      sm.installSkin(skinName, e.getURL(), null);
                    } else {
                      super.linkActivated(e);
                    }
                  }

                };
                n.setContent(box);

                n.setPriority(JNotification.Priority.HIGH);

                // After expiration, dismissals are remembered; the close button's tooltip says
                // they apply for this version.
                n.setExpiration(15);
                n.setRememberDismissed(true);
                n.setCloseButtonToolTipText(Msg.get("ui.dontShowAgainForThisVersion"));
                if (!n.isDismissedBefore()) {
                  parent.showNotification(n);
                }
              }
            }
          } catch (IOException ex) {
          }
        }
      }.start();
    }
  };

  /**
   * Sets the style in the engine, then applies hints from the selected skin's styles folder. For a
   * style named "Dark.css" that would be styles/Dark.jap, assuming IO.baseName strips the
   * extension. The selected skin item must be a NameValue<File> when this is called.
   */
  void styleChanged(String styleName) {
    parent.engine.setStyle(styleName);
    // Load style dependent hints
    @SuppressWarnings("unchecked")
    NameValue<File> selectedSkin = (NameValue<File>)skin.getSelectedItem();
    File skinDir = selectedSkin.value;
    File styleDir = new File(skinDir, "styles");
    File hintsFile = new File(styleDir, IO.baseName(styleName) + ".jap");
    // Style hints come from styles/<style base name>.jap and apply only while the useLayoutHints
    // preference is on. A read failure is rethrown unchecked.
    if (hintsFile.exists() && parent.preferencesWindow.useLayoutHints.isSelected()) {
      try {
        Properties styleHints = IO.readPropertyFile(hintsFile);
        Map vars = new HashMap();
        Map skinVars = new HashMap();
        // Without a valid license and with freeSettings present, the hints are merged straight
        // into freeSettings' own main and skin maps, so they persist there. Otherwise they go into
        // fresh maps that are discarded after syncing.
        if (!parent.context.getLicenseManager().isLicenseValid() && parent.freeSettings != null) {
          vars = parent.freeSettings.main;
          skinVars = parent.freeSettings.skin;
        }
        // The hint properties are split into ordinary variables and skin variables, and each set
        // is synced to a different target.
        vars.putAll(MileNixUtilities.getOrdinaryVariables(styleHints));
        skinVars.putAll(MileNixUtilities.getSkinVariables(styleHints));
        // Skin variables reach whichever UI the skin installed: a component holder, a JavaFX
        // Parent or a web browser engine. With no skin UI they are dropped.
        Object ui = parent.getSkinUI();
        if (ui != null) {
          if (ui instanceof JComponentHolder) {
            PropertyBinder.syncUI(skinVars, (JComponentHolder)ui);
          } else if (ui instanceof Parent) { // A JFX user interface
            FXBinder.syncUI(skinVars, (Parent)ui);
          } else if (ui instanceof JWebBrowser) {
            WebBinder.syncUI(skinVars, ((JWebBrowser)ui).getBrowser().getEngine());
          }
        }
        // Ordinary variables always go to the settings window, whatever the skin UI.
        PropertyBinder.syncUI(vars, parent.settingsWindow);
      } catch(IOException ex) {
        throw new RuntimeException(ex);
      }
    }

  }

  /**
   * Changes tagged with the action command "comboBoxChangedDuringProjectLoading", and null events,
   * skip the preview and hints. In that case only the skin combo's action command is set back to
   * "comboBoxChanged".
   */
  ActionListener styleSelectedActionListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (e != null && !"comboBoxChangedDuringProjectLoading".equals(e.getActionCommand())) {
        parent.setPreviewImage();
        // The item can be null when the refilled combo has no styles; styleChanged is skipped
        // then, but the style-changed event still fires.
        Item item = (Item)style.getSelectedItem();
        if (item != null) {
          styleChanged((String)item.value);
        }
        parent.fireStyleChanged(new MileNixEvent(parent));
      } else {
        skin.setActionCommand("comboBoxChanged");
      }
    }
  };

  //--------------------------------------------------------------------------

  private boolean loadingSkin = false;

  public boolean isLoadingSkin() {
    // True from the start of a skin selection until the onload thread's finally block, or the
    // synchronous branch, clears it.
    return loadingSkin;
  }

  //--------------------------------------------------------------------------

  public void reloadSkin() {
    // Delegates entirely to the frame.
    parent.reloadSkin();
  }

  //--------------------------------------------------------------------------

  void interruptSkinLoading() {
    // Only requests interruption; the old thread still runs its finally block, and the class-level
    // monitor in its run method makes the next load wait for it.
    if (scheduledOnLoadThread != null && scheduledOnLoadThread.isAlive()) {
      scheduledOnLoadThread.interrupt();
    }
  }

  //--------------------------------------------------------------------------

  public JMainSettingsPanel(MileNixFrame frame) {
    // parent is assigned before init, because init reads parent.actions while it creates the
    // aliases and buttons.
    parent = frame;
    init();
  }

  private void init() {

    // The aliases wrap the frame's actions so each button gets the text, tooltip and icon given on
    // these fields, while enabling and running stay with the frame's actions.
    makeInBackgroundAction = new AliasAction(parent.actions.makeInBackgroundAction);
    uploadInBackgroundAction = new AliasAction(parent.actions.uploadInBackgroundAction);
    makeAction = new AliasAction(parent.actions.makeAction);
    uploadAction = new AliasAction(parent.actions.publishAction);

    Msg.maintainTranslated(this);
    // The skin combo is filled before any renderer or drop target is attached.
    scanSkins();
    if (!Platform.isMac()) {
      // Sets the Swing client property that makes the combo behave as a table cell editor; the
      // added listener hides the popup after every action event.
      skin.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
      skin.addActionListener(evt->{
        JComboBox combo = (JComboBox)evt.getSource();
        combo.hidePopup();
      });
    } 
    skinAndStyleLabel.setFont(MileNixFrame.HEADER_FONT);
    // Rescan skins when the mouse enters the combo's first child component
    skin.getComponent(0).addMouseListener(skinsScanner);
    // The same previewer is attached to both combos, so opening either popup shows the skin
    // preview.
    skin.addPopupMenuListener(skinPreviewer);
    style.addPopupMenuListener(skinPreviewer);

    previewButton = new JToolBarButton(parent.actions.viewAlbumAction, false);
    previewRemoteButton = new JToolBarButton(parent.actions.viewRemoteAlbumAction, false);
    settingsButton = new JButton(parent.actions.settingsAction);
    settingsButton.setIcon(new MarginIcon(2, Icons.get("btn-settings", 20)));

    // Runs whenever the frame's rootFolder property changes. Each new root gets a new
    // rootPropertyListener, which is called once with null to set the initial state and then
    // registered on the root's properties.
    PropertyChangeListener rootListener = (PropertyChangeEvent evt)->{
      AlbumObject root = parent.albumExplorer.getRootFolder();
      rootPropertyListener = (PropertyChangeEvent changeEvent) -> {

        String albumURL = (String)root.getProperties().get("albumURL");
        // The album counts as published exactly when the root has an albumURL property; that flag
        // enables viewing the remote album and share mode.
        boolean isPublished = (albumURL != null);
        parent.actions.viewRemoteAlbumAction.setEnabled(isPublished);
        parent.actions.viewRemoteAlbumAction.putValue(Action.NAME, isPublished ? Msg.get("ui.publishedTo", albumURL) : Msg.get("ui.notPublished"));
        parent.actions.viewRemoteAlbumAction.putValue(Action.SHORT_DESCRIPTION, isPublished ? Msg.get("ui.publishedTo", albumURL) : Msg.get("ui.notPublished"));
        parent.albumExplorer.shareModeAction.setEnabled(isPublished);
        // Example: a loaded project without albumURL gives isPublished false and projectLoaded
        // true, so showToolTip is false and share mode shows the "not published" tooltip. In every
        // other case the tooltip is cleared.
        boolean projectLoaded = root != null && root.getName().length() > 0;
        boolean showToolTip = isPublished || !projectLoaded;
        parent.albumExplorer.shareModeAction.putValue(Action.SHORT_DESCRIPTION, showToolTip ? null : Msg.get("ui.notPublished"));
      };
      rootPropertyListener.propertyChange(null);
      root.getProperties().addPropertyChangeListener(rootPropertyListener);
    };
    parent.addPropertyChangeListener("rootFolder", rootListener);

    DropTarget skinDropTarget = new DropTarget() {

      @Override
      public void dragEnter(DropTargetDragEvent e) {
        // Only file lists are accepted, and only as a copy, both on entry and while hovering.
        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          e.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
          e.rejectDrag();
        }
      }

      @Override
      public void dragOver(DropTargetDragEvent e) {
        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          e.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
          e.rejectDrag();
        }
      }

      @Override
      public void dragExit(DropTargetEvent e) {}

      @Override
      public void drop(DropTargetDropEvent e) {
        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
          e.acceptDrop(DnDConstants.ACTION_COPY);
          try {
            // The drop is completed before the file type is checked, and only the first dropped
            // file is used.
            List files = (List)e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            e.dropComplete(true);
            final File f = (File)files.get(0);
            String name = f.getName().toLowerCase();
            // The extension check is case-insensitive because the name was lower-cased. The
            // install runs on a daemon thread so the drag source is released at once; files of
            // other types are silently ignored.
            if (name.endsWith(".zip") || name.endsWith(".jaskin")) {
              new Thread() {
                {this.setDaemon(true);}
                @Override
                public void run() {
                  SkinManager sm = new SkinManager();
                  sm.installSkin(f);
                }
              }.start();
            }
          } catch (UnsupportedFlavorException ex) {
            // A transfer failure marks the drop as failed and shows the error.
            e.dropComplete(false);
            Debug.showErrorDialog(JMainSettingsPanel.this, ex);
          } catch (IOException ex) {
            e.dropComplete(false);
            Debug.showErrorDialog(JMainSettingsPanel.this, ex);
          }
          return;
        }
        e.rejectDrop();
      }

    };
    skin.setDropTarget(skinDropTarget);
    ListCellRenderer defaultRenderer = skin.getRenderer();
    // The renderer wraps the combo's default renderer, so the standard look is kept and only
    // colour, font and preview are adjusted.
    skin.setRenderer((JList list, Object obj, int index, boolean isSelected, boolean cellHasFocus) -> {
      Component comp = defaultRenderer.getListCellRendererComponent(list, obj, index, isSelected, cellHasFocus);
      if (obj == SkinComboBoxModel.moreSkins) {
        // fixme: reset colors if it's not "more skins"
        comp.setForeground(MileNixColor.linkText);
        return comp;
      }
      NameValue<File> item = (NameValue<File>)obj;
      // A row that is selected but lacks focus is the one under the mouse in the popup; it updates
      // the preview with that skin's default style.
      if (isSelected && !cellHasFocus && obj != null) {
        parent.setPreviewImage(item, getDefaultStyleForSkin(item.value));
      }
      if (obj != null) {
        Config cfg = Config.getConfig();
        File skinDir = item.value;
        if (comp instanceof JLabel) {
          JLabel label = (JLabel)comp;
          // Skins located directly in the chained skins directory are shown in bold.
          if (skinDir.getParentFile().equals(cfg.chainedSkinsDir.getDirectory())) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
          }
        }
      }
      return comp;
    });


    ListCellRenderer styleRenderer = style.getRenderer();
    // Hovering a style row previews it together with the currently selected skin.
    style.setRenderer((JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) -> {
      if (isSelected && !cellHasFocus && value != null) {
        parent.setPreviewImage((NameValue<File>)skin.getSelectedItem(), value.toString());
      }
      return styleRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    });

    setupPanel();
  }

  private static void setSmallerFont(JComponent comp) {
    Font f = comp.getFont();
    // Reduces the component's font by one point, keeping its family and style.
    comp.setFont(f.deriveFont(f.getSize2D() - 1));
  }

  /**
   * Rebuilds the publish popup from scratch: the two publish actions, a separator, then one radio
   * item per account profile in the account list. An item's action command defaults to its text,
   * so choosing it sets the engine's profile name to the account name. Any failure is shown in a
   * dialog.
   */
  private void updatePublishPopupMenu() {
    JPopupMenu menu = publishButton.getPopup();
    menu.removeAll();
    AccountManager manager = AccountManager.getInstance();
    ButtonGroup bg = new ButtonGroup();
    try {
      menu.add(parent.actions.showPublishWindowAction);
      menu.add(parent.actions.uploadInBackgroundAction);
      menu.addSeparator();
      DefaultListModel accounts = manager.getAccounts();
      Enumeration<AccountProfile> e = accounts.elements();
      while (e.hasMoreElements()) {
        AccountProfile a = e.nextElement();
        JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(a.getName());
        menuItem.addActionListener(event -> {
          MileNixContext.getInstance().getEngine().setAccountProfileName(event.getActionCommand());
        });
        bg.add(menuItem);
        menu.add(menuItem);
      }
      setSelectedAccountProfile();
    } catch (Exception ex) {
      Debug.showErrorDialog(this, ex);
    }
  }

  /**
   * Returns early when no engine exists yet. It selects the radio item whose text equals the
   * engine's profile name, or else the first radio item; with no accounts, nothing is selected.
   */
  private void setSelectedAccountProfile() {
    if (MileNixContext.getInstance().getEngine() == null) {
      return; // AlbumBean not yet loaded
    }
    JPopupMenu menu = publishButton.getPopup();
    AccountManager.getInstance();
    String selectedAccountProfile = MileNixContext.getInstance().getEngine().getAccountProfileName();
    for (Component comp : menu.getComponents()) {
      if (comp instanceof JRadioButtonMenuItem) {
        JRadioButtonMenuItem item = (JRadioButtonMenuItem)comp;
        if (item.getText().equals(selectedAccountProfile)) {
          item.setSelected(true);
          return;
        }
      }
    }
    // Selected profile not found, select the first one
    for (Component comp : menu.getComponents()) {
      if (comp instanceof JRadioButtonMenuItem) {
        JRadioButtonMenuItem item = (JRadioButtonMenuItem)comp;
        item.setSelected(true);
        return;
      }
    }
  }

  /**
   * In background mode the buttons get the background aliases; otherwise they get the plain ones,
   * and the make button's tooltip is cleared. Each button's icon is then wrapped in a 2-pixel
   * margin.
   */
  private void setupButtons() {
    if (Config.getConfig().isBackgroundMode()) {
      makeAlbumButton.setAction(makeInBackgroundAction);
      publishButton.setAction(uploadInBackgroundAction);
    } else {
      makeAlbumButton.setAction(makeAction);
      makeAlbumButton.setToolTipText(null);
      publishButton.setAction(uploadAction);
    }
    makeAlbumButton.setIcon(new MarginIcon(2, makeAlbumButton.getIcon()));
    publishButton.setIcon(new MarginIcon(2, publishButton.getIcon()));
  }

  /**
   * Builds both popup buttons, then registers the listeners that keep them current. Background
   * mode reruns setupButtons, account changes rebuild the publish menu, and each new engine gets a
   * listener that reselects the profile item when accountProfileName changes.
   */
  private void setupPanel() {
    // Use smaller fonts on Mac
    if (Platform.isMac()) {
      setSmallerFont(skin);
      setSmallerFont(style);
      setSmallerFont(moreSkinsLink);
      setSmallerFont(makeAll);
      setSmallerFont(makeChanges);
    }

    makeAlbumButton = new JPopupButton();
    makeAlbumButton.add(parent.actions.makeAction);
    makeAlbumButton.add(parent.actions.makeInBackgroundAction);
    makeAlbumButton.add(parent.actions.makeAndUploadInBackgroundAction);
    makeAlbumButton.add(new JSeparator());
    makeAlbumButton.add(parent.actions.makeAllAction);
    makeAlbumButton.add(parent.actions.makeTestAction);
    makeAlbumButton.add(parent.actions.multiMakerAction);
    // The Short.MAX_VALUE maximum size lets the layout stretch the button to fill its cell.
    makeAlbumButton.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

    publishButton = new JPopupButton();
    publishButton.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
    setupButtons();
    Config.getConfig().addPropertyChangeListener("backgroundMode", pce -> setupButtons());

    updatePublishPopupMenu();
    AccountManager.getInstance().addAccountManagerListener(() -> updatePublishPopupMenu());
    MileNixContext.getInstance().addPropertyChangeListener("engine", evt -> {
      MileNixContext.getInstance().getEngine().addPropertyChangeListener("accountProfileName", (evt1) -> {
        setSelectedAccountProfile();
      });
    });


    // MigLayout: "wrap" ends a row, "span" lets the header and separator cover both columns, and
    // the shared size group "btn" gives the make and publish buttons equal size.
    JPanel content = new JPanel(new MigLayout("fillx, insets 4 6 6 4"));
    content.add(skinAndStyleLabel, "growx, pushx, span, wrap");
    content.add(skin, "growx, pushx");
    JButton skinInfoButton = new JToolBarButton(parent.actions.skinInfoAction, false);
    skinInfoButton.setIcon(Icons.toolbar("information"));
    content.add(skinInfoButton, "gapbefore 4px, wrap");
    content.add(style, "growx, pushx");
    JButton skinSettingsButton = new JToolBarButton(parent.actions.skinSettingsAction, false);
    skinSettingsButton.setIcon(Icons.toolbar("btn-settings"));
    content.add(skinSettingsButton, "gapbefore 4px, wrap");
    content.add(new JSmartSeparator(), "growx, pushx, span, wrap");
    content.add(settingsButton, "growx, wrap");
    content.add(makeAlbumButton, "sg btn, growx, pushx");
    content.add(previewButton, "gapbefore 4px, wrap");
    content.add(publishButton, "sg btn, growx, pushx");
    content.add(previewRemoteButton, "gapbefore 4px, wrap");

    setLayout(new BorderLayout());
    add(content, BorderLayout.CENTER);
  }

  /**
   * The component that tips about making the album point at: the make button, unless another
   * button stands in for it.
   */
  public JComponent getMakeAlbumAnchor() {
    return makeAlbumAnchor != null ? makeAlbumAnchor : makeAlbumButton;
  }

  /**
   * Passing null restores the make button as the anchor.
   */
  public void setMakeAlbumAnchor(JComponent anchor) {
    makeAlbumAnchor = anchor;
  }

  /**
   * The current tooltip of the upload button, which follows the action it has.
   */
  public String getUploadToolTip() {
    return publishButton.getToolTipText();
  }

  //--------------------------------------------------------------------------

  void setTexts() {
    // Applies all the localized texts again; it needs makeAlbumButton to exist, so it must be
    // called after setupPanel.
    skin.setToolTipText(Msg.get("ui.skinToolTip"));
    style.setToolTipText(Msg.get("ui.styleToolTip"));
    moreSkinsLink.setText(Msg.get("ui.downloadSkins"));
    moreSkinsLink.setToolTipText(Msg.get("ui.downloadSkinsToolTip"));
    moreSkinsLink.setURL(MileNixSite.getInstance().getSkinsUrl());
    collapsiblePanel.setTitle(Msg.get("ui.more"));
    skinAndStyleLabel.setText(Msg.get("ui.skinAndStyle"));
    makeChanges.setText(Msg.get("ui.changes"));
    makeChanges.setToolTipText(Msg.get("ui.makeAlbumToolTip"));
    makeAll.setText(Msg.get("ui.all"));
    makeAll.setToolTipText(Msg.get("ui.rebuildAllToolTip"));
    makeAlbumButton.setText(Msg.get("ui.makeAlbum"));
  }

  //--------------------------------------------------------------------------
  //
  // Skins and styles
  //
  //--------------------------------------------------------------------------

  public void scanSkins() {
    // The listener is detached while the combo is cleared and refilled, then the previous
    // selection is restored. If the selection afterwards differs from the old one, as on the first
    // scan when nothing was selected, it is set again with the listener attached so the skin gets
    // applied. An unchanged selection does not reload the skin.
    skin.removeActionListener(skinSelectedActionListener);
    Object selected = skin.getSelectedItem();
    skin.removeAllItems();
    MileNixUtilities.fillCombo(skin, parent.cfg.chainedSkinsDir, new DirectoryFilter());
    skin.setSelectedItem(selected);
    skin.addActionListener(skinSelectedActionListener);
    Object newSelected = skin.getSelectedItem();
    if (newSelected != null && !newSelected.equals(selected)) {
      skin.setSelectedItem(skin.getSelectedItem());
    }
  }

  /**
   * Prefers the "style" property in the skin's hints.jap when that file exists in styles.
   * Otherwise it returns the first style file listed, whose order File.listFiles does not
   * guarantee. It returns "" when there are no styles or reading the hints throws.
   */
  private String getDefaultStyleForSkin(File skinDir) {
    try {
      File stylesDir = new File(skinDir, "styles");
      Properties skinProps = IO.readPropertyFile(new File(skinDir, "hints.jap"));
      String style = skinProps.getProperty("style");
      if (style != null && new File(stylesDir, style).exists()) {
        return style;
      }
      File[] styles = stylesDir.listFiles(new StyleFileFilter());
      if (styles == null || styles.length <= 0) {
        return "";
      }
      return styles[0].getName();
    } catch(IOException ex) {
      return "";
    }
  }

  //--------------------------------------------------------------------------

  public void setSelectedSkin(String skinName) {
    // Items are matched by their toString name. The first match is selected, which fires the skin
    // selection listener; with no match the selection stays as it was.
    for (int k=0; k<skin.getItemCount(); k++) {
      Object item = skin.getItemAt(k);
      if (item.toString().equals(skinName)) {
        skin.setSelectedIndex(k);
        return;
      }
    }
  }

  //--------------------------------------------------------------------------

  String getSelectedSkin() {
    // NameValue items yield their name through toString; anything else is cast to String, and a
    // null selection returns null.
    Object item = skin.getSelectedItem();
    if (item instanceof NameValue) {
      return item.toString();
    }
    return (String)item;
  }

  String getSelectedStyle() {
    // Returns null when the style combo is empty or has no selection; otherwise it returns the
    // item's style name.
    Item item = (Item)style.getSelectedItem();
    if (item == null) {
      return null;
    }
    return (String)item.value;
  }

  //--------------------------------------------------------------------------
  //
  // Append images
  //
  //--------------------------------------------------------------------------

  boolean isMakeChanges() {
    // True when the makeChanges button is chosen; the default makeAll selection gives false.
    return makeChanges.isSelected();
  }

}
