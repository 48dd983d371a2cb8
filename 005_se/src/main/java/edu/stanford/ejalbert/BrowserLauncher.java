package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import se.dradedex.milenix.MyDesktop;
import se.dradedex.util.Platform;

/**
 * Opens web pages and local files with the applications of the desktop.
 */
public class BrowserLauncher {

	private BrowserLauncher() {
	}

	/**
	 * Opens url in the default web browser.
	 */
	public static void openURL(String url) throws IOException {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException ex) {
			throw new IOException("Not a web address: " + url, ex);
		}
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(uri);
		} else {
			open(uri.toString());
		}
	}

	/**
	 * Opens the file with its application, or a folder in the file manager.
	 */
	public static void openLocal(File file) throws IOException {
		if (!file.exists()) {
			throw new IOException("File not found: " + file);
		}
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(file);
		} else {
			open(file.getAbsolutePath());
		}
	}

	/**
	 * Shows the file selected in its folder in the file manager.
	 */
	public static void showInFileSystem(File file) {
		MyDesktop.getDesktop().browseFileDirectory(file);
	}

	/**
	 * Opens with the system's own opener where java.awt.Desktop cannot.
	 */
	private static void open(String what) throws IOException {
		String[] cmd;
		if (Platform.isMac()) {
			cmd = new String[] { "open", what };
		} else if (Platform.isWindows()) {
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", what };
		} else {
			cmd = new String[] { "xdg-open", what };
		}
		new ProcessBuilder(cmd).start();
	}
}
