/*
 * Opens documents in editor windows with syntax coloring chosen by the file's extension, keeping
 * one window per file in a static map. openDocument reuses the mapped window or builds and maps a
 * new one. Typing marks the window modified and puts "*" before its title, and save clears that
 * mark. close runs from the menu, the shortcut and the window's close box, asks about unsaved
 * changes, and only then drops the map entry and disposes the window, so the next openDocument for
 * that file builds a fresh one.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import se.dradedex.component.JSmartSyntaxTextArea;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;

/**
 * A window for editing a text document of the album, such as a web page, with its syntax
 * colored. One window per document.
 */
@SuppressWarnings("serial")
public class TextEditor extends JFrame {

	/**
	 * Keyed by File equality, which compares paths as written, so two spellings of one path give
	 * two windows.
	 */
	private static final Map<File, TextEditor> open = new HashMap<>();

	private final File file;

	private final JSmartSyntaxTextArea text = new JSmartSyntaxTextArea(30, 90);

	private boolean modified;

	/**
	 * Opens the document, or brings its window to the front if it is open already.
	 */
	public static void openDocument(File file) {
		TextEditor editor = open.get(file);
		try {
			if (editor == null) {
				editor = new TextEditor(file);
				open.put(file, editor);
			}
			editor.setVisible(true);
			editor.toFront();
		} catch (IOException ex) {
			Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
		}
	}

	private TextEditor(File file) throws IOException {
		super(file.getName());
		this.file = file;
		setIconImages(MileNixFrameIcons.getInstance().getWindowIcons());
		// Lowercased first, so "PAGE.HTML" gets HTML coloring; "htm" and "html" both match
		// startsWith, and unknown extensions get no coloring.
		String ext = IO.extensionOf(file).toLowerCase();
		text.setSyntaxEditingStyle(ext.startsWith("htm") || ext.equals("htt") ? SyntaxConstants.SYNTAX_STYLE_HTML
				: ext.equals("css") ? SyntaxConstants.SYNTAX_STYLE_CSS
				: ext.equals("js") ? SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT
				: ext.equals("xml") ? SyntaxConstants.SYNTAX_STYLE_XML : SyntaxConstants.SYNTAX_STYLE_NONE);
		text.setText(IO.readTextFile(file));
		text.setCaretPosition(0);
		// Added after setText and setCaretPosition, so loading the file does not mark the window
		// modified.
		text.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				setModified(true);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				setModified(true);
			}

			// Attribute changes leave the text as it is, so they do not count as edits.
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});

		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		JMenu fileMenu = new JMenu(Msg.get("ui.fileMenu"));
		fileMenu.add(new LambdaAction<>(Msg.get("ui.save"), this::save).accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, mask)));
		fileMenu.add(new LambdaAction<>(Msg.get("close"), this::close).accelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, mask)));
		JMenuBar bar = new JMenuBar();
		bar.add(fileMenu);
		setJMenuBar(bar);
		getContentPane().add(new RTextScrollPane(text), BorderLayout.CENTER);
		// Keeps the close box from disposing the window on its own, so close() can ask first and
		// stay open on Cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		pack();
		setLocationRelativeTo(MileNixContext.getInstance().getFrame());
	}

	private void setModified(boolean modified) {
		this.modified = modified;
		setTitle((modified ? "*" : "") + file.getName());
	}

	/**
	 * Returns false after showing the error, which close() uses to keep the window and its text.
	 */
	private boolean save() {
		try {
			IO.writeTextFileAtomically(text.getText(), file, "UTF-8");
			setModified(false);
			return true;
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
			return false;
		}
	}

	/**
	 * Closes the window, after offering to save changes.
	 */
	private void close() {
		if (modified) {
			int answer = JOptionPane.showConfirmDialog(this, Msg.get("ui.saveChangesQuestion", file.getName()), file.getName(),
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Stays open on Cancel, on a dismissed dialog, or on Yes when saving fails; No closes
			// without saving.
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION || (answer == JOptionPane.YES_OPTION && !save())) {
				return;
			}
		}
		open.remove(file);
		dispose();
	}
}
