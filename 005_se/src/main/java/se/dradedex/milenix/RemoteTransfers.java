package se.dradedex.milenix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.milenix.tasks.BackgroundTask;
import net.milenix.tasks.TaskManager;

import se.dradedex.component.JNotification;
import se.dradedex.util.Debug;

/**
 * The shared remote-transfer lane: one queue per account, so transfers of an
 * account run one after another while different accounts run in parallel.
 * Keeps track of running and failed transfers and tells listeners of changes.
 */
public final class RemoteTransfers
{
	private static final RemoteTransfers INSTANCE = new RemoteTransfers();

	public static RemoteTransfers getInstance() { return INSTANCE; }

	/** One pending or running job; <code>paths</code> are the remote paths it affects. */
	public static final class Entry
	{
		public final BackgroundTask task;
		public final String account;
		public final TransferTask.Kind kind;
		public final List<String> paths;

		Entry(BackgroundTask task, String account, TransferTask.Kind kind, List<String> paths)
		{
			this.task = task;
			this.account = account;
			this.kind = kind;
			this.paths = paths;
		}
	}

	/** One failed job; <code>retry</code> re-submits it (may be null). */
	public static final class Failure
	{
		public final String name;
		public final String account;
		public final Throwable error;
		final java.util.function.Supplier<CompletableFuture<Object>> retry;

		Failure(String name, String account, Throwable error,
				java.util.function.Supplier<CompletableFuture<Object>> retry)
		{
			this.name = name;
			this.account = account;
			this.error = error;
			this.retry = retry;
		}
	}

	/**
	 * A plain HashMap, so it is only accessed inside the synchronized queueOf().
	 */
	private final java.util.Map<String, TaskManager<BackgroundTask>> queues = new java.util.HashMap<>();
	private final List<Entry> entries = new CopyOnWriteArrayList<>();
	private final List<Failure> failures = new CopyOnWriteArrayList<>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	private RemoteTransfers()
	{
	}

	private synchronized TaskManager<BackgroundTask> queueOf(String account)
	{
		// One queue per account name, created on first use and never removed; jobs of one account
		// therefore run in submission order.
		return queues.computeIfAbsent(account, key -> new TaskManager<>("Transfers " + key));
	}

	/**
	 * Enqueues and starts a transfer: the future completes when (and whether) the
	 * transfer ends; on failure the lane offers retry and shows the error.
	 */
	public CompletableFuture<Object> submit(TransferTask task)
	{
		String account = task.getAccount().getName();
		// Retry submits a fresh copy rather than the finished task, and goes through this method
		// again, so it gets its own entry and retry.
		return submit(task, account, task.getKind(), task.getPaths(),
				() -> submit(task.copy()), true);
	}

	/**
	 * Enqueues work that is no <code>TransferTask</code>; on failure the lane
	 * offers retry and shows the error.
	 */
	public CompletableFuture<Object> submit(BackgroundTask task, String account,
			TransferTask.Kind kind, List<String> paths,
			java.util.function.Supplier<CompletableFuture<Object>> retry)
	{
		return submit(task, account, kind, paths, retry, true);
	}

	/**
	 * @param autoNotify on failure, surface the error as a notification; pass
	 *        false when the caller owns its error handling
	 */
	private CompletableFuture<Object> submit(BackgroundTask task, String account,
			TransferTask.Kind kind, List<String> paths,
			java.util.function.Supplier<CompletableFuture<Object>> retry, boolean autoNotify)
	{
		// The entry is registered before queueing, so listeners see the job even if it finishes at
		// once.
		add(task, account, kind, paths, retry, autoNotify);
		return queueOf(account).submit(task);
	}

	/** Registers progress and failures of work running elsewhere; failures are not notified. */
	public void track(BackgroundTask task, String account, TransferTask.Kind kind,
			List<String> paths, java.util.function.Supplier<CompletableFuture<Object>> retry)
	{
		add(task, account, kind, paths, retry, false);
	}

	private void add(BackgroundTask task, String account, TransferTask.Kind kind,
			List<String> paths, java.util.function.Supplier<CompletableFuture<Object>> retry,
			boolean notify)
	{
		Entry entry = new Entry(task, account, kind, paths != null ? paths : Collections.emptyList());
		entries.add(entry);
		fireChanged();
		// Completion is handled on the EDT. An abort removes the entry but is not recorded as a
		// failure.
		task.getResult().whenCompleteAsync((r, failure) ->
		{
			entries.remove(entry);
			if ((failure != null) && !BackgroundTask.isAbort(failure))
			{
				Throwable cause = BackgroundTask.unwrap(failure);
				Failure f = new Failure(task.getName(), account, cause, retry);
				failures.add(f);
				if (notify) notifyFailure(f);
			}
			fireChanged();
		}, BackgroundTask.EDT);
	}

	/** Failures surface as a notification; its link opens the error dialog. */
	private void notifyFailure(Failure f)
	{
		MileNixFrame frame = MileNixContext.getInstance().getFrame();
		// Falls back to toString() when the message is null or empty, so the notice never shows a
		// blank reason.
		String reason = (f.error.getMessage() != null) && !f.error.getMessage().isEmpty()
				? f.error.getMessage() : f.error.toString();
		JNotification n = new JNotification(Msg.get("publish.transferFailed",
				escape(f.name),
				"<a href=\"about:blank\">" + escape(reason) + "</a>"),
				JNotification.Type.ERROR);
		n.onLinkClicked(he ->
		{
			n.setVisible(false);
			Debug.showErrorDialog(frame, f.error);
		});
		frame.showNotification(n);
	}

	private static String escape(String s)
	{
		// "&" is replaced first; otherwise the "&" of the "&lt;" and "&gt;" just produced would be
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** @return transfers of the account at hand; <code>account</code> null = all */
	public List<Entry> getEntries(String account)
	{
		List<Entry> list = new ArrayList<>();
		for (Entry e : entries)
		{
			if ((account != null) && !account.equals(e.account))
				continue;
			list.add(e);
		}
		return list;
	}

	/** @param account null = all */
	public List<Failure> getFailures(String account)
	{
		List<Failure> list = new ArrayList<>();
		for (Failure f : failures)
		{
			if ((account != null) && !account.equals(f.account))
				continue;
			list.add(f);
		}
		return list;
	}

	/** @return true if anything is pending or running. */
	public boolean isBusy()
	{
		return !entries.isEmpty();
	}

	public void retry(List<Failure> list)
	{
		for (Failure f : list)
		{
			failures.remove(f);
			// The failure is dropped before resubmitting; a retry that fails again shows up as a
			// new Failure. A null retry just discards it.
			if (f.retry != null) f.retry.get();
		}
		fireChanged();
	}

	public void dismiss(List<Failure> list)
	{
		failures.removeAll(list);
		fireChanged();
	}

	/** @return the transfer that pends for/affects the path, or null */
	public Entry find(String account, String path)
	{
		for (Entry e : entries)
		{
			if (!e.account.equals(account))
				continue;
			for (String p : e.paths)
			{
				// Same prefix rule as for moves: an entry for "/a/b" covers "/a/b/c.jpg" but not
				// "/a/bc". The first matching entry in queue order wins.
				if (p.equals(path) || path.startsWith(p.endsWith("/") ? p : p + "/"))
					return e;
			}
		}
		return null;
	}

	/** Status text for tree rows: direction marks and percentage. */
	public String markOf(String account, String path)
	{
		Entry e = find(account, path);
		if (e == null) return null;
		// Registered but not yet running means still waiting in the account's queue.
		if (!e.task.isRunning())
			return Msg.get("publish.queuedMark");
		String mark;
		switch (e.kind)
		{
			case DELETE: return Msg.get("publish.deletingMark");
			case DOWNLOAD: mark = Msg.get("publish.downloadingMark"); break;
			default: mark = Msg.get("publish.uploadingMark");
		}
		int percent = e.task.getTaskStatus().getPercent();
		return percent >= 0
				? mark.replace("\u2026", "").replace("...", "") + " " + percent + "%"
				: mark;
	}

	/** Entries appeared, finished or failed. */
	public void addChangeListener(Runnable listener)
	{
		listeners.add(listener);
	}

	public void removeChangeListener(Runnable listener)
	{
		listeners.remove(listener);
	}

	private void fireChanged()
	{
		// Listeners always run on the EDT; calls from other threads are re-posted there.
		if (!javax.swing.SwingUtilities.isEventDispatchThread())
		{
			javax.swing.SwingUtilities.invokeLater(this::fireChanged);
			return;
		}
		for (Runnable l : listeners)
			l.run();
	}
}
