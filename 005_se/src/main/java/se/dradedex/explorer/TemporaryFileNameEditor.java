package se.dradedex.explorer;

import java.awt.BorderLayout;

/**
 * A file name editor put in place of another label for one rename; the label returns when the
 * editing ends.
 */
@SuppressWarnings("serial")
class TemporaryFileNameEditor extends FileNameEditor {

	private MileNixObject.LabelEditor previous;

	TemporaryFileNameEditor(MileNixObject jao) {
		super(jao);
	}

	/**
	 * Takes the place of the object's label.
	 */
	void install() {
		previous = jao.editor;
		jao.remove(previous);
		jao.add(this, BorderLayout.CENTER);
		jao.editor = this;
		setSelected(jao.isSelected());
		jao.validate();
	}

	@Override
	void setEditing(boolean editing) {
		super.setEditing(editing);
		if (!editing && previous != null && jao.editor == this) {
			jao.remove(this);
			jao.add(previous, BorderLayout.CENTER);
			jao.editor = previous;
			previous.setSelected(jao.isSelected());
			// The label is read again on the next paint, also when the object had no editor
			// for its label type yet
			jao.refreshLabel();
			jao.validate();
			jao.repaint();
		}
	}
}
