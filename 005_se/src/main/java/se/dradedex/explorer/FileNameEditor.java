/*
 * Shows the object's name in the shared label editor, and a write renames the object.
 */
package se.dradedex.explorer;

import java.io.IOException;

import se.dradedex.milenix.Msg;

/**
 * Shows and renames the object's file.
 */
@SuppressWarnings("serial")
class FileNameEditor extends AbstractEditor {

	FileNameEditor(MileNixObject jao) {
		super(jao);
	}

	@Override
	public String readText() {
		return ao.getName();
	}

	@Override
	public void writeText(String text) throws IOException {
		String name = text.trim();
		// Surrounding spaces are dropped, so " a.jpg " renames to "a.jpg"; a blank name or setName
		// returning false throws with the old and new names.
		if (name.isEmpty() || !ao.setName(name)) {
			throw new IOException(Msg.get("edit.renameError", ao.getName(), name));
		}
	}

	@Override
	public String getPromptText() {
		return Msg.get("ui.fileName");
	}
}
