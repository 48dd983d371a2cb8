package se.dradedex.milenix;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Connects the macOS application menu and the Finder to the main window: Preferences, Quit and
 * files opened with the program. Made by name on a Mac only (see MileNix.main).
 */
public class SpecialMacHandler {

	public SpecialMacHandler() {
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
			desktop.setPreferencesHandler(e -> SwingUtilities.invokeLater(() -> {
				MileNixFrame frame = MileNix.mainFrame;
				if (frame != null) {
					frame.preferencesWindow.setVisible(true);
				}
			}));
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			desktop.setQuitHandler((e, response) -> {
				// doExit ends the program unless the user cancels
				response.cancelQuit();
				SwingUtilities.invokeLater(SpecialMacHandler::quit);
			});
		}
		if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
			desktop.setOpenFileHandler(e -> {
				List<File> files = e.getFiles();
				MileNix.secondaryMain(files.stream().map(File::getAbsolutePath).toArray(String[]::new));
			});
		}
	}

	/**
	 * Quits through the main window, which asks to save first, or at once without one.
	 */
	public static void quit() {
		MileNixFrame frame = MileNix.mainFrame;
		if (frame != null) {
			SwingUtilities.invokeLater(frame::doExit);
		} else {
			System.exit(0);
		}
	}
}
