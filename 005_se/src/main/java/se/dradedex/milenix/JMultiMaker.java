/*
 * Shows album projects in a sortable table and lets the user make, upload, or make-then-upload the
 * selected projects as background tasks. Make tasks go to the maker TaskManager and uploads go to
 * the uploader; when a make also uploads, its upload task is created at once but is submitted only
 * after the make completes normally. The table model starts from the album manager's project list
 * and follows its projectAdded/projectRemoved events. A project list file that is chosen from the
 * menu or dropped on the table replaces that list. A scheduled checker re-makes projects that have
 * makeOnChange set once their folder changes after lastMadeDate, and the selected project names
 * are saved to preferences on close and restored on open.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.milenix.tasks.AbortableBackgroundTask;
import net.milenix.tasks.TaskManager;
import net.milenix.util.Func;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.FileChooser;
import se.dradedex.component.JNotification;
import se.dradedex.dnd.FileDropListener;
import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.io.ConsoleStream;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.TableColumnAdjuster;
import se.dradedex.util.WindowUtilities;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Make and/or upload multiple albums in background.
 */
public class JMultiMaker extends JFrame {

  /**
   * Text of the platform's menu shortcut modifier, inserted into the prompt message.
   */
  private final String CTRL_KEY = KeyEvent.getKeyModifiersText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

  /**
   * Per-user node whose "selectedProjects" child holds one key per selected project name;
   * handleClose writes it and loadSelection reads only the keys.
   */
  Preferences prefs = Preferences.userNodeForPackage(JMultiMaker.class);

  /**
   * Main frame, taken from the context in the constructor before init runs; status bar, progress
   * panel, browser and album manager are all reached through it.
   */
  MileNixFrame window;

  /**
   * Assigned in init over logArea and passed to every UploadAlbumTask, so upload output appears in
   * the text area.
   */
  PrintStream log;

  /**
   * Console context used to build make and upload tasks; the constructor's context argument is
   * used only for the frame and its listeners.
   */
  MileNixContext context = MileNixContext.getConsoleInstance();

  /**
   * Make queue; getQueuedTasks on it blocks a second queued make of the same project, and getTasks
   * lets the change checker skip projects with any make pending or running.
   */
  TaskManager<MakeAlbumTask> maker = new TaskManager<>("Background maker");

  /**
   * Upload queue; uploadInBackground refuses a project that already has a queued task here.
   */
  TaskManager<UploadAlbumTask> uploader = new TaskManager<>("Background uploader");

  /**
   * Single thread that runs the change scan set up at the end of init.
   */
  private ScheduledExecutorService changeChecker = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Background change checker"));

  /**
   * Four-thread pool handed to deepLastModified; the abort handler shuts it down and replaces it,
   * so the field is reassigned.
   */
  ForkJoinPool changeCheckingPool = new ForkJoinPool(4);

  /**
   * Cleared to null whenever the main frame loads another skin or project.
   */
  ScriptEnvironment sharedScriptEnvironment;

  JTextArea logArea = new JTextArea(8, 50);

  private AlbumProjectModel model;

  private JTable table;

  private JPopupMenu popup = new JPopupMenu();

  /**
   * Reset by each batch action; dateCellRenderer paints dates later than this green, marking what
   * was made or published since the last batch or since the window was built.
   */
  private Date dialogOpenDate;

  /**
   * Project under the last popup, set by the popup listener; every popup action acts on it, and it
   * stays null until a popup first opens over a row.
   */
  private AlbumProject projectAtPoint;

  /**
   * Mouse location recorded by the table's getPopupLocation; null when the popup was opened from
   * the keyboard.
   */
  private Point popupPoint;

  private TableRowSorter<AlbumProjectModel> sorter;

  @Text("ui.fileMenu")
  JMenu fileMenu = new JMenu();

  @Text("ui.view")
  JMenu viewMenu = new JMenu();

  MenuItem multiMakerItem;

  @Icon("16x16/lightbulb.svg")
  JLabel prompt = new JLabel(Msg.get("ui.multiMakerPrompt", CTRL_KEY));

  @Icon("16x16/lightbulb.svg")
  JLabel prompt2 = new JLabel("(" + Msg.get("ui.multiMakerProjectListToolTip") + ")");

  @Text("close")
  Action closeAction = new LambdaAction(ae -> {
    setVisible(false);
    handleClose();
  });

  JButton closeButton = new JButton(closeAction);

  @Text("ui.makeSelected")
  @ToolTipText("ui.makeSelectedToolTip")
  Action makeSelectedAction = new LambdaAction(() -> {
    logArea.setText("");
    dialogOpenDate = new Date();
    table.repaint();
    makeProjects(Msg.get("ui.makeSelected"), getSelectedProjects(), false);
  });

  @Text("ui.uploadSelected")
  Action uploadSelectedAction = new LambdaAction(() -> {
    logArea.setText("");
    dialogOpenDate = new Date();
    table.repaint();

    for (AlbumProject ap : getSelectedProjects()) {
      uploadProjectInBackground(ap);
    }

    getRootPane().setDefaultButton(closeButton);

    window.progressManager.showTasksPanel();
  });

  @Text("ui.makeAndUploadSelected")
  Action makeAndUploadAction = new LambdaAction(() -> {
    logArea.setText("");
    dialogOpenDate = new Date();
    table.repaint();
    makeProjects(Msg.get("ui.makeAndUploadSelected"), getSelectedProjects(), true);
  });

  @Text("ui.openProject")
  Action openProjectAction = new LambdaAction(ae -> {
    AlbumProject ap = projectAtPoint;
    window.loadProject(ap.getProjectFile());
    window.toFront();
  });

  @Text("ui.viewAlbumToolTip")
  Action viewLocalAlbumAction = new LambdaAction(ae -> {

    try {
      AlbumProject ap = projectAtPoint;
      AlbumBean tempEngine = new AlbumBean();
      tempEngine.setProperties(ap.getProperties());
      File outputDir = tempEngine.getInterpretedOutputDirectory();
      window.openInBrowser(ap, outputDir.toURI().toURL(), null);
    } catch (IOException ex) {
      Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
    }

  });

  @Text("ui.viewPublishedAlbum")
  Action viewPublishedAlbumAction = new LambdaAction(ae -> {
    AlbumProject ap = projectAtPoint;
    String url = getAlbumURL(ap);
    if (url != null) {
      window.openInBrowser(url);
    }

  });

  @Text("ui.makeInBackground")
  public Action makeInBackgroundAction = new LambdaAction(() -> {
    try {
      makeProjectInBackground(projectAtPoint, false);
      window.progressManager.showTasksPanel();
    } catch (IOException ex) {
      ex.printStackTrace(System.err);
    }
  });

  @Text("ui.makeAndUploadInBackground")
  public Action makeAndUploadInBackgroundAction = new LambdaAction(() -> {
    try {
      makeProjectInBackground(projectAtPoint, true);
      window.progressManager.showTasksPanel();
    } catch (IOException ex) {
      ex.printStackTrace(System.err);
    }
  });

  @Text("ui.uploadInBackground")
  public Action uploadInBackgroundAction = new LambdaAction(() -> {
    uploadProjectInBackground(projectAtPoint);
    window.progressManager.showTasksPanel();
  });

  @Text("ui.clearList")
  public Action clearListAction = new LambdaAction(() -> {
    model.setData(new ArrayList<>());
  });

  @Text("ui.restoreList")
  public Action restoreListAction = new LambdaAction(() -> {
    model.setData(window.albumExplorer.albumManager.getProjects());
  });

  @Text("ui.openProjectListFile")
  public Action openProjectListFileAction = new LambdaAction(() -> {
    FileChooser chooser = ChooserFactory.createFileChooser(this);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      File projectsFile = chooser.getSelectedFile();
      if (projectsFile != null) {
        try {
          openProjectListFile(projectsFile);
        } catch (IOException ex) {
          Debug.showErrorDialog(this, ex);
        }
      }
    }
  });

  JButton makeButton = new JButton(makeSelectedAction);

  JButton makeAndUploadButton = new JButton(makeAndUploadAction);

  JButton uploadButton = new JButton(uploadSelectedAction);

  /**
   * Refreshes one row after a task finishes; the index is a model index, which is what
   * fireTableRowsUpdated expects, and a project no longer in the list (for example, after the list
   * was replaced) is ignored.
   */
  private void updateTable(AlbumProject ap) {
    int row = model.getProjectIndex(ap);
    if (row != -1) {
      model.fireTableRowsUpdated(row, row);
    }
  }

  /**
   * Reads the whole file as text and treats each trimmed non-blank line as a project file path;
   * paths that do not exist are printed to stdout and skipped. For example, the lines "  /a/x  ",
   * "" and "/gone" give one project when only /a/x exists. The result replaces the model data and
   * every row is selected.
   */
  private void openProjectListFile(File projectsFile) throws IOException {
    ArrayList<AlbumProject> listData = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new StringReader(IO.readTextFile(projectsFile)))) {
      String path;
      while ((path = in.readLine()) != null) {
        path = path.trim();
        if (path.length() > 0) {
          File f = new File(path);
          if (f.exists()) {
            listData.add(new AlbumProject(f, window.context.getAlbumObjectfactory()));
          } else {
            System.out.println("File not found: " + f.getAbsolutePath());
          }
        }
      }
    }
    model.setData(listData);
    table.selectAll();
  }

  /**
   * One table column: header, value class, getter on the project, optional setter, optional
   * renderer and minimum width; the builder methods return this so calls can be chained in the
   * cols array.
   */
  private static class Column<T> {

    String name;

    String toolTip;

    Class<T> type;

    Func<AlbumProject, T> getter;

    BiConsumer<AlbumProject, T> setter;

    TableCellRenderer renderer;

    /**
     * Zero leaves the default width; init applies a positive value only to columns that also have
     * a renderer.
     */
    int minWidth = 0;

    public Column(String name, Class<T> type, Func<AlbumProject, T> getter) {
      this.name = name;
      this.type = type;
      this.getter = getter;
    }

    public Column renderer(TableCellRenderer renderer) {
      this.renderer = renderer;
      return this;
    }

    /**
     * A column is editable only if a setter was given; no column in AlbumProjectModel sets one, so
     * every cell is read-only.
     */
    public boolean isEditable() {
      return setter != null;
    }

    public Column setter(BiConsumer<AlbumProject, T> setter) {
      this.setter = setter;
      return this;
    }

    public Column toolTip(String toolTip) {
      this.toolTip = toolTip;
      return this;
    }

    public Column minWidth(int minWidth) {
      this.minWidth = minWidth;
      return this;
    }
  }

  /**
   * Submits one make per project; an IOException for one project is logged and the loop moves on,
   * and then Close becomes the default button and the progress panel opens.
   */
  private void makeProjects(String title, List<AlbumProject> projects, boolean uploadToo) {
    for (AlbumProject ap : projects) {
      try {
        makeProjectInBackground(ap, uploadToo);
      } catch (IOException ex) {
        Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

    getRootPane().setDefaultButton(closeButton);

    window.progressManager.showTasksPanel();
  }

  /**
   * Reads "albumURL" from the root folder properties and casts it to String; null means the album
   * has no recorded published address.
   */
  String getAlbumURL(AlbumProject ap) {
    AlbumObjectProperties props = ap.getRootFolder().getProperties();
    return (String) props.get("albumURL");
  }

  /**
   * Renders the Name column, whose value is the AlbumProject itself: the text is the project name
   * and the icon is the project's own icon, or a new-project icon when that is null.
   */
  private final DefaultTableCellRenderer albumProjectRenderer = new DefaultTableCellRenderer() {

    private final ImageIcon newAlbumProjectIcon = Icons.getIcon("big.newAlbumProject");

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      AlbumProject ap = (AlbumProject) value;
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, ap.getName(), isSelected, hasFocus, row, column);
      label.setIcon(ap.icon != null ? ap.icon : newAlbumProjectIcon);

      return label;
    }

  };

  /**
   * Reuses one JLabel, copying opacity and colours from the label the superclass has configured,
   * so selection colours still apply.
   */
  private final DefaultTableCellRenderer dateCellRenderer = new DefaultTableCellRenderer() {

    private final JLabel label = new JLabel();

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel template = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      Date date = (Date) value;
      // Getters default a missing date property to 0, so a time of 0 shows an empty cell instead
      // of the epoch.
      label.setText(date.getTime() != 0 ? formatDate(date) : "");
      label.setOpaque(template.isOpaque());
      label.setForeground(template.getForeground());
      label.setBackground(template.getBackground());

      // Applied after the colour copy, so green overrides the selection foreground too.
      if (date.after(dialogOpenDate)) {
        label.setForeground(Color.green.darker());
      }

      return label;
    }
  };

  public class AlbumProjectModel extends AbstractTableModel {

    private List<AlbumProject> projects;

    /**
     * Column order here is the model column order that init uses to attach renderers. The date
     * columns wrap lastMadeDate and lastPublishedDate with a default of 0, and the style column
     * passes the style property (default "") through IO.baseName.
     */
    private final Column[] cols = {
      new Column(Msg.get("edit.name"), AlbumProject.class, ap -> ap).renderer(albumProjectRenderer),
      new Column<>(Msg.get("ui.skin"), String.class, ap -> ap.getProperties().getProperty("skin")),
      new Column<>(Msg.get("ui.style"), String.class, ap -> IO.baseName(ap.getProperties().getProperty("style", ""))),
      new Column<>(Msg.get("ui.lastMade"), Date.class, ap -> new Date(ap.getRootFolder().getProperties().get("lastMadeDate", 0l))).renderer(dateCellRenderer),
      new Column<>(Msg.get("ui.lastPublished"), Date.class, ap -> new Date(ap.getRootFolder().getProperties().get("lastPublishedDate", 0l))).renderer(dateCellRenderer),
    };

    public AlbumProjectModel(List<AlbumProject> projects) {
      this.projects = projects;
    }

    /**
     * Linear scan using equals; returns the model index of the first match, or -1 if the project
     * is absent.
     */
    int getProjectIndex(AlbumProject project) {
      int i = 0;
      for (AlbumProject ap : projects) {
        if (ap.equals(project)) {
          return i;
        }
        i++;
      }
      return -1;
    }

    @Override
    public int getRowCount() {
      return projects.size();
    }

    @Override
    public int getColumnCount() {
      return cols.length;
    }

    @Override
    public String getColumnName(int column) {
      return cols[column].name;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return cols[columnIndex].type;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      // A null value becomes "" and any getter exception is logged and also yields "", so one
      // broken project does not stop the table from painting.
      try {
        AlbumProject ap = projects.get(rowIndex);
        Object val = cols[columnIndex].getter.apply(ap);
        if (val == null) {
          val = "";
        }
        return val;
      } catch (Exception ex) {
        Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
        return "";
      }
    }

    public AlbumProject getProject(int rowIndex) {
      return projects.get(rowIndex);
    }

    /**
     * Appends and announces the new last row; with 3 rows the project lands at index 3.
     */
    public void addProject(AlbumProject row) {
      int index = projects.size();
      projects.add(row);
      fireTableRowsInserted(index, index);
    }

    /**
     * Null or unknown projects are ignored, so a removal event for a project not in the current
     * list does nothing.
     */
    private void removeProject(AlbumProject row) {
      if (row != null) {
        int rowIndex = getProjectIndex(row);
        if (rowIndex >= 0) {
          projects.remove(rowIndex);
          fireTableRowsDeleted(rowIndex, rowIndex);
        }
      }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      AlbumProject ap = projects.get(rowIndex);
      cols[columnIndex].setter.accept(ap, aValue);
      fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * The list is kept by reference, so later addProject and removeProject calls modify it. The
     * sorter must exist first, which init ensures before any action can run.
     */
    public void setData(List<AlbumProject> data) {
      this.projects = data;
      fireTableDataChanged();
      sorter.allRowsChanged();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return cols[columnIndex].isEditable();
    }

  }

  /**
   * NORMAL pops the notification up, DISCRETE passes it to addOldNotification, and any other
   * setting drops it.
   */
  void showNotification(JNotification n) {
    switch (Config.getConfig().getBgNotifications()) {
      case NORMAL:
        window.showNotification(n);
        break;
      case DISCRETE:
        window.notificationManager.addOldNotification(n);
        break;
      default:
        break;
    }
  }

  /**
   * Make current project in background.
   */
  public void makeCurrentProjectInBackground(boolean uploadToo) {

    try {
      MakeAlbumTask makeTask = new MakeAlbumTask(context, window);

      makeInBackground(makeTask, uploadToo);
    } catch (IOException ex) {
      Debug.showErrorDialog(this, ex);
    }
  }

  /**
   * Makes the current project again in background with the current settings. A make of it that
   * still waits in the queue was set up with older settings, so it is dropped for the new one.
   */
  public void remakeCurrentProjectInBackground() {
    // Each queued make is both cancelled and removed from the progress panel, so it does not
    // linger there.
    maker.getQueuedTasks(window.getCurrentProject()).forEach(task -> {
      task.cancel();
      window.progressManager.removeTask(task.ts);
    });
    makeCurrentProjectInBackground(false);
  }

  /**
   * Make album project in background.
   */
  public void makeProjectInBackground(AlbumProject ap, boolean uploadToo) throws IOException {
    MakeAlbumTask makeTask = new MakeAlbumTask(ap, context, window);

    makeInBackground(makeTask, uploadToo);
  }

  /**
   * Refuses a project that already has a queued make, with a status message and a beep. Otherwise
   * it registers the make in the progress panel and builds an upload task from the make's engine,
   * whether or not uploadToo is set.
   */
  public void makeInBackground(MakeAlbumTask makeTask, boolean uploadToo) {

    if (maker.getQueuedTasks(makeTask.ap).count() > 0) {
      window.statusBar.setText(Msg.get("ui.projectAlreadyQueued", makeTask.ap.getName()));
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    window.progressManager.addTask(makeTask.ts);

    UploadAlbumTask uploadTask = new UploadAlbumTask(makeTask.getEngine(), window, log);
    if (uploadToo) {
      // The upload appears in the panel straight away with a waiting message; its row is refreshed
      // only after a normal upload.
      uploadTask.ts.setSubMessage(Msg.get("ui.waitingForMake") + "...");
      window.progressManager.addTask(uploadTask.ts);

      // Set a chained task, that will execute when this one is done.
      makeTask.setChainedTask(uploadTask);
      uploadTask.onDone(() -> {
        if (uploadTask.completedNormally()) {
          updateTable(uploadTask.ap);
        }
      });

      // On a normal make it refreshes the row, clears the waiting text and submits the upload
      // unless the user already cancelled it. On failure or cancel the upload is aborted and its
      // status removed.
      makeTask.onDone(() -> {
        if (makeTask.completedNormally()) {
          updateTable(makeTask.ap);
          uploadTask.ts.setSubMessage(" ");
          String msg = Msg.get("ui.makingAlbumDone", makeTask.ap.getName(), makeTask.getEngine().getStopwatch());
          window.statusBar.setText(msg);
          if (!uploadTask.isCancelled()) {
            uploader.submit(uploadTask);
          }
        } else {
          uploadTask.abort();
          window.progressManager.removeTask(uploadTask.ts);
        }

      });

    } else {
      // Without an upload, a normal make refreshes the row, re-enables the frame's UI, reports the
      // time and offers a preview notification.
      makeTask.onDone(() -> {

        if (makeTask.completedNormally()) {
          updateTable(makeTask.ap);
          // Remove the listener and enable UI
          window.fixUIdisabling();
          String msg = Msg.get("ui.makingAlbumDone", makeTask.ap.getName(), makeTask.getEngine().getStopwatch());
          window.statusBar.setText(msg);

          //Displaying a notification if needed
          JNotification n = new JNotification(msg + ". " + "<a href=\"about:blank\">" + Msg.get("ui.preview") + "</a>", JNotification.Type.INFO);
          n.onLinkClicked(he -> {
            try {
              n.setDismissed(true);
              File outputDir = makeTask.getEngine().getInterpretedOutputDirectory();
              // Index page is the output directory plus index name plus page extension; for
              // example, "index" and ".html" give outputDir/index.html.
              File indexFile = new File(outputDir, makeTask.engine.getIndexPageName() + makeTask.getEngine().getPageExtension());
              window.openInBrowser(makeTask.ap, indexFile.toURI().toURL(), null);
            } catch (MalformedURLException ex) {
              Debug.showErrorDialog(window, ex);
            }
          });
          n.setExpiration(8);
          n.setDismissed(false);
          n.setPriority(JNotification.Priority.HIGH);
          showNotification(n);
        }
      });
    }

    // Submitted last, so every onDone callback is attached before the task can run.
    maker.submit(makeTask);
  }

  /**
   * Upload album project in background.
   */
  public void uploadProjectInBackground(AlbumProject ap) {
    UploadAlbumTask uploadTask;
    try {
      uploadTask = new UploadAlbumTask(ap, context, window, log);
      uploadTask.onDone(() -> {
        if (uploadTask.completedNormally()) {
          updateTable(uploadTask.ap);
        }
      });
      window.progressManager.addTask(uploadTask.ts);
      uploader.submit(uploadTask);
    } catch (IOException ex) {
      Debug.showErrorDialog(this, ex);
    }

  }

  /**
   * Upload album project in background.
   */
  public void uploadInBackground(AlbumBean engine) {

    // Duplicate check looks only at uploads still waiting in the queue for the engine's current
    // project.
    if (uploader.getQueuedTasks(engine.getCurrentProject()).count() > 0) {
      window.statusBar.setText(Msg.get("ui.projectAlreadyQueued", engine.getCurrentProject().getName()));
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    UploadAlbumTask uploadTask = new UploadAlbumTask(engine, window, log);
    uploadTask.onDone(() -> {
      if (uploadTask.completedNormally()) {
        updateTable(uploadTask.ap);
      }
    });
    window.progressManager.addTask(uploadTask.ts);
    uploader.submit(uploadTask);
  }

  /** Creates a new instance of JMultiMaker */
  public JMultiMaker(MileNixContext context) {
    // window must be assigned before init, which reads the album manager and progress manager
    // through it.
    super(Msg.get("ui.multiMaker"));
    window = context.getFrame();
    init(context);
  }

  List<AlbumProject> getSelectedProjects() {
    ArrayList<AlbumProject> selectedProjects = new ArrayList<>();
    // Selected indexes are view rows; they are converted because sorting reorders rows, for
    // example view row 0 may be model row 2.
    for (int index : table.getSelectedRows()) {
      selectedProjects.add(model.getProject(table.convertRowIndexToModel(index)));
    }
    return selectedProjects;
  }

  private void loadSelection() {
    try {
      // Only the key names matter; each is a project name, so every project sharing a saved name
      // gets selected.
      Set<String> selected = new HashSet<>(Arrays.asList(prefs.node("selectedProjects").keys()));
      ListSelectionModel selModel = table.getSelectionModel();
      selModel.clearSelection();
      for (int i = 0; i < model.projects.size(); i++) {
        AlbumProject ap = model.getProject(i);
        if (selected.contains(ap.getName())) {
          // Model rows are converted to view rows because the selection model works in view order.
          int viewIndex = table.convertRowIndexToView(i);
          table.getSelectionModel().addSelectionInterval(viewIndex, viewIndex);
        }
      }
    } catch (BackingStoreException ex) {
      Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  boolean firstOpen = true;

  @Override
  public void setVisible(boolean visible) {
    // Each show restores Make as the default button, since the batch actions switch it to Close.
    if (visible) {
      getRootPane().setDefaultButton(makeButton);
    }
    super.setVisible(visible);
  }

  private void init(MileNixContext context) {
    Msg.maintainTranslated(this);

    final JMenuBar menuBar = new JMenuBar();
    menuBar.add(fileMenu);
    menuBar.add(viewMenu);
    fileMenu.add(openProjectListFileAction);
    viewMenu.add(clearListAction);
    viewMenu.add(restoreListAction);
    this.setJMenuBar(menuBar);

    dialogOpenDate = new Date();

    setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());

    List<AlbumProject> projects = window.albumExplorer.albumManager.getProjects();

    model = new AlbumProjectModel(projects);

    //project manager -> model
    window.albumExplorer.albumManager.addPropertyChangeListener("projectAdded", pce -> {
      model.addProject((AlbumProject) pce.getNewValue());
    });

    window.albumExplorer.albumManager.addPropertyChangeListener("projectRemoved", pce -> {
      model.removeProject((AlbumProject) pce.getNewValue());
    });

    table = new JTable(model) {
      @Override
      public Dimension getPreferredScrollableViewportSize() {
        // Viewport width is the table's full preferred width, so the scroll pane opens wide enough
        // for every column, while the height keeps the default.
        return new Dimension(super.getPreferredSize().width, super.getPreferredScrollableViewportSize().height);
      }

      @Override
      public Point getPopupLocation(MouseEvent event) {
        popupPoint = event != null ? event.getPoint() : null;
        return super.getPopupLocation(event);
      }
    };

    sorter = new TableRowSorter<>(model);
    table.setRowSorter(sorter);

    // Two pixels taller than the icon size so the project icons fit in each row.
    table.setRowHeight(MileNixManager.iconSize.height + 2);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    // Auto-resize is off, so the widths set by TableColumnAdjuster stay as they are and the table
    // scrolls horizontally.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

    popup.add(makeInBackgroundAction);
    popup.add(makeAndUploadInBackgroundAction);
    popup.add(uploadInBackgroundAction);
    popup.addSeparator();
    popup.add(openProjectAction);
    popup.add(viewLocalAlbumAction);
    popup.add(viewPublishedAlbumAction);
    popup.addPopupMenuListener(new PopupMenuListener() {

      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        SwingUtilities.invokeLater(() -> {
          // Runs after the popup is shown. The row is the one under the mouse click, or for a
          // keyboard-opened popup the one under the popup's top-left corner, converted into table
          // coordinates. Off any row, projectAtPoint keeps its previous value.
          Point p = popupPoint != null ? popupPoint : SwingUtilities.convertPoint(popup, new Point(0, 0), table);
          int rowAtPoint = table.rowAtPoint(p);
          if (rowAtPoint > -1) {
            projectAtPoint = model.getProject(table.convertRowIndexToModel(rowAtPoint));
            String url = getAlbumURL(projectAtPoint);
            viewPublishedAlbumAction.setEnabled(url != null);
          }
        });
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
    table.setComponentPopupMenu(popup);

    // Relies on view column i being model column i, which holds here because the columns were just
    // created from the model and not yet moved.
    for (int colIndex = 0; colIndex < model.cols.length; colIndex++) {
      if (model.cols[colIndex].renderer != null) {
        TableColumn column = table.getColumnModel().getColumn(colIndex);
        column.setCellRenderer(model.cols[colIndex].renderer);
        if (model.cols[colIndex].minWidth > 0) {
          column.setMinWidth(model.cols[colIndex].minWidth);
        }
      }
    }

    TableColumnAdjuster adjuster = new TableColumnAdjuster(table, 16);

    adjuster.adjustColumns();

    JComponent content = (JComponent) getContentPane();
    content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));

    JFileDropPanel topSection = new JFileDropPanel(new BorderLayout());
    JPanel projectListPanel = new JPanel(new BorderLayout());
    JPanel bottomPanel = new JPanel(new BorderLayout());

    prompt.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));

    Box prompts = Box.createVerticalBox();
    prompts.add(prompt);
    prompts.add(prompt2);
    prompts.add(Box.createVerticalStrut(12));

    content.add(prompts, BorderLayout.NORTH);

    // Only the first dropped file is used and a directory is ignored; any failure is shown in a
    // friendly error dialog.
    FileDropListener fileDropListener = e -> {
      try {
        File droppedFile = e.getFirstFile();
        if (!droppedFile.isDirectory()) {
          openProjectListFile(droppedFile);
        }
      } catch (Exception ex) {
        Debug.showFriendlyErrorDialog(this, ex);
      }
    };

    topSection.addFileDropListener(fileDropListener);

    topSection.add(new JScrollPane(table));

    logArea.setEditable(false);
    // Autoflush is on, so each println reaches the text area at once.
    log = new PrintStream(new ConsoleStream(logArea), true);
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

    this.getRootPane().setDefaultButton(makeButton);

    buttonPanel.add(makeButton);
    buttonPanel.add(makeAndUploadButton);
    buttonPanel.add(uploadButton);
    buttonPanel.add(closeButton);

    bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    add(topSection);

    pack();

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing from the title bar does the same as the Close button.
        setVisible(false);
        handleClose();
      }

    });

    ContextHelp help = ContextHelp.getInstance();
    help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
    help.add((JComponent) getContentPane(), "MultiMaker");

    // Default selection

    makeSelectedAction.setEnabled(false);
    makeAndUploadAction.setEnabled(false);
    uploadSelectedAction.setEnabled(false);
    table.getSelectionModel().addListSelectionListener(e -> {
      int[] selRows = table.getSelectedRows();
      makeSelectedAction.setEnabled(selRows.length > 0);
      makeAndUploadAction.setEnabled(selRows.length > 0);
      uploadSelectedAction.setEnabled(selRows.length > 0);
    });

    loadSelection();

    // Background change checking
    AbortableBackgroundTask abt = new AbortableBackgroundTask(window.progressManager, Msg.get("ui.monitorChanges"));
    abt.setMillisToPopup(3000);
    // Aborting shuts down the pool, interrupting the running deepLastModified scan, and creates a
    // fresh four-thread pool for later scans.
    abt.onAbort(() -> {
      abt.removeTaskStatus();
      changeCheckingPool.shutdownNow();
      changeCheckingPool = new ForkJoinPool(4);
    });

    // First run after 5 seconds and then every 10. Exceptions are caught inside the loop because
    // an exception escaping a fixed-rate task stops all its later runs.
    changeChecker.scheduleAtFixedRate(() -> {
      try {
        for (AlbumProject ap : window.albumExplorer.albumManager.getProjects()) {
          // If true, album is either being already maked or waiting for make, so we skip it
          if (maker.getTasks(ap).count() > 0) {
            continue;
          }

          Long lastMade = ap.getRootFolder().getProperties().get("lastMadeDate", 0l);
          Boolean makeOnChange = ap.getRootFolder().getProperties().get("makeOnChange", false);
          if (lastMade != null && makeOnChange) {
            abt.call(() -> {
              try {
                abt.setSubMessage(ap.getName());
                long lastModified = MileNixUtilities.deepLastModified(ap.getRootFolder(), changeCheckingPool);
                // The deepest modification time is compared to lastMadeDate; with lastMade 1000
                // and a file changed at 1500 a make starts, and a never-made project (0) is made
                // after any change. uploadOnChange decides whether an upload follows.
                if (lastModified > lastMade) {
                  boolean uploadToo = ap.getRootFolder().getProperties().get("uploadOnChange", false);
                  String msg = uploadToo ? Msg.get("ui.changesDetectedMakingAndUploadingMessage", ap.getName())
                      : Msg.get("ui.changesDetectedMakingMessage", ap.getName());
                  JNotification n = new JNotification(msg, JNotification.Type.INFO);
                  n.setExpiration(4);
                  showNotification(n);
                  makeProjectInBackground(ap, uploadToo);
                }
              } catch (OperationAbortedException ex) {
                window.statusBar.setText(Msg.get("ui.taskAborted", Msg.get("ui.monitorChanges")));
              } catch (IOException ex) {
                MileNix.logger.fine(ex.getMessage());
              }
              return null;
            });
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
    }, 5, 10, TimeUnit.SECONDS);

    // Invalidate the shared script environment if we've changed to another project or skin
    context.getFrame().addPropertyChangeListener("skinLoaded", pce -> sharedScriptEnvironment = null);
    context.getFrame().addPropertyChangeListener("projectLoaded", pce -> sharedScriptEnvironment = null);
  }

  /**
   * Save selection and save window position
   */
  private void handleClose() {
    // Clears the node first so deselected projects are forgotten, then writes one key per selected
    // name; errors from the preference store are logged.
    try {
      Preferences node = prefs.node("selectedProjects");
      node.clear();
      for (AlbumProject ap : getSelectedProjects()) {
        node.putBoolean(ap.getName(), true);
      }
      WindowUtilities.saveBounds(this);
    } catch (BackingStoreException ex) {
      Logger.getLogger(JMultiMaker.class.getName()).log(Level.SEVERE, null, ex);
    }

  }

  private static String formatDate(Date date) {
    // Uses the configured date formatter, and a null date gives "".
    return date != null ? Config.getConfig().getDateFormatter().format(date) : "";
  }

}
