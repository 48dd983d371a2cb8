package se.dradedex.milenix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.util.IO;

/**
 * A folder on the server as a node of a tree of folders. Its listing, and with it its
 * subfolders, is read over the connection when first asked for.
 */
public class RemoteFSNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	private final transient RemoteFS fs;
	private final String path;
	/** Null until the folder has been listed */
	private List<RemoteFile> entries;

	public RemoteFSNode(RemoteFS fs, String path) {
		this.fs = fs;
		this.path = path;
	}

	public String remotePath() {
		return path;
	}

	/** The folder's own name, or the whole path for the root. */
	public String getRemoteName() {
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		int slash = p.lastIndexOf('/');
		return slash < 0 || p.length() == 1 ? p : p.substring(slash + 1);
	}

	/**
	 * Lists the folder anew; folders and links become the child nodes.
	 */
	public synchronized void load() throws IOException, RemoteFSException {
		List<RemoteFile> list;
		synchronized (fs) {
			list = new ArrayList<>(Arrays.asList(fs.getFiles(path)));
		}
		list.removeIf(f -> ".".equals(f.getName()) || "..".equals(f.getName()));
		// super.getChildCount(), since this one would list the folder again
		while (super.getChildCount() > 0) {
			remove(0);
		}
		for (RemoteFile f : list) {
			if (f.isDirectory() || f.isLink()) {
				insert(new RemoteFSNode(fs, IO.combinePaths(path, f.getName())), super.getChildCount());
			}
		}
		entries = list;
	}

	/**
	 * The folder's files and folders. A folder that can't be listed shows as empty.
	 */
	public synchronized Iterable<RemoteFile> getEntries() {
		if (entries == null) {
			try {
				load();
			} catch (IOException | RemoteFSException ex) {
				System.err.println("Can't list " + path + ": " + ex);
				entries = Collections.emptyList();
			}
		}
		return entries;
	}

	/** Whether an album has been uploaded to this folder. */
	public boolean isAlbum() {
		for (RemoteFile f : getEntries()) {
			if (AlbumManifest.NAME.equals(f.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getChildCount() {
		getEntries();
		return super.getChildCount();
	}

	/** A folder may always hold others; saying so doesn't need a listing. */
	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public String toString() {
		return getRemoteName();
	}
}
