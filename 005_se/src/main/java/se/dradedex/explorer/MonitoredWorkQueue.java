package se.dradedex.explorer;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import se.dradedex.component.VerticalLayout;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.OperationAbortedException;

/**
 * This class executes work in background and notify the user by displaying a
 * dialog.
 */
class MonitoredWorkQueue<T> {
	/**
	 * Tasks may run in parallel and in no fixed order.
	 */
	private final ExecutorService executor = Executors.newWorkStealingPool();
	private int millisToPopup = 500;
	private final Component parentComponent;
	private final String message;
	private final String title;
	private JDialog dialog;
	private boolean aborted;

	/**
	 * Creates a new work queue. The supplied message and title is used to inform
	 * the user if the queue takes longer than {@link #getMillisToPopup()} ms
	 * before completing.
	 *
	 * @param parentComponent the component to be used in a {@link JDialog}
	 * @param message the message to display
	 * @param title the title of the {@link JDialog}
	 */
	public MonitoredWorkQueue(Component parentComponent, String message, String title) {
		this.parentComponent = parentComponent;
		this.message = message;
		this.title = title;
	}

	/**
	 * Executes the supplied task in a background queue.
	 *
	 * @param task a {@link Runnable} to execute in a thread
	 * @return a {@link Future} representing the task
	 * @see ExecutorService#submit(java.lang.Runnable)
	 */
	public Future submit(Runnable task) {
		Future future = executor.submit(() -> {
			try {
				task.run();
			} catch (OperationAbortedException ex) {
				// One aborting task stops the whole queue. Rethrowing lets its Future report the
				// failure.
				abort();
				throw ex;
			}
		});
		return future;
	}

	/**
	 * Executes the supplied task in a background queue.
	 *
	 * @param task a {@link Callable} to execute in a thread
	 * @return a {@link Future} representing the task
	 * @see ExecutorService#submit(java.lang.Callable)
	 */
	public Future<T> submit(Callable<T> task) {
		Future<T> future = executor.submit(new Callable<T>() {
			@Override
			public T call() throws Exception {
				try {
					return task.call();
				} catch (OperationAbortedException ex) {
					abort();
					throw ex;
				}
			}
		});
		return future;
	}

	/**
	 * Aborts processing of the queue. Pending tasks are cancelled (not started)
	 * and the task currently running continues at the next checkpoint.
	 */
	public void abort() {
		// shutdownNow drops tasks that have not started and interrupts the running ones.
		executor.shutdownNow();
		aborted = true;
	}

	/**
	 * Blocks until all tasks have completed. If not completed after
	 * {@link #getMillisToPopup()} ms, a {@link JDialog} with the current message
	 * and title is shown, until either queue processing is complete or the user
	 * chooses to abort.
	 *
	 * @see ExecutorService#awaitTermination(long, java.util.concurrent.TimeUnit)
	 */
	public void awaitCompletion() {
		// Calling shutdown lets awaitTermination return once queued tasks finish, but it also
		// rejects any later submit, so the queue can only be awaited once.
		executor.shutdown();
		try {
			// A millisToPopup of zero or less does not wait, so the dialog appears at once if
			// tasks are still running.
			boolean terminatedNormally = executor.awaitTermination(millisToPopup, TimeUnit.MILLISECONDS);
			if (!terminatedNormally) {
				// Create dialog
				JPanel content = new JPanel(new VerticalLayout(8));
				content.add(new JLabel(message));
				JProgressBar bar = new JProgressBar();
				bar.setIndeterminate(true);
				content.add(bar);
				String cancelString = Msg.get("cancel");
				JOptionPane op = new JOptionPane(content, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new Object[]{cancelString});
				dialog = op.createDialog(parentComponent, title);
				// Hide the dialog if all tasks finished while it was being shown
				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowOpened(WindowEvent e) {
						if (executor.isTerminated()) {
							dialog.setVisible(false);
						}
					}
				});
				// Hide the dialog once all tasks have finished
				BackgroundThread.invoke(() -> {
					try {
						// This waits on a separate thread because this thread is about to block in
						// the modal dialog.
						executor.awaitTermination(1, TimeUnit.DAYS);
						dialog.setVisible(false);
					} catch (InterruptedException ex) {
					}
				});
				// Abort?
				if (!executor.isTerminated()) {
					dialog.setVisible(true);
				}
				// Any value other than UNINITIALIZED_VALUE means the user pressed Cancel or closed
				// the window, since the background thread only hides the dialog and sets no value.
				if (op.getValue() != JOptionPane.UNINITIALIZED_VALUE) {
					abort();
				}
				dialog.dispose();
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return number of ms to wait before popping up the dialog
	 * @see #awaitCompletion()
	 */
	public int getMillisToPopup() {
		return millisToPopup;
	}

	/**
	 * @param millisToPopup number of ms to wait before popping up the dialog
	 * @see #awaitCompletion()
	 */
	public void setMillisToPopup(int millisToPopup) {
		this.millisToPopup = millisToPopup;
	}

	/**
	 * @return true, if the queue was aborted
	 */
	public boolean isAborted() {
		return aborted;
	}

	/**
	 * Runs a task in a background thread.
	 */
	private static class BackgroundThread {
		public static Thread invoke(Runnable r) {
			Thread bgThread = new Thread(r, "Background thread");
			// Making this a daemon thread keeps a pending wait from holding the JVM open.
			bgThread.setDaemon(true);
			bgThread.start();
			return bgThread;
		}
	}

}
