package se.dradedex.milenix;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.explorer.MileNixObject;
import se.dradedex.io.LinkFile;
import se.dradedex.util.Debug;
import se.dradedex.util.LambdaAction;

/**
 * Opens images in the system's image editor, where the system has one.
 */
public class ImageEditor {

	private static ImageEditor instance;

	private final Action editAction;

	private ImageEditor() {
		boolean supported = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.EDIT);
		editAction = supported ? new LambdaAction<>(Msg.get("ui.edit"), this::editCurrent) : null;
	}

	public static synchronized ImageEditor getInstance() {
		if (instance == null) {
			instance = new ImageEditor();
		}
		return instance;
	}

	/**
	 * Opens the image edited, or else the one focused in the explorer, in the system's editor.
	 *
	 * @return null when the system has no image editor
	 */
	public Action getEditAction() {
		return editAction;
	}

	private void editCurrent() {
		MileNixExplorer explorer = MileNixContext.getInstance().getExplorer();
		if (explorer == null) {
			return;
		}
		AlbumObject ao = explorer.editor.getAO();
		if (ao == null) {
			MileNixObject focused = explorer.explorer.selectionModel.getFocusedObject();
			ao = focused != null ? focused.ao : null;
		}
		if (ao != null) {
			edit(LinkFile.getResolvedTarget(ao));
		}
	}

	public void edit(File image) {
		try {
			Desktop.getDesktop().edit(image);
		} catch (IOException | UnsupportedOperationException ex) {
			Debug.showErrorDialog(MileNixContext.getInstance().getFrame(), ex);
		}
	}
}
