/*
 * Gathers an album name and either an existing image folder or a list of files, then create()
 * writes a project settings file into the chosen folder if it has none and hands that file to the
 * frame to load. Callers may preset the dialog with setAlbumName, setImageDirectory or setFiles
 * before showing it. setFiles fixes the dialog in new-folder mode. For a new folder, files are
 * copied or moved in before the settings are written, while linked files are added to the root
 * only after the project has loaded.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.milenix.projectgroups.ProjectGroups;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.LambdaAction;

/**
 * Makes a new project: from a folder of images that exists, or from files put into a new folder
 * in the current project group's location. The project's settings start from the defaults and
 * are kept in the image folder; the project is then opened.
 */
@SuppressWarnings("serial")
public class JNewProjectDialog extends JSmartDialog {

	private final MileNixFrame frame;

	private final JTextField albumName = new JSmartTextField(24);

	private final JRadioButton existingFolder = new JRadioButton(Msg.get("newproject.existingFolder"));

	private final JRadioButton newFolder = new JRadioButton(Msg.get("newproject.newFolder"));

	private final JTextField imageDirectory = new JSmartTextField(24);

	private final JLabel location = new JLabel();

	/**
	 * The files for a new folder, set only by setFiles. An empty list makes addFiles do nothing
	 * and skips the linking step in create().
	 */
	private List<File> files = new ArrayList<>();

	/**
	 * How files reach the new project. It stays copy unless setFiles picks another method.
	 */
	private Config.FileAddMethod addMethod = Config.FileAddMethod.copy;

	public JNewProjectDialog(MileNixFrame frame) {
		super(frame, Msg.get("ui.newProject"), true);
		this.frame = frame;
		ButtonGroup group = new ButtonGroup();
		group.add(existingFolder);
		group.add(newFolder);
		existingFolder.setSelected(true);
		location.setText(ProjectGroups.getInstance().getNewProjectLocation().getAbsolutePath());

		JButton browse = new JButton(new LambdaAction<>(Msg.get("ui.browse") + "...", this::browse));
		JPanel content = new JPanel(new RiverLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add("p", new JLabel(Msg.get("newproject.albumName")));
		content.add("tab hfill", albumName);
		content.add("p", existingFolder);
		content.add("br tab hfill", imageDirectory);
		content.add(browse);
		content.add("p", newFolder);
		content.add("br tab", location);
		getContentPane().add(content, BorderLayout.CENTER);

		existingFolder.addActionListener(e -> updateEnabling());
		newFolder.addActionListener(e -> updateEnabling());
		registerActions(new LambdaAction<>(Msg.get("ok"), this::create), new LambdaAction<>(Msg.get("cancel"), () -> setVisible(false)));
		updateEnabling();
		pack();
	}

	/**
	 * Enables only the input that belongs to the selected mode. It is called after each radio
	 * button action and after the code changes the selection, because setSelected does not fire
	 * action listeners.
	 */
	private void updateEnabling() {
		imageDirectory.setEnabled(existingFolder.isSelected());
		location.setEnabled(newFolder.isSelected());
	}

	public void setAlbumName(String name) {
		albumName.setText(name);
	}

	/**
	 * The project is made from the folder.
	 */
	public void setImageDirectory(File dir) {
		imageDirectory.setText(dir.getAbsolutePath());
		// The folder's name fills the album name only when none has been typed, so a folder named
		// Rome gives the album name Rome.
		if (albumName.getText().isEmpty()) {
			albumName.setText(dir.getName());
		}
		existingFolder.setSelected(true);
		updateEnabling();
	}

	/**
	 * The project is made in a new folder, holding the files.
	 *
	 * @param method how the files get there, an index of Config.FileAddMethod
	 */
	public void setFiles(List<File> files, int method) {
		// The list is copied, so later changes to the caller's list don't alter what gets added.
		this.files = new ArrayList<>(files);
		// The index picks a constant by declaration order; an index outside the range throws
		// ArrayIndexOutOfBoundsException.
		addMethod = Config.FileAddMethod.values()[method];
		newFolder.setSelected(true);
		// The existing-folder choice stays disabled from here on, which also makes browse() return
		// at once.
		existingFolder.setEnabled(false);
		updateEnabling();
	}

	private void browse() {
		// There is nothing to browse for once setFiles has fixed the dialog in new-folder mode.
		if (!existingFolder.isEnabled()) {
			return;
		}
		DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(this);
		chooser.setDialogTitle(Msg.get("newproject.existingFolder"));
		// The chooser opens at the typed folder when one is given.
		if (!imageDirectory.getText().isEmpty()) {
			chooser.setCurrentDirectory(new File(imageDirectory.getText()));
		}
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
			setImageDirectory(chooser.getSelectedFile());
		}
	}

	/**
	 * Any IOException, including a typed folder that doesn't exist, is shown in an error dialog
	 * and leaves this dialog open. Otherwise the dialog is hidden before the project loads.
	 */
	private void create() {
		String name = albumName.getText().trim();
		try {
			File dir;
			if (existingFolder.isSelected()) {
				dir = new File(imageDirectory.getText().trim());
				// A path that is not an existing directory stops the process before anything is
				// written.
				if (!dir.isDirectory()) {
					throw new IOException(Msg.get("ui.fileNotFound", dir));
				}
			} else {
				if (name.isEmpty()) {
					name = Msg.get("newproject.defaultName");
				}
				// The folder goes under the location label's path, named from the web-safe form of
				// the album name and passed through IO.ensureUnique. Files are put in only after
				// the folder exists.
				dir = IO.ensureUnique(new File(location.getText()), IO.webSafe(name));
				IO.createDirectories(dir.toPath());
				addFiles(dir);
			}
			File projectFile = new File(dir, MileNixFrame.PROJECT_FILE_NAME);
			// A project file already in the folder is kept as it is; only a missing one is created
			// from the defaults.
			if (!projectFile.exists()) {
				Properties props = new Properties();
				if (MileNixFrame.defaultProjectFile.exists()) {
					props.putAll(IO.readPropertyFile(MileNixFrame.defaultProjectFile));
				}
				// The folder entries of the default project are dropped so they are not carried
				// over, and skin and style are taken from the current engine.
				props.remove("directory");
				props.remove("outputDirectory");
				props.remove("ignoreDirectory");
				props.setProperty("skin", frame.engine.getSkin());
				props.setProperty("style", frame.engine.getStyle());
				try (FileOutputStream fos = new FileOutputStream(projectFile)) {
					props.store(fos, "MileNix Project");
				}
			}
			setVisible(false);
			frame.loadProject(projectFile);
			// The title is set only when an album name was given that differs from the folder's
			// name, and only if loading produced a root.
			if (!name.isEmpty() && !name.equals(dir.getName()) && frame.getRoot() != null) {
				frame.getRoot().setTitle(name);
				// The settings window showed the root before it had its title
				frame.settingsWindow.generalPanel.setAlbumObject(frame.getRoot());
			}
			// addFiles leaves linked files where they are. They are added to the loaded root here,
			// then the explorer is refreshed to show them.
			if (addMethod == Config.FileAddMethod.link && !files.isEmpty() && frame.getRoot() != null) {
				frame.getRoot().add(files);
				frame.albumExplorer.refreshView();
			}
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * Copies or moves the files into the new folder; linked files are added once the project is
	 * open.
	 */
	private void addFiles(File dir) throws IOException {
		// Each destination is passed through IO.ensureUnique within the new folder.
		for (File f : files) {
			File dest = IO.ensureUnique(dir, f.getName());
			switch (addMethod) {
				case move:
					// A failed move throws and ends the loop, so files handled before it stay
					// moved and create() shows the error.
					Files.move(f.toPath(), dest.toPath());
					break;
				case copy:
					// A folder is copied by creating the destination, then copying its content
					// into it.
					if (f.isDirectory()) {
						IO.createDirectories(dest.toPath());
						IO.copyDirectoryContent(f, dest, false);
					} else {
						IO.copyFile(f, dest);
					}
					break;
				// Link and any other method put nothing in the folder here.
				default:
					break;
			}
		}
	}
}
