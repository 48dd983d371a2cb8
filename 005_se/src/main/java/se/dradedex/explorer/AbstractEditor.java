/*
 * Caption editor for an album object. A centred label shows the caption, and during editing a
 * word-wrapping text area in a scroll pane takes its place. Subclasses supply storage through
 * readText, writeText and getPromptText. setEditing(true) builds the text area on first use, loads
 * the stored text and focuses it. Enter, permanent focus loss or removal from the hierarchy ends
 * editing, which writes back any changed text and refreshes the label. On every document change
 * the scroll pane's preferred size is made to match the text area.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.util.Debug;

abstract class AbstractEditor extends MileNixObject.LabelEditor {
	/**
	 * Enter strokes used by getEditArea to rebind the keys of the text area.
	 */
	static KeyStroke enterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
	static KeyStroke altEnterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK);
	static KeyStroke shiftEnterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK);

	public abstract String readText();

	public abstract void writeText(String text) throws IOException;

	public abstract String getPromptText();

	protected AlbumObject ao;
	private boolean editing;
	/**
	 * The caption's preferred width follows the icon bounds of the owning object's context, so the
	 * caption wraps to the icon width.
	 */
	protected WrappableJLabel label = new WrappableJLabel() {
		@Override
		public int getPreferredWidth() {
			return AbstractEditor.this.jao.context.getIconBounds().width;
		}
	};
	protected JSmartTextArea editArea;
	/**
	 * Last measured text-area size; updateCaptionAreaSize compares against it and skips the resize
	 * when nothing changed.
	 */
	Dimension lastCaptionAreaDimension = new Dimension(0, 0);
	private JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	/**
	 * Label colour used while not selected; refresh sets it to the inactive colour when the stored
	 * text is empty.
	 */
	private Color deselectedTextColor = getTextColor();

	@Override
	public void removeNotify() {
		if (editing)
			setEditing(false);
		super.removeNotify();
		remove(scrollPane);
		scrollPane.setViewportView(null);
		editArea = null;
	}

	public AbstractEditor(MileNixObject jao) {
		super(jao);
		ao = jao.ao;
		init();
	}

	/**
	 * Try to read the LaF text colour (might be different from Java setting), otherwise use MileNix.
	 */
	protected Color getTextColor() {
		UIDefaults defaults = UIManager.getDefaults();
		Color c = defaults.getColor("TextArea.foreground");
		return c != null ? c : MileNixColor.textText;
	}

	protected JTextArea getEditArea() {
		if (editArea == null) {
			editArea = new JSmartTextArea(2, 10) {
				{
					spelling();

					addKeyListener(new KeyAdapter() {
						// This handles the tab key and avoids tab characters inserted into the text area
						@Override
						public void keyPressed(KeyEvent ke) {
							// Both the key code and the key char are checked. Shift+Tab moves
							// focus backward from the owning object, plain Tab moves forward from
							// the text area, and consuming the event keeps a tab character out of
							// the text.
							if (ke.getKeyCode() == KeyEvent.VK_TAB || ke.getKeyChar() == '\t') {
								MileNixObject.tabCycling = true;
								if (ke.isShiftDown())
									AbstractEditor.this.jao.transferFocusBackward(); // Transfer out of the container
								else
									// Send tab to container
									AbstractEditor.this.editArea.transferFocus();
								ke.consume();
							}
						}
					});
				}

				// We need to explicitly manage the focus - tab manually
				@Override
				public boolean isManagingFocus() { return true; }
			};
			editArea.setForeground(getTextColor());
			editArea.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					// Temporary focus loss, such as a popup or a window switch, keeps the edit
					// open; only a permanent loss commits it.
					if (!e.isTemporary())
						setEditing(false);
				}
			});
			editArea.addKeyListener(new java.awt.event.KeyAdapter() {
				@Override
				public void keyPressed(java.awt.event.KeyEvent ke) {
					if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
						// We might have changed the edit text; restore it
						AbstractEditor.this.editArea.setText(readText());
						AbstractEditor.this.setEditing(false);
					}
				}
			});
			editArea.setFont(label.getFont());
			editArea.setText(label.getText());
			editArea.setLineWrap(true);
			editArea.setWrapStyleWord(true);
			editArea.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					updateCaptionAreaSize();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					updateCaptionAreaSize();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					updateCaptionAreaSize();
				}
			});
			Action endEditingAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					AbstractEditor.this.setEditing(false);
				}
			};
			// Alt+Enter and Shift+Enter take over the default newline action; plain Enter ends editing
			InputMap im = editArea.getInputMap();
			Object enterActionKeyName = im.get(enterStroke);
			im.put(altEnterStroke, enterActionKeyName);
			im.put(shiftEnterStroke, enterActionKeyName);
			// Plain Enter is bound to endEditing, which commits through setEditing(false) and does
			// not insert a newline.
			im.put(enterStroke, "endEditing");
			editArea.getActionMap().put("endEditing", endEditingAction);
			scrollPane.setViewportView(editArea);
			add(scrollPane, BorderLayout.SOUTH);
		}
		return editArea;
	}

	private void init() {
		label.setOpaque(false);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		Border originalScrollBorder = scrollPane.getBorder();
		if (originalScrollBorder != null) {
			Insets in = originalScrollBorder.getBorderInsets(scrollPane);
			Border emptyBorder = BorderFactory.createEmptyBorder(in.top, in.left, in.bottom, in.right);
			label.setBorder(emptyBorder);
		}
		setLayout(new BorderLayout());
		setOpaque(false);
		add(label, BorderLayout.NORTH);
		scrollPane.setVisible(false);
		add(scrollPane, BorderLayout.SOUTH);
		jao.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Button 0 means no button changed state. The prompt is shown only while the
				// stored text is empty, and mouseExited restores the normal caption through
				// refresh.
				if (e.getButton() == 0 && AbstractEditor.this.readText().length() == 0)
					AbstractEditor.this.label.setText(getPromptText());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				refresh();
			}
		});
	}

	private void updateCaptionAreaSize() {
		// Runs later on the event thread, after the document change has been applied, so the
		// preferred size reflects the new text.
		SwingUtilities.invokeLater(() -> {
			Dimension dim = editArea.getPreferredSize();
			if (!dim.equals(lastCaptionAreaDimension)) {
				lastCaptionAreaDimension = dim;
				Insets in = new Insets(0, 0, 0, 0);
				Border originalScrollBorder = scrollPane.getBorder();
				if (originalScrollBorder != null) {
					in = originalScrollBorder.getBorderInsets(scrollPane);
				}
				// The scroll pane's border insets are added so the viewport gets the area's full
				// size; a 100x32 area with 1-pixel insets gives 102x34.
				dim = editArea.getPreferredSize();
				dim.width += in.left + in.right;
				dim.height += in.top + in.bottom;
				scrollPane.setPreferredSize(dim);
				revalidate();
			}
		});
	}

	@Override
	void setEditing(boolean f) {
		// Because the flag is set before focus moves, the focusLost that follows an Enter or
		// Escape finds editing already false and returns here, so text is written only once.
		if (editing == f)
			return;
		editing = f;
		// Focus leaves the text area before the area is hidden.
		if (editArea != null && editArea.hasFocus())
			jao.requestFocusInWindow();
		scrollPane.setVisible(f);
		label.setVisible(!f);
		if (f) {
			// Set up edit area
			getEditArea();
			editArea.setInitialText(readText());
			validate();
			repaint();
			editArea.requestFocusInWindow();
			updateCaptionAreaSize();
		} else {
			// We have been editing - update caption/title
			if (editArea != null) {
				String newText = editArea.getText();
				// Text is written only when it differs from the stored value. On IOException an
				// error dialog is shown, and refresh then displays whatever readText returns.
				if (!newText.equals(readText()))
					try {
						writeText(newText);
					} catch (IOException ex) {
						Debug.showFriendlyErrorDialog(this, ex);
					}
			}
			refresh();
			validate();
			repaint();
		}
	}

	@Override
	void refresh() {
		// The text is read on the calling thread, and the label is updated through runOnAWT. Empty
		// text shows the object's name in the inactive colour.
		final String text = readText();
		MileNixUtilities.runOnAWT(() -> {
			if ("".equals(text)) {
				deselectedTextColor = MileNixColor.textInactiveText;
				label.setText(ao.getName());
			} else {
				deselectedTextColor = getTextColor();
				label.setText(text);
			}
			label.setForeground(jao.isSelected() ? MileNixColor.textHighlightText : deselectedTextColor);
		});
	}

	@Override
	boolean isEditing() { return editing; }

	@Override
	void setSelected(boolean f) {
		if (f) {
			label.setOpaque(true);
			label.setForeground(MileNixColor.textHighlightText);
			label.setBackground(MileNixColor.textHighlight);
		} else {
			label.setOpaque(false);
			label.setForeground(deselectedTextColor);
		}
	}
}
