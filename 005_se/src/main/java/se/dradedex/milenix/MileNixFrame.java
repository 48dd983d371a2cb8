package se.dradedex.milenix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Parent;

import javax.script.ScriptException;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import mellera.util.FXBinder;

import net.milenix.component.JProgressManager;
import net.milenix.faces.FaceMenu;
import net.milenix.faces.FaceService;
import net.milenix.faces.FaceStatusIndicator;
import net.milenix.undo.UndoHandler;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.WaitCursor;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.NameValue;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.Scope;
import se.dradedex.util.VersionNumber;
import se.dradedex.util.WebBinder;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The main window. It holds the album engine, the explorer, the settings windows, the status bar
 * and the actions of menus and tool bars, and it loads, saves and closes projects.
 * <p>
 * Construction order matters: the frame registers itself with the context before any window that
 * looks it up is built, the actions, preferences, settings panel, notification manager and wait
 * cursor exist before the explorer, and the explorer before the tool bar parts that read it.
 * <p>
 * Bound properties: "rootFolder", "projectLoaded", "albumViewed" ("preview" or "published") and
 * "skinLoaded".
 */
@SuppressWarnings("serial")
public class MileNixFrame extends JFrame {

	/** Global defaults of new projects, written by the preferences window */
	public static File defaultProjectFile = Config.getConfigFile("defaults.jap", ".milenix-defaults.jap");

	public static final Font HEADER_FONT = MileNix.headerFont != null ? MileNix.headerFont : new Font("SansSerif", Font.PLAIN, 18);

	public static final Font H3_FONT = HEADER_FONT.deriveFont(14f);

	/** Name of the project file kept in the image folder of a project */
	static final String PROJECT_FILE_NAME = "milenix-settings.jap";

	public final MileNixContext context = MileNixContext.getInstance();

	// Registered before any window is built that finds the frame through the context
	{
		context.setFrame(this);
	}

	public final Config cfg = Config.getConfig();

	public final AlbumBean engine = new AlbumBean(context);

	public final UIBinder binder = new UIBinder();

	public final StatusBar statusBar = new StatusBar();

	public final JProgressSpinner progressSpinner = new JProgressSpinner();

	public final WorkCounter configureCounter = new WorkCounter();

	public final WaitCursor waitCursor = new WaitCursor(this);

	public final NotificationManager notificationManager = new NotificationManager();

	public final JProgressManager progressManager = new JProgressManager(this);

	public final PreviewServer previewServer = new PreviewServer();

	public final JPreviewPanel skinPreview = new JPreviewPanel();

	public final Actions actions = new Actions();

	public final ToolBars toolBars = new ToolBars();

	public final FrameMenus frameMenus = new FrameMenus();

	public final AccountStatusPanel accountStatusPanel = new AccountStatusPanel();

	public final FileChooser projectChooser = ChooserFactory.createFileChooser(this);

	public JPreferencesWindow preferencesWindow;

	public JSettingsWindow settingsWindow;

	public JMainSettingsPanel mainSettingsPanel;

	public JChangeStatus changeStatus;

	public MileNixExplorer albumExplorer;

	public JMultiMaker multiMaker;

	public JPublishWizard publishWizard;

	public JShareSecuritySettingsDialog shareWindow;

	public JSearchBar searchBar;

	JWorkflowBar workflowBar;

	/** True while a project's settings are put into the engine and the user interface */
	public boolean loadingProject;

	/** False while skin hints must not be applied, such as during project loading */
	public boolean loadHints = true;

	/** Settings of an unlicensed project, where style hints are collected */
	public ProjectSettings freeSettings;

	public VersionNumber skinVersion;

	private final BooleanProperty projectLoaded = new SimpleBooleanProperty(false);

	private AlbumProject currentProject;

	private ProjectSettings cleanProjectSettings;

	private ProjectSettings previousProjectSettings;

	private final List<MileNixAdapter> mileNixListeners = new CopyOnWriteArrayList<>();

	/** The windows shown once, which keep their size and place from then on */
	private final java.util.Set<Window> preparedWindows = new java.util.HashSet<>();

	private final PropertyChangeListener rootPropertiesListener = e -> {
		if ("lastMadeDate".equals(e.getPropertyName())) {
			SwingUtilities.invokeLater(this::updateAlbumMade);
		}
	};

	public MileNixFrame(File projectFile) {
		super("MileNix");
		// Edits made to the album objects go into the undo history of the Edit menu
		context.getAlbumObjectfactory().setUndoNotifier(UndoHandler.getInstance());
		setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doExit();
			}
		});
		Msg.maintainTranslated(actions);

		projectChooser.setFileFilter(new FileNameExtensionFilter(Msg.get("ui.projectFiles"), "jap"));

		preferencesWindow = new JPreferencesWindow(this);
		settingsWindow = new JSettingsWindow(this);
		mainSettingsPanel = new JMainSettingsPanel(this);
		changeStatus = new JChangeStatus(this);
		albumExplorer = new MileNixExplorer(this);
		workflowBar = new JWorkflowBar(this);
		albumExplorer.topPanel.add(workflowBar, BorderLayout.EAST);
		// The top bar takes over the skin and style choice and the make, preview and upload
		// buttons of the settings panel, which is then left out
		JPanel styleHolder = new JPanel(new GridBagLayout());
		styleHolder.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		styleHolder.add(workflowBar.getStylePanel(), c);
		styleHolder.add(Box.createVerticalStrut(36));
		albumExplorer.topPanel.add(styleHolder, BorderLayout.CENTER);
		mainSettingsPanel.setVisible(false);
		multiMaker = new JMultiMaker(context);
		publishWizard = new JPublishWizard(this);
		shareWindow = new JShareSecuritySettingsDialog(this, false);

		toolBars.notificationButton.setAction(albumExplorer.notificationButtonAction);
		configureCounter.onIdle(() -> {
			changeStatus.refresh();
			setTitle();
		});
		SignInManager.getInstance().addPropertyChangeListener(SignInManager.SIGNIN_PROPERTY, e -> SwingUtilities.invokeLater(() -> {
			toolBars.signInOutButton.setAction(Boolean.TRUE.equals(e.getNewValue()) ? actions.signOutAction : actions.signInAction);
		}));

		setJMenuBar(frameMenus.createMenuBar());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(albumExplorer, BorderLayout.CENTER);
		getContentPane().add(createStatusPanel(), BorderLayout.SOUTH);
		searchBar = new JSearchBar(this);
		searchBar.setVisible(false);

		FaceService.getInstance().install(this);
		initSkin();
		showNoProject();
		updateActions();
		setTexts();

		if (projectFile == null && cfg.isRestorePreviousSettings()) {
			List<File> recent = RecentProjectFiles.getInstance().getFiles();
			if (!recent.isEmpty() && recent.get(0).exists()) {
				projectFile = recent.get(0);
			}
		}
		if (projectFile != null && projectFile.isDirectory() && !new File(projectFile, PROJECT_FILE_NAME).exists()) {
			// Asked once the window is shown, so the dialog is centred over it
			File dir = projectFile;
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					removeWindowListener(this);
					SwingUtilities.invokeLater(() -> loadProject(dir));
				}
			});
		} else if (projectFile != null) {
			loadProject(projectFile);
		}
		SignInManager.getInstance().onStart();
	}

	/**
	 * Puts the engine's skin, or the first installed one if that is missing, into the engine and
	 * the settings panel, which loads it.
	 */
	private void initSkin() {
		String skin = engine.getSkin();
		if (!cfg.chainedSkinsDir.getFile(skin).exists() && mainSettingsPanel.skin.getItemCount() > 0) {
			skin = mainSettingsPanel.skin.getItemAt(0).toString();
		}
		if (cfg.chainedSkinsDir.getFile(skin).exists()) {
			engine.setSkin(skin);
			mainSettingsPanel.setSelectedSkin(skin);
		}
	}

	private JComponent createStatusPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border),
				BorderFactory.createEmptyBorder(1, 6, 1, 4)));
		panel.add(statusBar, BorderLayout.CENTER);
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		right.add(progressManager);
		right.add(progressSpinner);
		right.add(new FaceStatusIndicator());
		right.add(new JLabelTypeIndicator());
		right.add(accountStatusPanel);
		right.add(toolBars.signInOutButton);
		right.add(toolBars.notificationButton);
		panel.add(right, BorderLayout.EAST);
		return panel;
	}

	//--------------------------------------------------------------------------
	// Window
	//--------------------------------------------------------------------------

	/**
	 * Sizes the window: the remembered bounds when there are any, otherwise the packed size, at
	 * least 1024x700, centred on the screen.
	 */
	public void packThis() {
		Rectangle saved = WindowUtilities.getSavedBounds(this);
		if (saved != null) {
			setBounds(saved);
		} else {
			pack();
			Rectangle screen = WindowUtilities.getUsableScreenBounds(getGraphicsConfiguration());
			setSize(Math.min(screen.width, Math.max(getWidth(), 1024)), Math.min(screen.height, Math.max(getHeight(), 700)));
			setLocationRelativeTo(null);
		}
		if (cfg.getWindowState() == Frame.MAXIMIZED_BOTH) {
			setExtendedState(Frame.MAXIMIZED_BOTH);
		}
	}

	public void setFullscreenForMac() {
		if (Platform.isMac()) {
			MacUtilities.enableFullScreen(this, true);
		}
	}

	/**
	 * Gives a window of the program the program's icons, and, unless its place is remembered, its
	 * preferred size over this window.
	 */
	public void prepareWindow(Window window) {
		window.setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
		if (WindowUtilities.getSavedBounds(window) == null) {
			window.pack();
			window.setLocationRelativeTo(this);
		}
	}

	/**
	 * Shows a window of the program, prepared the first time.
	 */
	void showWindow(Window window) {
		if (preparedWindows.add(window)) {
			prepareWindow(window);
		}
		window.setVisible(true);
		window.toFront();
	}

	/**
	 * Shows a dialog centred over this window.
	 */
	public void show(JDialog dialog) {
		centerRelativeTo(dialog, this);
		dialog.setVisible(true);
	}

	public static void centerRelativeTo(Window window, Window relativeTo) {
		Rectangle r = relativeTo.getBounds();
		Dimension d = window.getSize();
		window.setLocation(r.x + (r.width - d.width) / 2, r.y + (r.height - d.height) / 2);
	}

	/**
	 * Title from the project's name, with a mark while the project has unsaved settings.
	 */
	public void setTitle() {
		String title = "MileNix " + AlbumBean.getDisplayVersion();
		// While a project closes, the explorer still holds its root but the project is gone
		if (albumExplorer != null && albumExplorer.isProjectLoaded() && getCurrentProject() != null) {
			String name = getCurrentProject().getName();
			boolean dirty = checkProjectSettings(cleanProjectSettings);
			title = (dirty ? "*" : "") + name + " - " + title;
		}
		setTitle(title);
	}

	/**
	 * Set the texts after a change of language.
	 */
	public void setTexts() {
		mainSettingsPanel.setTexts();
		settingsWindow.setTexts();
		setTitle();
	}

	/**
	 * Closes the project, lets the plugins object, saves the window's place and ends the program.
	 */
	public void doExit() {
		if (!closeProject() || !PluginManager.onExit()) {
			return;
		}
		if (getExtendedState() != Frame.MAXIMIZED_BOTH) {
			WindowUtilities.saveBounds(this);
		}
		previewServer.stop();
		dispose();
		System.exit(0);
	}

	public void addMileNixListener(MileNixAdapter listener) {
		mileNixListeners.add(listener);
	}

	public void removeMileNixListener(MileNixAdapter listener) {
		mileNixListeners.remove(listener);
	}

	public void fireSkinChanged(MileNixEvent e) {
		mileNixListeners.forEach(l -> l.skinChanged(e));
	}

	public void fireStyleChanged(MileNixEvent e) {
		mileNixListeners.forEach(l -> l.styleChanged(e));
	}

	public void fireSkinUIDisplayed(MileNixEvent e) {
		mileNixListeners.forEach(l -> l.skinUIDisplayed(e));
	}

	public void fireSkinUIHidden(MileNixEvent e) {
		mileNixListeners.forEach(l -> l.skinUIHidden(e));
	}

	public void fireSkinLoaded() {
		MileNixEvent e = new MileNixEvent(this);
		mileNixListeners.forEach(l -> l.skinLoaded(e));
		firePropertyChange("skinLoaded", null, engine.getSkin());
	}

	//--------------------------------------------------------------------------
	// Project
	//--------------------------------------------------------------------------

	public BooleanProperty projectLoadedProperty() {
		return projectLoaded;
	}

	public AlbumBean getEngine() {
		return engine;
	}

	public AlbumObject getRoot() {
		return albumExplorer != null ? albumExplorer.getRootFolder() : null;
	}

	public AlbumProject getCurrentProject() {
		return currentProject;
	}

	public boolean isLoadingProject() {
		return loadingProject;
	}

	public boolean isWorkingOn(AlbumProject ap) {
		return ap != null && ap.equals(currentProject) && albumExplorer.isProjectLoaded();
	}

	/**
	 * Opens a project: its settings go into the engine and the user interface, its skin is
	 * selected (which loads it) and its image folder becomes the explorer's root. The project
	 * open before is closed first; nothing happens if the user cancels that.
	 */
	public void loadProject(File projectFile) {
		if (!projectFile.exists()) {
			JOptionPane.showMessageDialog(this, Msg.get("ui.fileNotFound", projectFile), Msg.get("ui.openProject"), JOptionPane.ERROR_MESSAGE);
			RecentProjectFiles.getInstance().remove(projectFile);
			return;
		}
		if (projectFile.isDirectory()) {
			File settings = new File(projectFile, PROJECT_FILE_NAME);
			if (!settings.exists()) {
				// A folder of images without project becomes a new project
				JNewProjectDialog dialog = new JNewProjectDialog(this);
				dialog.setImageDirectory(projectFile);
				show(dialog);
				return;
			}
			projectFile = settings;
		}
		if (!closeProject()) {
			return;
		}
		configureCounter.workStarted();
		loadingProject = true;
		loadHints = false;
		try (WaitCursor.WaitToken _wt = waitCursor.getToken()) {
			Properties props = new Properties();
			if (defaultProjectFile.exists()) {
				props.putAll(MileNixUtilities.importProject(defaultProjectFile));
			}
			props.putAll(MileNixUtilities.importProject(projectFile));
			String skin = props.getProperty("skin");
			props.remove("skin");
			engine.getUserVariables().clear();
			engine.setSkinVariables(new HashMap());
			if (skin != null && cfg.chainedSkinsDir.getFile(skin).exists()) {
				engine.setSkin(skin);
			}
			try {
				engine.setProperties(props);
			} catch (BeanBinderException ex) {
				MileNix.logger.warning(ex.getMessage());
			}
			projectChooser.setSelectedFile(projectFile);
			AlbumObject root = context.getAlbumObjectfactory().createInstance(new File(engine.getDirectory()));
			currentProject = new AlbumProject(projectFile, root);
			engine.setCurrentProject(currentProject);
			engine2UI();
			mainSettingsPanel.skin.setActionCommand("comboBoxChangedDuringProjectLoading");
			mainSettingsPanel.setSelectedSkin(engine.getSkin());
			setRoot(root);
			RecentProjectFiles.getInstance().add(projectFile);
			cleanProjectSettings = new ProjectSettings(engine);
			freeSettings = context.getLicenseManager().isLicenseValid() ? null : new ProjectSettings(engine);
			statusBar.setText(Msg.get("ui.projectLoaded", currentProject.getName()));
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
			showNoProject();
		} finally {
			loadingProject = false;
			loadHints = true;
			configureCounter.workDone();
		}
		projectLoaded.set(albumExplorer.isProjectLoaded());
		firePropertyChange("projectLoaded", false, projectLoaded.get());
		updateActions();
		setTitle();
	}

	/**
	 * Closes the current project. Unsaved settings are offered to be saved first.
	 *
	 * @return false if the user cancelled
	 */
	public boolean closeProject() {
		if (!albumExplorer.isProjectLoaded()) {
			return true;
		}
		ui2Engine();
		if (checkProjectSettings(cleanProjectSettings)) {
			int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.saveChangesQuestion", currentProject.getName()),
					Msg.get("ui.closeProject"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
				return false;
			}
			if (answer == JOptionPane.YES_OPTION && !saveProject()) {
				return false;
			}
		}
		albumExplorer.rememberLastLocation();
		showNoProject();
		return true;
	}

	/**
	 * Puts an empty root in the explorer, which then shows its welcome panel.
	 */
	private void showNoProject() {
		currentProject = null;
		cleanProjectSettings = null;
		engine.setCurrentProject(null);
		projectChooser.setSelectedFile(null);
		setRoot(context.getAlbumObjectfactory().createInstance(new File("")));
		projectLoaded.set(false);
		firePropertyChange("projectLoaded", true, false);
		updateActions();
		setTitle();
	}

	private void setRoot(AlbumObject root) {
		AlbumObject old = getRoot();
		if (old != null) {
			old.getProperties().removePropertyChangeListener(rootPropertiesListener);
		}
		albumExplorer.setRootFolder(root);
		albumExplorer.selectRootFolderInTreeView();
		root.getProperties().addPropertyChangeListener(rootPropertiesListener);
		updateAlbumMade();
		firePropertyChange("rootFolder", null, root);
	}

	private void updateAlbumMade() {
		AlbumObject root = getRoot();
		workflowBar.setAlbumMade(root != null && root.getProperties().get("lastMadeDate", 0L) != 0L);
	}

	/**
	 * Writes the settings to the project file.
	 *
	 * @return false if the project could not be written
	 */
	public boolean saveProject() {
		if (currentProject == null) {
			return false;
		}
		return saveProject(currentProject.getProjectFile());
	}

	boolean saveProject(File projectFile) {
		ui2Engine();
		Properties props = BeanBinder.getProperties(engine);
		engine.getUserVariables().forEach((k, v) -> props.setProperty("user." + k, String.valueOf(v)));
		engine.getSkinVariables().forEach((k, v) -> props.setProperty("skin." + k, String.valueOf(v)));
		try (FileOutputStream fos = new FileOutputStream(projectFile)) {
			props.store(fos, "MileNix Project");
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
			return false;
		}
		if (!projectFile.equals(currentProject.getProjectFile())) {
			currentProject = new AlbumProject(projectFile, getRoot());
			engine.setCurrentProject(currentProject);
			projectChooser.setSelectedFile(projectFile);
		}
		RecentProjectFiles.getInstance().add(projectFile);
		markAsClean();
		statusBar.setText(Msg.get("ui.projectSaved", currentProject.getName()));
		return true;
	}

	private void saveProjectAs() {
		FileChooser chooser = ChooserFactory.createFileChooser(this);
		chooser.setDialogTitle(Msg.get("ui.saveProjectAs"));
		chooser.setFileFilter(new FileNameExtensionFilter(Msg.get("ui.projectFiles"), "jap"));
		chooser.setSelectedFile(currentProject.getProjectFile());
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			if (!f.getName().endsWith(".jap")) {
				f = new File(f.getParentFile(), f.getName() + ".jap");
			}
			saveProject(f);
		}
	}

	private void openProject() {
		projectChooser.setDialogTitle(Msg.get("ui.openProject"));
		if (projectChooser.getSelectedFile() == null && cfg.getMyAlbumsLocation().length() > 0) {
			projectChooser.setCurrentDirectory(new File(cfg.getMyAlbumsLocation()));
		}
		File loaded = projectChooser.getSelectedFile();
		if (projectChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File f = projectChooser.getSelectedFile();
			projectChooser.setSelectedFile(loaded);
			loadProject(f);
		}
	}

	/**
	 * The settings as they were when the project was loaded or last saved.
	 */
	public ProjectSettings getCleanProjectSettings() {
		return cleanProjectSettings;
	}

	/**
	 * @return true if the engine's settings differ from the given ones
	 */
	public boolean checkProjectSettings(ProjectSettings settings) {
		return settings != null && !new ProjectSettings(engine).unionEquals(settings);
	}

	/**
	 * The current settings count as saved.
	 */
	public void markAsClean() {
		cleanProjectSettings = new ProjectSettings(engine);
		changeStatus.refreshProjectDirty();
		setTitle();
	}

	public ProjectSettings getProjectSettings() {
		ui2Engine();
		return new ProjectSettings(engine);
	}

	public ProjectSettings getPreviousProjectSettings() {
		return previousProjectSettings;
	}

	public void setPreviousProjectSettings(ProjectSettings previousProjectSettings) {
		this.previousProjectSettings = previousProjectSettings;
	}

	/**
	 * Takes the settings of the user interface into the engine, after the settings window's OK
	 * or Apply.
	 */
	public void applySettings() {
		ui2Engine();
		if (previousProjectSettings == null || !previousProjectSettings.unionEquals(new ProjectSettings(engine))) {
			changeStatus.refresh();
			setTitle();
		}
		previousProjectSettings = new ProjectSettings(engine);
	}

	/**
	 * The image folder has changed in the settings: its folder becomes the explorer's root.
	 */
	public void initView() {
		ui2Engine();
		AlbumObject root = context.getAlbumObjectfactory().createInstance(new File(engine.getDirectory()));
		if (currentProject != null) {
			currentProject.setRootFolder(root);
		}
		setRoot(root);
	}

	/**
	 * Renames the image folder of the project, which follows a rename of the root in the
	 * explorer. A project file kept in the folder moves along.
	 */
	public void renameImageDirectory(String newName) throws IOException {
		File oldDir = new File(engine.getDirectory());
		if (newName.equals(oldDir.getName())) {
			return;
		}
		File newDir = new File(oldDir.getParentFile(), newName);
		if (newDir.exists()) {
			throw new IOException(Msg.get("ui.fileAlreadyExists", newDir));
		}
		ui2Engine();
		Files.move(oldDir.toPath(), newDir.toPath());
		engine.setDirectory(newDir.getAbsolutePath());
		File projectFile = currentProject.getProjectFile();
		if (IO.isSubdirectoryOf(projectFile, oldDir)) {
			File newProjectFile = new File(newDir, projectFile.getName());
			RecentProjectFiles.getInstance().replaceFile(projectFile, newProjectFile);
			currentProject.setProjectFile(newProjectFile);
			projectChooser.setSelectedFile(newProjectFile);
		}
		engine2UI();
		saveProject();
		initView();
	}

	/**
	 * Enables the actions for the state of the project, after a directory has been chosen, a skin
	 * loaded or background work has ended.
	 */
	public void directorySelected() {
		updateActions();
	}

	/**
	 * Enables the user interface again after background work.
	 */
	public void fixUIdisabling() {
		updateActions();
		setCursor(null);
	}

	private void updateActions() {
		boolean loaded = albumExplorer != null && albumExplorer.isProjectLoaded();
		boolean skinLoading = mainSettingsPanel != null && mainSettingsPanel.isLoadingSkin();
		actions.makeAction.setEnabled(loaded && !skinLoading);
		actions.makeAllAction.setEnabled(loaded && !skinLoading);
		actions.makeTestAction.setEnabled(loaded && !skinLoading);
		actions.makeInBackgroundAction.setEnabled(loaded);
		actions.makeAndUploadInBackgroundAction.setEnabled(loaded);
		actions.uploadInBackgroundAction.setEnabled(loaded);
		actions.publishAction.setEnabled(loaded);
		actions.showPublishWindowAction.setEnabled(loaded);
		actions.viewAlbumAction.setEnabled(loaded);
		actions.phonePreviewerAction.setEnabled(loaded);
		actions.embedAlbumAction.setEnabled(loaded);
		actions.saveProjectAction.setEnabled(loaded);
		actions.saveProjectAsAction.setEnabled(loaded);
		actions.closeProjectAction.setEnabled(loaded);
		actions.settingsAction.setEnabled(loaded);
		actions.toolBarSettingsAction.setEnabled(loaded);
	}

	/**
	 * Adds files given from outside, such as from a second start of the program: a project file
	 * or folder without project is opened, other files are added to the current folder.
	 */
	public void addFiles(List<File> files) {
		if (files.isEmpty()) {
			return;
		}
		File first = files.get(0);
		if (files.size() == 1 && (first.getName().endsWith(".jap") || new File(first, PROJECT_FILE_NAME).exists())) {
			loadProject(first);
		} else if (albumExplorer.isProjectLoaded()) {
			albumExplorer.explorer.handleFileAdd(files);
		} else {
			JNewProjectDialog dialog = new JNewProjectDialog(this);
			if (files.size() == 1 && first.isDirectory()) {
				dialog.setImageDirectory(first);
			} else {
				dialog.setFiles(files, Config.FileAddMethod.copy.ordinal());
			}
			show(dialog);
		}
	}

	//--------------------------------------------------------------------------
	// Settings and user interface
	//--------------------------------------------------------------------------

	/**
	 * Shows the engine's settings in the user interface.
	 */
	public void engine2UI() {
		Properties props = BeanBinder.getProperties(engine);
		PropertyBinder.syncUI(props, settingsWindow);
		PropertyBinder.syncUI(props, mainSettingsPanel);
		settingsWindow.userVariablesTable.setMap(engine.getUserVariables());
		syncSkinUI(engine.getSkinVariables());
		binder.read();
	}

	public void ui2Engine() {
		ui2Engine(engine);
	}

	/**
	 * Takes the settings of the user interface into the given engine.
	 */
	public void ui2Engine(AlbumBean target) {
		Properties props = PropertyBinder.getProperties(settingsWindow);
		props.putAll(PropertyBinder.getProperties(mainSettingsPanel));
		props.remove("skin");
		try {
			BeanBinder.setProperties(target, props);
		} catch (BeanBinderException ex) {
			MileNix.logger.warning(ex.getMessage());
		}
		Map userVariables = target.getUserVariables();
		userVariables.clear();
		userVariables.putAll(settingsWindow.userVariablesTable.getMap());
		target.setUserVariables(userVariables);
		// The account and remote folder chosen in the publish window live on the window's engine
		target.setAccountProfileName(engine.getAccountProfileName());
		target.setRemoteDirectory(engine.getRemoteDirectory());
		Map sv = new HashMap(engine.getSkinVariables());
		sv.putAll(settingsWindow.getSkinUIValues());
		target.setSkinVariables(sv);
	}

	private void syncSkinUI(Map vars) {
		Object ui = getSkinUI();
		try {
			if (ui instanceof JComponentHolder) {
				PropertyBinder.syncUI(vars, ui);
			} else if (ui instanceof Parent) {
				javafx.application.Platform.runLater(() -> FXBinder.syncUI(vars, (Parent) ui));
			} else if (ui instanceof JWebBrowser) {
				WebBinder.syncUI(vars, ((JWebBrowser) ui).getBrowser().getEngine());
			}
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	public Object getSkinUI() {
		return settingsWindow.getSkinUI();
	}

	public void setSkinUI(ControlPanel ui) {
		settingsWindow.setSkinUI(ui);
	}

	public void setSkinUI(Parent ui) {
		settingsWindow.setSkinUI(ui);
	}

	public void setSkinUI(JWebBrowser ui) {
		settingsWindow.setSkinUI(ui);
	}

	/**
	 * Applies the selected skin's hints.jap to the engine, unless hints are off or a project is
	 * being loaded.
	 */
	public void loadHints() {
		File hintsFile = new File(cfg.chainedSkinsDir.getFile(engine.getSkin()), "hints.jap");
		if (!loadHints || !hintsFile.exists() || !preferencesWindow.useLayoutHints.isSelected()) {
			return;
		}
		try {
			Properties hints = IO.readPropertyFile(hintsFile);
			if (freeSettings != null) {
				freeSettings.main.putAll(MileNixUtilities.getOrdinaryVariables(hints));
				freeSettings.skin.putAll(MileNixUtilities.getSkinVariables(hints));
			}
			engine.setProperties(hints);
			engine2UI();
		} catch (IOException | BeanBinderException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * Per skin defaults of the user, applied when the skin is chosen.
	 */
	public File getSkinDefaultsFile() {
		return new File(MiniConfig.getMiniConfig().configDir, "skin-defaults/" + engine.getSkin() + ".jap");
	}

	/**
	 * Runs the skin's onload script again.
	 */
	public void reloadSkin() {
		mainSettingsPanel.skinSelectedActionListener.actionPerformed(null);
	}

	public void abortCurrentSkinLoading() {
		mainSettingsPanel.interruptSkinLoading();
	}

	/**
	 * Shows the skin preview over the window.
	 */
	public void setSkinGlassPane() {
		setGlassPane(skinPreview);
		skinPreview.setLeftLimit(mainSettingsPanel.getWidth());
	}

	/**
	 * Previews the selected skin and style.
	 */
	public void setPreviewImage() {
		Object style = mainSettingsPanel.style.getSelectedItem();
		setPreviewImage((NameValue<File>) mainSettingsPanel.skin.getSelectedItem(), style != null ? style.toString() : "");
	}

	/**
	 * Previews a skin with a style: the style's picture in the skin's styles folder, or else the
	 * skin's preview picture.
	 */
	public void setPreviewImage(NameValue<File> skin, String style) {
		if (skin == null) {
			return;
		}
		File stylesDir = new File(skin.value, "styles");
		String base = IO.baseName(style);
		for (File f : new File[] {new File(stylesDir, base + ".jpg"), new File(stylesDir, base + ".png"),
				new File(skin.value, "preview.jpg"), new File(skin.value, "preview.png")}) {
			if (f.exists()) {
				skinPreview.setImage(new javax.swing.ImageIcon(f.getAbsolutePath()));
				return;
			}
		}
		skinPreview.setImage(null);
	}

	/**
	 * Runs a script with the engine's variables, plus the given ones.
	 */
	public void executeScript(File script, Map vars) {
		try {
			Scope scope = new Scope();
			engine.addGlobals(scope, false);
			if (vars != null) {
				scope.putAll(vars);
			}
			engine.processScript(script, scope);
		} catch (ScriptException ex) {
			SwingUtilities.invokeLater(() -> new JSkinErrorDialog(context, ex).setVisible(true));
		} catch (IOException ex) {
			SwingUtilities.invokeLater(() -> Debug.showErrorDialog(this, ex));
		}
	}

	//--------------------------------------------------------------------------
	// Notifications
	//--------------------------------------------------------------------------

	public NotificationManager getNotificationManager() {
		return notificationManager;
	}

	public void showNotification(JNotification n) {
		notificationManager.showNotification(n);
	}

	//--------------------------------------------------------------------------
	// Viewing albums
	//--------------------------------------------------------------------------

	/**
	 * The index page of the current project's album.
	 */
	public File getIndexFile() {
		return new File(engine.getInterpretedOutputDirectory(), engine.getIndexPageName() + engine.getPageExtension());
	}

	/**
	 * Where the made album of the current project is previewed: through the preview server when
	 * server based preview is on, else as a file. Null while there is no made album.
	 */
	public URL getPreviewURL() {
		if (currentProject == null) {
			return null;
		}
		File index = getIndexFile();
		if (!index.exists()) {
			return null;
		}
		try {
			if (cfg.isServerBasedPreview()) {
				return previewServer.getURL(index);
			}
			return index.toURI().toURL();
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
			return null;
		}
	}

	/**
	 * Opens an album page of a project in the system's browser.
	 */
	public void openInBrowser(AlbumProject ap, URL url, Component owner) {
		try {
			if (cfg.isServerBasedPreview() && "file".equals(url.getProtocol())) {
				url = previewServer.getURL(new File(url.toURI()));
			}
			BrowserLauncher.openURL(url.toExternalForm());
			if (ap != null && ap.equals(currentProject)) {
				firePropertyChange("albumViewed", null, "file".equals(url.getProtocol()) || previewServer.serves(url) ? "preview" : "published");
			}
		} catch (IOException | java.net.URISyntaxException ex) {
			Debug.showErrorDialog(owner != null ? owner : this, ex);
		}
	}

	public void openInBrowser(String url) {
		try {
			BrowserLauncher.openURL(url);
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	private void viewAlbum() {
		URL url = getPreviewURL();
		if (url == null) {
			JOptionPane.showMessageDialog(this, Msg.get("ui.makeAlbumFirst"), Msg.get("ui.preview"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (cfg.getPreviewMode() == Config.PreviewMode.external) {
			openInBrowser(currentProject, url, this);
		} else {
			albumExplorer.showPreview();
			firePropertyChange("albumViewed", null, "preview");
		}
	}

	//--------------------------------------------------------------------------
	// Making and uploading
	//--------------------------------------------------------------------------

	/**
	 * Makes the current project in the background with the settings of the user interface.
	 *
	 * @param appendImages null keeps the choice of the settings panel, true makes changes only,
	 *                     false makes all
	 * @param show shows the tasks panel
	 */
	private void make(Boolean appendImages, boolean uploadToo, boolean show) {
		if (!albumExplorer.isProjectLoaded()) {
			return;
		}
		try {
			ui2Engine();
			if (cfg.isSaveOnMakeAlbum()) {
				saveProject();
			}
			MakeAlbumTask task = new MakeAlbumTask(context, this);
			if (appendImages != null) {
				task.getEngine().setAppendImages(appendImages);
				task.smart = false;
			}
			multiMaker.makeInBackground(task, uploadToo);
			if (show) {
				progressManager.showTasksPanel();
			}
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * Makes the whole album into a folder of its own in the temporary folder and opens it, leaving
	 * the project's album untouched.
	 */
	private void makeTest() {
		try {
			ui2Engine();
			MakeAlbumTask task = new MakeAlbumTask(context, this);
			File testDir = new File(System.getProperty("java.io.tmpdir"), "milenix-test/" + IO.webSafe(currentProject.getName()));
			task.getEngine().setOutputDirectory(testDir.getAbsolutePath());
			task.getEngine().projectOutputDir = engine.getInterpretedOutputDirectory().getAbsoluteFile();
			task.getEngine().setAppendImages(false);
			task.smart = false;
			task.onDone(() -> {
				if (task.completedNormally()) {
					File index = new File(testDir, task.getEngine().getIndexPageName() + task.getEngine().getPageExtension());
					try {
						openInBrowser(null, index.toURI().toURL(), this);
					} catch (MalformedURLException ex) {
						Debug.showErrorDialog(this, ex);
					}
				}
			});
			multiMaker.makeInBackground(task, false);
			progressManager.showTasksPanel();
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	private void uploadInBackground() {
		ui2Engine();
		multiMaker.uploadInBackground(engine);
	}

	/**
	 * Uploads to the project's account, or opens the publish window when there is no account yet.
	 */
	private void publish() {
		ui2Engine();
		AccountManager am = AccountManager.getInstance();
		if (am.getAccounts().isEmpty() || am.findAccountByName(engine.getAccountProfileName()) == null && am.getAccounts().size() > 1) {
			showWindow(publishWizard);
		} else {
			multiMaker.uploadInBackground(engine);
			progressManager.showTasksPanel();
		}
	}

	private void showEmbedCode() {
		try {
			ui2Engine();
			String code = engine.makeEmbedCode();
			JTextArea area = new JTextArea(code, 8, 50);
			area.setLineWrap(true);
			area.setEditable(false);
			Object[] options = {Msg.get("ui.copy"), Msg.get("close")};
			int answer = JOptionPane.showOptionDialog(this, new JScrollPane(area), Msg.get("ui.embedAlbum"), JOptionPane.DEFAULT_OPTION,
					JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
			if (answer == 0) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(code), null);
				statusBar.setText(Msg.get("ui.embedCodeCopied"));
			}
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	private void showSkinInfo() {
		SkinProperties sp = engine.getSkinProperties();
		StringBuilder sb = new StringBuilder("<html><table>");
		sb.append("<tr><td align=\"right\">").append(Msg.get("ui.skin")).append(":</td><td>").append(engine.getSkin()).append("</td></tr>");
		for (String key : new java.util.TreeSet<>(sp.stringPropertyNames())) {
			sb.append("<tr><td align=\"right\">").append(key).append(":</td><td>").append(sp.getProperty(key)).append("</td></tr>");
		}
		sb.append("</table></html>");
		JOptionPane.showMessageDialog(this, new JLabel(sb.toString()), Msg.get("skinInfo.title"), JOptionPane.INFORMATION_MESSAGE);
	}

	//--------------------------------------------------------------------------
	// Nested classes
	//--------------------------------------------------------------------------

	/**
	 * The actions of the window's menus and buttons.
	 */
	public class Actions {

		@Text(value = "ui.settings", postfix = "...")
		public Action settingsAction = new LambdaAction<>(() -> showWindow(settingsWindow)).accelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		@Text("ui.skinSettings")
		public Action skinSettingsAction = new LambdaAction<>(() -> {
			settingsWindow.buttonBarPane.show(settingsWindow.skinSettingsPanel);
			showWindow(settingsWindow);
		}).enabled(false);

		@ToolTipText("ui.settings")
		public Action toolBarSettingsAction = new LambdaAction<>(() -> showWindow(settingsWindow));

		@Text("skinInfo.title")
		public Action skinInfoAction = new LambdaAction<>(MileNixFrame.this::showSkinInfo);

		@Text("ui.preview")
		@ToolTipText("ui.viewAlbumToolTip")
		public Action viewAlbumAction = new LambdaAction<>(MileNixFrame.this::viewAlbum);

		@Text("ui.viewPublishedAlbum")
		public Action viewRemoteAlbumAction = new LambdaAction<>(() -> {
			Object albumURL = getRoot().getProperties().get("albumURL");
			if (albumURL != null) {
				openInBrowser(IO.urlEncode(albumURL.toString()));
				firePropertyChange("albumViewed", null, "published");
			}
		}).enabled(false);

		@Text(value = "ui.phonePreviewer", postfix = "...")
		public Action phonePreviewerAction = new LambdaAction<>(() -> {
			URL url = getPreviewURL();
			if (url == null) {
				JOptionPane.showMessageDialog(MileNixFrame.this, Msg.get("ui.makeAlbumFirst"), Msg.get("ui.phonePreviewer"), JOptionPane.INFORMATION_MESSAGE);
			} else {
				JPhonePreviewer.showDialog(MileNixFrame.this, MileNixFrame.this, url);
			}
		});

		@Text(value = "ui.embedAlbum", postfix = "...")
		public Action embedAlbumAction = new LambdaAction<>(MileNixFrame.this::showEmbedCode);

		@Text("ui.makeAlbum")
		@ToolTipText("ui.makeAlbumToolTip")
		public Action makeAction = new LambdaAction<>(() -> make(null, false, true)).accelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		@Text("ui.makeAll")
		@ToolTipText("ui.rebuildAllToolTip")
		public Action makeAllAction = new LambdaAction<>(() -> make(false, false, true));

		@Text("ui.makeTestAlbum")
		public Action makeTestAction = new LambdaAction<>(MileNixFrame.this::makeTest);

		@Text("ui.makeInBackground")
		public Action makeInBackgroundAction = new LambdaAction<>(() -> make(null, false, false));

		@Text("ui.makeAndUploadInBackground")
		public Action makeAndUploadInBackgroundAction = new LambdaAction<>(() -> make(null, true, false));

		@Text("ui.uploadInBackground")
		public Action uploadInBackgroundAction = new LambdaAction<>(MileNixFrame.this::uploadInBackground);

		@Text("ui.upload")
		public Action publishAction = new LambdaAction<>(MileNixFrame.this::publish).accelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		@Text(value = "ui.publishWindow", postfix = "...")
		public Action showPublishWindowAction = new LambdaAction<>(() -> {
			ui2Engine();
			showWindow(publishWizard);
		});

		@Text(value = "ui.multiMaker", postfix = "...")
		public Action multiMakerAction = new LambdaAction<>(() -> showWindow(multiMaker));

		@Text(value = "ui.signIn", postfix = "...")
		public Action signInAction = new LambdaAction<>(() -> SignInManager.getInstance().showDialog());

		@Text("ui.signOut")
		public Action signOutAction = new LambdaAction<>(() -> SignInManager.getInstance().doSignOut());

		@Text("ui.reloadSkin")
		public Action reloadSkinAction = new LambdaAction<>(MileNixFrame.this::reloadSkin);

		@Text(value = "ui.newProject", postfix = "...")
		public Action newProjectAction = new LambdaAction<>(() -> show(new JNewProjectDialog(MileNixFrame.this))).accelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		@Text(value = "ui.openProject", postfix = "...")
		public Action openProjectAction = new LambdaAction<>(MileNixFrame.this::openProject).accelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		@Text("ui.saveProject")
		public Action saveProjectAction = new LambdaAction<>(() -> saveProject()).accelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		@Text(value = "ui.saveProjectAs", postfix = "...")
		public Action saveProjectAsAction = new LambdaAction<>(MileNixFrame.this::saveProjectAs);

		@Text("ui.closeProject")
		public Action closeProjectAction = new LambdaAction<>(() -> closeProject());

		@Text(value = "ui.preferences", postfix = "...")
		public Action preferencesAction = new LambdaAction<>(() -> showWindow(preferencesWindow));

		@Text(value = "ui.search", postfix = "...")
		public Action searchAction = new LambdaAction<>(() -> searchBar.activate());

		@Text("ui.exit")
		public Action exitAction = new LambdaAction<>(MileNixFrame.this::doExit);

		private Action lastTool;

		/**
		 * Repeats the tool last used, see setLastTool.
		 */
		@Text("ui.repeat")
		public Action repeatLastToolAction = new LambdaAction<>(e -> {
			if (lastTool != null) {
				lastTool.actionPerformed(e);
			}
		}).enabled(false).accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		/**
		 * Remembers a tool for the repeat action, under the given name.
		 */
		public void setLastTool(Action tool, String name) {
			lastTool = tool;
			repeatLastToolAction.putValue(Action.NAME, Msg.get("ui.repeat") + " " + name);
			repeatLastToolAction.setEnabled(tool != null);
		}
	}

	/**
	 * Holds the window's menus. Plugins add to the tools and import menus.
	 */
	public class FrameMenus {

		@Text("ui.fileMenu")
		public final JMenu fileMenu = new JMenu();

		@Text("ui.import")
		public final JMenu importMenu = new JMenu();

		@Text("ui.edit")
		public final JMenu editMenu = new JMenu();

		@Text("edit.organize")
		public final JMenu organizeMenu = new JMenu();

		@Text("ui.albumMenu")
		public final JMenu albumMenu = new JMenu();

		@Text("ui.tools")
		public final JMenu toolsMenu = new JMenu();

		@Text("ui.help")
		public final JMenu helpMenu = new JMenu();

		JMenuBar createMenuBar() {
			Msg.maintainTranslated(this);
			fileMenu.add(actions.newProjectAction);
			fileMenu.add(actions.openProjectAction);
			fileMenu.add(actions.saveProjectAction);
			fileMenu.add(actions.saveProjectAsAction);
			fileMenu.add(actions.closeProjectAction);
			fileMenu.addSeparator();
			importMenu.add(albumExplorer.addAction);
			fileMenu.add(importMenu);
			if (!Platform.isMac()) {
				fileMenu.addSeparator();
				fileMenu.add(actions.exitAction);
			}

			editMenu.add(UndoHandler.getInstance().getUndoAction());
			editMenu.add(UndoHandler.getInstance().getRedoAction());
			editMenu.add(actions.repeatLastToolAction);
			editMenu.addSeparator();
			editMenu.add(albumExplorer.cutAction);
			editMenu.add(albumExplorer.copyAction);
			editMenu.add(albumExplorer.pasteAction);
			editMenu.add(albumExplorer.selectAllAction);
			editMenu.add(albumExplorer.invertSelectionAction);
			editMenu.addSeparator();
			editMenu.add(albumExplorer.newFolderAction);
			editMenu.add(albumExplorer.deleteAction);
			editMenu.add(albumExplorer.refreshAction);
			editMenu.addSeparator();
			editMenu.add(albumExplorer.rotateLeftAction);
			editMenu.add(albumExplorer.rotateRightAction);
			editMenu.add(albumExplorer.flipAction);
			// In the menu bar the keys of the organize actions work
			albumExplorer.populateOrganizeMenu(organizeMenu);
			editMenu.add(organizeMenu);

			albumMenu.add(actions.settingsAction);
			albumMenu.add(actions.skinSettingsAction);
			albumMenu.add(actions.skinInfoAction);
			albumMenu.add(actions.reloadSkinAction);
			albumMenu.addSeparator();
			albumMenu.add(actions.makeAction);
			albumMenu.add(actions.makeAllAction);
			albumMenu.add(actions.makeTestAction);
			albumMenu.add(actions.makeInBackgroundAction);
			albumMenu.add(actions.makeAndUploadInBackgroundAction);
			albumMenu.addSeparator();
			albumMenu.add(actions.viewAlbumAction);
			albumMenu.add(actions.phonePreviewerAction);
			albumMenu.addSeparator();
			albumMenu.add(actions.publishAction);
			albumMenu.add(actions.uploadInBackgroundAction);
			albumMenu.add(actions.showPublishWindowAction);
			albumMenu.add(actions.viewRemoteAlbumAction);
			albumMenu.add(actions.embedAlbumAction);

			toolsMenu.add(actions.multiMakerAction);
			toolsMenu.add(albumExplorer.printAction);
			toolsMenu.add(actions.searchAction);
			if (!Platform.isMac()) {
				// These two stay last; plugins add their items above them
				toolsMenu.addSeparator();
				toolsMenu.add(actions.preferencesAction);
			}

			helpMenu.add(actions.signInAction);
			helpMenu.add(actions.signOutAction);

			JMenuBar bar = new JMenuBar();
			bar.add(fileMenu);
			bar.add(editMenu);
			bar.add(albumMenu);
			bar.add(FaceMenu.createMenu());
			bar.add(toolsMenu);
			bar.add(helpMenu);
			return bar;
		}
	}

	/**
	 * Buttons of the window's bars.
	 */
	public class ToolBars {

		/** Opens the list of earlier notifications */
		public final JButton notificationButton = new JPlainButton(Icons.small("notifications"));

		/** Leads the unlicensed user to the prices, shown until a licence is valid */
		public final JLinkLabel pricingLink = new JLinkLabel(MileNixSite.getInstance().getUpgradeUrl(), Msg.get("ui.pricing"));

		public final JButton signInOutButton = new JButton(actions.signInAction);

		ToolBars() {
			notificationButton.setFocusable(false);
			signInOutButton.setFocusable(false);
			signInOutButton.setVisible(false);
			pricingLink.setVisible(!context.getLicenseManager().isLicenseValid());
		}
	}

	/**
	 * The status line. Texts may be pushed over it and popped again, as by work in progress.
	 */
	public static class StatusBar extends JLabel {

		private final Deque<String> stack = new ArrayDeque<>();

		private String base = " ";

		public StatusBar() {
			super(" ");
		}

		@Override
		public synchronized void setText(String text) {
			base = text == null || text.isEmpty() ? " " : text;
			if (stack == null || stack.isEmpty()) {
				super.setText(base);
			}
		}

		public synchronized void pushText(String text) {
			stack.push(text);
			MileNixUtilities.runOnAWT(() -> super.setText(text));
		}

		public synchronized void popText(String text) {
			stack.remove(text);
			String shown = stack.isEmpty() ? base : stack.peek();
			MileNixUtilities.runOnAWT(() -> super.setText(shown));
		}
	}

	/**
	 * Counts configuration work in progress, such as skin loading, and runs its listeners when
	 * all of it is done.
	 */
	public static class WorkCounter {

		private int count;

		private final List<Runnable> onIdle = new CopyOnWriteArrayList<>();

		public synchronized void workStarted() {
			count++;
		}

		public void workDone() {
			boolean idle;
			synchronized (this) {
				count = Math.max(0, count - 1);
				idle = count == 0;
			}
			if (idle) {
				onIdle.forEach(r -> MileNixUtilities.runOnAWT(r));
			}
		}

		public synchronized boolean isWorking() {
			return count > 0;
		}

		public void onIdle(Runnable r) {
			onIdle.add(r);
		}
	}

	/**
	 * Runs its listeners whenever the engine's settings have been read into the user interface.
	 */
	public static class UIBinder {

		private final List<Runnable> readers = new CopyOnWriteArrayList<>();

		public void onRead(Runnable r) {
			readers.add(r);
		}

		void read() {
			readers.forEach(Runnable::run);
		}
	}

	/**
	 * Shows one notification at a time, the one of the highest priority first. Closed and expired
	 * notifications are kept as old notifications. Fires "newActiveNotification" (the shown one,
	 * or null) and "oldNotificationsList".
	 */
	public static class NotificationManager {

		private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

		private final List<JNotification> queue = new ArrayList<>();

		private final List<JNotification> oldNotifications = new ArrayList<>();

		private JNotification active;

		public synchronized void showNotification(JNotification n) {
			if (n.isRememberDismissed() && n.isDismissedBefore()) {
				return;
			}
			queue.add(n);
			// Stable sort, so notifications of equal priority keep their order
			queue.sort((a, b) -> b.getPriority().compareTo(a.getPriority()));
			if (active == null) {
				activateNext();
			}
		}

		private synchronized void activateNext() {
			JNotification old = active;
			active = queue.isEmpty() ? null : queue.remove(0);
			if (active != null) {
				JNotification shown = active;
				PropertyChangeListener ended = new PropertyChangeListener() {
					@Override
					public void propertyChange(java.beans.PropertyChangeEvent e) {
						if (("dismissed".equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getNewValue())) || "expired".equals(e.getPropertyName())) {
							shown.removePropertyChangeListener(this);
							ended(shown);
						}
					}
				};
				shown.addPropertyChangeListener(ended);
			}
			changeSupport.firePropertyChange("newActiveNotification", old, active);
		}

		private synchronized void ended(JNotification n) {
			addOldNotification(n);
			if (n == active) {
				activateNext();
			}
		}

		public synchronized void addOldNotification(JNotification n) {
			if (!oldNotifications.contains(n)) {
				oldNotifications.add(0, n);
			}
			changeSupport.firePropertyChange("oldNotificationsList", null, getOldNotifications());
		}

		public synchronized List<JNotification> getOldNotifications() {
			return new ArrayList<>(oldNotifications);
		}

		public synchronized void clearOldNotifications() {
			oldNotifications.clear();
			changeSupport.firePropertyChange("oldNotificationsList", null, getOldNotifications());
		}

		public JNotification getActiveNotification() {
			return active;
		}

		public void addPropertyChangeListener(String name, PropertyChangeListener l) {
			changeSupport.addPropertyChangeListener(name, l);
		}

		public void removePropertyChangeListener(String name, PropertyChangeListener l) {
			changeSupport.removePropertyChangeListener(name, l);
		}
	}

	/**
	 * Serves the made album over HTTP for previews, on this machine only unless another host is
	 * set (null: every address, for phones on the same network). The port is the preference's,
	 * or a free one.
	 */
	public static class PreviewServer {

		private HttpServer server;

		private String host = "127.0.0.1";

		private File root;

		/** The port taken at the first start, kept so that a restarted server has the same address */
		private int port;

		public synchronized void setHost(String host) {
			this.host = host;
		}

		public synchronized void start() throws IOException {
			if (server != null) {
				return;
			}
			int p = port != 0 ? port : Config.getConfig().getPreviewServerPort();
			InetSocketAddress address = host != null ? new InetSocketAddress(InetAddress.getByName(host), p)
					: new InetSocketAddress(p);
			server = HttpServer.create(address, 0);
			port = server.getAddress().getPort();
			server.createContext("/", this::handle);
			server.start();
		}

		public synchronized void stop() {
			if (server != null) {
				server.stop(0);
				server = null;
			}
		}

		/**
		 * The address of a file of the given album folder; the server serves that folder from now
		 * on, and is started if needed.
		 */
		public synchronized URL getURL(File file) throws IOException {
			File dir = file.isDirectory() ? file : file.getParentFile();
			if (root == null || !(dir.equals(root) || IO.isSubdirectoryOf(dir, root))) {
				root = dir;
			}
			start();
			String path = IO.relativePath(file, root).replace(File.separatorChar, '/');
			String h = host != null ? host : "127.0.0.1";
			return new URL("http", h, server.getAddress().getPort(), "/" + path);
		}

		public synchronized boolean serves(URL url) {
			return server != null && "http".equals(url.getProtocol()) && url.getPort() == server.getAddress().getPort();
		}

		private void handle(HttpExchange ex) throws IOException {
			try (ex) {
				File base = root;
				String path = java.net.URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
				File f = base != null ? new File(base, path).getCanonicalFile() : null;
				if (f != null && f.isDirectory()) {
					f = new File(f, "index.html");
				}
				if (f == null || !f.isFile() || !f.toPath().startsWith(base.getCanonicalFile().toPath())) {
					byte[] msg = "Not found".getBytes("UTF-8");
					ex.sendResponseHeaders(404, msg.length);
					ex.getResponseBody().write(msg);
					return;
				}
				String type = URLConnection.guessContentTypeFromName(f.getName());
				ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
				ex.sendResponseHeaders(200, f.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(f.toPath(), out);
				}
			}
		}
	}

	/**
	 * Shows who is signed in and the kind of account.
	 */
	public static class AccountStatusPanel extends JLabel {

		public AccountStatusPanel() {
			setVisible(false);
		}

		public void setStatus(AccountManager.AccountStatus status) {
			if (status == null) {
				setText("");
				setToolTipText(null);
				return;
			}
			String user = status.get(AccountManager.AccountStatus.username, "");
			String type = status.get(AccountManager.AccountStatus.accountType, "");
			setText(user);
			setToolTipText(type.isEmpty() ? user : user + " (" + type + ")");
		}
	}
}
