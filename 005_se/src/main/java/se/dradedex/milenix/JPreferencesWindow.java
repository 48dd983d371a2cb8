/*
 * Builds and runs the preferences dialog: a six-tab window of controls whose values move between
 * the dialog, the shared Config singleton and the default project property file
 * (MileNixFrame.defaultProjectFile). The constructor lays out and wires the controls in jbInit,
 * lets the parent frame prepare the window, then fills the controls in loadPreferences from the
 * file first and from Config second. OK hides the dialog and calls savePreferences, which pushes
 * the control values into Config and merges the full Config set over the file's contents; Cancel
 * hides it and reloads the controls from the same two sources. Language and look-and-feel choices
 * take effect as soon as they are picked, not on OK. Many fields carry @Text, @ToolTipText, @Title
 * or @TabTitle keys, and the dialog is handed to Msg.maintainTranslated once everything is laid
 * out.
 */
package se.dradedex.milenix;

import io.github.geniot.jortho.SpellChecker;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.milenix.component.JDraggableList;
import net.miginfocom.swing.MigLayout;

import se.dradedex.component.ComboBoxFilter;
import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JDatePatternComboBox;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JNumberField;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LaF;
import se.dradedex.util.Languages;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.annotations.Bound;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

public class JPreferencesWindow extends JSmartDialog implements JComponentHolder {

  /**
   * Owning frame: it prepares this window, shows save and cancel errors in its status bar, and is
   * asked to move its state and texts when the language changes.
   */
  MileNixFrame parent;
  JTabbedPane tabs = new JTabbedPane();

  @Text("ui.~")
  JLabel loggingLevelLabel = new JLabel();
  JComboBox<Config.LoggingLevel> loggingLevel = new JComboBox<>(Config.LoggingLevel.values());
  @Text("prefs.projectsByUse")
  @ToolTipText("prefs.projectsListToolTip")
  JLabel recentProjectsLabel = new JLabel();
  @ToolTipText("prefs.projectsListToolTip")
  JSpinner recentProjects = new JSpinner(new SpinnerNumberModel(50, 0, 99, 1));
  @Text("ui.type")
  JLabel previewModeLabel = new JLabel();
  JComboBox previewMode = new JComboBox(Config.PreviewMode.values());
  @Text("prefs.serverBasedPreview")
  JCheckBox serverBasedPreview = new JCheckBox();
  @Text("share.port")
  @ToolTipText("ui.emptyAutoSelects")
  JLabel previewServerPortLabel = new JLabel();
  @Text("prefs.localServerURL")
  JLabel localServerURLLabel = new JLabel();
  @ToolTipText("prefs.localServerURLToolTip")
  JTextField localServerURL = new JTextField(20);
  @ToolTipText("ui.emptyAutoSelects")
  JNumberField previewServerPort = new JNumberField(5);
  @Text("ui.notifications")
  JLabel bgNotificationsLabel = new JLabel();
  JComboBox bgNotifications = new JComboBox(Config.NotificationLevel.values());
  @Text("ui.~")
  @ToolTipText("ui.~ToolTip")
  JCheckBox checkForUpdates = new JCheckBox();
  @Text("prefs.~")
  JCheckBox checkSpelling = new JCheckBox();
  @Text("prefs.~")
  JCheckBox closeProgressDialog = new JCheckBox();
  @Text("prefs.~")
  JCheckBox saveOnMakeAlbum = new JCheckBox();
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox backgroundMode = new JCheckBox();
  @Text("prefs.~")
  JCheckBox showOpenHTMLEditorButton = new JCheckBox();
  @Text("ui.available")
  JLabel availableDetailsViewFieldsLabel = new JLabel();
  @Text("ui.chosen")
  JLabel chosenDetailsViewFieldsLabel = new JLabel();
  /**
   * The three field types given after values() are the initial chosen fields; the reset button
   * restores exactly these three, and any change to this list's model fires a "listViewFields"
   * property change from the dialog.
   */
  @ToolTipText("ui.tipLabel")
  public JDraggableList<Config.FieldType> detailsViewFields = new JDraggableList<>(Config.FieldType.values(), Config.FieldType.fileName, Config.FieldType.title, Config.FieldType.caption);
  @Text("ui.reset")
  JButton detailsViewFieldsResetButton = new JButton();
  @Text("ui.tipLabel")
  @Icon("16x16/lightbulb.svg")
  JLabel dragAndDropWorksLabel = new JLabel();
  @Text("ui.~")
  JCheckBox useLayoutHints = new JCheckBox();
  @Text("ui.~")
  @ToolTipText("ui.~ToolTip")
  JCheckBox restorePreviousSettings = new JCheckBox();
  @Text("prefs.~")
  JCheckBox writeXmp = new JCheckBox();
  /**
   * The model comes from the "texts" folder under the program directory, and the initializer puts
   * a "default" entry at index 0, shown under the system-default label. language_actionPerformed
   * casts the selection to Item and its value to String, which this inserted entry satisfies.
   */
  JComboBox language = new JComboBox(Languages.modelFrom(new File(Config.getConfig().progDir, "texts"))) {

    {
      insertItemAt(new Item("default", Msg.get("prefs.systemDefault")), 0);
    }
  };
  @Text("ui.dateFormat")
  JLabel datePatternLabel = new JLabel();
  @ToolTipText("ui.dateFormatTemplateToolTip")
  JDatePatternComboBox datePattern = new JDatePatternComboBox();
  @Text("ui.dateAndTimePatterns")
  JLinkLabel dateAndTimePatternsLink = new JLinkLabel("http://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html", "");
  JLabel dateExampleLabel = new JLabel();
  /**
   * The model comes from fillLookAndFeels, so index 0 is the system look and feel and the
   * installed ones follow.
   */
  JComboBox lookAndFeelName = new JComboBox(fillLookAndFeels()) {

    {
      new ComboBoxFilter(this, "Metal", "CDE/Motif", "Nimbus");
    }
  };
  @Text("ui.fontSize")
  JLabel fontSizeLabel = new JLabel();
  /**
   * Font size starts at 11 and is limited to 10 through 18 in steps of 1.
   */
  JSpinner fontSize = new JSpinner(new SpinnerNumberModel(11, 10, 18, 1));
  @TabTitle("ui.mainPanel")
  ControlPanel general = new ControlPanel();
  @TabTitle("ui.detailsView")
  ControlPanel detailsView = new ControlPanel();
  @Title("ui.detailsViewFields")
  ControlPanel detailsViewPanel = new ControlPanel();
  @TabTitle("ui.albumMenu")
  ControlPanel album = new ControlPanel();
  @TabTitle("ui.~Title")
  ControlPanel publishing = new ControlPanel();
  @TabTitle("ui.search")
  ControlPanel search = new ControlPanel();
  @TabTitle("ui.advancedPanel")
  ControlPanel advanced = new ControlPanel();
  @Title("prefs.webProxy")
  ControlPanel webProxy = new ControlPanel();
  @Title("ui.preview")
  ControlPanel preview = new ControlPanel();
  @Title("ui.backgroundTasks")
  ControlPanel backgroundTasks = new ControlPanel();
  @Title("prefs.whenCreatingProjects")
  ControlPanel projects = new ControlPanel();
  @Title("prefs.~Border")
  ControlPanel skins = new ControlPanel();
  @Title("prefs.imageEditingBorder")
  ControlPanel editing = new ControlPanel();
  @Title("prefs.~Border")
  ControlPanel guides = new ControlPanel();
  @Text("prefs.~")
  JCheckBox showWarnings = new JCheckBox();
  @Title("prefs.~Border")
  ControlPanel multipleProcessors = new ControlPanel();
  @Text("prefs.nThreadsLabel")
  JLabel cpuCoresLabel = new JLabel();
  /**
   * Holds the numbers 1 up to the processor count; jbInit preselects at most the eighth entry.
   */
  JComboBox cpuCores = new JComboBox(fillCpuCores());
  @Text("prefs.projectsDirectory")
  JLabel myAlbumsLocationLabel = new JLabel();
  JTextField myAlbumsLocation = new JSmartTextField();
  /**
   * Fills myAlbumsLocation; jbInit switches it to choose folders.
   */
  private JFileSelector myAlbumsSelector = new JFileSelector(myAlbumsLocation);
  @Text("prefs.outputDirectoryLocation")
  JLabel outputDirectoryLocationLabel = new JLabel();
  JComboBox<Config.OutputDirectoryLocation> outputDirectoryLocation = new JComboBox<>(Config.OutputDirectoryLocation.values());
  @Text("prefs.webDirectory")
  JLabel webDirectoryLabel = new JLabel();
  JTextField webDirectory = new JSmartTextField();
  /**
   * Fills webDirectory; also folder-only, and enabled only while the output location is the web
   * choice.
   */
  private JFileSelector webDirectorySelector = new JFileSelector(webDirectory);
  @Text("prefs.illegalCharacters")
  @ToolTipText("prefs.illegalCharactersToolTip")
  JLabel illegalCharactersLabel = new JLabel();
  @ToolTipText("prefs.illegalCharactersToolTip")
  JTextField illegalCharacters = new JSmartTextField();
  @Text("prefs.language")
  JLabel languageLabel = new JLabel();
  @Text("prefs.lookAndFeel")
  JLabel lookAndFeelLabel = new JLabel();
  @Text("prefs.slideShow")
  JLabel slideShowLabel = new JLabel();
  @Text("prefs.~")
  JCheckBox cleanOutputFiles = new JCheckBox();
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox synchronizeOutputDirectory = new JCheckBox();
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox useHardLinks = new JCheckBox();
  @Text("prefs.~")
  JCheckBox cacheThumbnails = new JCheckBox();
  @Text("prefs.videoSupport")
  @ToolTipText("prefs.videoSupportToolTip")
  JCheckBox videoSupported = new JCheckBox();
  @Text("prefs.fileAddBehavior")
  JLabel fileAddBehaviorLabel = new JLabel();
  public JComboBox fileAddMethod = new JComboBox(Config.FileAddMethod.values());
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox rememberCopiedFiles = new JCheckBox();
  @Text("prefs.~")
  public JCheckBox thumbnailsInFileChooser = new JCheckBox();
  @Text("prefs.afterPublishingAction")
  JLabel afterPublishingLabel = new JLabel();
  JComboBox afterPublishAction = new JComboBox(Config.AfterPublishAction.values());
  @Text("ui.~")
  @ToolTipText("ui.~ToolTip")
  JCheckBox includeLifeboatFile = new JCheckBox();
  @Text("prefs.maxSimultaneousTransfers")
  JLabel maxSimultaneousTransfersLabel = new JLabel();
  /**
   * Offers 1 through 10 as boxed Integers, so the selection reads back as an Integer.
   */
  JComboBox maxSimultaneousTransfers = new JComboBox(new Object[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
  /**
   * Both toggles are created selected; their state is public so other code can read or drive it.
   */
  public JToggleButton addressBar = new JToggleButton("", true);
  public JToggleButton largeThumbnails = new JToggleButton("", true);
  JCheckBox expandedMainSettings = new JCheckBox();
  JCheckBox expandedFolderSettings = new JCheckBox();
  JTextField userName = new JTextField();
  JTextField password = new JTextField();
  JCheckBox rememberSignIn = new JCheckBox();
  JCheckBox doNotShowSigninAgain = new JCheckBox();
  JCheckBox backgroundSignInOnStart = new JCheckBox();
  @Title("ui.~")
  JCollapsiblePanel paranoia = new JCollapsiblePanel(new RiverLayout());
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox encryptManifest = new JCheckBox();
  @Text("prefs.manifestPassword")
  JLabel manifestPasswordLabel = new JLabel();
  JTextField manifestPassword = new JTextField(12);
  @Title("ui.advancedPanel")
  JCollapsiblePanel advancedPublishing = new JCollapsiblePanel(new RiverLayout());
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox zipstreaming = new JCheckBox();
  @Text("prefs.~")
  JCheckBox rememberWindowBounds = new JCheckBox();
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox rememberLastSelectedItem = new JCheckBox();
  @Text("prefs.~")
  JCheckBox backupProjects = new JCheckBox();
  @Text("prefs.~")
  JCheckBox showTipOfTheDay = new JCheckBox();
  @ToolTipText("share.hostName")
  JTextField httpProxyHost = new JTextField(12);
  @ToolTipText("share.port")
  JTextField httpProxyPort = new JTextField(4);
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox useWatchdog = new JCheckBox();
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox compatibilityMode = new JCheckBox();
  @Text("prefs.~")
  JCheckBox useNativeFileDialogs = new JCheckBox();
  @Text("prefs.~")
  @ToolTipText("prefs.~ToolTip")
  JCheckBox unifyColorModel = new JCheckBox();
  @Text("prefs.~")
  JLabel supportedVideoFormatsLabel = new JLabel();
  JTextArea supportedVideoFormats = new JSmartTextArea(5, 30);
  @Text("ui.restore")
  Action restoreIllegalCharacters = new AbstractAction() {

    @Override
    public void actionPerformed(ActionEvent ae) {
      illegalCharacters.setText("#$%&*\"\\/:;?=|~");
    }
  };
  @Text("prefs.~")
  JCheckBox indexAlbumObjects = new JCheckBox();
  @Text("prefs.~")
  JCheckBox indexMetadata = new JCheckBox();
  @Bound
  Rectangle windowBounds = new Rectangle();

  public JPreferencesWindow(MileNixFrame parent) {
    // The second argument to the JSmartDialog constructor is always false here.
    super(parent, false);
    this.parent = parent;
    // Order matters: controls must exist and be wired before prepareWindow and before
    // loadPreferences writes values into them. Any failure is only printed, which can leave the
    // dialog partly built.
    try {
      jbInit();
      parent.prepareWindow(this);
      loadPreferences();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void updateDateExample() {
    // Shows today's date formatted with the typed pattern. An empty pattern falls back to the
    // locale's default date-time format. A pattern that SimpleDateFormat rejects throws
    // IllegalArgumentException, which is swallowed, so the label then reads the example prefix
    // followed by nothing.
    String dateString = "";
    try {
      String pattern = datePattern.getEditorComponent().getText();
      DateFormat formatter;
      if (pattern.length() > 0)
        formatter = new SimpleDateFormat(pattern);
      else
        formatter = DateFormat.getDateTimeInstance();
      dateString = formatter.format(new Date());
    } catch (IllegalArgumentException iae) {
    }
    dateExampleLabel.setText(Msg.get("ui.example") + ": " + dateString);
  }

  private void jbInit() throws Exception {
    // Both go two points smaller, but never below 10.
    makeSmaller(dateExampleLabel);
    makeSmaller(dateAndTimePatternsLink);
    // On each language change the pattern editor's background hint becomes the new default
    // locale's date-time pattern, and the example is redrawn, so both follow the locale in use.
    Config.getConfig().bind("language", pce -> {
      datePattern.getEditorComponent().setBackgroundText(((SimpleDateFormat) DateFormat.getDateTimeInstance()).toPattern());
      updateDateExample();
    });
    // Redraws the example on every edit of the pattern text, so invalid patterns show an empty
    // example as the user types.
    datePattern.getEditorComponent().onChange(de -> updateDateExample());

    // Initial ticks for a fresh dialog; the constructor calls loadPreferences only after jbInit,
    // so the loaded values are applied afterwards.
    expandedMainSettings.setSelected(true);
    rememberSignIn.setSelected(true);
    restorePreviousSettings.setSelected(true);
    showWarnings.setSelected(true);
    cleanOutputFiles.setSelected(true);
    synchronizeOutputDirectory.setSelected(true);
    cacheThumbnails.setSelected(true);
    thumbnailsInFileChooser.setSelected(true);
    zipstreaming.setSelected(true);
    rememberWindowBounds.setSelected(true);
    // Reset replaces the chosen list with file name, title and caption, the same three the list
    // starts with.
    detailsViewFieldsResetButton.addActionListener(ae -> detailsViewFields.setContent(new Config.FieldType[]{Config.FieldType.fileName, Config.FieldType.title, Config.FieldType.caption}));

    // Keeps the box in step when Config's checkSpelling property changes outside this dialog; the
    // new value is unboxed from Boolean.
    Config.getConfig().addPropertyChangeListener("checkSpelling", pce -> checkSpelling.setSelected((Boolean) pce.getNewValue()));
    // Reacts only when the box is checked. If the installed dictionaries hold none for the current
    // interpreted language, the dictionary for that language is downloaded instead.
    checkSpelling.addActionListener(ae -> {
      if (checkSpelling.isSelected()) {
        String lang = Config.getConfig().getInterpretedLanguage();
        try {
          SpellCheckerUtils.registerDictionaries(lang);
          SpellChecker.setCurrentLocale(new Locale(lang));
        } catch (IllegalArgumentException iae) {
          SpellCheckerUtils.downloadDictionary(checkSpelling, lang);
        }
      }
    });
    // Enable rules: the local server URL is disabled while server-based preview is on, and the
    // preview port is enabled only while it is on; the password widgets follow encryptManifest;
    // closeProgressDialog is enabled only for external preview mode; indexMetadata follows
    // indexAlbumObjects.
    ComponentUtilities.whenSelectedDisable(serverBasedPreview, localServerURLLabel, localServerURL);
    ComponentUtilities.whenSelectedEnable(encryptManifest, manifestPasswordLabel, manifestPassword);
    ComponentUtilities.whenSelectedEnable(serverBasedPreview, previewServerPortLabel, previewServerPort);
    ComponentUtilities.whenEqualsEnable(previewMode, Config.PreviewMode.external, closeProgressDialog);
    ComponentUtilities.whenSelectedEnable(indexAlbumObjects, indexMetadata);
    // Picks the highest entry but caps it at index 7: with 4 processors index 3 (value 4) is
    // chosen, with 16 processors index 7 (value 8).
    cpuCores.setSelectedIndex(Math.min(cpuCores.getItemCount() - 1, 7));
    // Both checking and unchecking clear the record of notifications already shown. A
    // BackingStoreException from the preferences store is rethrown unchecked.
    showTipOfTheDay.addActionListener(e -> {
      try {
        JNotification.forgetAllShown();
      } catch (BackingStoreException ex) {
        throw new RuntimeException(ex);
      }
    });
    // The warning appears only when the option is switched on, never when it is switched off.
    useHardLinks.addActionListener(ae -> {
      if (useHardLinks.isSelected()) JOptionPane.showMessageDialog(this, Msg.get("prefs.useHardLinksWarning"), Msg.get("prefs.useHardLinks"), JOptionPane.WARNING_MESSAGE);
    });
    myAlbumsSelector.setDirectories(true);
    webDirectorySelector.setDirectories(true);
    ComponentUtilities.whenEqualsEnable(outputDirectoryLocation, Config.OutputDirectoryLocation.web, webDirectoryLabel, webDirectory, webDirectorySelector);
    // Turning this on also turns on project backups; turning it off leaves backups as they are.
    saveOnMakeAlbum.addActionListener(e -> {
      if (saveOnMakeAlbum.isSelected())
        backupProjects.setSelected(true);
    });
    // OK hides the dialog before saving, so a save error is reported by savePreferences after the
    // dialog is gone.
    Action okAction = new AbstractAction(Msg.get("ok")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        JPreferencesWindow.this.setVisible(false);
        savePreferences();
      }
    };
    // Cancel discards edits by reloading the controls from the project file and Config.
    Action cancelAction = new AbstractAction(Msg.get("cancel")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        JPreferencesWindow.this.setVisible(false);
        cancelPreferences();
      }
    };
    registerActions(okAction, cancelAction);
    // Word wrap on, so long lists of formats wrap at word boundaries inside the fixed-width area.
    supportedVideoFormats.setLineWrap(true);
    supportedVideoFormats.setWrapStyleWord(true);
    language.addActionListener(new JPrefsPanel_language_actionAdapter(this));
    lookAndFeelName.addActionListener(new JPrefsPanel_lookAndFeel_actionAdapter(this));
    Container c = getContentPane();
    c.setLayout(new RiverLayout());
    // Tab order is general, details view, album, publishing, search, advanced; each tab's title
    // comes from its @TabTitle key.
    tabs.add(general);
    tabs.add(detailsView);
    tabs.add(album);
    tabs.add(publishing);
    tabs.add(search);
    tabs.add(advanced);
    // The whole tab set scrolls as one unit and carries no border of its own.
    JScrollPane scroller = new JScrollPane(tabs);
    scroller.setBorder(null);
    c.add("br hfill vfill", scroller);
    // General tab: language, date pattern with its link and live example, look and feel, font
    // size, logging level and recent-projects count, then the preview and background-task groups
    // and a block of checkboxes.
    general.add("br", languageLabel);
    general.add("tab", language);
    general.add("br", datePatternLabel);
    general.add("tab", datePattern);
    general.add(dateAndTimePatternsLink);
    general.add("br tab", dateExampleLabel);
    general.add("br", lookAndFeelLabel);
    general.add("tab", lookAndFeelName);
    general.add("br", fontSizeLabel);
    general.add("tab", fontSize);
    general.add("br", loggingLevelLabel);
    general.add("tab", loggingLevel);
    general.add("br", recentProjectsLabel);
    general.add("tab", recentProjects);
    preview.add("", previewModeLabel);
    preview.add("tab", previewMode);
    preview.add("br", serverBasedPreview);
    preview.add("", previewServerPortLabel);
    preview.add("", previewServerPort);
    preview.add("br", localServerURLLabel);
    preview.add("tab", localServerURL);
    general.add("br hfill", preview);
    backgroundTasks.add(bgNotificationsLabel);
    backgroundTasks.add(bgNotifications);
    general.add("br hfill", backgroundTasks);
    // MigLayout with no insets and two columns, so the checkboxes flow in pairs in the order
    // added.
    JPanel generalOptions = new JPanel(new MigLayout("insets 0,wrap 2"));
    generalOptions.add(checkForUpdates);
    generalOptions.add(showWarnings);
    generalOptions.add(rememberWindowBounds);
    generalOptions.add(showTipOfTheDay);
    generalOptions.add(thumbnailsInFileChooser);
    general.add("br hfill", generalOptions);
    detailsViewPanel.add("br", availableDetailsViewFieldsLabel);
    detailsViewPanel.add("tab", chosenDetailsViewFieldsLabel);
    // The secondary list on the left holds the available fields and the main list on the right
    // holds the chosen ones, matching the label order above.
    detailsViewPanel.add("br", new JScrollPane(detailsViewFields.getSecondaryList(), ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
    detailsViewPanel.add("tab", new JScrollPane(detailsViewFields, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
    detailsViewPanel.add("br", dragAndDropWorksLabel);
    detailsViewPanel.add("hfill", Box.createHorizontalGlue());
    detailsViewPanel.add("right", detailsViewFieldsResetButton);
    detailsView.add("br", detailsViewPanel);
    // Both lists show twelve rows so the available and chosen columns line up.
    detailsViewFields.getSecondaryList().setVisibleRowCount(12);
    detailsViewFields.setVisibleRowCount(12);
    // Album tab: folder settings at the top, then the add-files method, illegal characters with
    // the restore button, a two-column block of checkboxes, and the skin and editing groups.
    album.add("br hfill", projects);
    projects.add("br", myAlbumsLocationLabel);
    projects.add("tab hfill", myAlbumsLocation);
    projects.add(myAlbumsSelector);
    projects.add("br", outputDirectoryLocationLabel);
    projects.add(outputDirectoryLocation);
    projects.add("br", webDirectoryLabel);
    projects.add("tab hfill", webDirectory);
    projects.add(webDirectorySelector);
    album.add("br", fileAddBehaviorLabel);
    album.add("tab", fileAddMethod);
    album.add("br", illegalCharactersLabel);
    album.add("tab hfill", illegalCharacters);
    album.add(new JButton(restoreIllegalCharacters));
    if (Runtime.getRuntime().availableProcessors() < 2)
      multipleProcessors.setEnabled(false);
    JPanel albumCheckboxes = new JPanel(new MigLayout("insets 0,wrap 2"));
    albumCheckboxes.add(cleanOutputFiles);
    albumCheckboxes.add(synchronizeOutputDirectory);
    albumCheckboxes.add(showOpenHTMLEditorButton);
    albumCheckboxes.add(cacheThumbnails);
    albumCheckboxes.add(rememberCopiedFiles);
    albumCheckboxes.add(includeLifeboatFile);
    albumCheckboxes.add(closeProgressDialog);
    albumCheckboxes.add(checkSpelling);
    albumCheckboxes.add(rememberLastSelectedItem);
    albumCheckboxes.add(backupProjects);
    albumCheckboxes.add(saveOnMakeAlbum);
    albumCheckboxes.add(useHardLinks);
    albumCheckboxes.add(backgroundMode);
    album.add("p hfill", albumCheckboxes);
    skins.add(useLayoutHints);
    skins.add("br", restorePreviousSettings);
    album.add("br hfill", skins);
    editing.add(writeXmp);
    album.add("br hfill", editing);
    // Publishing tab: post-publish action, transfer count, a collapsible advanced group holding
    // zip streaming, and a collapsible group for manifest encryption and its password.
    publishing.add("br", afterPublishingLabel);
    publishing.add("tab", afterPublishAction);
    publishing.add("br", maxSimultaneousTransfersLabel);
    publishing.add("", maxSimultaneousTransfers);
    advancedPublishing.getContentPanel().add(zipstreaming);
    publishing.add("br hfill", advancedPublishing);
    paranoia.getContentPanel().add(encryptManifest);
    paranoia.getContentPanel().add("br", manifestPasswordLabel);
    paranoia.getContentPanel().add("tab", manifestPassword);
    publishing.add("p hfill", paranoia);
    // Search tab holds the two indexing boxes; metadata indexing is usable only while object
    // indexing is ticked.
    search.add("br", indexAlbumObjects);
    search.add("br", indexMetadata);
    // Proxy host and port sit side by side with a colon label between them.
    webProxy.add(httpProxyHost);
    webProxy.add(new JLabel(":"));
    webProxy.add(httpProxyPort);
    advanced.add("hfill", webProxy);
    advanced.add("p", cpuCoresLabel);
    advanced.add("tab", cpuCores);
    advanced.add("br", useWatchdog);
    advanced.add("br", compatibilityMode);
    // The native file dialog option is added only on macOS or Linux, so on other systems it never
    // appears.
    if (Platform.isMac() || Platform.isLinux())
      advanced.add("br", useNativeFileDialogs);
    advanced.add("br", unifyColorModel);
    advanced.add("br", videoSupported);
    advanced.add("p", supportedVideoFormatsLabel);
    advanced.add("br hfill vfill", new JScrollPane(supportedVideoFormats));

    // Runs after every component is added, so each annotated control in the finished tree is
    // included.
    Msg.maintainTranslated(this);

    // Puts a help button in the top right corner and ties each of the six tabs to its own help
    // section.
    ContextHelp help = ContextHelp.getInstance();
    help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
    help.add(general, "Preferences#General");
    help.add(detailsView, "Preferences#Details_view");
    help.add(album, "Preferences#Album");
    help.add(publishing, "Preferences#Publishing");
    help.add(search, "Preferences#Search");
    help.add(advanced, "Preferences#Advanced");

    // Every add, remove or change in the chosen fields fires "listViewFields" with null old and
    // new values; Component.firePropertyChange still fires when both values are null, so listeners
    // are notified each time.
    detailsViewFields.getModel().addListDataListener(new ListDataListener() {

      @Override
      public void intervalAdded(ListDataEvent e) {
        firePropertyChange("listViewFields", null, null);
      }

      @Override
      public void intervalRemoved(ListDataEvent e) {
        firePropertyChange("listViewFields", null, null);
      }

      @Override
      public void contentsChanged(ListDataEvent e) {
        firePropertyChange("listViewFields", null, null);
      }
    });
  }

  public void loadPreferences() {
    // The file is read only if it is set and exists; a read error is swallowed, leaving the
    // controls as they were.
    if (MileNixFrame.defaultProjectFile != null && MileNixFrame.defaultProjectFile.exists()) {
      try {
        Properties props = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
        PropertyBinder.syncUI(props, this);
      } catch (IOException ioe) {
      }
    }
    // Config values are copied into the controls after the file's, so this step runs last.
    BeanBinder.getProperties(Config.getConfig(), this);
    // Dictionaries for the interpreted language are registered at load whenever spell checking is
    // already on, not only when the box is ticked.
    if (Config.getConfig().isCheckSpelling()) {
      SpellCheckerUtils.registerDictionaries(Config.getConfig().getInterpretedLanguage());
    }
  }

  public void savePreferences() {
    FileOutputStream fos = null;
    try {
      Config config = Config.getConfig();
      // Save path: read control values, write them into Config, read the complete Config set back,
      // then lay that set over whatever the file already holds. Keys in the file but not produced
      // by Config survive; keys in both take Config's value.
      Properties visiblePreferences = PropertyBinder.getProperties(this);
      BeanBinder.setProperties(config, visiblePreferences);
      Properties allPreferences = BeanBinder.getProperties(config, visiblePreferences);
      Properties defaults = new Properties();
      if (MileNixFrame.defaultProjectFile.exists())
        defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
      defaults.putAll(allPreferences);
      fos = new FileOutputStream(MileNixFrame.defaultProjectFile);
      defaults.store(fos, "MileNix Project");
    } catch (Exception ex) {
      Debug.showErrorDialog(this, ex);
      parent.statusBar.setText(ex.getMessage());
    } finally {
      IO.close(fos);
    }
  }

  private void cancelPreferences() {
    try {
      // Reverting starts from an empty set when the file is missing, then reloads from Config;
      // unlike loadPreferences, a read error here is reported to the user.
      Properties defaults = new Properties();
      if (MileNixFrame.defaultProjectFile.exists())
        defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
      PropertyBinder.syncUI(defaults, this);
      BeanBinder.getProperties(Config.getConfig(), this);
    } catch (IOException ex) {
      Debug.showErrorDialog(this, ex);
      parent.statusBar.setText(ex.getMessage());
    }
  }

  private static Object[] fillLookAndFeels() {
    // Returns one more entry than the installed count: system look and feel at index 0, then each
    // installed one with its name as both value and label. With three installed, the array has
    // four entries.
    UIManager.LookAndFeelInfo[] lafInfo = UIManager.getInstalledLookAndFeels();
    Object[] result = new Object[lafInfo.length + 1];
    // Always insert system look and feel first:
    result[0] = new Item(LaF.getNameFromClassName(UIManager.getSystemLookAndFeelClassName()), Msg.get("prefs.systemDefault"));
    for (int i = 0; i < lafInfo.length; i++) {
      result[i + 1] = new Item(lafInfo[i].getName(), lafInfo[i].getName());
    }
    return result;
  }

  private static Object[] fillCpuCores() {
    // One boxed Integer per processor, counting from 1: with 8 processors the array is 1 through
    // 8.
    Object[] result = new Object[Runtime.getRuntime().availableProcessors()];
    for (int i = 0; i < result.length; i++)
      result[i] = (i + 1);
    return result;
  }

  void language_actionPerformed(ActionEvent e) {
    // Reapplies texts only when the selected language differs from Config's. The parent copies its
    // UI into its engine first, then messages and its own texts are reloaded, then the engine is
    // copied back to the UI.
    Item lang = (Item) language.getSelectedItem();
    String newLang = (String) lang.value;
    Config config = Config.getConfig();
    if (!config.getLanguage().equals(newLang)) {
      config.setLanguage(newLang);
      parent.ui2Engine();
      Msg.setTexts();
      parent.setTexts();
      parent.engine2UI();
    }
  }

  /**
   * Acts only when the chosen look and feel differs from the saved one, and applies it to every
   * open window the way the start applies the saved one.
   */
  void lookAndFeel_actionPerformed(ActionEvent e) {
    String name = (String) ((Item) lookAndFeelName.getSelectedItem()).value;
    if (name.equals(Config.getConfig().getLookAndFeelName()))
      return;
    try {
      // A name found in the theme map is built as a FlatLaf theme look and feel; otherwise the
      // name is mapped to a look-and-feel class. Any failure is only printed and leaves the
      // current look in place.
      com.formdev.flatlaf.IntelliJTheme theme = LaF.getThemes().get(name);
      if (theme != null)
        UIManager.setLookAndFeel(com.formdev.flatlaf.IntelliJTheme.createLaf(theme));
      else
        UIManager.setLookAndFeel(LaF.getClassNameFromName(name));
      for (java.awt.Window w : java.awt.Window.getWindows())
        javax.swing.SwingUtilities.updateComponentTreeUI(w);
    } catch (Exception ex) {
      System.err.println("Could not load look&feel " + name);
    }
  }

  private static void makeSmaller(JComponent comp) {
    // Two points smaller with a floor of 10: 13 becomes 11, while 11 would give 9 and is raised to
    // 10.
    float size = comp.getFont().getSize2D() - 2;
    if (size < 10)
      size = 10;
    comp.setFont(comp.getFont().deriveFont(size));
  }

}
