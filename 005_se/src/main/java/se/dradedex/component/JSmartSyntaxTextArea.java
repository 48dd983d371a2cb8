package se.dradedex.component;

import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.UIManager;
import javax.swing.text.Document;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaUI;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.CaretStyle;
import org.fife.ui.rtextarea.RTextAreaUI;

import se.dradedex.util.LaF;

public class JSmartSyntaxTextArea extends RSyntaxTextArea implements SmartTextComponent<JSmartSyntaxTextArea> {
	private SmartTextComponentSupport support;
	
	public JSmartSyntaxTextArea() {
		super();
		initialize();
	}

	public JSmartSyntaxTextArea(int rows, int columns) {
		super(rows, columns);
		initialize();
	}

	public JSmartSyntaxTextArea(String text) {
		super(text);
		initialize();
	}

	public JSmartSyntaxTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
		initialize();
	}

	public JSmartSyntaxTextArea(Document doc) {
		super();
		// Set after construction, so the given document replaces the default one made by the
		// superclass.
		setDocument(doc);
		initialize();
	}
	
	public JSmartSyntaxTextArea(Document doc, String text, int rows, int columns) {
		super(rows, columns);
		setDocument(doc);
		// The text goes into the given document, as JTextArea's constructor of this form does
		if (text != null) {
			setText(text);
		}
		initialize();
	}
	
	private void initialize() {
		// The theme is chosen once, at construction. A later switch to or from a dark look and
		// feel is not followed.
		if(LaF.isDark()) {
			try(InputStream in = RSyntaxTextArea.class.getResourceAsStream(
				"/org/fife/ui/rsyntaxtextarea/themes/dark.xml")) {
				Theme darkTheme = Theme.load(in);
				darkTheme.apply(this);
			} catch (IOException ioe) {
				// A failed theme load is only logged. The area keeps its default colors.
				ioe.printStackTrace(System.err);
			}
		}

		makeSmart();
		setSyntaxEditingStyle("text/html");
		setHighlightCurrentLine(false);
		setCaretStyle(INSERT_MODE, CaretStyle.VERTICAL_LINE_STYLE);
		// This comes after the theme is applied, so the look-and-feel background wins over the
		// theme's.
		setBackground(UIManager.getColor("TextArea.background"));
	}
	
	/**
	 * Only updates the current line highlight location when current
	 * line highlighting is enabled.
	 */
	@Override
	protected void possiblyUpdateCurrentLineHighlightLocation() {
		// Highlighting is turned off in initialize, so this skips the location updates entirely.
		if(getHighlightCurrentLine()) super.possiblyUpdateCurrentLineHighlightLocation();
	}
	
	/**
	 * Override to save room for <code>caretWidth</code> by returning a 
	 * <code>RSyntaxTextAreaUI</code> that does not make full use of component width. 
	 */
	@Override
	protected RTextAreaUI createRTextAreaUI() {
		return new RSyntaxTextAreaUI(this) {
			@Override
			protected Rectangle getVisibleEditorRect() {
				Rectangle r = super.getVisibleEditorRect();
				if(r != null) {
					// component width minus insets and the caret margin
					Insets in = JSmartSyntaxTextArea.this.getInsets();
					// The UI's width is replaced by one that reserves the caret. Width 400, insets
					// 5 and 5, and caret 2 give 388.
					r.width = JSmartSyntaxTextArea.this.getWidth() - in.left - in.right - caretMargin();
				}
				return r;
			}
		};
	}

	/**
	 * Get the number of pixels to reserve for <code>caretWidth</code> in the <code>RTextAreaUI</code>.
	 */
	private int caretMargin() {
		Object width = getClientProperty("caretWidth");

		// The component's client property takes precedence over the look-and-feel "Caret.width".
		if(!(width instanceof Number)) width = UIManager.get("Caret.width");
				
		int margin = width instanceof Number ? ((Number)width).intValue() : -1;
		// A missing or negative width falls back to 1 pixel.
		return margin >= 0 ? margin : 1;
	}
	
	

	@Override
	public SmartTextComponentSupport getSupport() {
		return support;
	}
	
	@Override
	public void setSupport(SmartTextComponentSupport support) {
		this.support = support;
	}	
}
