/*
 * Forwards each RemoteFS call to one adapter, chosen by the transfer protocol. The port, UTF-8 and
 * passive settings, the progress monitor and the login are stored here as well as passed on. A
 * protocol change can then apply them to a new adapter, and reconnect can repeat the last login.
 * Getters ask the current adapter rather than the stored fields.
 */
package net.milenix.remotefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.milenix.remotefs.commons.ftp.CommonsFtpAdapter;
import net.milenix.remotefs.commons.ftp.CommonsFtpsAdapter;
import net.milenix.remotefs.sftp.SftpAdapter;

import se.dradedex.milenix.TransferProtocol;

/**
 * A RemoteFS that hands every call to the adapter of the chosen {@link TransferProtocol}.
 * It keeps the connection settings and the login, so that a broken connection can be made
 * again with {@link #reconnect()}.
 */
public class RemoteFSDelegate implements RemoteFS {

	private TransferProtocol protocol;
	/**
	 * Set by the constructor through setProtocol, so it is never null afterwards.
	 */
	private RemoteFS fs;
	/** 0 means the adapter's own default port */
	private int port;
	private boolean forceUTF8;
	/**
	 * Passive mode is on for every new adapter unless setPassiveMode turns it off.
	 */
	private boolean passiveMode = true;
	private RemoteFSProgressMonitor monitor;
	/**
	 * Null until connect is first called; reconnect uses them as they stand.
	 */
	private String server;
	private String user;
	private String password;

	public RemoteFSDelegate() {
		// The protocol field starts null, so the equality check in setProtocol doesn't return and
		// a plain FTP adapter is made.
		setProtocol(TransferProtocol.commons_ftp);
	}

	/**
	 * Picks the adapter for the protocol; the settings made so far carry over to it.
	 */
	public void setProtocol(TransferProtocol protocol) {
		// Choosing the current protocol again keeps the adapter, and any connection it holds.
		if (protocol == this.protocol) {
			return;
		}
		this.protocol = protocol;
		switch (protocol) {
			case sftp:
				fs = new SftpAdapter();
				break;
			case ftps:
			// ftps and commons_ftps both mean implicit TLS, ftpes and commons_ftpes explicit TLS;
			// every other value, commons_ftp included, gets the plain FTP adapter.
			case commons_ftps:
				fs = new CommonsFtpsAdapter(true);
				break;
			case ftpes:
			case commons_ftpes:
				fs = new CommonsFtpsAdapter(false);
				break;
			default:
				fs = new CommonsFtpAdapter();
		}
		try {
			// A port of 0 or less leaves the adapter's own default in place, e.g. 990 for an
			// implicit CommonsFtpsAdapter.
			if (port > 0) {
				fs.setPort(port);
			}
			fs.setForceUTF8(forceUTF8);
			fs.setPassiveMode(passiveMode);
		} catch (RemoteFSException ex) {
			// The adapters only store these settings
			throw new IllegalStateException(ex);
		}
		// The monitor is passed on only once one has been set.
		if (monitor != null) {
			fs.setProgressMonitor(monitor);
		}
	}

	public TransferProtocol getProtocol() {
		return protocol;
	}

	@Override
	public void setPort(int port) throws RemoteFSException {
		this.port = port;
		// Setting 0 stores 0 but doesn't reset the adapter: after setPort(2121) then setPort(0),
		// the adapter keeps 2121 until a protocol change makes a fresh adapter with its default
		// port.
		if (port > 0) {
			fs.setPort(port);
		}
	}

	@Override
	public int getPort() throws RemoteFSException {
		return fs.getPort();
	}

	@Override
	public void setForceUTF8(boolean force) throws RemoteFSException {
		forceUTF8 = force;
		fs.setForceUTF8(force);
	}

	@Override
	public boolean isForceUTF8() throws RemoteFSException {
		return fs.isForceUTF8();
	}

	@Override
	public void setPassiveMode(boolean passive) throws RemoteFSException {
		passiveMode = passive;
		fs.setPassiveMode(passive);
	}

	@Override
	public boolean isPassiveMode() throws RemoteFSException {
		return fs.isPassiveMode();
	}

	@Override
	public String getDirectory() throws RemoteFSException, IOException {
		return fs.getDirectory();
	}

	@Override
	public void setDirectory(String directory) throws RemoteFSException, IOException {
		fs.setDirectory(directory);
	}

	@Override
	public void toParentDirectory() throws RemoteFSException, IOException {
		fs.toParentDirectory();
	}

	@Override
	public void createDirectory(String name) throws IOException, RemoteFSException {
		fs.createDirectory(name);
	}

	@Override
	public void removeDirectory(String name) throws IOException, RemoteFSException {
		fs.removeDirectory(name);
	}

	@Override
	public void connect(String server, String user, String password) throws IOException, RemoteFSException {
		// The login is stored before connecting, so reconnect repeats it even when this connect
		// fails.
		this.server = server;
		this.user = user;
		this.password = password;
		fs.connect(server, user, password);
	}

	/**
	 * Connects anew with the server and login of the last connect.
	 */
	public void reconnect() throws IOException, RemoteFSException {
		// Errors while closing the old connection are dropped, so only the new connect can make
		// reconnect fail.
		if (isConnected()) {
			try {
				fs.disconnect();
			} catch (IOException | RemoteFSException ex) {
				// The old connection is given up anyway
			}
		}
		fs.connect(server, user, password);
	}

	@Override
	public void abortConnect() throws RemoteFSException, IOException {
		fs.abortConnect();
	}

	@Override
	public void disconnect() throws IOException, RemoteFSException {
		fs.disconnect();
	}

	@Override
	public boolean isConnected() throws RemoteFSException {
		return fs.isConnected();
	}

	@Override
	public void noop() throws IOException, RemoteFSException {
		fs.noop();
	}

	@Override
	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return fs.getFiles();
	}

	@Override
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		return fs.getFiles(dir);
	}

	@Override
	public void putFile(File file) throws IOException, RemoteFSException {
		fs.putFile(file);
	}

	@Override
	public void putFile(File file, String path) throws IOException, RemoteFSException {
		fs.putFile(file, path);
	}

	@Override
	public void put(InputStream in, String path) throws IOException, RemoteFSException {
		fs.put(in, path);
	}

	@Override
	public void get(String path, OutputStream out) throws IOException, RemoteFSException {
		fs.get(path, out);
	}

	@Override
	public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
		fs.getUnmonitored(path, out);
	}

	@Override
	public void removeFile(String filename) throws IOException, RemoteFSException {
		fs.removeFile(filename);
	}

	@Override
	public void rename(String from, String to) throws IOException, RemoteFSException {
		fs.rename(from, to);
	}

	@Override
	public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
		this.monitor = monitor;
		// Stored so that an adapter made by a later protocol change gets the same monitor.
		fs.setProgressMonitor(monitor);
	}

	@Override
	public boolean exists(String path) throws IOException, RemoteFSException {
		return fs.exists(path);
	}

	@Override
	public boolean existsDirectory(String path) throws IOException, RemoteFSException {
		return fs.existsDirectory(path);
	}
}
