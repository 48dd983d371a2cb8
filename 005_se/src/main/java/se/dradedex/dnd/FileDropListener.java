package se.dradedex.dnd;

import java.io.File;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * Told when files are dropped on a JFileDropPanel.
 */
@FunctionalInterface
public interface FileDropListener extends EventListener {
	void filesDropped(FileDropEvent e);

	/**
	 * The files of one drop, in the order given by the drag source.
	 */
	class FileDropEvent extends EventObject {
		private final List<File> files;

		public FileDropEvent(Object source, List<File> files) {
			super(source);
			this.files = files;
		}

		public List<File> getFiles() {
			return files;
		}

		public File getFirstFile() {
			return files.get(0);
		}
	}
}
