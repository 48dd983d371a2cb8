package se.dradedex.explorer;

import java.awt.Color;
import java.io.IOException;

import javax.swing.JTextArea;

import se.dradedex.component.Autocompleter;
import se.dradedex.milenix.Msg;

/**
 * Shows and edits the object's keywords, completing words from the keywords known in the album.
 */
@SuppressWarnings("serial")
class KeywordsEditor extends AbstractEditor {

	static final Color keywordsColor = new Color(0, 128, 96);

	private boolean completing;

	KeywordsEditor(MileNixObject jao) {
		super(jao);
	}

	@Override
	protected JTextArea getEditArea() {
		JTextArea area = super.getEditArea();
		if (!completing) {
			completing = true;
			Autocompleter completer = new Autocompleter(area, jao.context.context.knownKeywords);
			completer.setSeparatorChars(",");
			completer.setPostfix(", ");
		}
		return area;
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// The edit area is made anew, and needs completion again
		completing = false;
	}

	@Override
	public String readText() {
		String keywords = ao.getKeywords();
		return keywords != null ? keywords : "";
	}

	@Override
	public void writeText(String text) throws IOException {
		ao.setKeywords(text);
	}

	@Override
	public String getPromptText() {
		return Msg.get("edit.keywords");
	}

	@Override
	protected Color getTextColor() {
		return keywordsColor;
	}
}
