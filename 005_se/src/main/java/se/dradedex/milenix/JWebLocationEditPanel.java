/*
 * Asks for an address and a title, then writes a property-list file holding the address under its
 * URL key into a folder and shows the new object in the explorer. openDialog() shows the same
 * panel again after each error, so the entered text is kept until the user cancels or create()
 * succeeds.
 */
package se.dradedex.milenix;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * Asks for a web address and a name, and adds a web location pointing there to a folder.
 */
@SuppressWarnings("serial")
public class JWebLocationEditPanel extends JPanel {

	final JTextField address = new JSmartTextField(30);

	final JTextField name = new JSmartTextField(30);

	public JWebLocationEditPanel() {
		super(new RiverLayout());
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		add("p", new JLabel(Msg.get("ui.address")));
		add("tab hfill", address);
		add("br", new JLabel(Msg.get("edit.titleLabel")));
		add("tab hfill", name);
	}

	/**
	 * Asks for the web location and adds it to the folder, at the index when the folder is
	 * ordered by hand.
	 */
	public static void openDialog(Window parent, AlbumObject folder, int insertIndex) {
		JWebLocationEditPanel panel = new JWebLocationEditPanel();
		while (JOptionPane.showConfirmDialog(parent, panel, Msg.get("edit.webLocation"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			try {
				AlbumObject ao = panel.create(folder, insertIndex);
				MileNixExplorer explorer = MileNixContext.getInstance().getExplorer();
				explorer.refreshCurrentNode();
				explorer.viewFolder(folder);
				explorer.show(ao);
				return;
			} catch (IOException | URISyntaxException ex) {
				Debug.showErrorDialog(parent, ex);
			}
		}
	}

	/**
	 * Writes the web location file into the folder.
	 */
	AlbumObject create(AlbumObject folder, int insertIndex) throws IOException, URISyntaxException {
		String url = address.getText().trim();
		if (!url.contains("://")) {
			url = "https://" + url;
		}
		URI uri = new URI(url);
		String title = name.getText().trim();
		if (title.isEmpty()) {
			// An empty title falls back to the host, or to the whole address when it has no host.
			title = uri.getHost() != null ? uri.getHost() : url;
		}
		File dir = folder.getFile();
		File file = IO.ensureUnique(dir, IO.webSafe(title) + AlbumObjectImpl.WEBLOCATION_EXTENSION);
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n<dict>\n\t<key>URL</key>\n\t<string>" + escape(uri.toString()) + "</string>\n</dict>\n</plist>\n";
		IO.writeTextFileAtomically(plist, file, "UTF-8");
		// The folder is invalidated so that the lookup below sees the file just written.
		folder.invalidate();
		AlbumObject ao = folder.getChild(file.getName());
		if (ao == null) {
			throw new IOException(Msg.get("ui.fileNotFound", file));
		}
		// A separate title is stored only when IO.webSafe() or IO.ensureUnique() made the file's
		// base name differ from the title.
		if (!title.equals(IO.baseName(file.getName()))) {
			ao.setTitle(title);
		}
		// Placing the object at an index applies only to hand-ordered folders and to an index
		// inside the current children. Otherwise the object stays where the folder put it.
		if (folder.getOrdering() == AlbumObject.Ordering.custom && insertIndex >= 0 && insertIndex < folder.getChildren().size()) {
			folder.add(insertIndex, ao);
		}
		return ao;
	}

	private static String escape(String s) {
		// The & is replaced first, so the & in the entities added afterwards is not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
