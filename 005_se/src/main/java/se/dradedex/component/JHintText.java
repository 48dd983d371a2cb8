package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * {@code JLabel}-style explanatory text: word-wrapped, no caret,
 * theme label color.
 *
 * <p>Sized like a label rather than a text area: the preferred and
 * minimum widths are capped at {@value #MAX_WIDTH_EM} em instead of
 * claiming the whole row. Respects theme changes.
 */
public final class JHintText extends JTextArea {

	private static final long serialVersionUID = 1L;

	/** Wrap width cap, in multiples of the font size. */
	private static final int MAX_WIDTH_EM = 10;

	private final boolean small;

	public JHintText() {
		this("");
	}

	public JHintText(String text) {
		this(text, true);
	}

	private JHintText(String text, boolean small) {
		super(text);
		this.small = small;

		setLineWrap(true);
		setWrapStyleWord(true);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setBorder(null);
		// The superclass constructor already calls updateUI while small still reads false. This
		// call applies the real variant.
		style();
	}

	/** A full-size label-colored variant, as a {@code JLabel} replacement. */
	public static JHintText label(String text) {
		return new JHintText(text, false);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		style();
	}

	private void style() {
		Font font = UIManager.getFont("Label.font");
		if(font != null) {
			// The small variant is 2 points under the label font, for example 13 → 11.
			setFont(small ? font.deriveFont(font.getSize2D() - 2f) : font);
		}
		Color text = UIManager.getColor(small
			? "Label.disabledForeground" : "Label.foreground");
		if(text != null) {
			setForeground(text);
			setDisabledTextColor(text);
		}
		// Repeated here because installing a new UI can restore the default border and opacity.
		setOpaque(false);
		setBorder(null);
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		boolean resized = width != getWidth();
		super.setBounds(x, y, width, height);
		// Only a width change affects the wrapped height, so only that schedules a recheck.
		if(resized && width > 0) {
			// height follows width only once the view knows its wrap
			// width: relayout and re-ask (a queued invokeLater, to
			// avoid invalidating from inside validation)
			SwingUtilities.invokeLater(() -> {
				if(getPreferredSize().height != getHeight()) revalidate();
			});
		}
	}

	/** Capped wrap width, so the preferred width tracks the text. */
	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		// For a 12-point font the cap is 120 pixels. Longer text wraps instead of widening.
		d.width = Math.min(d.width, MAX_WIDTH_EM * getFont().getSize());
		return d;
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		d.width = Math.min(d.width, MAX_WIDTH_EM * getFont().getSize());
		return d;
	}

}
