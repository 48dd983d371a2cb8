package se.dradedex.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.dradedex.io.CachedFile;

/**
 * File, path and text utilities. Paths given as strings use "/" as separator.
 */
public class IO {
	/** The folder where files sent from a phone land when no project takes them. */
	public static final File IMPORT_DIR = new File(System.getProperty("java.io.tmpdir"), "milenix-import");

	private IO() {
	}

	/**
	 * The name without its last extension: "beach.jpg" gives "beach", "a.b.c" gives "a.b". Names
	 * without a dot, or starting with their only dot, are returned whole.
	 */
	public static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String baseName(File f) {
		return baseName(f.getName());
	}

	/**
	 * The last extension without the dot, as written: "Beach.JPG" gives "JPG". "" if there is none.
	 */
	public static String extensionOf(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 && name.indexOf('/', dot) < 0 ? name.substring(dot + 1) : "";
	}

	public static String extensionOf(File f) {
		return extensionOf(f.getName());
	}

	/**
	 * The name of f with its extension replaced by ext: ("photo.jpg", "png") gives "photo.png".
	 */
	public static String ofType(File f, String ext) {
		return ofType(f.getName(), ext);
	}

	public static String ofType(String name, String ext) {
		return baseName(name) + "." + ext;
	}

	/**
	 * Joins two paths with exactly one "/" between them. An empty part gives the other one, so
	 * ("a/", "/b") gives "a/b", ("/", "b") gives "/b" and ("http://x/a", "/") gives "http://x/a/".
	 */
	public static String combinePaths(String a, String b) {
		if (a == null || a.isEmpty()) {
			return b;
		}
		if (b == null || b.isEmpty()) {
			return a;
		}
		int end = a.length();
		while (end > 0 && a.charAt(end - 1) == '/') {
			end--;
		}
		int start = 0;
		while (start < b.length() && b.charAt(start) == '/') {
			start++;
		}
		return a.substring(0, end) + "/" + b.substring(start);
	}

	/**
	 * The part of path up to and including its last "/", or "" if it has none: "a/b/c.jpg" gives
	 * "a/b/".
	 */
	public static String parentPath(String path) {
		return path.substring(0, path.lastIndexOf('/') + 1);
	}

	/**
	 * The path of target seen from the folder fromDir, with "/" separators and ".." where needed:
	 * "." when they are the same. If no relative path exists (other drive), the absolute path of
	 * target is returned.
	 */
	public static String relativePath(File target, File fromDir) {
		Path t = target.getAbsoluteFile().toPath().normalize();
		Path f = fromDir.getAbsoluteFile().toPath().normalize();
		if (t.getRoot() == null || !t.getRoot().equals(f.getRoot())) {
			return target.getAbsolutePath();
		}
		String rel = f.relativize(t).toString().replace(File.separatorChar, '/');
		return rel.isEmpty() ? "." : rel;
	}

	/**
	 * Like relativePath(File, File) for "/" separated paths: ("2020/summer", "2020") gives
	 * "summer", ("a/b", "a/c") gives "../b" and equal paths give ".".
	 */
	public static String relativePath(String path, String fromPath) {
		String[] p = split(path), f = split(fromPath);
		int common = 0;
		while (common < p.length && common < f.length && p[common].equals(f[common])) {
			common++;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = common; i < f.length; i++) {
			sb.append(sb.length() > 0 ? "/" : "").append("..");
		}
		for (int i = common; i < p.length; i++) {
			sb.append(sb.length() > 0 ? "/" : "").append(p[i]);
		}
		return sb.length() > 0 ? sb.toString() : ".";
	}

	private static String[] split(String path) {
		return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty() && !s.equals(".")).toArray(String[]::new);
	}

	/**
	 * path resolved against base, or path itself when it is absolute. A null path gives base.
	 */
	public static File resolvePath(File base, String path) {
		if (path == null) {
			return base;
		}
		File f = new File(path);
		if (f.isAbsolute()) {
			return f;
		}
		return new File(base, path).toPath().normalize().toFile();
	}

	/**
	 * True when sub is dir itself or lies inside it.
	 */
	public static boolean isSubdirectoryOf(File sub, File dir) {
		Path s = sub.getAbsoluteFile().toPath().normalize();
		Path d = dir.getAbsoluteFile().toPath().normalize();
		return s.startsWith(d);
	}

	/**
	 * A file in dir named name, numbered " (2)", " (3)"... before the extension when the name is
	 * taken: "a.txt" becomes "a (2).txt".
	 */
	public static File ensureUnique(File dir, String name) {
		File f = new File(dir, name);
		String base = baseName(name), ext = extensionOf(name);
		for (int i = 2; f.exists(); i++) {
			f = new File(dir, base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
		}
		return f;
	}

	/**
	 * Replaces everything but ASCII letters, digits, ".", "-" and "_" so the name works in web
	 * addresses: accents are dropped and other characters become "_". "Café du Monde.jpg" gives
	 * "Cafe_du_Monde.jpg".
	 */
	public static String webSafe(String name) {
		String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			sb.append((c < 128 && (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_')) ? c : '_');
		}
		return sb.toString();
	}

	/**
	 * Percent-encodes what may not stand in a URL, as UTF-8, leaving "/" and the other URL
	 * delimiters alone: "my photos/é.jpg" gives "my%20photos/%C3%A9.jpg". "%", "#" and "?" are
	 * encoded too, since they occur in file names.
	 */
	public static String urlEncode(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/:@!$&'()*+,;=".indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	/**
	 * The sidecar thumbnail of a camera file, same base name with extension "thm" (an existing
	 * "THM" file is preferred). A thumbnail file is its own thumbnail.
	 */
	public static File thumbFile(File f) {
		if (isThumbFile(f)) {
			return f;
		}
		File upper = new File(f.getParentFile(), baseName(f) + ".THM");
		return upper.exists() ? upper : new File(f.getParentFile(), baseName(f) + ".thm");
	}

	public static boolean isThumbFile(File f) {
		return extensionOf(f).equalsIgnoreCase("thm");
	}

	/**
	 * Copies src to dest, see copyFile(File, File, boolean, boolean); always overwrites.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		copyFile(src, dest, true, false);
	}

	/**
	 * Copies src to dest, see copyFile(File, File, boolean, boolean).
	 */
	public static void copyFile(File src, File dest, boolean overwrite) throws IOException {
		copyFile(src, dest, overwrite, false);
	}

	/**
	 * Copies src to dest. A dest that is an existing folder receives a file of src's name. A
	 * folder src has its content copied into dest, recursively. The copy keeps the modification
	 * time of the source.
	 *
	 * @param overwrite false copies only when the target is missing or differs in size or date
	 * @param hardLinks try to link the target to the source instead of copying
	 * @return whether hard links may be tried on the next call: false once linking has failed
	 */
	public static boolean copyFile(File src, File dest, boolean overwrite, boolean hardLinks) throws IOException {
		if (src.isDirectory()) {
			createDirectories(dest.toPath());
			File[] files = src.listFiles();
			if (files != null) {
				for (File f : files) {
					hardLinks = copyFile(f, new File(dest, f.getName()), overwrite, hardLinks);
				}
			}
			return hardLinks;
		}
		if (!src.exists()) {
			throw new FileNotFoundException(src.getAbsolutePath());
		}
		if (dest.isDirectory()) {
			dest = new File(dest, src.getName());
		}
		if (dest.exists()) {
			if (!overwrite && dest.length() == src.length() && dest.lastModified() == src.lastModified()) {
				return hardLinks;
			}
			if (src.getCanonicalFile().equals(dest.getCanonicalFile())) {
				return hardLinks;
			}
		}
		Path target = dest.toPath();
		if (hardLinks) {
			try {
				Files.deleteIfExists(target);
				Files.createLink(target, src.toPath());
				clearCache(dest);
				return true;
			} catch (IOException | UnsupportedOperationException ex) {
				// Other file system or no link support: copy from now on
				hardLinks = false;
			}
		}
		Files.copy(src.toPath(), target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		dest.setLastModified(src.lastModified());
		clearCache(dest);
		return hardLinks;
	}

	/**
	 * Copies the files in srcDir into destDir, see copyDirectoryContent(File, File, boolean,
	 * FileFilter, boolean); subfolders are copied too.
	 */
	public static void copyDirectoryContent(File srcDir, File destDir, boolean overwrite) throws IOException {
		copyDirectoryContent(srcDir, destDir, overwrite, null, true);
	}

	/**
	 * Copies the content of srcDir into destDir, creating destDir.
	 *
	 * @param overwrite false copies only files missing or differing in size or date
	 * @param filter which files and folders to copy, null for all
	 * @param recursive whether to copy subfolders too
	 */
	public static void copyDirectoryContent(File srcDir, File destDir, boolean overwrite, java.io.FileFilter filter, boolean recursive) throws IOException {
		File[] files = filter != null ? srcDir.listFiles(filter) : srcDir.listFiles();
		if (files == null) {
			return;
		}
		createDirectories(destDir.toPath());
		for (File f : files) {
			File dest = new File(destDir, f.getName());
			if (f.isDirectory()) {
				if (recursive) {
					copyDirectoryContent(f, dest, overwrite, filter, true);
				}
			} else {
				copyFile(f, dest, overwrite);
			}
		}
	}

	/**
	 * Creates the folder and its missing parents; an existing folder, also through a link, is
	 * fine.
	 */
	public static void createDirectories(Path dir) throws IOException {
		try {
			Files.createDirectories(dir);
		} catch (FileAlreadyExistsException ex) {
			if (!Files.isDirectory(dir)) {
				throw ex;
			}
		}
	}

	/**
	 * Deletes everything inside dir, keeping dir itself.
	 */
	public static void emptyDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
					emptyDir(f);
				}
				f.delete();
			}
		}
	}

	/**
	 * The newest modification time of f and, for a folder, everything in it.
	 */
	public static long deepLastModified(File f) {
		long last = f.lastModified();
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				last = Math.max(last, deepLastModified(c));
			}
		}
		return last;
	}

	/**
	 * Packs the folder dir, named by its own name inside, into zipFile. A partly written zip file
	 * is deleted on failure.
	 *
	 * @param accept asked for each file before it is added; false leaves it out
	 * @param progress told the number of bytes of each chunk written
	 */
	public static void zip(File dir, File zipFile, Predicate<File> accept, LongConsumer progress) throws IOException {
		Path root = dir.toPath();
		boolean done = false;
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
			zipEntries(root, root.toFile(), dir.getName(), zos, accept, progress);
			zos.close();
			done = true;
		} finally {
			if (!done) {
				zipFile.delete();
			}
		}
	}

	private static void zipEntries(Path root, File dir, String prefix, ZipOutputStream zos, Predicate<File> accept, LongConsumer progress) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			String name = prefix + "/" + root.relativize(f.toPath()).toString().replace(File.separatorChar, '/');
			if (f.isDirectory()) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				zipEntries(root, f, prefix, zos, accept, progress);
			} else if (accept == null || accept.test(f)) {
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(f.lastModified());
				zos.putNextEntry(entry);
				try (InputStream in = Files.newInputStream(f.toPath())) {
					byte[] buf = new byte[65536];
					int n;
					while ((n = in.read(buf)) > 0) {
						zos.write(buf, 0, n);
						if (progress != null) {
							progress.accept(n);
						}
					}
				}
				zos.closeEntry();
			}
		}
	}

	public static byte[] readBytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	public static void writeBytes(byte[] bytes, File f) throws IOException {
		Files.write(f.toPath(), bytes);
		clearCache(f);
	}

	/**
	 * Reads a text file. A byte order mark decides the encoding; without one the text is read as
	 * UTF-8, or as ISO-8859-1 if it is no valid UTF-8.
	 */
	public static String readTextFile(File f) throws IOException {
		return decode(readBytes(f));
	}

	public static String readTextUrl(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return decode(in.readAllBytes());
		}
	}

	private static String decode(byte[] bytes) {
		if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf) {
			return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
		}
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff) {
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		}
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe) {
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException ex) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	/**
	 * Writes text to f in the given encoding unless f already holds exactly these bytes, so
	 * unchanged files keep their date and are not uploaded again.
	 */
	public static void writeChangedTextFile(String text, File f, String encoding) throws IOException {
		byte[] bytes = text.getBytes(Charset.forName(encoding));
		if (f.exists() && f.length() == bytes.length && Arrays.equals(readBytes(f), bytes)) {
			return;
		}
		writeBytes(bytes, f);
	}

	/**
	 * Writes text through a temporary file that then replaces f, so f is never left half written.
	 */
	public static void writeTextFileAtomically(String text, File f, String encoding) throws IOException {
		Path tmp = Files.createTempFile(f.getAbsoluteFile().getParentFile().toPath(), f.getName(), ".tmp");
		try {
			Files.write(tmp, text.getBytes(Charset.forName(encoding)));
			try {
				Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ex) {
				Files.move(tmp, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			Files.deleteIfExists(tmp);
		}
		clearCache(f);
	}

	/**
	 * Reads a Java properties file, e.g. a project (.jap) file. Text is read as UTF-8 unless it is
	 * no valid UTF-8; \\u escapes work either way.
	 */
	public static Properties readPropertyFile(File f) throws IOException {
		Properties props = new Properties();
		props.load(new StringReader(readTextFile(f)));
		return props;
	}

	/**
	 * Reads a file in properties format into a map that keeps the order of the file.
	 */
	public static Map<String, String> readMapFile(File f) throws IOException {
		return readMap(readBytes(f));
	}

	/**
	 * Reads properties format text, as UTF-8 unless it is no valid UTF-8, into an ordered map.
	 */
	public static Map<String, String> readMap(byte[] bytes) throws IOException {
		Map<String, String> map = new LinkedHashMap<>();
		new Properties() {
			@Override
			public synchronized Object put(Object key, Object value) {
				return map.put((String) key, (String) value);
			}
		}.load(new StringReader(decode(bytes)));
		return map;
	}

	/**
	 * Writes the map in properties format, UTF-8, in its own order. Null values are left out.
	 */
	public static void writeMapFile(Map<?, ?> map, File f) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			if (e.getValue() != null) {
				sb.append(escape(e.getKey().toString(), true)).append('=').append(escape(e.getValue().toString(), false)).append('\n');
			}
		}
		writeBytes(sb.toString().getBytes(StandardCharsets.UTF_8), f);
	}

	private static String escape(String s, boolean key) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '=': case ':': case '#': case '!':
				sb.append(key || i == 0 ? "\\" + c : String.valueOf(c));
				break;
			case ' ':
				sb.append(key || i == 0 ? "\\ " : " ");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Closes c, ignoring null and errors.
	 */
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ex) {
				// Nothing left to do
			}
		}
	}

	/**
	 * A file that was written anew must not answer with cached attributes.
	 */
	private static void clearCache(File f) {
		if (f instanceof CachedFile) {
			((CachedFile) f).clear();
		}
	}
}
