/*
 * Implements the RemoteFS operations on one Apache Commons Net FTPClient and turns the client's
 * boolean or reply-code results into RemoteFSException throws. The port and passive settings are
 * only stored in fields and take effect when connect opens the session, while setForceUTF8 changes
 * the client's control encoding at once. Directory listings become FtpFile objects. Most transfers
 * wrap the caller's streams in counting filters that send a running byte total to the optional
 * progress monitor. Every operation shares the one client, including its connection and current
 * working directory.
 */
package net.milenix.remotefs.commons.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import net.milenix.remotefs.FtpFile;
import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import net.milenix.remotefs.RemoteFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * RemoteFS adapter for Apache Commons FTP
 *
 */
public class CommonsFtpAdapter implements RemoteFS {
    /**
     * The single client used by every method; its open connection and remote working directory are
     * the adapter's only session state.
     */
    private final FTPClient client;
    /**
     * Read only by connect, so a change after connecting does not affect the session that is
     * already open.
     */
    protected int port = FTP.DEFAULT_PORT;
    protected boolean forceUTF8;
    /**
     * Read only by connect, where it selects the local passive or active data mode.
     */
    protected boolean passive;
    /**
     * May be null, in which case reportProgress does nothing.
     */
    protected RemoteFSProgressMonitor monitor;

    public CommonsFtpAdapter() {
        this(new FTPClient());
    }

    /**
     * Takes a client created elsewhere, which then serves every operation instead of a new
     * FTPClient.
     */
    protected CommonsFtpAdapter(FTPClient client) {
        this.client = client;
    }

    protected FTPClient getClient() {
        return client;
    }

    @Override
    public void setPort(int port) throws RemoteFSException {
        this.port = port;
    }

    @Override
    public int getPort() throws RemoteFSException {
        return port;
    }

    @Override
    public void setForceUTF8(boolean force) throws RemoteFSException {
        forceUTF8 = force;
        // Forcing fixes the control channel to UTF-8. Otherwise the library default encoding is
        // restored and autodetection is enabled, so the client can switch to UTF-8 when the server
        // advertises it.
        if (forceUTF8) {
            client.setControlEncoding("UTF-8");
        } else {
            client.setControlEncoding(FTP.DEFAULT_CONTROL_ENCODING);
            client.setAutodetectUTF8(true);
        }
    }

    @Override
    public boolean isForceUTF8() throws RemoteFSException {
        return forceUTF8;
    }

    @Override
    public void setPassiveMode(boolean passive) throws RemoteFSException {
        this.passive = passive;
    }

    @Override
    public boolean isPassiveMode() throws RemoteFSException {
        return passive;
    }

    @Override
    public String getDirectory() throws RemoteFSException, IOException {
        return client.printWorkingDirectory();
    }

    @Override
    public void setDirectory(String directory) throws RemoteFSException, IOException {
        // The client reports a failed CWD as false rather than throwing, so the adapter raises the
        // exception itself.
        final boolean success = client.changeWorkingDirectory(directory);
        if (!success) {
            throw new RemoteFSException("Couldn't change to directory " + directory);
        }
    }

    @Override
    public void toParentDirectory() throws RemoteFSException, IOException {
        final boolean success = client.changeToParentDirectory();
        if (!success) {
            throw new RemoteFSException("Couldn't change to parent directory ");
        }
    }

    @Override
    public void createDirectory(String name) throws IOException, RemoteFSException {
        final boolean success = client.makeDirectory(name);
        if (!success) {
            throw new RemoteFSException("Couldn't create directory " + name);
        }
    }

    @Override
    public void removeDirectory(String name) throws IOException, RemoteFSException {
        final boolean success = client.removeDirectory(name);
        if (!success) {
            throw new RemoteFSException("Couldn't remove directory " + name);
        }
    }

    @Override
    public void connect(String server, String user, String password) throws IOException, RemoteFSException {
        // Timeouts are in milliseconds (10 s connect, 15 s default socket) plus a 30 s data
        // timeout. They are set before connect so they apply to the sockets it opens.
        client.setConnectTimeout(10000);
        client.setDefaultTimeout(15000);
        client.setDataTimeout(Duration.ofSeconds(30));
        client.connect(server, port);
        boolean result = client.login(user, password);
        if (!result) {
            // The server's rejection text is captured before disconnecting, so the exception can
            // carry it.
            String reply = client.getReplyString();
            try {
                // A failure while closing the socket is swallowed so that the login failure is the
                // error the caller sees.
                client.disconnect();
            } catch (IOException ignored) {
                // The login failure is reported below
            }
            throw new RemoteFSException("Login failed: " + reply);
        }
        // The data-connection mode is a local client setting, applied only after a successful
        // login. A later setPassiveMode call needs a reconnect to take effect.
        if (passive) {
            client.enterLocalPassiveMode();
        } else {
            client.enterLocalActiveMode();
        }
        // Binary type transfers files byte for byte, with no line-ending conversion. It is set
        // once per session, after login.
        client.setFileType(FTP.BINARY_FILE_TYPE);
    }

    @Override
    public void abortConnect() throws RemoteFSException, IOException {
        // Unlike disconnect, this closes the socket without sending LOGOUT and without first
        // checking isConnected.
        client.disconnect();
    }

    @Override
    public void disconnect() throws IOException, RemoteFSException {
        if (client.isConnected()) {
            try {
                // A 2 s socket timeout keeps logout from blocking on an unresponsive server. The
                // finally block closes the socket whether or not logout succeeds.
                client.setSoTimeout(2000);
                client.logout();
            } catch (IOException ignored) {
                // If logout fails we can do nothing
            } finally {
                client.disconnect();
            }
        }
    }

    @Override
    public boolean isConnected() throws RemoteFSException {
        return client.isConnected();
    }

    @Override
    public RemoteFile[] getFiles() throws IOException, RemoteFSException {
        return toRemoteFiles(client.listFiles());
    }

    @Override
    public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
        return toRemoteFiles(client.listFiles(dir));
    }

    /**
     * Null entries are dropped, and an entry with no timestamp gets new Date(0), the epoch, so
     * each FtpFile still has a date.
     */
    private static RemoteFile[] toRemoteFiles(final org.apache.commons.net.ftp.FTPFile[] files) {
        return Arrays.stream(files)
                .filter(f -> f != null)
                .map(f -> new FtpFile(
                        f.getName(), f.getSize(),
                        f.getTimestamp() != null ? f.getTimestamp().getTime() : new Date(0),
                        f.isDirectory(), f.isSymbolicLink()))
                .toArray(RemoteFile[]::new);
    }

    @Override
    public void noop() throws IOException, RemoteFSException {
        client.noop();
    }

    @Override
    public void putFile(File file) throws IOException, RemoteFSException {
        // Only the local file's name is used, so the upload lands in the current remote directory.
        // Try-with-resources closes the local file even when the store fails.
        try (InputStream input = new CountingInputStream(new FileInputStream(file))) {
            boolean success = client.storeFile(file.getName(), input);
            if (!success) {
                throw new RemoteFSException("Couldn't put " + file + ": " + client.getReplyString());
            }
        }
    }

    @Override
    public void putFile(File file, String path) throws IOException, RemoteFSException {
        try (InputStream input = new CountingInputStream(new FileInputStream(file))) {
            boolean success = client.storeFile(path, input);
            if (!success) {
                throw new RemoteFSException("Couldn't put " + path + ": " + client.getReplyString());
            }
        }
    }

    @Override
    public void put(InputStream in, String path) throws IOException, RemoteFSException {
        // The caller's stream is wrapped for progress counting but never closed here; closing it
        // stays with the caller.
        final boolean success = client.storeFile(path, new CountingInputStream(in));
        if (!success) {
            throw new RemoteFSException("Couldn't put " + path);
        }
    }

    @Override
    public void get(String path, OutputStream out) throws IOException, RemoteFSException {
        // Bytes the client writes into out pass through the counter, so the monitor sees download
        // progress.
        final boolean success = client.retrieveFile(path, new CountingOutputStream(out));
        if (!success) {
            throw new RemoteFSException("Couldn't get " + path);
        }
    }

    @Override
    public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
        // The stream is passed through unwrapped, so no progress is reported for this download.
        final boolean success = client.retrieveFile(path, out);
        if (!success) {
            throw new RemoteFSException("Couldn't get " + path);
        }
    }

    @Override
    public void removeFile(String filename) throws IOException, RemoteFSException {
        final boolean success = client.deleteFile(filename);
        if (!success) {
            throw new RemoteFSException("No such file: " + filename);
        }
    }

    @Override
    public void rename(String from, String to) throws IOException, RemoteFSException {
        final boolean success = client.rename(from, to);
        if (!success) {
            throw new RemoteFSException("Error renaming " + from + " to " + to);
        }
    }

    @Override
    public void setProgressMonitor(RemoteFSProgressMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public boolean exists(String path) throws IOException, RemoteFSException {
        // The SIZE result itself is ignored. Only the reply code matters: a positive 2xx
        // completion counts as the path existing.
        client.size(path);
        return FTPReply.isPositiveCompletion(client.getReplyCode());
    }

    @Override
    public boolean existsDirectory(String path) throws IOException, RemoteFSException {
        // Existence is probed by changing into the path. On success the original directory is
        // restored; on failure the working directory never changed, so in both cases the caller's
        // directory is kept.
        String initDir = client.printWorkingDirectory();
        boolean res = client.changeWorkingDirectory(path);
        if (res) {
            client.changeWorkingDirectory(initDir);
        }
        return res;
    }

    /**
     * The monitor gets the cumulative total, not the size of each chunk. For example, reads of
     * 4096 and then 1000 bytes report 4096 and then 5096.
     */
    private void reportProgress(long bytesTransferred) {
        if (monitor != null) {
            monitor.bytesTransferred(bytesTransferred);
        }
    }

    /**
     * A non-static inner class, so its reads can call the enclosing adapter's reportProgress and
     * reach its current monitor.
     */
    private class CountingInputStream extends FilterInputStream {
        private long bytesTransferred;

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            // A return of -1 marks end of stream and is neither counted nor reported.
            if (read != -1) {
                bytesTransferred += read;
                reportProgress(bytesTransferred);
            }
            return read;
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads are counted one at a time, so any mix of read calls still yields
            // an exact total.
            int res = super.read();
            if (res != -1) {
                bytesTransferred++;
                reportProgress(bytesTransferred);
            }
            return res;
        }
    }

    private class CountingOutputStream extends FilterOutputStream {
        private long bytesTransferred;

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writing straight to out avoids FilterOutputStream's array write, which loops through
            // write(int). That overridden method would count every byte a second time.
            out.write(b, off, len);
            bytesTransferred += len;
            reportProgress(bytesTransferred);
        }

        @Override
        public void write(int b) throws IOException {
            // The inherited write(int) forwards the byte to the wrapped stream, and the count is
            // updated only after the write succeeds.
            super.write(b);
            bytesTransferred++;
            reportProgress(bytesTransferred);
        }
    }
}
