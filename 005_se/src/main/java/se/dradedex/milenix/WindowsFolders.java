package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Facade over the optional Windows implementation
 * ({@code se.dradedex.windows.WindowsFolders}): paths of known per-user
 * folders ({@code CSIDL_*}) and showing a file in its folder. The
 * implementation is resolved reflectively and lazily so this class links
 * without it; {@link #isAvailable()} tells whether it is present.
 */
public final class WindowsFolders {
	/** {@code CSIDL_DESKTOP}: the desktop folder. */
	public static final int CSIDL_DESKTOP = 0x0000;

	/** {@code CSIDL_MYMUSIC}: the per-user Music folder. */
	public static final int CSIDL_MYMUSIC = 0x000D;

	/** {@code CSIDL_MYPICTURES}: the per-user Pictures folder. */
	public static final int CSIDL_MYPICTURES = 0x0027;

	/** Implementation class, loaded reflectively so this class links without it. */
	private static final String IMPL_CLASS = "se.dradedex.windows.WindowsFolders";

	/** Lazily resolved method handles for the Windows-only entry points. */
	private static final class Impl {
		/**
		 * These are resolved when Impl is first touched. A failure surfaces as
		 * ExceptionInInitializerError the first time and NoClassDefFoundError later, both
		 * LinkageErrors.
		 */
		static final MethodHandle getPath;
		static final MethodHandle browseFileDirectory;

		static {
			MethodHandle mGetPath = null;
			MethodHandle mBrowse = null;
			try {
				// Loaded through this class's loader and initialized immediately, so a missing
				// class fails here.
				Class<?> c = Class.forName(IMPL_CLASS, true, WindowsFolders.class.getClassLoader());
				// Only public static methods of a public class are found.
				MethodHandles.Lookup lookup = MethodHandles.publicLookup();
				// Must match the target exactly: static String getPath(int).
				mGetPath = lookup.findStatic(c, "getPath", MethodType.methodType(String.class, int.class));
				mBrowse = lookup.findStatic(c, "browseFileDirectory", MethodType.methodType(void.class, File.class));
			} catch (ReflectiveOperationException ex) {
				throw new ExceptionInInitializerError(ex);
			}
			getPath = mGetPath;
			browseFileDirectory = mBrowse;
		}
	}

	private WindowsFolders() {
	}

	/** Whether the Windows implementation is present and could be linked. */
	public static boolean isAvailable() {
		try {
			// Never null once Impl initializes; the test is whether touching Impl throws.
			return Impl.getPath != null;
		} catch (LinkageError e) {
			// The implementation class could not be loaded or initialized.
			return false;
		}
	}

	/** Path of a {@code CSIDL_} folder for the current user. */
	public static String getPath(int csidl) {
		try {
			// invokeExact takes its type from this call site, (int)String. Without the cast it
			// throws WrongMethodTypeException.
			return (String)Impl.getPath.invokeExact(csidl);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			// invokeExact declares Throwable.
			throw new IllegalStateException(t);
		}
	}

	/** Desktop folder path ({@code CSIDL_DESKTOP}). */
	public static String getDesktopPath() {
		return getPath(CSIDL_DESKTOP);
	}

	/** Pictures folder path ({@code CSIDL_MYPICTURES}). */
	public static String getMyPicturesPath() {
		return getPath(CSIDL_MYPICTURES);
	}

	/** Music folder path ({@code CSIDL_MYMUSIC}). */
	public static String getMyMusicPath() {
		return getPath(CSIDL_MYMUSIC);
	}

	/**
	 * Show {@code file} in its folder using the Windows implementation.
	 *
	 * @throws IOException if that fails or the implementation is unavailable
	 */
	public static void browseFileDirectory(File file) throws IOException {
		try {
			// Used as a statement, the call site type is (File)void, matching the target.
			Impl.browseFileDirectory.invokeExact(file);
		} catch (IOException | RuntimeException e) {
			throw e;
		} catch (LinkageError e) {
			// A missing implementation is reported as an IOException.
			throw new IOException("Windows folder support unavailable", e);
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}
}
