package net.milenix.util;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.PermissionDeniedException;

/**
 * DiskCache dynamically and asynchronously updates the contents of a cache directory, and can sync the cache to a second directory.
 */
public class DiskCache {
	/**
	 * 256 * 1024 = 262144 bytes per read.
	 */
	private static final int BUFSIZE = 256 * 1024;

	public static class DCException extends IOException {
		private URL url;

		private File localFile;

		public DCException(URL url, File localFile, Throwable cause) {
			super("Error downloading " + (url) + " to " + localFile, cause);
			this.url = url;
			this.localFile = localFile;
		}

		public URL getURL() {
			return url;
		}

		public File getLocalFile() {
			return localFile;
		}

		public void showDialog(Component parent) {
			Debug.showFriendlyErrorDialog(parent, this);
		}
	}

	/**
	 * Keyed by local file name. Adding a second source under the same name replaces the first.
	 */
	private Map<String, URL> sources = new HashMap<String, URL>();
	/**
	 * Layout: "primary" and "target" sections, each mapping a cached file name to a last-modified
	 * time in milliseconds.
	 */
	private JsonObject db = new JsonObject();
	private JsonObject primaryContents;
	private JsonObject targetContents;
	/**
	 * Guards db, primaryContents and targetContents. refresh updates them from parallel download
	 * threads.
	 */
	private final Object dbLock = new Object();
	private File cacheDir;
	private String dbName;
	private static final String DEFAULT_DB_NAME = "diskcache.json";
	private static final String PRIMARY_KEY = "primary";
	private static final String TARGET_KEY = "target";
	/**
	 * Volatile because parallel download threads write it and the calling thread reads it
	 * afterwards.
	 */
	private volatile DCException lastException;
	private Consumer<DCException> errorHandler;

	/**
	 * Initializes a cache with the given directory as cache directory.
	 *
	 * @param primaryCacheDir The cache directory
	 */
	public DiskCache(File primaryCacheDir) {
		this(primaryCacheDir, DEFAULT_DB_NAME);
	}

	/**
	 * Initializes a cache with the given directory as cache directory.
	 *
	 * @param primaryCacheDir The cache directory
	 * @param dbName          Name of a database (.json) file that keeps track of the contents. If you manage several caches stored in the same directory then this
	 *                        parameter
	 *                        enables all these caches to keep their filenames from clashing. The default value is {@link #DEFAULT_DB_NAME}.
	 */
	public DiskCache(File primaryCacheDir, String dbName) {
		this.cacheDir = primaryCacheDir;
		// A name without a dot gets ".json": "skins" becomes "skins.json". "skins.db" is kept as
		// it is.
		if (dbName.indexOf('.') == -1)
			dbName = dbName + ".json";
		this.dbName = dbName;
		File dbFile = new File(primaryCacheDir, dbName);
		// A missing or unreadable database leaves db empty. Files already in the directory are
		// then untracked, and refresh neither deletes nor reuses their entries.
		if (dbFile.exists())
			try (Reader r = new FileReader(dbFile, Charset.forName("UTF8"))) {
				db = (JsonObject) Jsoner.deserialize(r);
			} catch (IOException | JsonException ex) {
				Logger.getLogger(DiskCache.class.getName()).log(Level.SEVERE, null, ex);
			}
		// Both sections always exist after construction, so the rest of the class never checks
		// them for null.
		primaryContents = (JsonObject) db.get(PRIMARY_KEY);
		targetContents = (JsonObject) db.get(TARGET_KEY);
		if (primaryContents == null) {
			primaryContents = new JsonObject();
			db.put(PRIMARY_KEY, primaryContents);
		}
		if (targetContents == null) {
			targetContents = new JsonObject();
			db.put(TARGET_KEY, targetContents);
		}
	}

	public void onError(Consumer<DCException> errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * Adds a remote file to the cache.
	 *
	 * @param url   URL of a file
	 * @return this for chaining
	 */
	public DiskCache add(String url) {
		try {
			return add(new URL(url), null);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Adds a remote file to the cache.
	 *
	 * @param source   URL of a file
	 * @return this for chaining
	 */
	public DiskCache add(URL source) {
		return add(source, null);
	}

	/**
	 * Adds a remote file to the cache, optionally giving a different name for it in the cache directory.
	 *
	 * @param source    URL of a file
	 * @param localName The name of the cached file, or null to indicate to use the same file name as in the URL
	 * @return this for chaining
	 */
	public DiskCache add(URL source, String localName) {
		// The default name is the last path segment, URL-decoded.
		if (localName == null)
			localName = getName(source);
		sources.put(localName, source);
		return this;
	}

	/**
	 * Adds a local file to the cache.
	 *
	 * @param file The local file
	 * @return this for chaining
	 */
	public DiskCache add(File file) {
		return add(file, null);
	}

	/**
	 * Adds a local file to the cache.
	 *
	 * @param file The local file
	 * @param localName The name of the cached file, or null to indicate to use the same filename as in the file object
	 * @return this for chaining
	 */
	public DiskCache add(File file, String localName) {
		try {
			return add(file.toURI().toURL(), localName);
		} catch (MalformedURLException ex) {
			throw new RuntimeException(ex);
		}
	}

	public int size() {
		return sources.size();
	}

	/**
	 * Clears this object's url list to make it ready for a new refresh.
	 */
	public void clear() {
		sources.clear();
	}

	/**
	 * Ensures the disk cache has all the files from the src URLs and no other files. Files that are modified on the server are re-downloaded to the disk cache.
	 * This method never aborts.
	 *
	 * @throws DCException If this method could not refresh some file(s)
	 */
	public void refresh() throws DCException {
		refresh(false);
	}

	/**
	 * Ensures the disk cache has all the files from the src URLs and no other files. Files that are modified on the server are re-downloaded to the disk cache.
	 *
	 * @param abortOnError true to abort this operation on error, false to just ignore the error and continue I.e., true to get all the files, false to get
	 *                     as many files as possible
	 * @throws OperationAbortedException If <code>abortOnError</code> is true and this method could not refresh some file(s)
	 * @throws DCException               for the last exception during this refresh, if any
	 */
	public void refresh(boolean abortOnError) throws OperationAbortedException, DCException {
		cacheDir.mkdirs();
		// Remove removed files
		Map<String, File> contents = getContents();
		contents.entrySet().stream().forEach(e -> {
			if (!sources.containsKey(e.getKey())) {
				e.getValue().delete();
				synchronized (dbLock) {
					primaryContents.remove(e.getKey());
				}
			}
		});
		// Saves after the removals so the database stops listing deleted files even if the
		// downloads below fail.
		saveDB();
		lastException = null;
		try {
			// Downloads run concurrently. errorHandler may be called from several threads at once.
			sources.entrySet().parallelStream().forEach(e -> {
				try {
					cacheFile(e.getValue(), new File(cacheDir, e.getKey()));
				} catch (IOException ex) {
					File localFile = new File(cacheDir, e.getKey());
					DCException dce = new DCException(e.getValue(), localFile, ex);
					// If an older copy is still present, the failure is reported only to
					// errorHandler and the old file stays in use.
					if (!localFile.exists())
						// Only if we could not cache the file can we expect an exception to propagate to our caller
						lastException = dce;
					if (errorHandler != null)
						errorHandler.accept(dce);
				}
			});
		} finally {
			// Keeps whatever entries were recorded, even when an unchecked exception ends the
			// downloads early.
			saveDB();
		}
		if (abortOnError && lastException != null)
			throw new OperationAbortedException(lastException.getMessage());
		if (lastException != null)
			throw lastException;
	}

	public DCException getLastException() {
		return lastException;
	}

	private static String getName(URL u) {
		String path = u.getPath();
		String name = path;
		int slashIndex = path.lastIndexOf('/');
		if (slashIndex != -1)
			name = path.substring(slashIndex + 1);
		// "/skins/My%20Skin.zip" gives "My Skin.zip".
		return URLDecoder.decode(name, Charset.forName("UTF8"));
	}

	/**
	 * Return a map representing the contents of the disk cache.
	 *
	 * @return The contents of this cache
	 */
	public Map<String, File> getContents() {
		return getContents(cacheDir, primaryContents);
	}

	/**
	 * Syncs the local cache to the specified directory. Use the {@link #refresh()} method to ensure the local cache is up to date.
	 * <p>
	 * The contents of <code>targetDir</code> must be as returned by a previous call to this method.
	 *
	 * @param targetDir Where the cache contents should be copied. This method creates this directory including any parent directories if not already present.
	 * @throws IOException      When something else went wrong
	 */
	public void syncTo(File targetDir) throws IOException {
		targetDir.mkdirs();
		Map<String, File> src = getContents();
		// Only files recorded by earlier syncs are considered. Other files in targetDir are never
		// deleted.
		Map<String, File> dest = getContents(targetDir, targetContents);
		// Remove removed files
		dest.entrySet().forEach((entry) -> {
			if (!src.containsKey(entry.getKey())) {
				entry.getValue().delete();
				synchronized (dbLock) {
					targetContents.remove(entry.getKey());
				}
			}
		});
		saveDB();
		for (Map.Entry<String, File> e : src.entrySet()) {
			File targetFile = dest.get(e.getKey());
			// A recorded but missing target file has lastModified 0, so it is copied again.
			if (targetFile != null && targetFile.lastModified() >= e.getValue().lastModified())
				continue;
			try {
				IO.copyFile(e.getValue(), new File(targetDir, e.getKey()));
				synchronized (dbLock) {
					// Records the source's time, so the next sync compares like with like.
					targetContents.put(e.getKey(), e.getValue().lastModified());
				}
			} catch (FileNotFoundException ex) {
				// The file is nowhere to be found, just skip it
			}
		}
		saveDB();
	}

	/**
	 * Copies the given URL to dest. If dest is a directory then this method uses the last part of the URL path as the name of the local file.
	 * If this method throws an IOException or PermissionDeniedException then dest and all its contents are unmodified. Other exceptions are possible.
	 *
	 * @param url the source URL
	 * @param dest the destination directory or file (the local destination file does not have to exist, but its directory must exist)
	 * @return the local file
	 */
	private File cacheFile(URL url, File dest) throws PermissionDeniedException, IOException {
		if (dest.isDirectory())
			dest = new File(dest, getName(url));
		long lastModified;
		if (url.getProtocol().equals("file")) {
			try {
				IO.copyFile(Paths.get(url.toURI()).toFile(), dest, false);
				lastModified = dest.lastModified();
			} catch (URISyntaxException ex) {
				// Should not happen
				throw new RuntimeException(ex);
			}
		} else {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Conditional GET. It relies on the local time having been set from the server's
			// Last-Modified after the previous download.
			if (dest.exists())
				conn.setIfModifiedSince(dest.lastModified());
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// 0 when the server sends no Last-Modified header.
			lastModified = conn.getLastModified();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // The file already existed and has not been modified on the server. We're good.
				synchronized (dbLock) {
					primaryContents.put(dest.getName(), dest.lastModified());
				}
				return dest;
            }
			// Downloads into a ".downloading" file beside dest, so dest keeps its old contents if
			// the transfer fails.
			File tmp = new File(dest.getParentFile(), dest.getName() + ".downloading");
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(tmp);
			} catch (FileNotFoundException ex) {
				throw new PermissionDeniedException("Can't write to " + dest, ex);
			}
			try (fos) {
				cacheFile(conn, fos);
			} catch (IOException ex) {
				// Propagate IOExceptions (as opposed to PermissionDenied)
				tmp.delete();
				throw ex;
			}
            try {
				Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
				tmp.delete();
                throw new IOException("Could not rename " + tmp + " to " + dest, ex);
            }
			// With no server time, the file keeps its local write time and the database records 0.
			if (lastModified != 0)
				dest.setLastModified(lastModified);
		}
		synchronized (dbLock) {
			primaryContents.put(dest.getName(), lastModified);
		}
		return dest;
	}

	/**
	 * Reads the contents from conn and writes it to out. This method does not close the output stream it is given.
	 *
	 * @param conn The input connection
	 * @param out The output stream
	 * @return always true
	 * @throws IOException if something happened while doing the transfer
	 */
	private static boolean cacheFile(HttpURLConnection conn, OutputStream out) throws IOException {
		try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream())) {
			// Only 200 counts as success. Other 2xx codes are rejected.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Error accessing " + conn.getURL() + ". Server reported " + conn.getResponseCode() + " " + conn.getResponseMessage());
			BufferedOutputStream bout = new BufferedOutputStream(out);
			byte[] data = new byte[BUFSIZE];
			int x = 0;
			while ((x = in.read(data, 0, data.length)) >= 0) {
				bout.write(data, 0, x);
			}
			// Flushes without closing bout, because closing it would close out, which the caller
			// owns.
			bout.flush();
		}
		return true;
	}

	/**
	 * Returns a copy taken under the lock. Callers can iterate over it while downloads change the
	 * database.
	 */
	private Map<String, File> getContents(File dir, JsonObject section) {
		HashMap<String, File> map = new HashMap<String, File>();
		synchronized (dbLock) {
			for (Map.Entry<String, Object> e : section.entrySet())
				map.put(e.getKey(), new File(dir, e.getKey()));
		}
		return map;
	}

	private void saveDB() {
		File dbFile = new File(cacheDir, dbName);
		synchronized (dbLock) {
			// When both sections are empty, the database file is deleted instead of written.
			if (primaryContents.isEmpty() && targetContents.isEmpty()) {
				dbFile.delete();
			} else {
				// Writes to ".saving" first and then moves it over the old file, so an interrupted
				// write never truncates the existing database.
				File tmp = new File(cacheDir, dbName + ".saving");
				try {
					try (Writer w = new FileWriter(tmp, Charset.forName("UTF8"))) {
						db.toJson(w);
					}
					try {
						Files.move(tmp.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					} catch (AtomicMoveNotSupportedException ex) {
						// OK, try without it
						Files.move(tmp.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException ex) {
					tmp.delete();
					Logger.getLogger(DiskCache.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}
}
