package se.dradedex.explorer;

import java.io.IOException;

import se.dradedex.milenix.Msg;

/**
 * Shows and edits the object's title.
 */
@SuppressWarnings("serial")
class TitleEditor extends AbstractEditor {

	TitleEditor(MileNixObject jao) {
		super(jao);
	}

	@Override
	public String readText() {
		String title = ao.getTitle();
		return title != null ? title : "";
	}

	@Override
	public void writeText(String text) throws IOException {
		ao.setTitle(text);
	}

	@Override
	public String getPromptText() {
		return Msg.get("edit.titleLabel");
	}
}
