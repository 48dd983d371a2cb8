/*
 * Builds the details label as a column of rows, one per field type from the configuration, each a
 * smaller name label beside a FieldEditor. A ReadWriteField pairs a reader with an optional Saver;
 * fields with no saver are shown but cannot start editing. A press on the object is remembered,
 * and setEditing later uses that point to pick the writable row under it, falling back to the
 * first writable row. A popup on a name label copies that field as a FieldClip, offered both as
 * the clip itself and as plain text.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;

/**
 * The label of the details view: one row for each field chosen in the preferences. Fields that
 * can be written are edited in place, and a field can be copied for pasting into the selected
 * objects.
 */
@SuppressWarnings("serial")
class DetailsEditor extends MileNixObject.LabelEditor {

	/** A field and its value on the clipboard */
	static final DataFlavor fieldFlavor = new DataFlavor(FieldClip.class, "Details field");

	/** Writes a field's value to an object */
	interface Saver {
		/**
		 * Throws IOException so a write that fails, such as a rejected rename, reaches the caller
		 * instead of being dropped.
		 */
		void accept(AlbumObject ao, String value) throws IOException;
	}

	/**
	 * A field of the details view: how it is read and, unless it is read only, written.
	 */
	static class ReadWriteField {
		final Config.FieldType type;
		final Function<AlbumObject, String> reader;
		final Saver saver;

		ReadWriteField(Config.FieldType type, Function<AlbumObject, String> reader, Saver saver) {
			this.type = type;
			this.reader = reader;
			this.saver = saver;
		}

		String read(AlbumObject ao) {
			String s = reader.apply(ao);
			// Readers may return null, which reads as empty text.
			return s != null ? s : "";
		}

		/**
		 * File name, title, caption and keywords get a saver and can be written; tags and every
		 * type reaching the default branch get a null saver and stay read only.
		 */
		static ReadWriteField of(Config.FieldType type) {
			switch (type) {
				case fileName:
					return new ReadWriteField(type, AlbumObject::getName, (ao, v) -> {
						// The trimmed text is the new name; blank text, or setName returning
						// false, throws with the old name and the text as typed.
						if (v.trim().isEmpty() || !ao.setName(v.trim())) {
							throw new IOException(Msg.get("edit.renameError", ao.getName(), v));
						}
					});
				case title:
					return new ReadWriteField(type, AlbumObject::getTitle, AlbumObject::setTitle);
				case caption:
					return new ReadWriteField(type, AlbumObject::getComment, AlbumObject::setComment);
				case keywords:
					return new ReadWriteField(type, AlbumObject::getKeywords, AlbumObject::setKeywords);
				case tags:
					return new ReadWriteField(type, TagsEditor::plainText, null);
				default:
					return new ReadWriteField(type, TagsEditor::plainPeople, null);
			}
		}
	}

	/**
	 * A copied field: the field and its value.
	 */
	static class FieldClip implements Transferable {
		final ReadWriteField field;
		final String stringValue;

		FieldClip(ReadWriteField field, String stringValue) {
			this.field = field;
			this.stringValue = stringValue;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {fieldFlavor, DataFlavor.stringFlavor};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return fieldFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (fieldFlavor.equals(flavor)) {
				// The field flavor returns the clip itself, so a paste within the application gets
				// both the field and its value.
				return this;
			}
			if (DataFlavor.stringFlavor.equals(flavor)) {
				// Other applications get only the value, as plain text.
				return stringValue;
			}
			throw new UnsupportedFlavorException(flavor);
		}
	}

	private final List<FieldEditor> fields = new ArrayList<>();

	/**
	 * False until refresh has run; volatile so a read on another thread sees the write.
	 */
	private volatile boolean refreshed;

	/** Where the object was last pressed, to edit the field there */
	private Point lastPress;

	DetailsEditor(MileNixObject jao) {
		super(jao);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		// The order of the configured field types is the order of the rows and of the fields list.
		for (Config.FieldType type : jao.context.context.getFieldTypes()) {
			FieldEditor editor = new FieldEditor(jao, ReadWriteField.of(type));
			fields.add(editor);
			JPanel row = new JPanel(new BorderLayout(4, 0));
			row.setOpaque(false);
			JLabel name = new JLabel(type.toString() + ":");
			name.setForeground(MileNixColor.textInactiveText);
			// The name is drawn one point smaller than the label's font.
			name.setFont(name.getFont().deriveFont(name.getFont().getSize2D() - 1));
			name.setVerticalAlignment(JLabel.TOP);
			// Both press and release are checked because isPopupTrigger is true on one or the
			// other, depending on the platform.
			name.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					maybeShowCopy(e, editor);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					maybeShowCopy(e, editor);
				}
			});
			row.add(name, BorderLayout.WEST);
			row.add(editor, BorderLayout.CENTER);
			add(row);
		}
		// Records each press in the object's own coordinates, for setEditing to convert later.
		jao.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				lastPress = e.getPoint();
			}
		});
	}

	private void maybeShowCopy(MouseEvent e, FieldEditor editor) {
		if (e.isPopupTrigger()) {
			JPopupMenu popup = new JPopupMenu();
			JMenuItem copy = new JMenuItem(Msg.get("ui.copy") + " " + editor.field.type);
			// readText runs when the menu item is chosen, so the value copied is the one current
			// at that moment.
			copy.addActionListener(ae -> Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(new FieldClip(editor.field, editor.readText()), null));
			popup.add(copy);
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	boolean isRefreshed() {
		return refreshed;
	}

	@Override
	void refresh() {
		fields.forEach(FieldEditor::refresh);
		// Set only after every field has been refreshed.
		refreshed = true;
	}

	@Override
	void setEditing(boolean editing) {
		if (!editing) {
			// Stopping covers every field, writable or not.
			fields.forEach(f -> f.setEditing(false));
			return;
		}
		FieldEditor target = null;
		if (lastPress != null) {
			// lastPress is in the object's coordinates, while row bounds are relative to this
			// panel, so the point is converted first.
			Point p = SwingUtilities.convertPoint(jao, lastPress, this);
			for (FieldEditor f : fields) {
				Component row = f.getParent();
				// The loop does not break: if rows overlap, the last writable row containing the
				// point wins; read-only rows are never chosen.
				if (row.getBounds().contains(p) && f.field.saver != null) {
					target = f;
				}
			}
		}
		if (target == null) {
			// With no press recorded, or a press outside every writable row, the first writable
			// field is edited; with none writable, nothing starts.
			target = fields.stream().filter(f -> f.field.saver != null).findFirst().orElse(null);
		}
		if (target != null) {
			target.setEditing(true);
		}
	}

	@Override
	boolean isEditing() {
		return fields.stream().anyMatch(FieldEditor::isEditing);
	}

	@Override
	void setSelected(boolean selected) {
		fields.forEach(f -> f.setSelected(selected));
	}

	/**
	 * One field, edited like the labels of the other label types.
	 */
	private static class FieldEditor extends AbstractEditor {
		final ReadWriteField field;

		FieldEditor(MileNixObject jao, ReadWriteField field) {
			super(jao);
			this.field = field;
			label.setHorizontalAlignment(JLabel.LEADING);
		}

		@Override
		public String readText() {
			// The field is set after the superclass has been built, which may read already
			return field != null ? field.read(ao) : "";
		}

		@Override
		public void writeText(String text) throws IOException {
			// A write to a read-only field does nothing.
			if (field.saver != null) {
				field.saver.accept(ao, text);
			}
		}

		@Override
		public String getPromptText() {
			return field != null ? field.type.toString() : "";
		}

		@Override
		protected Color getTextColor() {
			if (field != null && field.type == Config.FieldType.keywords) {
				return KeywordsEditor.keywordsColor;
			}
			if (field != null && (field.type == Config.FieldType.tags || field.type == Config.FieldType.people)) {
				return TagsEditor.tagsColor;
			}
			return super.getTextColor();
		}

		@Override
		void setEditing(boolean editing) {
			// A read-only field can always be stopped but never started.
			if (field.saver != null || !editing) {
				super.setEditing(editing);
			}
		}
	}
}
