/*
 * Runs an album upload as a background task and reports its progress to the window's progress
 * manager. Both constructors end in init, which wires abort, pause and error handlers to the task
 * status ts. doInBackground resolves an account, asks the user to confirm when the target URL has
 * changed, then connects, uploads and disconnects. The bean calls back through the
 * TransferListener methods, which funnel into updateProgress; that method blocks on pauseMonitor
 * while paused. done shows a completion notice only when the task completed normally.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.milenix.component.Dialogs;
import net.milenix.tasks.BackgroundTask;

import se.dradedex.component.JNotification;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.Debug;
import se.dradedex.util.StringUtil;

public class UploadAlbumTask extends BackgroundTask implements TransferListener {

	AlbumBean engine;
	UploadBean uploadBean;
	/**
	 * Lock shared by the abort and pause handlers and updateProgress; a paused upload thread waits
	 * on it until the pause is lifted or the task is aborted.
	 */
	private final Object pauseMonitor = new Object();
	MileNixFrame window;
	PrintStream log;
	String albumURL;
	private DataRate rate = new DataRate();
	/**
	 * Time of the last progress update passed on by fileProcessingProgress. It starts at 0, so the
	 * first event always gets through.
	 */
	long lastUpdateTime;

	public UploadAlbumTask(AlbumBean engine, MileNixFrame window, PrintStream log) {
		super(engine.getCurrentProject());
		init(engine, window, log);
	}

	/**
	 * Builds its own AlbumBean from the project's file and properties rather than using a shared
	 * one; fails with IOException if the project cannot be imported.
	 */
	public UploadAlbumTask(AlbumProject ap, MileNixContext context, MileNixFrame window, PrintStream log) throws IOException {
		super(ap);
		AlbumBean engine = new AlbumBean(context);
		Properties props = MileNixUtilities.importProject(ap.getProjectFile());
		engine.setProperties(props);
		engine.setCurrentProject(ap);
		init(engine, window, log);
	}

	private void init(AlbumBean engine, MileNixFrame window, PrintStream log) {
		this.engine = engine;
		this.window = window;
		this.log = log;

		setName(StringUtil.limit(ap.getName(), 30) + " (" + Msg.get("ui.uploadTaskShortName")+ ")");
		ts.setMessage(getName());
		// The abort steps run while holding pauseMonitor, so notifyAll reaches any thread waiting
		// in updateProgress.
		ts.onAbort(() -> {
			synchronized (pauseMonitor) {
				window.statusBar.setText(Msg.get("ui.aborting"));
				ts.abort();
				// Null while the task still waits in the queue
				if (uploadBean != null) {
					uploadBean.cancelUpload();
				}
				cancel();
				// Wake up a paused upload so it can notice the abort
				pauseMonitor.notifyAll();
			}
			window.progressManager.removeTask(ts);
		});
		ts.onPause(() -> {
			synchronized (pauseMonitor) {
				// Notifies only when the task is no longer paused, which resumes a thread blocked
				// in updateProgress.
				if (!ts.isPaused()) {
					pauseMonitor.notifyAll();
				}
			}
		});
		onError(ex -> {
			JNotification n = new JNotification(
					Msg.get("ui.errorUploadingProject", ap.getName(), "<a href=\"about:blank\">" + ex.getMessage() + "</a>"),
					JNotification.Type.ERROR);
			n.onLinkClicked(he->{
				n.setVisible(false);
				Debug.showErrorDialog(window, ex);
			});
			window.showNotification(n);
		});
		ts.setProgress("");
	}

	@Override
	protected Object doInBackground() throws Exception {

		window.progressManager.startTask(ts);

		uploadBean = new UploadBean();
		uploadBean.addTransferListener(UploadAlbumTask.this);

		// Locate current account profile
		AccountProfile account = AccountManager.getInstance().findAccountByName(engine.getAccountProfileName());
		// If the named profile is not found, the first account from getFirstMyjalbumAccount is
		// used; with neither, the task fails with this message.
		if (account == null) {
			account = AccountManager.getInstance().getFirstMyjalbumAccount();
		}
		if (account == null) {
			throw new IllegalStateException(Msg.get("ui.accountProfileNotFoundError"));
		}
		uploadBean.setAccountProperties(account);
		uploadBean.setEngine(engine);

		albumURL = uploadBean.getPrintableAlbumURL();
		String oldAlbumURL = ap.getRootFolder().getProperties().get("albumURL", "");
		// Confirmation is asked only when the URL differs from the one stored on the root folder;
		// a project with no stored URL compares against "".
		if (!albumURL.equals(oldAlbumURL)) {
			String okOption = Msg.get("ok");
			String cancelOption = Msg.get("cancel");
			String changeLocationOption = Msg.get("ui.changeLocation");
			String answer = (String) Dialogs.showOptionDialog(
					window,
					Msg.get("publish.uploadConfirmation", albumURL),
					Msg.get("ui.uploadInBackground"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					new Object[]{okOption, cancelOption, changeLocationOption},
					okOption);
			// Identity comparison matches the returned option object. Any answer other than
			// okOption aborts the task, and the change-location choice also opens the publish
			// window later on the event thread.
			if (answer != okOption) {
				if (answer == changeLocationOption) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							window.actions.showPublishWindowAction.actionPerformed(null);
						}
					});
				}
				throw new OperationAbortedException();
			}
		}

		window.statusBar.setText(Msg.get("ui.uploadingAlbumStarted", engine.getCurrentProject().getName(), albumURL));
		uploadBean.connect();
		// The finally block disconnects after success, abort or failure. An abort during the
		// upload is shown on the status bar and returns null instead of failing the task.
		try {
			uploadBean.uploadAlbum(engine, false);
		} catch (OperationAbortedException ex) {
			String message = ex.getMessage() != null ? ex.getMessage() : Msg.get("ui.uploadAborted");
			window.statusBar.setText(message);
			System.out.println(message);
			return null;
		} finally {
			uploadBean.disconnect();
		}

		return null;
	}

	@Override
	protected void done() {
		window.progressManager.removeTask(ts);
		SwingUtilities.invokeLater(() -> {
			if (completedNormally()) {
				// Upload ok!
				window.fixUIdisabling();
				String msg = Msg.get("ui.uploadingAlbumDone", ap.getName(), albumURL, uploadBean.getStopwatch());
				window.statusBar.setText(msg);
				JNotification n = new JNotification(msg + ". <a href=\"about:blank\">" + Msg.get("ui.view") + "</a>", JNotification.Type.INFO);
				n.onLinkClicked(he->{
					try {
						n.setDismissed(true);
						window.openInBrowser(ap, new URL(albumURL), null);
					} catch (MalformedURLException ex) {
						Debug.showErrorDialog(window, ex);
					}
				});
				n.setExpiration(8);
				window.multiMaker.showNotification(n);
			}
		});
	}

	/**
	 * Blocks while paused, then shows the event's message and progress. Byte counts are divided by
	 * 100 before the int cast, e.g. 5,000,000 of 20,000,000 bytes becomes 50,000 of 200,000, so
	 * large totals stay within int range.
	 */
	private void updateProgress(ProgressEvent e) {
		synchronized (pauseMonitor) {
			if (ts.isPaused()) {
				try {
					pauseMonitor.wait();
				} catch (InterruptedException ex) {
				}
			}
		}

		ts.setSubMessage(e.msg);

		ts.setIndeterminate(e.isIndeterminate());

		if (!e.isIndeterminate()) {

			if (e instanceof ByteProgressEvent) {
				rate.update(e.processed);
				ts.setProgress(
						DataSizeFormatter.formatXofY("progress.processingInfo2", e.processed, e.total), "  (" + rate + ")",
						(int) (e.processed / 100),
						(int) (e.total     / 100)
				);
			} else if (e instanceof FileProgressEvent) {
				ts.setProgress(
						Msg.get("upload.processingInfo2", e.processed, e.total),
						(int) e.processed,
						(int) e.total
				);
			}

		} else {
			ts.setProgress("");
		}

	}

	@Override
	public void progress(ProgressEvent e) {
		updateProgress(e);
	}

	@Override
	public void fileProcessingStarted(ProgressEvent e) {
		// Stop the transfer if the task has been aborted
		if (ts.isAborted()) {
			throw new OperationAbortedException(Msg.get("ui.uploadAborted"));
		}
		updateProgress(e);
	}

	@Override
	public void fileProcessingFinished(ProgressEvent e) {
		// Stop the transfer if the task has been aborted
		if (ts.isAborted()) {
			throw new OperationAbortedException(Msg.get("ui.uploadAborted"));
		}
		updateProgress(e);
	}

	@Override
	public void errorOccured(Throwable t, File f) {
	}

	@Override
	public void fileProcessingProgress(ProgressEvent e) {
		long currentTime = System.currentTimeMillis();
		// Throttles updates to at most one per 500 ms: with events at 0, 300 and 600 ms, the one
		// at 300 ms is dropped.
		if (currentTime - lastUpdateTime < 500) {
			return;
		}
		lastUpdateTime = currentTime;
		updateProgress(e);
	}

}
