package se.dradedex.milenix;

import java.io.File;
import java.util.Collections;
import java.util.List;

import net.milenix.tasks.BackgroundTask;

import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.FileProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.DataSizeFormatter;
import se.dradedex.util.StringUtil;

/**
 * An upload/download/delete run as a <code>BackgroundTask</code>, with
 * cancellation, pause and progress reporting. The work receives its own
 * <code>UploadBean</code> session, created from a template.
 */
public class TransferTask extends BackgroundTask implements TransferListener, AlbumBeanListener
{
	/** Direction of a transfer - drives the tree's upload/download marks. */
	public enum Kind
	{
		UPLOAD, DOWNLOAD, DELETE
	}

	/** The actual transfer, run with the task's own <code>UploadBean</code>. */
	@FunctionalInterface
	public interface Work
	{
		void run(UploadBean bean) throws Exception;
	}

	final Kind kind;
	final UploadBean template;
	final List<String> paths;
	final Work work;
	final String description;
	/**
	 * Volatile: set on the background thread in doInBackground() and read by onAbortRequested()
	 * from another thread.
	 */
	private volatile UploadBean session;
	private final DataRate rate = new DataRate();
	private long lastUpdateTime;

	/**
	 * @param template carries the account's scheme and connection settings
	 * @param description human readable summary for the log and the task box
	 * @param paths remote paths the transfer covers (drive the tree's marks)
	 */
	public TransferTask(AlbumProject ap, Kind kind, UploadBean template, String description,
			List<String> paths, Work work)
	{
		super(ap);
		this.kind = kind;
		// A session of its own, so the caller's bean is not shared; copy() passes this one and
		// gets yet another.
		this.template = template.newSession();
		this.description = description;
		// Paths must not be null; the list is wrapped, not copied.
		this.paths = Collections.unmodifiableList(paths);
		this.work = work;
		// The task name is cut to 60 characters; the full text stays in description.
		setName(StringUtil.limit(description, 60));
		// waiting in the queue: show a spinner instead
		// of a dead percentage bar until the transfer receives its first event
		ts.setIndeterminate(true);
		ts.setProgress("");
		ts.setSubMessage(Msg.get("publish.queuedMark"));
	}

	/**
	 * @return a fresh instance for a retry, sharing template and work
	 */
	public TransferTask copy()
	{
		return new TransferTask(ap, kind, template, description, paths, work);
	}

	public Kind getKind()
	{
		return kind;
	}

	public List<String> getPaths()
	{
		return paths;
	}

	public AccountProfile getAccount()
	{
		return template.getAccount();
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * The abort flag ts.isAborted() is polled by the transfer loops; the current
	 * transfer only terminates when the ongoing upload is cancelled and the
	 * workers are aborted in the bargain.
	 */
	@Override
	protected void onAbortRequested()
	{
		// Reads the volatile field once so the null check and the calls act on the same bean.
		UploadBean current = session;
		if (current != null)
		{
			current.cancelUpload();
			if (current.workers != null) current.workers.abortWorkers();
		}
	}

	@Override
	protected Object doInBackground() throws Exception
	{
		// a task started for an already cancelled transfer does not even connect
		checkpoint();
		ts.setSubMessage(Msg.get("ui.connectingToServer") + " "
				+ template.getFtpServer() + "...");
		// The session is closed even when connecting or the work throws.
		try (UploadBean bean = template.newSession())
		{
			session = bean;
			bean.addTransferListener(this);
			bean.addAlbumBeanListener(this);
			bean.connect();
			checkpoint();
			ts.setSubMessage(" ");
			work.run(bean);
			// a cancelled transfer may terminate its last file instead of throwing:
			// don't report success on something that was stopped
			checkpoint();
		}
		return null;
	}

	private void updateProgress(ProgressEvent e)
	{
		if (ts.isAborted())
		{
			e.abortProcessing();
			return;
		}
		waitIfPaused();
		// an empty msg would blank the sub message, e.g. the connect text
		if ((e.msg != null) && !e.msg.isEmpty()) ts.setSubMessage(e.msg);
		if (e.isIndeterminate()) return;
		// The first determinate event replaces the queue spinner with a real bar.
		ts.setIndeterminate(false);
		if (e instanceof ByteProgressEvent)
		{
			rate.update(e.processed);
			ts.setProgress(DataSizeFormatter.formatXofY("progress.processingInfo2",
					e.processed, e.total), "  (" + rate + ")",
					(int) (e.processed / 100), (int) Math.max(1, e.total / 100));
		}
		else if (e instanceof FileProgressEvent)
		{
			ts.setProgress(Msg.get("upload.processingInfo2", e.processed, e.total),
					(int) e.processed, (int) e.total);
		}
	}

	@Override
	public void progress(ProgressEvent e)
	{
		updateProgress(e);
	}

	@Override
	public void fileProcessingStarted(ProgressEvent e)
	{
		updateProgress(e);
	}

	@Override
	public void fileProcessingFinished(ProgressEvent e)
	{
		updateProgress(e);
	}

	@Override
	public void fileProcessingProgress(ProgressEvent e)
	{
		long now = System.currentTimeMillis();
		// Progress updates are throttled to one per 300 ms, but an abort is still passed on to the
		// event in between.
		if ((now - lastUpdateTime) < 300)
		{
			if (ts.isAborted()) e.abortProcessing();
			return;
		}
		lastUpdateTime = now;
		updateProgress(e);
	}

	/** The work itself reports failures by throwing. */
	@Override
	public void errorOccured(Throwable t, File file)
	{
	}

	@Override
	public void imageProcessingStarted(AlbumBeanEvent e)
	{
		deleting(e);
	}

	@Override
	public void imageProcessingFinished(AlbumBeanEvent e)
	{
		deleting(e);
	}

	private void deleting(AlbumBeanEvent e)
	{
		if (ts.isAborted())
		{
			e.abortProcessing();
			return;
		}
		waitIfPaused();
		ts.setSubMessage(Msg.get("ui.deleting", e.msg));
	}

	@Override
	public void status(String message)
	{
		ts.setSubMessage(message);
	}
}
