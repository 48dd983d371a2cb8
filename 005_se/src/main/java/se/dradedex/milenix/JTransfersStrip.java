/*
 * Renders the shared transfer registry as a strip with three parts: the first entry with its bar,
 * text and abort button, an optional expanded list of the other entries, and a row summarizing
 * failures. update() is the single rebuild path. It runs on each registry change notification and
 * on every timer tick while entries exist, re-reading entries and failures and re-adding only the
 * parts that apply. The listener and timer are tied to addNotify and removeNotify, so the strip
 * stops refreshing once it leaves a displayable hierarchy. The strip hides itself when there is
 * nothing to show.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

import net.milenix.component.JProgressManager;

import se.dradedex.component.JPlainButton;
import se.dradedex.util.Debug;

/**
 * Status strip rendering the {@link RemoteTransfers} registry: the first transfer with its progress,
 * a toggle that expands a list of the other transfers, and a row for failed transfers.
 */
final class JTransfersStrip extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Fixed progress-bar width. */
	private static final int BAR_WIDTH = 120;

	/** Expanded rows beyond the visible cap collapse into a "…N more" line. */
	private static final int MAX_LINES = 5;

	private final RemoteTransfers transfers = RemoteTransfers.getInstance();

	private final JPanel current = new JPanel(new BorderLayout(8, 0));
	private final JProgressBar bar = new JProgressBar();
	private final JLabel label = new JLabel();
	private final JButton moreButton = smallButton("");
	private final JButton abortButton = closeButton(Msg.get("abort"));

	private final JPanel list = new JPanel();

	private final JPanel failedRow = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));
	private final JLabel failedLabel = new JLabel();
	private final JButton retryButton = smallButton(Msg.get("ui.retry"));
	private final JButton detailsButton = smallButton(Msg.get("ui.details"));
	private final JButton dismissButton = closeButton(Msg.get("close"));

	/**
	 * Refreshes progress every 250 ms. It is only started by update(), when entries exist and the
	 * strip is displayable, and stopped when the entries run out or on removeNotify.
	 */
	private final Timer timer = new Timer(250, e -> update());
	/**
	 * Kept in a field so the same listener instance is passed to both addChangeListener and
	 * removeChangeListener.
	 */
	private final Runnable changeListener = this::update;

	/**
	 * Whether the other transfers are listed. It is forced back to false whenever the registry has
	 * no entries.
	 */
	private boolean expanded;

	JTransfersStrip() {
		super(new BorderLayout(0, 4));
		setOpaque(false);
		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, separatorColor()),
				BorderFactory.createEmptyBorder(6, 10, 6, 10)));

		bar.setPreferredSize(new Dimension(BAR_WIDTH, 10));
		bar.putClientProperty("JProgressBar.largeHeight", false);
		label.setFont(small(label.getFont()));

		// Keeps the bar at its preferred size, centred vertically next to the label
		JPanel barCell = new JPanel(new GridBagLayout());
		barCell.setOpaque(false);
		barCell.add(bar);

		JPanel east = new JPanel(new FlowLayout(FlowLayout.TRAILING, 2, 0));
		east.setOpaque(false);
		east.add(moreButton);
		east.add(abortButton);

		current.setOpaque(false);
		current.add(barCell, BorderLayout.WEST);
		current.add(label, BorderLayout.CENTER);
		current.add(east, BorderLayout.EAST);

		moreButton.addActionListener(e -> {
			expanded = !expanded;
			update();
		});
		abortButton.addActionListener(e -> {
			// Re-reads the entries at click time, so the abort targets whatever is first now; with
			// no entries it does nothing.
			List<RemoteTransfers.Entry> entries = transfers.getEntries(null);
			if (!entries.isEmpty())
				entries.get(0).task.getTaskStatus().requestAbort();
		});

		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		list.setOpaque(false);

		failedLabel.setFont(small(failedLabel.getFont()));
		failedLabel.setIcon(Icons.get("error-24", 14));
		failedRow.setOpaque(false);
		failedRow.add(failedLabel);
		failedRow.add(retryButton);
		failedRow.add(detailsButton);
		failedRow.add(dismissButton);
		// Retry and dismiss act on all failures current at click time, not on the ones shown at
		// the last update.
		retryButton.addActionListener(e -> transfers.retry(transfers.getFailures(null)));
		detailsButton.addActionListener(e -> showDetails());
		dismissButton.addActionListener(e -> transfers.dismiss(transfers.getFailures(null)));

		// Build the initial content
		update();
	}

	private static Color separatorColor() {
		Color c = UIManager.getColor("Separator.foreground");
		return c != null ? c : Color.gray;
	}

	private static Font small(Font f) {
		return f.deriveFont(f.getSize2D() - 1f);
	}

	private static JButton smallButton(String text) {
		JButton b = new JButton(text);
		b.putClientProperty("JButton.buttonType", "toolBarButton");
		b.setFont(small(b.getFont()));
		b.setMargin(new Insets(1, 4, 1, 4));
		b.setFocusable(false);
		return b;
	}

	// A plain cross button (JPlainButton with the "cls" icons) with the given tooltip
	private static JButton closeButton(String toolTip) {
		JPlainButton b = new JPlainButton(Icons.get("cls", 12), Icons.get("cls-1", 12));
		b.setToolTipText(toolTip);
		b.setFocusable(false);
		return b;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// update() is called again here because before this point isDisplayable() was false, so
		// the timer could not have been started.
		transfers.addChangeListener(changeListener);
		update();
	}

	@Override
	public void removeNotify() {
		transfers.removeChangeListener(changeListener);
		// Stopping the timer here keeps update() from running after the strip is removed.
		timer.stop();
		super.removeNotify();
	}

	/** "Name  ·  <running one-line text | Queued>". */
	private static String describe(RemoteTransfers.Entry e) {
		JProgressManager.TaskStatus ts = e.task.getTaskStatus();
		String name = ts.getMessage();
		if (!e.task.isRunning())
			return name + "  ·  " + Msg.get("publish.queuedMark");
		if (ts.isAborted())
			return name + "  ·  " + Msg.get("ui.aborting");
		String progress = ts.getProgressText();
		String sub = ts.getSubMessage();
		String detail = progress != null && !progress.trim().isEmpty() ? progress : sub;
		return detail != null && !detail.trim().isEmpty() ? name + "  ·  " + detail.trim() : name;
	}

	/**
	 * A negative percent means unknown: while running the bar turns indeterminate, and the value
	 * is clamped to 0. A task that is not running shows a disabled, determinate bar.
	 */
	private static void show(JProgressBar bar, JProgressManager.TaskStatus ts, boolean running) {
		int percent = ts.getPercent();
		bar.setIndeterminate(running && percent < 0);
		bar.setValue(Math.max(0, percent));
		bar.setEnabled(running);
	}

	private void update() {
		List<RemoteTransfers.Entry> entries = transfers.getEntries(null);
		List<RemoteTransfers.Failure> failures = transfers.getFailures(null);

		if (entries.isEmpty()) { // collapse the list when there are no transfers left
			expanded = false;
			timer.stop();
		}
		else if (!timer.isRunning() && isDisplayable())
			timer.start();

		// Rebuilds from scratch each time; the same current, list and failedRow panels are reused,
		// only their placement changes.
		removeAll();
		if (!entries.isEmpty()) {
			RemoteTransfers.Entry first = entries.get(0);
			label.setText(describe(first));
			label.setToolTipText(first.task.getTaskStatus().getSubMessage());
			show(bar, first.task.getTaskStatus(), first.task.isRunning());
			// Hidden once an abort was requested, so the first entry cannot be aborted twice.
			abortButton.setVisible(!first.task.getTaskStatus().isAborted());

			int more = entries.size() - 1;
			moreButton.setVisible(more > 0);
			// With 3 entries the collapsed text counts the 2 others, while the expanded text
			// counts all 3.
			moreButton.setText(expanded ? "▾ " + Msg.get("publish.nTransfers", entries.size())
					: Msg.get("publish.nMoreTransfers", more) + " ▸");

			add(current, BorderLayout.NORTH);
			if (expanded && more > 0) {
				fillList(entries.subList(1, entries.size()));
				add(list, BorderLayout.CENTER);
			}
		}
		if (!failures.isEmpty()) {
			failedLabel.setText(Msg.get("publish.nFailed", failures.size()));
			// Retry is offered if at least one failure carries a retry action.
			retryButton.setVisible(failures.stream().anyMatch(f -> f.retry != null));
			add(failedRow, BorderLayout.SOUTH);
		}
		boolean visible = !entries.isEmpty() || !failures.isEmpty();
		// Only toggles on change, to avoid needless visibility events on every tick.
		if (visible != isVisible())
			setVisible(visible);
		revalidate();
		repaint();
	}

	private void fillList(List<RemoteTransfers.Entry> entries) {
		list.removeAll();
		int shown = 0;
		for (RemoteTransfers.Entry e : entries) {
			// The sixth iteration adds the summary label instead of a row and stops the loop.
			if (++shown > MAX_LINES) {
				JLabel rest = new JLabel(Msg.get("publish.nMoreTransfers", entries.size() - MAX_LINES));
				rest.setFont(small(rest.getFont()));
				// The left inset of BAR_WIDTH plus the 8-pixel gap lines the summary up with the
				// row labels.
				rest.setBorder(BorderFactory.createEmptyBorder(2, 8 + BAR_WIDTH, 0, 0)); // indent under the text
				list.add(rest);
				break;
			}
			JPanel row = new JPanel(new BorderLayout(8, 0));
			row.setOpaque(false);
			row.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
			JProgressBar b = new JProgressBar();
			b.setPreferredSize(new Dimension(BAR_WIDTH, 10));
			show(b, e.task.getTaskStatus(), e.task.isRunning());
			JPanel barCell = new JPanel(new GridBagLayout());
			barCell.setOpaque(false);
			barCell.add(b);

			JLabel l = new JLabel(describe(e));
			l.setFont(small(l.getFont()));
			JButton abort = closeButton(Msg.get("abort"));
			// Each row's button aborts its own entry, captured when the list is filled.
			abort.addActionListener(ev -> e.task.getTaskStatus().requestAbort());
			row.add(barCell, BorderLayout.WEST);
			row.add(l, BorderLayout.CENTER);
			row.add(abort, BorderLayout.EAST);
			// Caps the height so the vertical BoxLayout does not stretch rows to fill spare space.
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
			list.add(row);
		}
	}

	private void showDetails() {
		List<RemoteTransfers.Failure> failures = transfers.getFailures(null);
		// A single failure goes to the full error dialog; several are listed by name and reason in
		// one HTML message.
		if (failures.size() == 1) {
			Debug.showErrorDialog(this, failures.get(0).error);
			return;
		}
		StringBuilder sb = new StringBuilder("<html>");
		for (RemoteTransfers.Failure f : failures) {
			// Falls back to toString() when the error carries no message.
			String reason = f.error.getMessage() != null ? f.error.getMessage() : f.error.toString();
			sb.append("<b>").append(escape(f.name)).append("</b><br>").append(escape(reason)).append("<br><br>");
		}
		JLabel text = new JLabel(sb.toString());
		text.setVerticalAlignment(SwingConstants.TOP);
		JOptionPane.showMessageDialog(this, text, Msg.get("ui.details"), JOptionPane.ERROR_MESSAGE);
	}

	private static String escape(String s) {
		// The ampersand is replaced first so the entities added for angle brackets are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public Dimension getMaximumSize() {
		// Lets a parent layout widen the strip freely but never grow it past its preferred height.
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}
}
