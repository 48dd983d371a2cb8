/*
 * Uploads a tree of FileNode entries to a remote file system with several threads that each walk
 * the same tree. The first Worker reuses the bean's already connected delegate, and the others
 * open their own connections. A file is uploaded by whichever worker wins its tryClaim(), while
 * directories are created under a lock on the UploadWorkers instance with a second check. Workers
 * report byte progress through the shared ByteProgressEvent. uploadFiles sets the shared list and
 * remotePath before starting any thread, waits for all of them, then turns aborts, missed files
 * and worker failures into exceptions.
 */
package se.dradedex.milenix;

import net.milenix.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;

import se.dradedex.milenix.UploadBean.FileNode;
import se.dradedex.milenix.event.ByteProgressEvent;
import se.dradedex.util.IO;

public class UploadWorkers {

	UploadBean uploadBean;

	Worker[] workers;

	AlbumManifest manifest;

	ByteProgressEvent progressEvent;

	List<FileNode> list;

	String remotePath;

	public UploadWorkers(UploadBean uploadBean,
			ByteProgressEvent progressEvent, AlbumManifest manifest,
			int maxTransfers) {
		this.uploadBean = uploadBean;
		this.progressEvent = progressEvent;
		this.manifest = manifest;
		// The array length is the maximum number of parallel transfers. Only slot 0 is filled here
		// and the rest are made in uploadFiles, so maxTransfers must be at least 1.
		workers = new Worker[maxTransfers];
		workers[0] = new Worker(uploadBean.getRemoteFS());
	}

	/**
	 * @param list
	 * @param remotePath
	 * @throws IOException
	 * @throws OperationAbortedException
	 * @throws InterruptedException
	 * @throws RemoteFSException
	 */
	void uploadFiles(List<FileNode> list, String remotePath)
			throws RemoteFSException, IOException, OperationAbortedException,
			InterruptedException {
		this.list = list;
		this.remotePath = remotePath;
		// Starts at 1 because slot 0 holds the main worker built in the constructor; worker i gets
		// the name "Upload worker i+1".
		for (int i = 1; i < workers.length; i++) {
			workers[i] = new Worker(i);
		}
		for (int i = 0; i < workers.length; i++) {
			workers[i].start();
		}
		// join waits for every worker, so stored exceptions are examined only once all threads
		// have finished.
		for (int i = 0; i < workers.length; i++) {
			workers[i].join();
		}
		// An abort takes precedence over any other outcome, even when files are left unprocessed.
		if (progressEvent.isAborted()) {
			throw new OperationAbortedException();
		}
		int unprocessed = countUnprocessed(list);
		if (unprocessed > 0) {
			System.out.println("Missed processing " + unprocessed + " files");
			// The first stored throwable in array order is rethrown, keeping the IOException,
			// RemoteFSException and RuntimeException types and wrapping anything else. If no
			// worker stored one, a generic RuntimeException reports the count.
			for (int i = 0; i < workers.length; i++) {
				Throwable t = workers[i].throwable;
				if (t != null) {
					if (t instanceof IOException) {
						throw (IOException) t;
					}
					if (t instanceof RemoteFSException) {
						throw (RemoteFSException) t;
					}
					if (t instanceof RuntimeException) {
						throw (RuntimeException) t;
					}
					throw new RuntimeException(t);
				}
			}
			throw new RuntimeException(
					"Missed processing " + unprocessed + ". Reason unknown");
		}
	}

	/**
	 * Counts leaf nodes not marked processed. Nodes with a non-null child list are only recursed
	 * into, so a directory's own flag never counts; a directory with three files, one unprocessed,
	 * gives 1.
	 */
	private static int countUnprocessed(List<FileNode> list) {
		int unprocessed = 0;
		for (FileNode node : list) {
			List<FileNode> children = node.getChildren();
			if (children != null) {
				unprocessed += countUnprocessed(children);
			} else if (!node.isProcessed()) {
				unprocessed++;
				System.out.println("Unprocessed: " + node.getFile());
			}
		}
		return unprocessed;
	}

	/**
	 * Counts leaves reporting isFailed(). Every recursion level whose total is above zero sleeps
	 * one second before returning, so a failure nested two levels deep adds about three seconds
	 * before Worker.run starts its next pass.
	 */
	private static int countFailed(List<FileNode> list) {
		int failed = 0;
		for (FileNode node : list) {
			List<FileNode> children = node.getChildren();
			if (children != null) {
				failed += countFailed(children);
			} else if (node.isFailed()) {
				failed++;
			}
		}
		if (failed > 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		return failed;
	}

	/**
	 * Stops the workers: none starts another file, and the transfers under way are broken off
	 * by closing their connections.
	 */
	void abortWorkers() {
		progressEvent.abortProcessing();
		for (Worker worker : workers) {
			if (worker != null && worker.channel != null) {
				try {
					worker.channel.abortConnect();
				} catch (Exception e) {
					// The connection is given up anyway
				}
			}
		}
	}

	/**
	 * Progress is the bytes of finished files plus the partial bytes of each running worker's
	 * current file.
	 */
	void fireFileProcessingProgress() {
		progressEvent.processed = uploadBean.processedBytes
				+ getBytesInProgress();
		uploadBean.fireFileProcessingProgress(progressEvent);
	}

	/**
	 * Only live threads are summed, so a finished worker's leftover count is ignored.
	 */
	private long getBytesInProgress() {
		long totalBytesInProgress = 0;
		for (int i = 0; i < workers.length; i++) {
			if (workers[i].isAlive()) {
				totalBytesInProgress += workers[i].currentFileByteProgress;
			}
		}
		return totalBytesInProgress;
	}

	/**
	 * One upload thread; it is its own progress monitor, so the delegate's byte counts land in
	 * currentFileByteProgress.
	 */
	private class Worker extends Thread implements RemoteFSProgressMonitor {

		RemoteFSDelegate channel;

		/**
		 * False for the main worker, whose connection belongs to the bean and stays open after the
		 * run.
		 */
		boolean disconnectOnDone = true;

		Throwable throwable;

		long currentFileByteProgress;

		boolean connectedOk = false;

		public Worker(int index) {
			super("Upload worker " + (index + 1));
			setDaemon(true);
		}

		public Worker(RemoteFSDelegate connectedDelegate) {
			super("Main upload worker");
			channel = connectedDelegate;
			disconnectOnDone = false;
			connectedDelegate.setProgressMonitor(this);
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				// Only secondary workers lack a channel and connect here.
				if (channel == null) {
					prepareConnection();
					connectedOk = true;
				}
				int i = 0;
				// The whole tree is walked again while any leaf reports failed, so files given up
				// after a failed attempt can be taken by a later pass.
				do {
					if (++i > 10) {
						int marker = 46;
					}
					uploadFiles(list, remotePath);
				} while (countFailed(list) > 0);
			} catch (Throwable t) {
				this.throwable = t;
			}
			// Runs after a failure too, so a secondary worker always tries to close its
			// connection; any exception, including from a channel left null by a failed connect,
			// is swallowed.
			if (disconnectOnDone) {
				try {
					channel.disconnect();
				} catch (Exception e) {
					// we tried
				}
			}
		}

		@Override
		public void bytesTransferred(long bytes) {
			this.currentFileByteProgress = bytes;
			fireFileProcessingProgress();
		}

		/**
		 * Depth-first walk: a directory is created once across all workers, then its children are
		 * walked under the combined path. Empty directories are created but not descended into.
		 */
		private void uploadFiles(List<FileNode> list, String remotePath)
				throws RemoteFSException, IOException,
				OperationAbortedException {
			for (FileNode node : list) {
				List<FileNode> children = node.getChildren();
				if (children != null) {
					File f = node.getFile();
					String newPath = IO.combinePaths(remotePath, f.getName());
					if (!node.isProcessed()) {
						// The repeated isProcessed check inside the lock keeps two workers from
						// both creating the same directory.
						synchronized (UploadWorkers.this) {
							if (!node.isProcessed()) {
								try {
									channel.createDirectory(newPath);
									node.setProcessed(true);
								} catch (RemoteFSException e) {
									// TODO check what kind of exception
								}
							}
						}
					}
					if (children.size() > 0) {
						uploadFiles(children, newPath);
					}
					continue;
				}

				// Files for which tryClaim() returns false are skipped by this worker.
				if (!node.tryClaim()) {
					continue;
				}

				File f = node.getFile();

				String newPath = IO.combinePaths(remotePath, f.getName());

				// Reports folder name, file name and the byte total so far before the transfer
				// begins.
				progressEvent.update(f.getParentFile().getName(), f.getName(),
						uploadBean.processedBytes + getBytesInProgress());
				uploadBean.fireFileProcessingStarted(progressEvent);

				try {
					// Attempt loop: after an IOException on attempt i it waits i*i seconds (1, 4,
					// 9 up to 36 s), and the seventh IOException is rethrown.
					for (int i = 1;; i++) {
						if (progressEvent.isAborted()) {
							throw new OperationAbortedException();
						}
						try {
							// From the second attempt on, the connection is rebuilt, with a
							// ten-second pause first when it was still connected.
							if (i > 1) {
								if (channel.isConnected()) {
									channel.disconnect();
									try {
										System.out
												.println(
														"Sleep 10 sec to allow ftp server to reset state");
										Thread.sleep(10000);
									} catch (InterruptedException e) {
										// Nothing to do
									}
								}
								channel.reconnect();
							}

							// The RSS file is sent from the stream returned by processRSSFile only
							// when account properties exist; otherwise it goes up as a plain file.
							if (f.getName().equals("album.rss")
									&& uploadBean
											.getAccountProperties() != null) {
								InputStream in = uploadBean
										.processRSSFile(f);
								try {
									channel.put(in, newPath);
								} finally {
									in.close();
								}
							} else if (AlbumManifest.NAME.equals(f.getName())) {
								throw new RuntimeException(
										"Trying to upload manifest from upload worker");
							} else {
								channel.putFile(f, newPath);
								if (manifest != null) {
									// Several workers add manifest entries, so updates are
									// serialized on the outer instance; each path is stored
									// relative to the album root.
									synchronized (UploadWorkers.this) {
										manifest.putFile(new RemoteFileImpl(
												IO.relativePath(newPath,
														uploadBean.remoteAlbumPath),
												f.length(), f.lastModified()));
									}
								}
							}
							node.setProcessed(true);
							break;
						} catch (IOException ex) {
							if (i > 6) {
								throw ex;
							}
							// Clears the thread's interrupt flag so the following sleep is not cut
							// short by a pending interrupt.
							interrupted();
							System.err.println(
									"Caught " + ex.toString() + " while uploading "
											+ f + ". Attempt " + i);
							if (MileNix.logger.isLoggable(Level.FINE))
								ex.printStackTrace(System.err);
							try {
								Thread.sleep(1000 * i * i);
							} catch (InterruptedException e) {
								// Nothing to do
							}
						}
					}
				} finally {
					// Runs on exceptions and aborts alike, so every claimed node that did not
					// finish is passed to retry() before the exception propagates.
					if (!node.isProcessed()) {
						node.retry();
					}
				}

				uploadBean.fireFileProcessingFinished(progressEvent);
				// Reset here so that the finished file's bytes are then counted only through
				// processedBytes.
				currentFileByteProgress = 0;
				synchronized (UploadWorkers.this) {
					uploadBean.processedBytes += f.length();
				}
			}
		}

		/**
		 * The new delegate gets this worker as monitor before connecting, so the first transfer's
		 * progress is reported.
		 */
		private void prepareConnection() throws RemoteFSException, IOException {
			channel = new RemoteFSDelegate();
			channel.setProgressMonitor(this);
			connect();
		}

		/**
		 * All settings come from the bean, so secondary workers reach the same server and account
		 * as the main one.
		 */
		private void connect() throws RemoteFSException, IOException {
			channel.setProtocol(uploadBean.getProtocol());
			channel.setForceUTF8(uploadBean.isFtpForceUTF8());
			channel.setPassiveMode(uploadBean.isPassiveMode());
			channel.setPort(uploadBean.getFtpPort());
			channel.connect(uploadBean.getFtpServer(), uploadBean.getFtpUser(), uploadBean.getFtpPassword());
		}

	}

}
