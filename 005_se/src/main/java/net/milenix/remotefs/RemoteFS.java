package net.milenix.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file system on a remote server, reached over one connection. Paths are either
 * absolute or relative to the current remote directory.
 */
public interface RemoteFS {

	void setPort(int port) throws RemoteFSException;

	int getPort() throws RemoteFSException;

	void setForceUTF8(boolean force) throws RemoteFSException;

	boolean isForceUTF8() throws RemoteFSException;

	void setPassiveMode(boolean passive) throws RemoteFSException;

	boolean isPassiveMode() throws RemoteFSException;

	String getDirectory() throws RemoteFSException, IOException;

	void setDirectory(String directory) throws RemoteFSException, IOException;

	void toParentDirectory() throws RemoteFSException, IOException;

	void createDirectory(String name) throws IOException, RemoteFSException;

	void removeDirectory(String name) throws IOException, RemoteFSException;

	void connect(String server, String user, String password) throws IOException, RemoteFSException;

	/** Breaks a connection under way, e.g. from another thread. */
	void abortConnect() throws RemoteFSException, IOException;

	void disconnect() throws IOException, RemoteFSException;

	boolean isConnected() throws RemoteFSException;

	/** Keeps the connection alive. */
	void noop() throws IOException, RemoteFSException;

	/** Lists the current remote directory. */
	RemoteFile[] getFiles() throws IOException, RemoteFSException;

	RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException;

	/** Uploads the file under its own name into the current remote directory. */
	void putFile(File file) throws IOException, RemoteFSException;

	void putFile(File file, String path) throws IOException, RemoteFSException;

	/** The stream is not closed here. */
	void put(InputStream in, String path) throws IOException, RemoteFSException;

	void get(String path, OutputStream out) throws IOException, RemoteFSException;

	/** Same as get, but the progress monitor is not told. */
	void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException;

	void removeFile(String filename) throws IOException, RemoteFSException;

	void rename(String from, String to) throws IOException, RemoteFSException;

	void setProgressMonitor(RemoteFSProgressMonitor monitor);

	boolean exists(String path) throws IOException, RemoteFSException;

	boolean existsDirectory(String path) throws IOException, RemoteFSException;
}
