package net.milenix.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.IntSupplier;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.JPlainToggleButton;
import se.dradedex.component.RiverLayout2;
import se.dradedex.milenix.DataRate;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.util.LambdaAction;
import se.dradedex.util.Platform;
import se.dradedex.util.StringUtil;

/**
 * Minimal progress manager
 */
@SuppressWarnings("serial")
public class JProgressManager extends JPanel {

	static final int TASKS_PANEL_VOFFSET = -16;

	Action abortAllAction = new LambdaAction<>(Msg.get("ui.abortAll"), this::abortAllTasks);

	private class JTasksPanel extends JPopupPanel {

		private JPanel content = new JPanel();
		private JScrollPane scroller = new JScrollPane(content,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) {
			@Override
			public Dimension getPreferredSize() {
				Dimension ps = super.getPreferredSize();
				// Cap the popup at three quarters of the window's height
				Window win = SwingUtilities.getWindowAncestor(this);
				if (win != null) {
					// E.g. in an 800-pixel-high window the height stops at 600.
					return new Dimension(ps.width + getVerticalScrollBar().getWidth() / 2, Math.min(ps.height, 3 * win.getHeight() / 4));
				}
				return ps;
			}
		};

		// How quickly the panel slides into and out of place, in milliseconds.
		private static final int SLIDE_MILLIS = 250;
		// How long "Finished" stays on screen before the panel slides back out.
		private static final int LINGER_MILLIS = 1200;
		private Timer slide;
		// Set while the panel is sliding out.
		boolean leaving;

		JTasksPanel() {
			// Swallow mouse events inside the popup so they don't reach the components beneath it.
			MouseAdapter adapter = new MouseAdapter() {};
			addMouseListener(adapter);
			addMouseMotionListener(adapter);
			// When another component takes focus, the panel slides back under the status bar.
			addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}
				@Override
				public void focusLost(FocusEvent e) {
					// Deferred until the focus change has finished; closing via toggleTasksPanel()
					// relies on this, since it only transfers focus away.
					SwingUtilities.invokeLater(JTasksPanel.this::slideOut);
				}
			});
			scroller.setBorder(null);
			scroller.getVerticalScrollBar().setUnitIncrement(16);
			setLayout(new BorderLayout());
			content.setLayout(new MigLayout("insets 8"));
			add(scroller);
			//Add a context menu to eg. abort all tasks
			JPopupMenu popup = new JPopupMenu();
			popup.add(abortAllAction);
			content.setComponentPopupMenu(popup);
		}

		void addTaskToPanel(TaskStatus ts) {
			synchronized (content.getTreeLock()) {
				if (content.getComponentCount() > 0) {
					content.add(MileNixBorders.createSeparator(), "growx, span 2, wrap 0");
				}
				content.add(ts.messageLabel);
				content.add(ts.progressBar, "split 3");
				content.add(ts.pauseButton, "gapafter 0");
				content.add(ts.abortButton, "gapbefore 0, wrap");
				content.add(ts.subMessageLabel, "growx, span 2, split 2");
				content.add(ts.timeLeftLabel, "wrap 0");
				// Explain the short time left figure in the tooltip
				ts.timeLeftLabel.setToolTipText(
						Msg.get("progress.estimatedTimeLeftInfo").replaceAll(":", ""));
			}
		}

		void layoutPanel() {
			// Keep showing the finished state while waiting to slide out
			if (linger != null) {
				return;
			}
			synchronized (content.getTreeLock()) {
				content.removeAll();
				for (TaskStatus ts : tasks) {
					addTaskToPanel(ts);
				}
			}
			setSize(getPreferredSize());
			reposition();
			repaint();
		}
		/** While slide-in or slide-out runs, the panel moves on its own:
		 * repositioning it then would snap it back to its resting place. */
		void reposition() {
			if (slide != null || linger != null) {
				return;
			}
			// Place the panel below the anchor, or just above the reference component
			if (JProgressManager.this.anchor != null) {
				// The offsets place the panel's right edge at the anchor's right edge, 4 pixels
				// below it.
				adjustLocation(JProgressManager.this.anchor, JProgressManager.this.anchor.getWidth(), JProgressManager.this.anchor.getHeight() + 4 + getHeight());
			} else {
				adjustLocation(referenceComponent, 0, TASKS_PANEL_VOFFSET);
			}
		}

		/** The y of the status bar in the parent's coordinates, used by paint()
		 * for clipping, or -1 when not set. */
		private int home = -1;
		private Timer linger;

		private int statusBarTop() {
			return SwingUtilities.convertPoint(referenceComponent, 0, 0, getParent()).y;
		}

		/** Slide in from below the status bar up to the resting place. */
		void slideIn() {
			if (JProgressManager.this.anchor != null || getParent() == null) {
				return;
			}
			// If a slide-out is under way, continue from where the panel now is
			int from = leaving ? getY() : getParent().getHeight();
			leaving = false;
			stopSlide();
			// Setting home turns on the clipping in paint().
			home = statusBarTop();
			// The spot to rise to is read anew on every frame
			slide(from, () -> target().y, true, this::reposition);
		}

		void slideOut() {
			cancelLinger();
			if (JProgressManager.this.anchor == null && getParent() != null && isShowing()) {
				leaving = true;
				Container parent = getParent();
				// Sink below the status bar (clipped by paint()), then remove the panel
				slide(getY(), parent::getHeight, false, () -> {
					leaving = false;
					home = -1;
					uninstall();
				});
			} else {
				// An anchored or hidden panel is removed at once, without animation.
				stopSlide();
				leaving = false;
				uninstall();
			}
		}

		/** Where the resting panel would sit, in the parent's coordinates. */
		private Point target() {
			Component rel = JProgressManager.this.anchor != null ? JProgressManager.this.anchor : referenceComponent;
			int x = JProgressManager.this.anchor != null ? JProgressManager.this.anchor.getWidth() : 0;
			int y = JProgressManager.this.anchor != null ? JProgressManager.this.anchor.getHeight() + 4 + getHeight() : TASKS_PANEL_VOFFSET;
			Point p = SwingUtilities.convertPoint(rel, x, y, getParent());
			// The offsets give the panel's bottom-right corner, so the size is subtracted; e.g. a
			// 100x20 anchor and a 300x200 panel put the top-left at (-200, 24) relative to the
			// anchor: right edges aligned, 4 px below it.
			return new Point(p.x - getWidth(), p.y - getHeight());
		}

		/** Slide the panel between two positions along the y axis, ease-in-out,
		 * moving sideways to the resting place too if asked. */
		private void slide(int from, IntSupplier to, boolean followTarget, Runnable done) {
			stopSlide();
			// Without followTarget, x stays where the panel already is.
			int x = followTarget ? target().x : getX();
			setLocation(x, from);
			long[] start = { 0 };
			// A 16 ms delay gives about 60 frames per second.
			Timer timer = new Timer(16, null);
			timer.addActionListener(e -> {
				// The panel was removed mid-slide, so stop without running done.
				if (getParent() == null) {
					timer.stop();
					// Clear the field only if no newer slide has taken over since.
					if (slide == timer) {
						slide = null;
					}
					return;
				}
				long now = System.nanoTime();
				// The clock starts at the first frame, not when the timer is created, so the full
				// SLIDE_MILLIS is always animated.
				if (start[0] == 0) {
					start[0] = now;
				}
				// t runs from 0 to 1 over SLIDE_MILLIS; e.g. 125 ms in gives t = 0.5, and the
				// eased value is also 0.5, while at t = 0.25 it is only about 0.10.
				float t = Math.min(1, (now - start[0]) / 1_000_000f / SLIDE_MILLIS);
				// smootherstep: gentle at both ends, swifter in the middle
				float eased = t * t * t * (t * (t * 6 - 15) + 10);
				// The end point is re-read on every frame, so a target that moves while sliding is
				// still met.
				setLocation(followTarget ? target().x : x, Math.round(from + (to.getAsInt() - from) * eased));
				if (t >= 1) {
					timer.stop();
					// The slide == timer check ignores a stale tick from a slide that stopSlide()
					// has already replaced, so only the current slide clears the field and runs
					// its done callback.
					if (slide == timer) {
						slide = null;
						done.run();
					}
				}
			});
			slide = timer;
			timer.start();
		}

		private void stopSlide() {
			if (slide != null) {
				slide.stop();
				slide = null;
			}
		}
		/**
		 * Slide out after a while, so that the "Finished" text is visible
		 * before the panel returns under the status bar, unless new tasks
		 * have arrived in the meantime.
		 */
		void slideOutWhenSeen() {
			cancelLinger();
			// When the timer fires, the linger is cleared first, so layoutPanel() and reposition()
			// work again even if new tasks keep the panel open.
			linger = new Timer(LINGER_MILLIS, e -> {
				linger = null;
				if (tasks.isEmpty()) {
					slideOut();
				}
			});
			linger.setRepeats(false);
			linger.start();
		}
		/** Cancel any pending slide-out.
		 * @return true if one was actually pending. */
		boolean cancelLinger() {
			if (linger == null) {
				return false;
			}
			linger.stop();
			linger = null;
			return true;
		}

		/** While sliding, everything below the top of the status bar is cut
		 * off, so the panel seems to sink behind it. */
		@Override
		public void paint(Graphics g) {
			if (JProgressManager.this.anchor == null && getParent() != null && home >= 0) {
				// The status bar's top in the panel's coordinates; e.g. home 500 and y 450 leave
				// 50 visible rows of a 200-high panel, and a panel wholly below shows nothing.
				int statusTop = home - getY();
				if (statusTop < getHeight()) {
					Graphics clipped = g.create();
					clipped.clipRect(0, 0, getWidth(), Math.max(0, statusTop));
					super.paint(clipped);
					clipped.dispose();
					return;
				}
			}
			super.paint(g);
		}

		@Override
		public void doLayout() {
			super.doLayout();
		}
	}
	private LinkedList<TaskStatus> tasks = new LinkedList<TaskStatus>();
	private JTasksPanel tasksPanel = new JTasksPanel();
	private TaskStatus mainTask;

	/**
	 * Compact presentation of the main task in the status bar.
	 * A click on the panel or the details button opens the tasks panel.
	 */
	private JPanel mainPanel = new JPanel(new RiverLayout2(0, 2));

	private JLabel messageLabel = new JSmallLabel(); 
	private JProgressBar progressBar = new JProgressBar();
	private JPlainToggleButton pauseButton = createPauseButton();
	private JButton abortButton = createAbortButton();
	private JLabel moreLabel = new JSmallLabel();

	/** The component the tasks panel is popped up relative to. */
	private JComponent referenceComponent = this;

	private MouseListener mouseListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			toggleTasksPanel();
		}
	};

	private final JButton detailsButton = new JPlainButton(Icons.small("chevron-up"), Icons.small("chevron-up-1"));

	private void toggleTasksPanel() {
		// A panel on its way out is reopened rather than closed
		if (tasksPanel.isShowing() && !tasksPanel.leaving) {
			// Losing focus makes the panel slide out through its focus listener.
			tasksPanel.transferFocus();
		} else {
			showTasksPanel();
		}
	}

	private void updateDetailsButton() {
		boolean open = tasksPanel.isShowing();
		detailsButton.setIcon(Icons.small(open ? "chevron-down" : "chevron-up"));
		detailsButton.setRolloverIcon(Icons.small(open ? "chevron-down-1" : "chevron-up-1"));
	}

	PropertyChangeListener propertyChangeListener = pce -> updateMainUI();
	ChangeListener changeListener = ce -> updateMainUI();

	/** The component the tasks panel last popped up below, or null when it
	 * pops up over the reference component again. */
	private JComponent anchor;

	private static final int SUB_MESSAGE_LENGTH = 65;
	private static final int PLACE_LENGTH = 30;
	public static final String PLACE_SEPARATOR = " " + '\u203A' + " ";

	public JProgressManager(JFrame frame) {
		// Shows the whole bar as clickable.
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setLayout(new BorderLayout());
		mainPanel.add(messageLabel);
		mainPanel.add(Box.createHorizontalStrut(6));
		mainPanel.add(progressBar);
		// The button toggles the panel, and the whole strip remains a click
		// target for the mouse listener below.
		mainPanel.add(detailsButton);
		mainPanel.add(pauseButton);
		mainPanel.add(abortButton);
		mainPanel.add(Box.createHorizontalStrut(4));
		mainPanel.add(moreLabel);
		moreLabel.setVisible(false);
		mainPanel.addMouseListener(mouseListener);
		mainPanel.setToolTipText(Msg.get("ui.clickForDetails"));
		detailsButton.setToolTipText(Msg.get("ui.clickForDetails"));
		detailsButton.setFocusable(false);
		detailsButton.addActionListener(e -> toggleTasksPanel());
		// Flip the details button's chevron when the panel shows or hides
		tasksPanel.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				updateDetailsButton();
			}
		});
		//Add a context menu to eg. abort all tasks
		JPopupMenu popup = new JPopupMenu();
		popup.add(abortAllAction);
		mainPanel.setComponentPopupMenu(popup);
		add(mainPanel);
		mainPanel.setVisible(false);
	}

	private void abortAllTasks() {
		//Use snapshot since we modify tasks as we abort:
		List<TaskStatus> tmpList = new ArrayList<>(tasks);
		//Abort the most recently added tasks first
		for (int i = tmpList.size() - 1; i >= 0; i--) {
			TaskStatus ts = tmpList.get(i);
			if (ts.onAbort != null) {
				ts.onAbort.run();
			} else {
				//Tasks without an abort handler are simply removed
				removeTask(ts);
			}
		}
	}

	public boolean isShowingTasksPanel() {
		return tasksPanel.isShowing();
	}

	public void showTasksPanelBelow(JComponent button) {
		// Remember the anchor so the panel can be positioned relative to it
		anchor = button;
		// A slide already under way would keep moving the panel and remove it when done
		tasksPanel.stopSlide();
		tasksPanel.leaving = false;
		tasksPanel.layoutPanel();
		Dimension ps = tasksPanel.getPreferredSize();
		tasksPanel.setSize(ps);
		// These are the same offsets target() uses for an anchor.
		tasksPanel.show(button, button.getWidth(), button.getHeight() + 4 + ps.height);
		tasksPanel.validate();
	}

	public void showTasksPanel() {
		boolean wasShowing = tasksPanel.isShowing();
		anchor = null;
		tasksPanel.layoutPanel();
		Dimension ps = tasksPanel.getPreferredSize();
		tasksPanel.setSize(ps);
		// This is the same offset target() uses for the reference component, so a slide ends where
		// the panel was shown.
		tasksPanel.show(referenceComponent, 0, TASKS_PANEL_VOFFSET);
		tasksPanel.validate();
		// Slide in when newly shown or when it was on its way out
		if (!wasShowing || tasksPanel.leaving) {
			tasksPanel.slideIn();
			// Focus is needed so that clicking elsewhere later slides the panel out.
			tasksPanel.requestFocusInWindow();
		}
	}

	/** Show the tasks panel later on the event thread, if there are tasks
	 * and it isn't showing already. */
	public void showTasksPanelSoon() {
		SwingUtilities.invokeLater(() -> {
			// Rechecked on the event thread, since tasks may have changed before this runs.
			if (!tasks.isEmpty() && !tasksPanel.isShowing() && isShowing()) {
				showTasksPanel();
			}
		});
	}

	public void hideTasksPanel() {
		// Stopping the slide first keeps its timer from moving the panel again after it is hidden.
		tasksPanel.stopSlide();
		tasksPanel.setVisible(false);
	}

	/**
	 * Only one main task is visible in the bar at a time.
	 *
	 * Note that all user feedback is operated on the Swing thread, so setting a new main task can be done at any time.
	 */
	public void setMainTask(TaskStatus ts) {
		Runnable r = () -> {
			if (mainTask != null) {
				mainTask.setEmphasized(false);
				// The old main task must no longer drive the status bar.
				mainTask.messageLabel.removePropertyChangeListener(propertyChangeListener);
				mainTask.subMessageLabel.removePropertyChangeListener(propertyChangeListener);
				mainTask.progressBar.removePropertyChangeListener(propertyChangeListener);
				mainTask.progressBar.removeChangeListener(changeListener);
			}
			mainTask = ts;
			if (mainTask != null) {
				mainTask.setEmphasized(true);
				mainTask.messageLabel.addPropertyChangeListener(propertyChangeListener);
				mainTask.subMessageLabel.addPropertyChangeListener(propertyChangeListener);
				mainTask.progressBar.addPropertyChangeListener(propertyChangeListener);
				mainTask.progressBar.addChangeListener(changeListener);
				//Give our UI the same state model so that the PauseButton and the bar have same behaviour:
				progressBar.setModel(mainTask.progressBar.getModel());
				pauseButton.setModel(mainTask.pauseButton.getModel());
				abortButton.setModel(mainTask.abortButton.getModel());
			}
			if (tasksPanel.isShowing()) {
				layoutTasksPanel();
			}
			updateMainUI();
			mainPanel.setVisible(mainTask != null);
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	public TaskStatus getMainTask() {
		return mainTask;
	}

	public JComponent getReferenceComponent() {
		return referenceComponent;
	}

	public void setReferenceComponent(JComponent referenceComponent) {
		this.referenceComponent = referenceComponent;
	}

	/**
	 * Shows how many tasks there are besides the main one.
	 */
	private void updateMoreLabel() {
		// E.g. three tasks show "2 more"; with one or none the label is hidden.
		moreLabel.setText("(" + Msg.get("ui.nMore", (tasks.size() - 1)) + "...)");
		moreLabel.setVisible(tasks.size() > 1);
	}
	private void updateMainUI() {
		if (mainTask != null) {
			messageLabel.setText(mainTask.messageLabel.getText());
			progressBar.setStringPainted(mainTask.progressBar.isStringPainted());
			// The cached barText is used rather than the bar's own string, so the status bar
			// leaves out any extra text given to setProgress.
			progressBar.setString(mainTask.barText);
			progressBar.setIndeterminate(mainTask.progressBar.isIndeterminate());
			pauseButton.setVisible(mainTask.pauseButton.isVisible());
			abortButton.setVisible(mainTask.abortButton.isVisible());
		} else {
			mainPanel.setVisible(false);
		}
	}

	private void layoutTasksPanel() {
		tasksPanel.layoutPanel();
	}
	/**
	 * Status of one task. Note that this is thread safe, so it may be updated from worker threads.
	 */
	public static class TaskStatus {
		private volatile Runnable onPause;
		private volatile Runnable onAbort;

		private volatile boolean started;
		private volatile boolean aborted;
		private volatile boolean paused;

		private JLabel messageLabel = new JLabel();
		
		private JLabel subMessageLabel = new JSmallLabel(" ");
		// Plain text of the sub message, without HTML markup
		private String subMessage = " ";

		private JLabel timeLeftLabel = new JSmallLabel();
		private JProgressBar progressBar = new JProgressBar();
		// Cached for the update of main task
		private String barText;
		private String barExtraText;

		private JPlainToggleButton pauseButton = createPauseButton();
		private JButton abortButton = createAbortButton();


		private DataRate timeLeftEstimator = new DataRate(10);
		public TaskStatus() {
			init();
		}
		public TaskStatus(String message) {
			init();
			setMessage(message);
		}
		public void setMessage(String message) {
			MileNixUtilities.runOnAWT(() -> messageLabel.setText(message));
		}
		public void setSubMessage(String subMessage) {
			MileNixUtilities.runOnAWT(() -> {
				// The text is limited to SUB_MESSAGE_LENGTH characters.
				this.subMessage = StringUtil.limit(subMessage, SUB_MESSAGE_LENGTH);
				subMessageLabel.setIcon(null);
				subMessageLabel.setText(this.subMessage);
			});
		}
		/** A sub message showing a place and an item.
		 * @param place the place, or null or empty for a plain message
		 * @param what the item
		 * @param step whether the item is shown dimmed and in italics */
		public void setSubMessage(String place, String what, boolean step) {
			if (place == null || place.isEmpty()) {
				setSubMessage(what);
				return;
			}
			String where = place;
			// Drop leading parts of the place while it is too long
			while (where.length() > PLACE_LENGTH && where.indexOf(PLACE_SEPARATOR, 2) > 0) {
				where = "\u2026" + where.substring(where.indexOf(PLACE_SEPARATOR, 2));
			}
			where = shortened(where, PLACE_LENGTH);
			// The item gets what remains of SUB_MESSAGE_LENGTH after the place and the three
			// characters of " · ", but never less than 20; e.g. a 30-character place leaves 32.
			String item = shortened(what == null ? "" : what, Math.max(20, SUB_MESSAGE_LENGTH - where.length() - 3));
			// The mask drops the alpha byte so that the colour fits the six-digit #rrggbb form.
			String dim = String.format("#%06x", UIManager.getColor("Label.disabledForeground").getRGB() & 0xffffff);
			// The label renders HTML, so the place and item are escaped first.
			String html = "<html><nobr><b>" + escaped(where) + "</b>&nbsp;<font color=\"" + dim + "\">&middot;</font>&nbsp;"
					+ (step ? "<i><font color=\"" + dim + "\">" + escaped(item) + "</font></i>" : escaped(item))
					+ "</nobr></html>";
			// Plain text kept for getSubMessage(), without markup.
			String plain = where + " \u00b7 " + item;
			MileNixUtilities.runOnAWT(() -> {
				subMessage = plain;
				subMessageLabel.setIcon(Icons.smaller("folder"));
				subMessageLabel.setText(html);
			});
		}
		public void setIndeterminate(boolean indeterminate) {
			MileNixUtilities.runOnAWT(() -> progressBar.setIndeterminate(indeterminate));
		}
		public void setStringPainted(boolean painted) {
			MileNixUtilities.runOnAWT(() -> progressBar.setStringPainted(painted));
		}

		private void start() {
			Runnable r = () -> {
				started = true;
				progressBar.setEnabled(true);
				pauseButton.setEnabled(true);
			};
			// On other threads this blocks until the event thread has run it, so isStarted() is
			// true once start() returns; an interrupt is rethrown unchecked.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (InterruptedException | InvocationTargetException ex) {
					throw new RuntimeException(ex);
				}
			}
		}

		public boolean isStarted() {
			return started;
		}
		public String getMessage() {
			return messageLabel.getText();
		}
		public String getSubMessage() {
			return subMessage;
		}
		/**
		 * @return text of progress bar, or an empty string when no text is painted and none is set
		 */
		public String getProgressText() {
			return !progressBar.isStringPainted() && progressBar.getString() == null ? "" : progressBar.getString();
		}
		public void requestAbort() {
			Runnable r = onAbort;
			if (r != null) {
				r.run();
			}
		}
		/** Percent completed, determinate progress bars only.
		 * @return the percentage, or -1 for indeterminate bars */
		public int getPercent() {
			if (!progressBar.isIndeterminate() && progressBar.getMaximum() > progressBar.getMinimum()) {
				// The 100L keeps the product in long range for large values; e.g. min 0, max 200,
				// value 50 gives 25.
				return (int) (100L * (progressBar.getValue() - progressBar.getMinimum()) / (progressBar.getMaximum() - progressBar.getMinimum()));
			}
			return -1;
		}
		public boolean isPaused() {
			return paused;
		}
		/**
		 * Task has aborted by some means.
		 */
		public void abort() {
			aborted = true;
			// Clearing paused lets waiting threads see the abort.
			paused = false; //in case threads were waiting, they can now terminate
			MileNixUtilities.runOnAWT(() -> pauseButton.setSelected(false));
		}
		public boolean isAborted() {
			return aborted;
		}
		void setEmphasized(boolean emphasized) {
			messageLabel.setForeground(UIManager.getColor(emphasized ? "Label.foreground" : "Label.disabledForeground"));
		}
		/**
		 * Shows the completed or aborted state of a removed task.
		 */
		void showFinished() {
			subMessage = Msg.get(aborted ? "ui.operationAborted" : "edit.doneInfo");
			subMessageLabel.setIcon(null);
			subMessageLabel.setText(subMessage);
			timeLeftLabel.setText("");
			if (!aborted) {
				progressBar.setIndeterminate(false);
				progressBar.setValue(progressBar.getMaximum());
			}
			pauseButton.setVisible(false);
			abortButton.setVisible(false);
		}

		public void onPause(Runnable t) {
			onPause = t;
			MileNixUtilities.runOnAWT(() -> pauseButton.setVisible(t != null));
		}

		public void onAbort(Runnable t) {
			onAbort = t;
			MileNixUtilities.runOnAWT(() -> abortButton.setVisible(t != null));
		}

		public void setProgress(String text) {
			barText = text;
			barExtraText = null;
			MileNixUtilities.runOnAWT(() -> progressBar.setString(text));
		}

		public void setProgress(String text, int value, int maximum) {
			setProgress(text, null, value, maximum);
		}

		public void setProgress(String text, String extraText, int value, int maximum) {
			// Extra text is appended with no separator.
			String message = extraText != null ? text + extraText : text;
			barText = text;
			barExtraText = extraText;
			MileNixUtilities.runOnAWT(() -> {
				progressBar.setString(message);				
				// The maximum is set before the value, because the model clamps a value to the
				// current maximum; e.g. going from max 100 to value 150 of 200 in the other order
				// would leave 100.
				progressBar.setMaximum(maximum);
				progressBar.setValue(value);
			});
		}

		private void init() {
			setEmphasized(false);
			pauseButton.setVisible(false);
			// onAbort is still null when the constructors call this, so the abort button starts
			// hidden.
			abortButton.setVisible(onAbort  != null);
			// Disabled until start() enables it.
			progressBar.setEnabled(false);
			pauseButton.setEnabled(false);

			pauseButton.addActionListener(ae -> {
				// paused takes the new selection before the handler runs, so the handler sees it.
				paused = pauseButton.isSelected();
				Runnable r = onPause;
				if (r != null) {
					r.run();
				}
			});
			abortButton.addActionListener(ae -> {
				Runnable r = onAbort;
				if (r != null) {
					r.run();
				}
			});
			progressBar.setStringPainted(true);
			Dimension ps = progressBar.getPreferredSize();
			// The bar is made 2.6 times its default width.
			progressBar.setPreferredSize(new Dimension((int)(ps.width * 2.6), ps.height));

			// Update the time left estimate as progress changes
			progressBar.addChangeListener(ce -> {
				int value = progressBar.getValue();
				timeLeftEstimator.update(value);
				// The estimate is for the steps left, maximum minus value.
				timeLeftLabel.setText(shortTime(timeLeftEstimator.estTimeLeft(progressBar.getMaximum() - value)));
			});
		}
	}
	/**
	 * Label with a slightly smaller font.
	 */
	@SuppressWarnings("serial")
	private static class JSmallLabel extends JLabel {
		public JSmallLabel() {
			init();
		}
		public JSmallLabel(String text) {
			super(text);
			init();
		}
		private void init() {
			// Mac fonts shrink by two points, others by one.
			int amount = Platform.isMac() ? 2 : 1;
			setFont(getFont().deriveFont(getFont().getSize2D() - amount));
		}
		private void makeBold() {
			setFont(getFont().deriveFont(Font.BOLD));
		}
	}
	public void addTask(final TaskStatus ts) {
		MileNixUtilities.runOnAWT(() -> {
			// A task already listed is ignored.
			if (!tasks.contains(ts)) {
				tasks.addLast(ts);
				updateMoreLabel();
				// A pending slide-out is cancelled and the panel rebuilt
				if (tasksPanel.cancelLinger() && tasksPanel.isShowing()) {
					layoutTasksPanel();
				} else if (tasksPanel.isShowing()) {
					//Don't redo entire layout, but just add the new task to the popup:
					tasksPanel.addTaskToPanel(ts);
					tasksPanel.setSize(tasksPanel.getPreferredSize());
					tasksPanel.reposition();
					tasksPanel.repaint();
				}
			}
		});
	}
	public void removeTask(TaskStatus oldTask) {
		//This could be called on a worker thread, so force to AWT thread
		SwingUtilities.invokeLater(() -> {
			tasks.remove(oldTask);
			updateMoreLabel();
			if (tasks.isEmpty()) {
				if (tasksPanel.isShowing()) {
					// The finished state is drawn into the removed task's own widgets, which stay
					// in the panel because it is not rebuilt here.
					oldTask.showFinished();
					// Last task done: let the panel show it for a moment
					tasksPanel.slideOutWhenSeen();
				}
			} else if (tasksPanel.isShowing()) {
				layoutTasksPanel();
			}
			if (oldTask == mainTask) {
				// Pick up the earliest task that has really started, else the first one
				TaskStatus next = null;
				// The earliest started task wins.
				for (TaskStatus ts : tasks) {
					if (ts.isStarted()) {
						next = ts;
						break;
					}
				}
				if (next == null && !tasks.isEmpty()) {
					next = tasks.get(0);
				}
				// With no tasks left this is null, and the main panel is hidden.
				setMainTask(next);
			}
		});
	}
	/**
	 * This should always be used instead of TaskStatus.start()
	 */
	public void startTask(TaskStatus ts) {
		// The task is started first, so isStarted() already holds for it.
		ts.start();
		// The first started task becomes the main task if there is none
		SwingUtilities.invokeLater(() -> {
			if (mainTask == null) {
				setMainTask(ts);
			}
		});
	}
	@Override
	public Dimension getMaximumSize() {
		// Layouts that honour the maximum size never stretch the bar past its preferred size.
		return super.getPreferredSize();
	}

	static String shortened(String s, int max) {
		if (s.length() <= max) {
			return s;
		}
		// Keeps both ends with an ellipsis in the middle; e.g. max 30 keeps 15 leading and 14
		// trailing characters, 30 in all.
		int end = (max - 1) / 2;
		int start = max - 1 - end;
		return s.substring(0, start) + "\u2026" + s.substring(s.length() - end);
	}

	private static String escaped(String s) {
		// & is replaced first, so the ampersands of the entities added next are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String shortTime(String t) {
		// A seven-character "0:" time loses its zero hours, and then a leading zero; e.g.
		// "0:05:30" becomes "5:30" and "0:12:00" becomes "12:00". Null and other forms pass
		// through unchanged.
		if (t != null && t.length() == 7 && t.startsWith("0:")) {
			t = t.substring(2);
			return t.startsWith("0") ? t.substring(1) : t;
		}
		return t;
	}

	private static JPlainToggleButton createPauseButton() {
		JPlainToggleButton pauseButton = new JPlainToggleButton(Icons.small("pause"), Icons.small("pause-1"));
		pauseButton.setSelectedIcon(Icons.small("play"));
		pauseButton.setRolloverSelectedIcon(Icons.small("play-1"));
		pauseButton.setToolTipText(Msg.get("progress.pause"));
		pauseButton.setSelectedToolTipText(Msg.get("ui.continue"));
		return pauseButton;
	}

	private static JButton createAbortButton() {
		JButton abortButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));
		abortButton.setToolTipText(Msg.get("abort"));
		return abortButton;
	}
}
