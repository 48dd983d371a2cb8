/*
 * Renames a list of album objects to one typed name plus a zero-padded running number, and shows
 * each old name next to its new one as the user types. Typing in the name field or changing the
 * start number rebuilds the preview from newNames(), and OK runs rename() with the same names.
 * rename() first checks for clashes with other children, then moves every object to a temporary
 * name and only then to its new name, so a new name may be another selected object's old one. On a
 * failure, restore() puts the old names back.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.milenix.undo.EditGroup;

import se.dradedex.component.JSmartDialog;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;

/**
 * Renames several objects at once: a common name followed by a running number, keeping each
 * file's extension. The new names are previewed.
 */
@SuppressWarnings("serial")
public class JRenameDialog extends JSmartDialog {

	private final List<AlbumObject> objects;

	private final JTextField name = new JTextField(20);

	private final JSpinner start = new JSpinner(new SpinnerNumberModel(1, 0, 999999, 1));

	private final DefaultListModel<String> preview = new DefaultListModel<>();

	/**
	 * Opens the dialog for the objects.
	 */
	public static void show(Window parent, List<AlbumObject> objects) {
		JRenameDialog dialog = new JRenameDialog(parent, objects);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	JRenameDialog(Window parent, List<AlbumObject> objects) {
		super(parent, Msg.get("rename.renameNItems", objects.size()), true);
		// The list is copied, so the order fixed here is the numbering order. It must hold at
		// least one object, because the first object's name seeds the name field.
		this.objects = new ArrayList<>(objects);
		name.setText(IO.baseName(objects.get(0).getName()));
		JPanel content = new JPanel(new RiverLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
		content.add("p", new JLabel(Msg.get("ui.fileName")));
		content.add("tab hfill", name);
		content.add("br", new JLabel(Msg.get("rename.startNumber")));
		content.add("tab", start);
		getContentPane().add(content, BorderLayout.NORTH);
		JScrollPane scroller = new JScrollPane(new JList<>(preview));
		scroller.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10), scroller.getBorder()));
		getContentPane().add(scroller, BorderLayout.CENTER);

		name.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updatePreview();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updatePreview();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		start.addChangeListener(e -> updatePreview());
		registerActions(new LambdaAction<>(Msg.get("ok"), this::rename), new LambdaAction<>(Msg.get("cancel"), () -> setVisible(false)));
		updatePreview();
		pack();
	}

	/**
	 * The new names, in the order of the objects. The numbers have as many digits as the largest.
	 */
	private List<String> newNames() {
		int first = (Integer) start.getValue();
		// The width comes from the last number. Starting at 8 with 3 objects, the last number is
		// 10, so the numbers are 08, 09 and 10, and the name Trip gives Trip 08.jpg for a jpg
		// file.
		int digits = String.valueOf(first + objects.size() - 1).length();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < objects.size(); i++) {
			AlbumObject ao = objects.get(i);
			// Folders get the number alone, with no extension added.
			String ext = ao.isFolder() ? "" : IO.extensionOf(ao.getName());
			String number = String.format("%0" + digits + "d", first + i);
			names.add(name.getText().trim() + " " + number + (ext.isEmpty() ? "" : "." + ext));
		}
		return names;
	}

	private void updatePreview() {
		preview.clear();
		List<String> names = newNames();
		for (int i = 0; i < objects.size(); i++) {
			preview.addElement(objects.get(i).getName() + "  \u2192  " + names.get(i));
		}
	}

	/**
	 * Renames in two steps, first to temporary names, so that new names may be old names of other
	 * objects renamed.
	 */
	private void rename() {
		List<String> names = newNames();
		List<String> oldNames = new ArrayList<>();
		try (EditGroup group = new EditGroup(getTitle())) {
			for (int i = 0; i < objects.size(); i++) {
				AlbumObject ao = objects.get(i);
				// A new name already used in the parent is allowed only when its holder is one of
				// the objects being renamed, since that object gives up its name in the next step.
				String taken = ao.getParent().getChild(names.get(i)) != null ? names.get(i) : null;
				if (taken != null && !objects.contains(ao.getParent().getChild(taken))) {
					throw new IOException(Msg.get("edit.objectAlreadyExists", taken));
				}
			}
			for (int i = 0; i < objects.size(); i++) {
				AlbumObject ao = objects.get(i);
				oldNames.add(ao.getName());
				// Appending the index keeps every temporary name distinct. If this rename fails,
				// only the objects before this one have been moved, so only they are restored.
				if (!ao.setName(ao.getName() + ".renaming" + i)) {
					restore(oldNames.subList(0, i), 0);
					throw new IOException(Msg.get("edit.renameError", ao.getName(), names.get(i)));
				}
			}
			for (int i = 0; i < objects.size(); i++) {
				AlbumObject ao = objects.get(i);
				if (!ao.setName(names.get(i))) {
					// The message is built before restore() runs, so it shows the object's name as
					// it is at the failure, not the name restore() gives back.
					String error = Msg.get("edit.renameError", ao.getName(), names.get(i));
					restore(oldNames, i);
					throw new IOException(error);
				}
			}
			setVisible(false);
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
		}
		// The view is refreshed whether the renaming succeeded or failed, because a failed run may
		// still have changed names.
		MileNixContext.getInstance().getExplorer().refreshView();
	}

	/**
	 * Gives the objects back their old names after the first objects got their new names.
	 */
	private void restore(List<String> oldNames, int renamed) {
		// Objects that already hold new names first go back to temporary names. Otherwise giving
		// the first object its old name could collide with a new name still held by a later
		// object.
		for (int i = 0; i < renamed; i++) {
			objects.get(i).setName(oldNames.get(i) + ".renaming" + i);
		}
		for (int i = 0; i < oldNames.size(); i++) {
			objects.get(i).setName(oldNames.get(i));
		}
	}
}
