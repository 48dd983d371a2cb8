package net.milenix.remotefs;

/**
 * Told of the progress of a transfer.
 */
public interface RemoteFSProgressMonitor {

	/**
	 * @param bytes the bytes transferred so far of the current file
	 */
	void bytesTransferred(long bytes);
}
