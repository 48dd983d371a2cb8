/*
 * Runs one album make in the background, feeding the engine's progress events into the task status
 * ts and honouring pause and abort. A task is built from the project file's properties, from the
 * frame's current UI state, or by handing over an engine that is already making; in the handover
 * case the status starts in init and doInBackground only waits. init wires the abort and pause
 * callbacks around pauseMonitor, which updateProgress waits on while the task is paused. Failures
 * are shown as a notification whose link opens an error dialog.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.script.ScriptException;

import net.milenix.tasks.BackgroundTask;

import se.dradedex.component.JNotification;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;
import se.dradedex.util.StringUtil;

/**
 * Make a project
 */
public class MakeAlbumTask extends BackgroundTask implements AlbumBeanListener {

  /**
   * Created in init unless given by the handover constructor; the task listens to it until done.
   */
  AlbumBean engine;

  /**
   * Shared by updateProgress, which waits here while paused, and by the abort and pause callbacks,
   * which wake it.
   */
  private final Object pauseMonitor = new Object();

  MileNixFrame window;

  /**
   * When this is an UploadAlbumTask, aborting this task also removes its status from the progress
   * manager.
   */
  BackgroundTask chainedTask;

  private boolean handover;

  /**
   * False when the make follows the engine's append mode (all or changes) instead of deciding it.
   */
  boolean smart = true;

  /**
   * Creates a make task for {@code ap}, using the properties stored in its
   * project file.
   */
  public MakeAlbumTask(AlbumProject ap, MileNixContext context, MileNixFrame window) throws IOException {
    super(ap);
    init(context, window);
    // init already gave the engine this file's properties; they are read again so the skin can go
    // through setSkin and the rest be set without it.
    Properties props = MileNixUtilities.importProject(ap.getProjectFile());
    // The skin is applied separately, not as an ordinary property
    String skin = props.getProperty("skin");
    if (skin != null) {
      engine.setSkin(skin);
      props.remove("skin");
    }
    engine.setProperties(props);
  }

  /**
   * Creates a new make task for {@code window}. Note: The task will use the
   * properties from ui.
   *
   */
  public MakeAlbumTask(MileNixContext context, MileNixFrame window) throws IOException {
    super(window.getCurrentProject());
    init(context, window);
    // Copies the skin, the UI fields and the image and thumbnail variants from the frame into the
    // engine init created.
    engine.setSkin(window.getEngine().getSkin());
    window.ui2Engine(engine);
    engine.setImageVariants(window.engine.getImageVariants());
    engine.setThumbVariants(window.engine.getThumbVariants());
  }

  /**
   * Creates a make task from another engine that already is in the make
   * process.
   */
  public MakeAlbumTask(AlbumBean engine, MileNixFrame window) {
    super(engine.getCurrentProject());
    // Both fields are set before init, so init skips creating an engine and starts the status
    // itself.
    handover = true;
    this.engine = engine;
    init(MileNixContext.getInstance(), window);
  }

  private void init(MileNixContext context, MileNixFrame window) {
    this.window = window;
    // For example a project name cut to 30 characters followed by the localized short task label
    // in parentheses.
    setName(StringUtil.limit(ap.getName(), 30) + " (" +
        Msg.get("ui.makeTaskShortName") + ")");
    ts.setMessage(getName());
    // Under the monitor, marks ts aborted, cancels, and, once started, wakes a listener thread
    // waiting in updateProgress; then removes the status entries.
    ts.onAbort(() -> {
      synchronized (pauseMonitor) {
        ts.abort();
        cancel();
        if (ts.isStarted())
          pauseMonitor.notifyAll();
      }
      if (chainedTask instanceof UploadAlbumTask) {
        window.progressManager.removeTask(((UploadAlbumTask)chainedTask).ts);
      }
      window.progressManager.removeTask(ts);
    });
    // Notifies only when ts is no longer paused, so a resume releases the waiting listener thread.
    ts.onPause(() -> {
      synchronized (pauseMonitor) {
        if (!ts.isPaused()) {
          pauseMonitor.notifyAll();
        }
      }
    });
    if (engine == null) {
      engine = new AlbumBean(context);
      try {
        // If the project file cannot be read, the engine keeps its defaults but still gets the
        // project.
        Properties props = MileNixUtilities.importProject(ap.getProjectFile());
        engine.setProperties(props);
      } catch (IOException e) {}
      engine.setCurrentProject(ap);
    }
    engine.addAlbumBeanListener(this);
    // Clicking the link hides the notification and opens the skin error dialog for
    // ElementException or ScriptException, the general error dialog otherwise.
    onError((ex) -> {
      JNotification n = new JNotification(Msg.get("ui.errorMakingProject", ap.getName(),
              ("<a href=\"about:blank\">" + ex.getMessage() + "</a>")), JNotification.Type.ERROR);
      n.onLinkClicked((he) -> {
        n.setVisible(false);
        if (!(ex instanceof ElementException || ex instanceof ScriptException)) {
          Debug.showErrorDialog(window, ex);
        } else {
          JSkinErrorDialog d = new JSkinErrorDialog(MileNixContext.getInstance(), ex);
          d.setVisible(true);
        }
      });
      window.showNotification(n);
    });
    // Handover tasks start their status here because doInBackground does not.
    if (handover) {
      window.progressManager.startTask(ts);
    }
  }

  public BackgroundTask getChainedTask() {
    return chainedTask;
  }

  public void setChainedTask(BackgroundTask chainedTask) {
    this.chainedTask = chainedTask;
  }

  @Override
  protected Object doInBackground() throws Exception {
    if (!handover) {
      window.progressManager.startTask(ts);
      // The script environment comes from the shared multiMaker and is stored back after the make
      // so the next make reuses it.
      engine.setScriptEnvironment(window.multiMaker.sharedScriptEnvironment);
      if (smart)
        engine.smartMakeAlbum();
      else
        engine.makeAlbum();
      window.multiMaker.sharedScriptEnvironment = engine.getScriptEnvironment();
    } else {
      try {
        // A handover task just blocks on its own monitor; an interrupt becomes
        // OperationAbortedException.
        synchronized (this) {
          wait();
        }
      } catch (InterruptedException ex) {
        throw new OperationAbortedException();
      }
    }
    return null;
  }

  @Override
  public void albumMakingStarted(boolean changes) {
    // The "changes" or "all" text comes from engine.isAppendImages(), not from the changes
    // argument.
    window.statusBar.setText(Msg.get("ui.makingAlbumStarted", ap.getName(),
        engine.isAppendImages() ? Msg.get("ui.changes") : Msg.get("ui.all")));
  }

  @Override
  protected void done() {
    // Removing the listener stops the engine calling back into this finished task.
    window.progressManager.removeTask(ts);
    engine.removeAlbumBeanListener(this);
  }

  private void updateProgress(AlbumBeanEvent e) {
    // Runs on the thread delivering engine events; while ts is paused it blocks until a pause or
    // abort callback notifies, and an interrupt just lets it go on.
    synchronized (pauseMonitor) {
      if (ts.isPaused()) {
        try {
          pauseMonitor.wait();
        } catch (InterruptedException e1) {
        }
      }
    }
    ts.setSubMessage(e.msg);
    // Progress is set only for a positive total, e.g. 12 processed of 40 gives the "12 of 40"
    // message and a bar at 12/40.
    if (e.totalFiles > 0) {
      ts.setProgress(Msg.get("progress.processingInfo2", e.processedFiles,
          e.totalFiles), e.processedFiles, e.totalFiles);
    }
  }

  @Override
  public void imageProcessingStarted(AlbumBeanEvent e) {
    // An aborted task tells the engine to stop before reporting this event.
    if (ts.isAborted())
      e.abortProcessing();
    updateProgress(e);
  }

  @Override
  public void imageProcessingFinished(AlbumBeanEvent e) {
    if (ts.isAborted())
      e.abortProcessing();
    updateProgress(e);
  }

  @Override
  public void errorOccured(Throwable t, File f) {
  }

  public AlbumBean getEngine() {
    return engine;
  }
}
