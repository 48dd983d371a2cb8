/*
 * Accepts file drops through a TransferHandler installed by the constructor. canImport admits a
 * Java file list or a URI list, and importData turns either one into File objects through filesOf.
 * When at least one file results, every registered FileDropListener gets the same event. Errors
 * while reading the transfer refuse the drop instead of propagating.
 */
package se.dradedex.dnd;

import java.awt.LayoutManager;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.TransferHandler;

/**
 * A panel that takes files dropped on it from the file manager and hands them to its
 * FileDropListeners.
 */
public class JFileDropPanel extends JPanel {
	/** The "text/uri-list" form in which file managers on Linux offer files. */
	private static DataFlavor uriListFlavor;

	static {
		try {
			// Failure here could only mean String could not be loaded, so it is rethrown as an
			// unchecked error while the class loads.
			uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public JFileDropPanel() {
		this(new java.awt.FlowLayout());
	}

	public JFileDropPanel(LayoutManager layout) {
		super(layout);
		setTransferHandler(new FileDropHandler());
	}

	public void addFileDropListener(FileDropListener l) {
		listenerList.add(FileDropListener.class, l);
	}

	private void fireFilesDropped(List<File> files) {
		FileDropListener.FileDropEvent e = new FileDropListener.FileDropEvent(this, files);
		for (FileDropListener l : listenerList.getListeners(FileDropListener.class)) {
			l.filesDropped(e);
		}
	}

	private class FileDropHandler extends TransferHandler {
		@Override
		public boolean canImport(TransferSupport support) {
			// filesOf prefers the Java file list and uses the URI list only when the file list is
			// not offered.
			return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || support.isDataFlavorSupported(uriListFlavor);
		}

		@Override
		public boolean importData(TransferSupport support) {
			if (!canImport(support)) {
				return false;
			}
			try {
				List<File> files = filesOf(support.getTransferable());
				// An empty result, such as a URI list holding only comments or non-file URIs,
				// refuses the drop and no listener is called.
				if (files.isEmpty()) {
					return false;
				}
				fireFilesDropped(files);
				return true;
			} catch (UnsupportedFlavorException | IOException ex) {
				return false;
			}
		}
	}

	private static List<File> filesOf(Transferable t) throws UnsupportedFlavorException, IOException {
		List<File> files = new ArrayList<>();
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			for (Object o : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)) {
				files.add((File) o);
			}
		} else {
			// Lines are split on LF or CRLF. A line "file:/tmp/a.jpg" becomes /tmp/a.jpg, while
			// comment lines and other schemes fail the startsWith check and are dropped.
			for (String line : ((String) t.getTransferData(uriListFlavor)).split("\r?\n")) {
				line = line.trim();
				// Lines starting with "#" are comments in a uri list
				if (line.startsWith("file:")) {
					try {
						// URI.create throws IllegalArgumentException for malformed text, and new
						// File(URI) throws it for a file URI with an authority, query or fragment;
						// either way the line is skipped.
						files.add(new File(URI.create(line)));
					} catch (IllegalArgumentException ex) {
						// Not a valid local file address; skip this line
					}
				}
			}
		}
		return files;
	}
}
