package se.dradedex.explorer;

/**
 * The label of an object before its editor for the label type has been made: it shows nothing
 * and cannot be edited. The object replaces it when it is first painted.
 */
@SuppressWarnings("serial")
class NullEditor extends MileNixObject.LabelEditor {

	NullEditor(MileNixObject jao) {
		super(jao);
		setOpaque(false);
	}

	@Override
	void refresh() {
	}

	@Override
	void setEditing(boolean isEditing) {
	}

	@Override
	boolean isEditing() {
		return false;
	}

	@Override
	void setSelected(boolean isSelected) {
	}
}
