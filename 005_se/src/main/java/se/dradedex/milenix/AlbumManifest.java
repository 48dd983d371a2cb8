package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import net.milenix.remotefs.RemoteFile;

/**
 * The index of an uploaded album, kept on the server as manifest.jmf in the album's folder: the
 * size and time of every file as it was when uploaded, by its path within the album. A smart
 * upload sends only the files that differ from it.
 */
public class AlbumManifest {

	public static final String NAME = "manifest.jmf";

	private final Map<String, RemoteFile> files = new TreeMap<>();

	public AlbumManifest() {
	}

	/**
	 * Reads a manifest as written by {@link #write}: one file a line, size, time in
	 * milliseconds and path separated by tabs.
	 */
	public AlbumManifest(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] fields = line.split("\t", 3);
			if (fields.length == 3) {
				try {
					putFile(new RemoteFileImpl(fields[2], Long.parseLong(fields[0]), Long.parseLong(fields[1])));
				} catch (NumberFormatException ex) {
					// Not a line of ours; the file will simply be uploaded again
				}
			}
		}
	}

	/**
	 * @param file named by its path within the album
	 */
	public void putFile(RemoteFile file) {
		files.put(file.getName(), file);
	}

	public RemoteFile getFile(String path) {
		return files.get(path);
	}

	/**
	 * @return true if the local file isn't in the manifest or has changed since it was uploaded
	 */
	public boolean isChanged(String path, File file) {
		RemoteFile uploaded = files.get(path);
		return uploaded == null || uploaded.size() != file.length()
				|| uploaded.getModificationDate().getTime() != file.lastModified();
	}

	public void write(OutputStream out) {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		for (RemoteFile f : files.values()) {
			writer.print(f.size() + "\t" + f.getModificationDate().getTime() + "\t" + f.getName() + "\n");
		}
		writer.flush();
	}
}
