/*
 * Shows errors to the user in Swing dialogs and writes debug output. The throwable-only entry
 * points funnel into showErrorDialog(Component, String, Throwable), which uses the frame from
 * MileNixContext when no parent is given and then picks either a full stack trace dialog or a
 * JErrorDialog. The stack trace and copyable error dialogs are built through a private option pane
 * that adds a button copying the plain text of the message to the system clipboard. The log
 * methods print only when the configuration is in debug mode.
 */
package se.dradedex.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JErrorDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.Tracer;

public class Debug {
	public static void showErrorDialog(Component parent, Throwable t) {
		showErrorDialog(parent, t, false);
	}

	public static void showFriendlyErrorDialog(Component parent, Throwable t) {
		showErrorDialog(parent, t, true);
	}

	private static void showErrorDialog(Component parent, Throwable t, boolean friendly) {
		// In friendly mode the throwable's own message is used when it is non-null and non-empty;
		// otherwise, and always when not friendly, toString() is used instead.
		final String message = friendly && t.getMessage() != null && t.getMessage().length() > 0 ? t.getMessage() : t.toString();
		showErrorDialog(parent, message, t);
	}

	/**
	 * Shows the error with the given message, which replaces the throwable's own.
	 */
	public static void showErrorDialog(Component parent, String message, Throwable t) {
		if (parent == null) {
			parent = MileNixContext.getInstance().getFrame();
		}
		
		// Runtime exceptions other than IllegalArgumentException, and any throwable in debug mode,
		// get the stack trace dialog, where the given message is not shown; the rest are traced as
		// "crash" and shown with the message.
		if ((t instanceof RuntimeException && !(t instanceof IllegalArgumentException)) || Config.getConfig().isDebugMode()) {
			showStackTraceDialog(parent, t);
		} else {
			Tracer.getInstance().trace("crash", t);
			JErrorDialog ed = new JErrorDialog(parent, message, t);
			ed.setVisible(true);
		}
	}

	/**
	 * Shows a message dialog which itself shows more details when expanded
	 * using a toggle button.
	 * @param message The initially visible message
	 * @param detailMessage Hidden detail message
	 * @param title Dialog title
	 */
	public static void showExpandableErrorDialog(Component parent, String message, String detailMessage, String title) {
		final JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(14, 10, 0, 10));
		final JLabel label = new JLabel(message);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		content.add(label, BorderLayout.NORTH);
		final JCollapsiblePanel cp = new JCollapsiblePanel(Msg.get("ui.moreInfo"), new BorderLayout());
		// Repacks the enclosing window each time the panel expands or collapses, so the dialog
		// resizes to fit the details.
		cp.addPropertyChangeListener("expanded", pce -> {
			SwingUtilities.getWindowAncestor(cp).pack();
		});

		final JLabel detailMessageLabel = new JLabel(detailMessage);
		detailMessageLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		cp.add(detailMessageLabel);
		content.add(cp, BorderLayout.CENTER);

		JOptionPane.showMessageDialog(parent, content, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void showStackTraceDialog(Component parent, Throwable t) {
		// The trace goes to standard output as well as to the tracer and the dialog.
		t.printStackTrace(System.out);
		Tracer.getInstance().trace("crash", t);
		JScrollPane sp = new JScrollPane();
		StringWriter sw = new StringWriter();
		try (PrintWriter err = new PrintWriter(sw)) {
			err.println("An unexpected error occurred. Please see detailed description below:");
			err.println("");
			t.printStackTrace(err);
		}
		// The same text fills the read-only area and is passed on as the string that the copy
		// button puts on the clipboard.
		JTextArea ta = new JSmartTextArea(sw.toString());
		ta.setEditable(false);
		sp.getViewport().add(ta, null);
		JCopyableOptionPane.showCopyableMessageDialog(parent, sp, sw.toString(), Msg.get("ui.unexpectedErrorOccured"), JOptionPane.ERROR_MESSAGE);
	}

	public static void showCopyableError(Component parent, Throwable t, String title) {
		JScrollPane sp = new JScrollPane();
		StringWriter sw = new StringWriter();
		try (PrintWriter err = new PrintWriter(sw)) {
			// Only the message is shown, with no stack trace; a null message prints as "null".
			err.println(t.getMessage());
		}
		JTextArea ta = new JSmartTextArea(sw.toString());
		ta.setEditable(false);
		ta.setLineWrap(true);
		ta.setColumns(80);
		ta.setRows(15);
		sp.getViewport().add(ta, null);
		JCopyableOptionPane.showCopyableMessageDialog(parent, sp, sw.toString(), Msg.get("ui.unexpectedErrorOccured"), JOptionPane.ERROR_MESSAGE);
	}

	public static void printClassInfo(@SuppressWarnings("rawtypes") Class c) {
		System.out.println("Class info:");
		// Walks up from the given class through its superclasses, printing each with its class
		// loader, and stops once getSuperclass returns null.
		do {
			System.out.println(c.getName() + " Loader: " + c.getClassLoader());
		} while ((c = c.getSuperclass()) != null);
	}

	private static class JCopyableOptionPane {
		public static void showCopyableMessageDialog(Component parentComponent, Object message, String stringMessage, String title, int messageType) throws HeadlessException {
			// The dialog made by createDialog is modal, so setVisible blocks until the dialog is
			// hidden; it is then disposed.
			JCopyableOptionPane pane = new JCopyableOptionPane(parentComponent, message, stringMessage, title, messageType);
			pane.dialog.setVisible(true);
			pane.dialog.dispose();
		}

		private String stringMessage;
		/**
		 * The buttons are created per pane instance, so each dialog has its own listeners.
		 */
		private JButton copyButton = new JButton(Msg.get("ui.copyToClipboard"));
		private JButton okButton = new JButton(Msg.get("ok"));
		private JDialog dialog;

		private JCopyableOptionPane(Component parentComponent, Object message, String stringMessage, String title, int messageType) {
			this.stringMessage = stringMessage;
			copyButton.addActionListener(e -> {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// Reads the field set in this constructor, so the copied text is the plain string
				// rather than the displayed component.
				StringSelection text = new StringSelection(this.stringMessage);
				clipboard.setContents(text, null);
			});
			// The options are custom buttons, so the pane does not close on its own; hiding the
			// dialog here is what ends the blocking setVisible call.
			okButton.addActionListener(e -> {
				dialog.setVisible(false);
			});
			JOptionPane pane = new JOptionPane(message, messageType, messageType, null, new Object[] { copyButton, okButton }, okButton);
			dialog = pane.createDialog(parentComponent, title);
			dialog.setResizable(true);
		}
	}

	/**
	 * Prints to standard output only in debug mode; the logErr variants do the same on standard
	 * error.
	 */
	public static void log(String s) {
		if (Config.getConfig().isDebugMode())
			System.out.println(s);
	}


	public static void logErr(String s) {
		if (Config.getConfig().isDebugMode())
			System.err.println(s);
	}
	public static void logErr(Object o) {
		if (Config.getConfig().isDebugMode())
			System.err.println(o);
	}
}
