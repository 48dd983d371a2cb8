/*
 * Developer-only drag instrumentation, switched on by a system property. It installs three hooks
 * that all feed one shared tally: drag source listeners, a counting RepaintManager subclass, and
 * an EventQueue pushed on top of the system queue. The first drag motion event sets the dragging
 * flag, records the start time and clears the tally. While the flag is set, each hook adds one per
 * occurrence under a text key built by describe, actions or name. dragDropEnd clears the flag and
 * prints the tally sorted by frequency.
 */
package net.milenix.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.ActionListener;
import java.awt.event.InvocationEvent;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.Timer;

/**
 * Counts the number of times etc drag-related events are delivered to the AWT event thread. When a drag is done, prints what happened to standard output.
 * <p>
 * This class is intended for developers to aid in profiling and debugging drag implementations.
 */
public final class DragDebugger {
	private DragDebugger() {
	}

	/**
	 * Unless the system property <code>milenix.debugDrag</code> is set to true, this method does nothing.
	 * <p>
	 * Otherwise, this method sets up all the magic to make it happen.
	 */
	public static void installIfAsked() {
		// Boolean.getBoolean is true only when the property's text equals "true", ignoring case.
		if (!Boolean.getBoolean("milenix.debugDrag"))
			return;
		DragSource ds = DragSource.getDefaultDragSource();
		ds.addDragSourceMotionListener(e -> {
			// Motion events arrive many times per drag, so the flag makes the reset happen only on
			// the first one.
			if (!dragging) {
				dragging = true;
				started = System.currentTimeMillis();
				synchronized (counts) {
					counts.clear();
				}
			}
		});
		ds.addDragSourceListener(new DragSourceAdapter() {
			@Override
			public void dragEnter(DragSourceDragEvent e) {
				count("Drop target accepts (dragEnter), " + actions(e));
			}

			@Override
			public void dragOver(DragSourceDragEvent e) {
				count("Drop target accepts (dragOver), " + actions(e));
			}

			@Override
			public void dropActionChanged(DragSourceDragEvent e) {
				count("Drop action changed, " + actions(e));
			}

			@Override
			public void dragExit(DragSourceEvent e) {
				count("Drop target rejects or is left (dragExit)");
			}

			@Override
			public void dragDropEnd(DragSourceDropEvent e) {
				// The flag is cleared before the report is built, so events dispatched from here
				// on are not added to it.
				dragging = false;

				StringBuilder b = new StringBuilder("\nDuring the drag (" + (System.currentTimeMillis() - started) + " ms) the event thread dispatched:\n");
				synchronized (counts) {
					// Keys are ordered by count, highest first. Stream sorting of the TreeMap's
					// ordered entries is stable, so equal counts keep alphabetical order. For
					// example, {"a"=2, "b"=7} prints b before a.
					counts.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).forEach(en -> b.append(String.format("%6d  %s%n", en.getValue(), en.getKey())));
				}
				System.out.println(b);
			}
		});
		// The manager is replaced only when it is the stock class. A custom manager that is
		// already installed is left in place, and then no repaint or revalidate counts are
		// collected.
		if (RepaintManager.currentManager((Component) null).getClass() == RepaintManager.class)
			RepaintManager.setCurrentManager(new RepaintManager() {
				@Override
				public void addInvalidComponent(JComponent c) {
					count("revalidate " + name(c));
					super.addInvalidComponent(c);
				}

				@Override
				public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
					count("repaint " + name(c));
					super.addDirtyRegion(c, x, y, w, h);
				}
			});
		// Pushing makes this queue dispatch every later event. It counts each event and then hands
		// it to the normal dispatch.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
			@Override
			protected void dispatchEvent(AWTEvent e) {
				if (dragging)
					count(describe(e));
				super.dispatchEvent(e);
			}
		});

		System.out.println("Drag debugging on: events dispatched during drags are printed as they end");
	}

	private static volatile boolean dragging;
	private static volatile long started;
	/**
	 * Shared by every hook and always accessed while synchronized on itself.
	 */
	private static final Map<String, Integer> counts = new TreeMap<>();

	private static void count(String what) {
		// The RepaintManager and drag listener hooks call this without checking the flag, so the
		// check here keeps them from counting outside a drag.
		if (dragging)
			synchronized (counts) {
				counts.merge(what, 1, Integer::sum);
			}
	}

	private static String actions(DragSourceDragEvent e) {
		return "drop action " + action(e.getDropAction()) + ", target takes " + action(e.getTargetActions());
	}

	/**
	 * Multiple bits are listed together. For example, COPY plus MOVE gives "MOVE COPY", because
	 * trim removes the trailing space.
	 */
	private static String action(int actionBits) {
		if (actionBits == 0)
			return "NONE";
		StringBuilder b = new StringBuilder();
		if ((actionBits & DnDConstants.ACTION_MOVE) != 0)
			b.append("MOVE ");
		if ((actionBits & DnDConstants.ACTION_COPY) != 0)
			b.append("COPY ");
		if ((actionBits & DnDConstants.ACTION_LINK) != 0)
			b.append("LINK ");
		return b.toString().trim();
	}

	private static String describe(AWTEvent e) {
		// Reflection pulls the Runnable out of the event. A Swing Timer firing shows up as an
		// InvocationEvent whose runnable is the timer's DoPostEvent, and that object's this$0
		// field holds the Timer.
		if (e instanceof InvocationEvent) {
			Object runnable = field(e, InvocationEvent.class, "runnable");
			if (runnable != null && runnable.getClass().getName().equals("javax.swing.Timer$DoPostEvent")) {
				Object timer = field(runnable, runnable.getClass(), "this$0");
				if (timer instanceof Timer) {
					StringBuilder b = new StringBuilder("Swing Timer, " + ((Timer) timer).getDelay() + " ms:");
					for (ActionListener l : ((Timer) timer).getActionListeners())
						b.append(' ').append(name(l));
					return b.toString();
				}
				// field returns null when module access is refused, so the text names the JVM
				// option that opens it.
				return "Swing Timer (which: run with --add-opens java.desktop/javax.swing=ALL-UNNAMED)";
			}
			if (runnable != null)
				return "invokeLater " + name(runnable);
			return "InvocationEvent (what: run with --add-opens java.desktop/java.awt.event=ALL-UNNAMED) " + e.getSource().getClass().getName();
		}
		Object src = e.getSource();
		return e.getClass().getSimpleName() + " " + e.getID() + " on " + (src == null ? "null" : src.getClass().getName());
	}

	private static String name(Object o) {
		// Removes a trailing "/0x…" hidden-class suffix, such as the one on lambda classes, so
		// every firing of the same lambda adds to a single key.
		return o.getClass().getName().replaceAll("/0x[0-9a-f]+$", "");
	}

	/**
	 * Any failure, including a refused setAccessible, gives null instead of an exception.
	 */
	private static Object field(Object o, Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException | RuntimeException ex) {
			return null;
		}
	}
}
