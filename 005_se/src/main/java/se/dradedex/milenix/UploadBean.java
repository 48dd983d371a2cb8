package se.dradedex.milenix;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.milenix.event.ProgressEvent;
import se.dradedex.milenix.event.TransferListener;
import se.dradedex.util.IO;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.annotations.Unbound;

/**
 * Uploads made albums to the server of an account, and moves files to and from that server.
 * The connection settings are those of the account; as bean properties they can be overridden,
 * e.g. from the command line.
 */
public class UploadBean implements AutoCloseable {

	/**
	 * A local file or folder to upload. The upload workers claim the files one at a time.
	 */
	public static class FileNode {
		private final File file;
		private final List<FileNode> children;
		private boolean processed;
		private boolean claimed;
		private boolean failed;

		FileNode(File file, List<FileNode> children) {
			this.file = file;
			this.children = children;
		}

		/** The nodes of a folder; null for a file */
		public List<FileNode> getChildren() {
			return children;
		}

		public File getFile() {
			return file;
		}

		public synchronized boolean isProcessed() {
			return processed;
		}

		public synchronized void setProcessed(boolean processed) {
			this.processed = processed;
		}

		/**
		 * Claims the file for the calling worker.
		 * @return false if the file is done or another worker has it
		 */
		public synchronized boolean tryClaim() {
			if (processed || claimed) {
				return false;
			}
			claimed = true;
			return true;
		}

		/** Hands back a file that couldn't be uploaded, for a worker to try again. */
		public synchronized void retry() {
			claimed = false;
			failed = true;
		}

		public synchronized boolean isFailed() {
			return failed && !processed;
		}
	}

	/** Links of an album.rss: url and href attributes and link elements */
	private static final Pattern RSS_LINKS = Pattern.compile("(\\b(?:url|href)=\"|<link>)([^\"<]*)(\"|</link>)");

	private AccountProfile account = new AccountProfile();
	private AlbumBean engine;
	private final RemoteFSDelegate remoteFS = new RemoteFSDelegate();
	/** The folder the server puts us in at login */
	private String baseDirectory;
	private final Stopwatch stopwatch = new Stopwatch();
	private volatile boolean cancelled;
	/** The progress of the transfer under way, for cancelUpload */
	private volatile ProgressEvent currentEvent;
	private final List<TransferListener> transferListeners = new CopyOnWriteArrayList<>();
	private final List<AlbumBeanListener> albumBeanListeners = new CopyOnWriteArrayList<>();

	/** The workers of the latest upload */
	UploadWorkers workers;
	/** Bytes of the files uploaded so far */
	long processedBytes;
	/** The remote folder the latest upload went to */
	String remoteAlbumPath;

	public UploadBean() {
	}

	public void setAccountProperties(AccountProfile account) {
		this.account = account;
	}

	@Unbound
	public AccountProfile getAccountProperties() {
		return account;
	}

	@Unbound
	public AccountProfile getAccount() {
		return account;
	}

	/** The album whose address and remote folder are meant */
	public void setEngine(AlbumBean engine) {
		this.engine = engine;
	}

	public String getFtpServer() {
		return account.getFtpServer();
	}

	public void setFtpServer(String ftpServer) {
		account.setFtpServer(ftpServer);
	}

	public int getFtpPort() {
		return account.getFtpPort();
	}

	public void setFtpPort(int port) {
		account.setFtpPort(port);
	}

	public String getFtpUser() {
		return account.getFtpUser();
	}

	public void setFtpUser(String ftpUser) {
		account.setFtpUser(ftpUser);
	}

	public String getFtpPassword() {
		return account.getFtpPassword();
	}

	public void setFtpPassword(String ftpPassword) {
		account.setFtpPassword(ftpPassword);
	}

	@Unbound
	public TransferProtocol getProtocol() {
		return account.getTransferProtocol();
	}

	/** Named as in the account, whose legacy "protocol" property must not override it */
	public TransferProtocol getTransferProtocol() {
		return account.getTransferProtocol();
	}

	public void setTransferProtocol(TransferProtocol protocol) {
		account.setTransferProtocol(protocol);
	}

	public boolean isPassiveMode() {
		return account.isPassiveMode();
	}

	public void setPassiveMode(boolean passiveMode) {
		account.setPassiveMode(passiveMode);
	}

	public boolean isFtpForceUTF8() {
		return account.isFtpForceUTF8();
	}

	public void setFtpForceUTF8(boolean forceUTF8) {
		account.setFtpForceUTF8(forceUTF8);
	}

	public String getFtpWebRootDirectory() {
		return account.getFtpWebRootDirectory();
	}

	public void setFtpWebRootDirectory(String webRootDirectory) {
		account.setFtpWebRootDirectory(webRootDirectory);
	}

	public String getWebRootURL() {
		return account.getWebRootURL();
	}

	public void setWebRootURL(String webRootURL) {
		account.setWebRootURL(webRootURL);
	}

	/**
	 * A bean of its own for the same account and album, not yet connected, e.g. for a transfer
	 * in the background.
	 */
	public UploadBean newSession() {
		UploadBean session = new UploadBean();
		session.account = account;
		session.engine = engine;
		return session;
	}

	public void connect() throws IOException, RemoteFSException {
		cancelled = false;
		configure(remoteFS);
		remoteFS.connect(getFtpServer(), getFtpUser(), getFtpPassword());
		baseDirectory = remoteFS.getDirectory();
	}

	/**
	 * Opens one more connection to the server. The caller disconnects it.
	 */
	public RemoteFS openConnection() throws IOException, RemoteFSException {
		RemoteFSDelegate fs = new RemoteFSDelegate();
		configure(fs);
		fs.connect(getFtpServer(), getFtpUser(), getFtpPassword());
		return fs;
	}

	private void configure(RemoteFSDelegate fs) throws RemoteFSException {
		fs.setProtocol(getProtocol());
		fs.setForceUTF8(isFtpForceUTF8());
		fs.setPassiveMode(isPassiveMode());
		fs.setPort(getFtpPort());
	}

	public void disconnect() throws IOException, RemoteFSException {
		remoteFS.disconnect();
	}

	/** Disconnects; a failure to do so cleanly is of no interest. */
	@Override
	public void close() {
		try {
			disconnect();
		} catch (IOException | RemoteFSException ex) {
			// The connection is gone either way
		}
	}

	/**
	 * Stops the transfer under way: the workers stop at their next file.
	 */
	public void cancelUpload() {
		cancelled = true;
		ProgressEvent e = currentEvent;
		if (e != null) {
			e.abortProcessing();
		}
	}

	private void checkCancelled() {
		if (cancelled) {
			throw new OperationAbortedException();
		}
	}

	/** The connection of this bean */
	@Unbound
	public RemoteFSDelegate getRemoteFS() {
		return remoteFS;
	}

	/** The folder the server put us in at login */
	@Unbound
	public String getBaseDirectory() {
		return baseDirectory;
	}

	/** How long the latest upload took */
	@Unbound
	public Stopwatch getStopwatch() {
		return stopwatch;
	}

	/**
	 * The folder of the web root on the server. Where it is unknown, it is taken to be the login
	 * folder.
	 */
	String getWebRootDirectory() {
		String dir = account.getFtpWebRootDirectory();
		if (AccountProfile.VALUE_UNSET.equals(dir) || dir.isEmpty()) {
			return baseDirectory;
		}
		return dir.startsWith("/") ? dir : IO.combinePaths(baseDirectory, dir);
	}

	/**
	 * The web address of the album, as typed rather than URL encoded, ending in "/".
	 */
	@Unbound
	public String getPrintableAlbumURL() {
		String url = account.getWebRootURL();
		String dir = engine.getRemoteDirectory().replaceAll("^/+|/+$", "");
		return (url.endsWith("/") ? url : url + "/") + (dir.isEmpty() ? "" : dir + "/");
	}

	/**
	 * Uploads the made album of the engine to its folder on the server. A smart upload
	 * (fullUpdate false) sends only the files that have changed since the last upload, going by
	 * the manifest on the server. Afterwards the project records the album's address and the
	 * time of publishing.
	 */
	public void uploadAlbum(AlbumBean engine, boolean fullUpdate) throws IOException, RemoteFSException, InterruptedException {
		setEngine(engine);
		stopwatch.reset().start();
		File dir = engine.getInterpretedOutputDirectory();
		if (!dir.isDirectory()) {
			throw new FileNotFoundException(dir.getPath());
		}
		remoteAlbumPath = IO.combinePaths(getWebRootDirectory(), engine.getRemoteDirectory());
		createDirectories(remoteAlbumPath);
		String manifestPath = IO.combinePaths(remoteAlbumPath, AlbumManifest.NAME);
		AlbumManifest uploaded = fullUpdate ? null : readManifest(manifestPath);
		AlbumManifest manifest = new AlbumManifest();
		long[] total = {0};
		List<FileNode> list = listFiles(dir, "", uploaded, manifest, total);
		upload(list, remoteAlbumPath, manifest, total[0]);
		// Last, so that the manifest lists only what has arrived
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		manifest.write(out);
		remoteFS.put(new ByteArrayInputStream(out.toByteArray()), manifestPath);
		AlbumProject ap = engine.getCurrentProject();
		if (ap != null && ap.getRootFolder() != null) {
			AlbumObjectProperties props = ap.getRootFolder().getProperties();
			props.put("albumURL", getPrintableAlbumURL());
			props.put("lastPublishedDate", System.currentTimeMillis());
			props.save(true);
		}
		stopwatch.stop();
	}

	/**
	 * Uploads local files and folders, folders with all they hold, into a remote folder.
	 */
	public void uploadFiles(List<File> files, String remotePath) throws IOException, RemoteFSException, InterruptedException {
		long[] total = {0};
		List<FileNode> list = new ArrayList<>();
		for (File f : files) {
			total[0] += f.isDirectory() ? 0 : f.length();
			list.add(new FileNode(f, f.isDirectory() ? listFiles(f, "", null, null, total) : null));
		}
		remoteAlbumPath = remotePath;
		upload(list, remotePath, null, total[0]);
	}

	private void upload(List<FileNode> list, String remotePath, AlbumManifest manifest, long total)
			throws IOException, RemoteFSException, InterruptedException {
		ByteProgressEvent event = new ByteProgressEvent(this, null, 0, total);
		currentEvent = event;
		checkCancelled();
		processedBytes = 0;
		workers = new UploadWorkers(this, event, manifest, Math.max(1, Config.getConfig().getMaxSimultaneousTransfers()));
		workers.uploadFiles(list, remotePath);
	}

	/**
	 * The nodes of a local folder. With the manifest of the last upload, only files that changed
	 * since are listed, and the others go into the new manifest as they were; folders with
	 * nothing to upload are left out. Without one (null), everything is listed.
	 *
	 * @param path the folder's path within the album
	 * @param total adds up the bytes to upload
	 */
	private static List<FileNode> listFiles(File dir, String path, AlbumManifest uploaded, AlbumManifest manifest, long[] total) {
		List<FileNode> list = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files == null) {
			return list;
		}
		Arrays.sort(files);
		for (File f : files) {
			String p = path.isEmpty() ? f.getName() : path + "/" + f.getName();
			if (f.isDirectory()) {
				List<FileNode> children = listFiles(f, p, uploaded, manifest, total);
				if (uploaded == null || !children.isEmpty()) {
					list.add(new FileNode(f, children));
				}
			} else if (!AlbumManifest.NAME.equals(f.getName())) {
				if (uploaded == null || uploaded.isChanged(p, f)) {
					list.add(new FileNode(f, null));
					total[0] += f.length();
				} else {
					manifest.putFile(uploaded.getFile(p));
				}
			}
		}
		return list;
	}

	private AlbumManifest readManifest(String path) throws IOException, RemoteFSException {
		if (!remoteFS.exists(path)) {
			return new AlbumManifest();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		remoteFS.getUnmonitored(path, out);
		return new AlbumManifest(new ByteArrayInputStream(out.toByteArray()));
	}

	/** Creates the remote folder and those above it that are missing. */
	private void createDirectories(String path) throws IOException, RemoteFSException {
		if (remoteFS.existsDirectory(path)) {
			return;
		}
		String p = path.replaceAll("/+$", "");
		int slash = p.lastIndexOf('/');
		if (slash > 0) {
			createDirectories(p.substring(0, slash));
		}
		remoteFS.createDirectory(p);
	}

	/**
	 * Makes the relative links of an album.rss absolute, as feed readers need them, against the
	 * address of the folder of the file on the server.
	 */
	public InputStream processRSSFile(File f) throws IOException {
		String folder = engine.getInterpretedOutputDirectory().toPath().relativize(f.getParentFile().toPath()).toString();
		String base = IO.urlEncode(getPrintableAlbumURL() + (folder.isEmpty() ? "" : folder.replace(File.separatorChar, '/') + "/"));
		Matcher m = RSS_LINKS.matcher(Files.readString(f.toPath(), StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + absolute(base, m.group(2)) + m.group(3)));
		}
		m.appendTail(sb);
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String absolute(String base, String link) {
		if (link.isEmpty() || link.startsWith("/") || link.startsWith("#") || link.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return link;
		}
		try {
			return URI.create(base).resolve(link).toString();
		} catch (IllegalArgumentException ex) {
			return base + link;
		}
	}

	/**
	 * Downloads a remote folder with all it holds into the local folder target.
	 */
	public void downloadFiles(String remotePath, File target) throws IOException, RemoteFSException {
		checkCancelled();
		if (!target.isDirectory() && !target.mkdirs()) {
			throw new IOException("Can't create " + target);
		}
		for (RemoteFile f : remoteFS.getFiles(remotePath)) {
			String name = f.getName();
			if (".".equals(name) || "..".equals(name)) {
				continue;
			}
			if (f.isDirectory()) {
				downloadFiles(IO.combinePaths(remotePath, name), new File(target, name));
			} else {
				downloadFile(remotePath, name, f.size(), new File(target, name));
			}
		}
	}

	/**
	 * Downloads a remote file to the local file target. A download that fails or is aborted
	 * leaves no partial file.
	 */
	public void downloadFile(String dir, String name, long size, File target) throws IOException, RemoteFSException {
		checkCancelled();
		ByteProgressEvent event = new ByteProgressEvent(this, dir, name, 0, size);
		currentEvent = event;
		fireFileProcessingStarted(event);
		remoteFS.setProgressMonitor(bytes -> {
			if (event.isAborted()) {
				throw new OperationAbortedException();
			}
			event.processed = bytes;
			fireFileProcessingProgress(event);
		});
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
			remoteFS.get(IO.combinePaths(dir, name), out);
		} catch (IOException | RemoteFSException | RuntimeException ex) {
			target.delete();
			throw ex;
		}
		event.processed = size;
		fireFileProcessingFinished(event);
	}

	/**
	 * Deletes remote files and folders, folders with all they hold.
	 *
	 * @param folders for each path, whether it is a folder
	 */
	public void deleteFiles(List<String> paths, List<Boolean> folders) throws IOException, RemoteFSException {
		for (int i = 0; i < paths.size(); i++) {
			if (folders.get(i)) {
				deleteDirectory(paths.get(i));
			} else {
				deleteFile(paths.get(i));
			}
		}
	}

	private void deleteDirectory(String path) throws IOException, RemoteFSException {
		for (RemoteFile f : remoteFS.getFiles(path)) {
			String name = f.getName();
			if (".".equals(name) || "..".equals(name)) {
				continue;
			}
			if (f.isDirectory()) {
				deleteDirectory(IO.combinePaths(path, name));
			} else {
				deleteFile(IO.combinePaths(path, name));
			}
		}
		remoteFS.removeDirectory(path);
	}

	private void deleteFile(String path) throws IOException, RemoteFSException {
		checkCancelled();
		int slash = path.lastIndexOf('/');
		AlbumBeanEvent e = new AlbumBeanEvent(this, null, slash > 0 ? path.substring(0, slash) : "/", path.substring(slash + 1), 0, 0, 0, 0);
		fireImageProcessingStarted(e);
		remoteFS.removeFile(path);
		fireImageProcessingFinished(e);
	}

	public void addTransferListener(TransferListener l) {
		transferListeners.add(l);
	}

	public void addAlbumBeanListener(AlbumBeanListener l) {
		albumBeanListeners.add(l);
	}

	void fireFileProcessingStarted(ProgressEvent e) {
		for (TransferListener l : transferListeners) {
			l.fileProcessingStarted(e);
		}
	}

	void fireFileProcessingFinished(ProgressEvent e) {
		for (TransferListener l : transferListeners) {
			l.fileProcessingFinished(e);
		}
	}

	void fireFileProcessingProgress(ProgressEvent e) {
		for (TransferListener l : transferListeners) {
			l.fileProcessingProgress(e);
		}
	}

	private void fireImageProcessingStarted(AlbumBeanEvent e) {
		for (AlbumBeanListener l : albumBeanListeners) {
			l.imageProcessingStarted(e);
		}
	}

	private void fireImageProcessingFinished(AlbumBeanEvent e) {
		for (AlbumBeanListener l : albumBeanListeners) {
			l.imageProcessingFinished(e);
		}
	}
}
