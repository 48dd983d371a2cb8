package net.milenix.util;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.Msg;

/**
 * An operation applied to many objects in parallel, with an optional question first and a
 * progress dialog with an abort button when it takes long:
 * <pre>
 * Work.on(folders).titled("Apply").owner(window).ask("Apply to all?").forEach(f -&gt; ...);
 * </pre>
 * The first failure is shown and aborts the rest.
 */
public class Work<T> {
	private Stream<T> items;
	private String title = "";
	private Component owner;
	private String question;
	private boolean cancelled;
	private boolean aborted;

	private Work(Stream<T> items) {
		this.items = items;
	}

	public static <T> Work<T> on(Collection<T> items) {
		return new Work<>(items.stream());
	}

	public static <T> Work<T> on(Stream<T> items) {
		return new Work<>(items);
	}

	/**
	 * Leaves out the objects the predicate rejects.
	 */
	public Work<T> filter(Predicate<? super T> predicate) {
		items = items.filter(predicate);
		return this;
	}

	/**
	 * The title of the question and progress dialogs.
	 */
	public Work<T> titled(String title) {
		this.title = title;
		return this;
	}

	/**
	 * The window the dialogs belong to.
	 */
	public Work<T> owner(Component owner) {
		this.owner = owner;
		return this;
	}

	/**
	 * A yes/no question asked before anything is done; "no" cancels the work.
	 */
	public Work<T> ask(String question) {
		this.question = question;
		return this;
	}

	/**
	 * Applies op to every object and returns when all are done, the user aborted or one failed.
	 */
	public Work<T> forEach(Operation<? super T> op) {
		List<T> list = items.collect(Collectors.toList());
		if (question != null && JOptionPane.showConfirmDialog(owner, question, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			cancelled = true;
			return this;
		}
		MonitoredWorkQueue<Void> queue = new MonitoredWorkQueue<>(owner, title);
		AtomicInteger done = new AtomicInteger();
		for (T item : list) {
			queue.submit(() -> {
				op.accept(item);
				String progress = done.incrementAndGet() + " / " + list.size();
				SwingUtilities.invokeLater(() -> queue.setMessage(progress));
			});
		}
		queue.awaitCompletion();
		aborted = queue.isAborted();
		return this;
	}

	/**
	 * Tells the user that the work is done, unless it was cancelled or aborted.
	 */
	public void showResult() {
		if (!cancelled && !aborted) {
			JOptionPane.showMessageDialog(owner, Msg.get("edit.doneInfo"), title, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * True when the user answered no to the question.
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * True when the user aborted the work or an operation failed.
	 */
	public boolean isAborted() {
		return aborted;
	}
}
