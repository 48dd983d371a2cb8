/*
 * Shows the object's comment as the caption in the shared label editor, and replaces the comment
 * with the text written, as typed.
 */
package se.dradedex.explorer;

import java.io.IOException;

import se.dradedex.milenix.Msg;

/**
 * Shows and edits the object's caption.
 */
@SuppressWarnings("serial")
class CaptionEditor extends AbstractEditor {

	CaptionEditor(MileNixObject jao) {
		super(jao);
	}

	@Override
	public String readText() {
		String comment = ao.getComment();
		// A missing comment reads as empty text, so the editor never gets null.
		return comment != null ? comment : "";
	}

	@Override
	public void writeText(String text) throws IOException {
		ao.setComment(text);
	}

	@Override
	public String getPromptText() {
		return Msg.get("ui.caption");
	}
}
