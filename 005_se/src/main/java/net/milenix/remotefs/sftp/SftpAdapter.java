/*
 * Implements the RemoteFS operations over an SFTP channel using JSch. connect opens a session and
 * an sftp channel, and every other operation uses that channel, so connect must succeed first.
 * Uploads go through putWatched, which wraps the source stream to record when it is read while a
 * shared daemon scheduler checks progress every two seconds and breaks the session if it goes
 * quiet. putFile then reconnects with the stored credentials and retries once. A progress monitor,
 * when set, adds transferred bytes into a running total for gets and puts, and MyUserInfo answers
 * JSch's password, host-key and keyboard-interactive questions by dialog or console.
 */
package net.milenix.remotefs.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFSProgressMonitor;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MiniConfig;
import se.dradedex.milenix.Msg;

public class SftpAdapter implements RemoteFS {

    private int port = 22;
    private boolean passiveMode;
    private boolean forceUTF8;
    private Session session = null;
    private ChannelSftp channelSftp = null;
    private SftpProgressMonitor monitor = null;
	/**
	 * Running byte total for the current transfer, reset at the start of each get and put and by
	 * the monitor's init, and added to by the monitor's count.
	 */
	private long bytesTransferred = 0;
	/** Longest time an upload may go without progress once the remote file is open */
	private static final long STALL_TIMEOUT = 60000;
	/** How long we give the server to open an uploaded file */
	private static final long OPEN_TIMEOUT = 10000;
	/**
	 * Set on the first read of the wrapped upload stream, which happens once JSch has the remote
	 * file open; it chooses which timeout the watcher applies, and is volatile because the watcher
	 * thread reads it.
	 */
	private volatile boolean opened;
	/** For watching a stalled upload */
	private static final ScheduledExecutorService stallWatch =
		Executors.newSingleThreadScheduledExecutor(r -> {
			// One static daemon thread serves every adapter's uploads and does not keep the JVM
			// alive at exit.
			Thread t = new Thread(r, "SFTP stall watch");
			t.setDaemon(true);
			return t;
		});
	/**
	 * Time of the latest read on the upload stream, reset when an upload starts so the wait for
	 * the server to open the file is measured from then.
	 */
	private volatile long lastProgress;
	/**
	 * Set by the watcher just before it breaks the session, so putWatched can tell a forced break
	 * from an ordinary failure.
	 */
	private volatile boolean stalled;
	/** Traces uploads to System.err; enabled by -Dmilenix.sftpTrace=true or by debug mode */
	private static final boolean TRACE = Boolean.getBoolean("milenix.sftpTrace") ||
		Config.getConfig().isDebugMode();
	private static final DateTimeFormatter TRACE_TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
	/**
	 * Kept from connect so that putFile can connect again after a stalled upload.
	 */
	private String server;
	private String user;
	private String password;

	/**
	 * Each line carries wall-clock time to the millisecond and the thread name, so the upload
	 * thread and the watcher thread can be told apart.
	 */
	private static void trace(String message) {
		System.err.println("SFTP trace " + LocalTime.now().format(TRACE_TIME)
			+ " " + Thread.currentThread().getName() + ": " + message);
	}

    /**
     * JSch.setLogger is static, so in debug mode the logger covers every JSch session in the
     * process.
     */
    public SftpAdapter() {
        if(Config.getConfig().isDebugMode()) {
            JSch.setLogger(new MyLogger());
        }
    }

	public void setPort(int port) throws RemoteFSException {
		this.port = port;
	}

	public int getPort() throws RemoteFSException {
		return port;
	}

	public void setForceUTF8(boolean force) throws RemoteFSException {
		forceUTF8 = force;
	}

	public boolean isForceUTF8() throws RemoteFSException {
		return forceUTF8;
	}

	public void setPassiveMode(boolean mode) throws RemoteFSException {
		passiveMode = mode;
	}

	public boolean isPassiveMode() throws RemoteFSException {
		return passiveMode;
	}

	public String getDirectory() throws RemoteFSException, IOException {
		try {
			return channelSftp.pwd();
		} catch(SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	public void setDirectory(String directory) throws RemoteFSException, IOException {
		try {
			channelSftp.cd(toUTF8(directory));
		} catch(SftpException e) {
			throw new RemoteFSException("For directory '" + directory + "'", e);
		}
	}

	public void toParentDirectory() throws RemoteFSException, IOException {
		try {
			channelSftp.cd("..");
		} catch(SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	public void createDirectory(String name) throws IOException, RemoteFSException {
		try {
			channelSftp.mkdir(toUTF8(name));
		} catch(SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	public void removeDirectory(String name) throws IOException, RemoteFSException {
		try {
			channelSftp.rmdir(toUTF8(name));
		} catch(SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	/**
	 * Does nothing when already connected; password must not be null because its length is read.
	 */
	public void connect(String server, String user, String password) throws IOException, RemoteFSException {
		if(!isConnected()) {

			this.server = server;
			this.user = user;
			this.password = password;

			// Connect to server
			JSch jsch = new JSch();
			try {
                // JSch.setConfig is static, so the chosen order also holds for later sessions; an
                // empty password puts keyboard-interactive first so the server's own prompts are
                // shown.
                if(password.length() > 0) {
                    //If the user specifies an explicit password we use that directly and don't go for publickey.
					JSch.setConfig ("PreferredAuthentications", "password,keyboard-interactive");
                } else {
					JSch.setConfig("PreferredAuthentications", "keyboard-interactive,password");
                }
				// Host keys the user has accepted are kept, so later connections don't ask again.
				// The file is made first, or JSch would ask whether to make it.
				File knownHosts = new File(MiniConfig.getMiniConfig().configDir, "known_hosts");
				knownHosts.createNewFile();
				jsch.setKnownHosts(knownHosts.getPath());
				session = jsch.getSession(user, server, port);
				// Adds ssh-rsa to the host key types JSch accepts, so servers that only offer that
				// key type can still be reached.
				session.setConfig("server_host_key", JSch.getConfig("server_host_key") + ",ssh-rsa");
				UserInfo ui = new MyUserInfo(password);
				session.setUserInfo(ui);

				// Thirty seconds for the connect and later socket reads.
				session.setTimeout(30000);
				session.connect();
				Channel channel = session.openChannel("sftp");
				channel.connect();
				channelSftp = (ChannelSftp) channel;
				try {
					channelSftp.setFilenameEncoding(forceUTF8 ? "UTF-8" : "ISO-8859-1");
				} catch(SftpException e) {
					/* Keep the default filename encoding */
				}
			} catch(JSchException e) {
				// A partly set up session is closed before rethrowing; an IOException cause is
				// rethrown as is so network errors reach callers as IOException.
				if(session != null) {
					session.disconnect();
				}
				if(e.getCause() instanceof IOException) {
					throw (IOException) e.getCause();
				} else {
					throw new RemoteFSException(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Disconnects without the isConnected check, so it also stops a session that has not finished
	 * connecting.
	 */
	public void abortConnect() {
		if(session != null) {
			session.disconnect();
		}
	}

	public void disconnect() throws IOException, RemoteFSException {
		if(isConnected()) {
			session.disconnect();
		}
	}

	public boolean isConnected() throws RemoteFSException {
		return session != null && session.isConnected();
	}

	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getFiles(".");
	}

	/**
	 * An empty name means the current directory; each listing entry becomes an SftpFile, which
	 * parses the entry's long name in its constructor.
	 */
	public RemoteFile[] getFiles(String dir) throws IOException, RemoteFSException {
		try {
			if(dir.isEmpty()) {
				dir = ".";
			}
			dir = toUTF8(dir);
			Vector ls = channelSftp.ls(dir);
			RemoteFile[] files = new SftpFile[ls.size()];
			for(int i = 0; i < ls.size(); i++) {
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) ls.get(i);
				files[i] = new SftpFile(entry, this);
			}
			return files;
		} catch(SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	public void putFile(File file) throws IOException, RemoteFSException {
		putFile(file, file.getName());
	}

	/**
	 * After a stall the watched session has been disconnected, so isConnected is false and connect
	 * builds a new session; a second StalledException is not caught and reaches the caller.
	 */
	public void putFile(File file, String path) throws IOException, RemoteFSException {
		path = toUTF8(path);
        try (FileInputStream in = new FileInputStream(file)) {
            putWatched(in, path);
        } catch (StalledException ex) {
			// Reconnect, and retry only once
			System.err.println(ex.getMessage() + ". Connecting anew and retrying");
			connect(server, user, password);
			try (FileInputStream in = new FileInputStream(file)) {
				putWatched(in, path);
			}
		}
    }

	/** Thrown by {@link #putWatched} when it gives up for lack of progress */
	private static class StalledException extends IOException {
		StalledException(String path, Throwable cause) {
			super("The server stopped answering while receiving " + path, cause);
		}
	}

	/**
	 * Uploads while watching for lack of progress. When the server stops answering,
	 * the connection is broken and a {@link StalledException} is thrown so that the
	 * caller may retry.
	 */
	private void putWatched(InputStream in, String path) throws IOException, RemoteFSException {
		// These fields are shared with the stream wrapper and the watcher, so they are reset
		// before either starts.
		bytesTransferred = 0;
		stalled = false;
		opened = false;
		lastProgress = System.currentTimeMillis();
		long started = lastProgress;
		// One-element arrays let the anonymous stream and the lambda update values that are
		// captured locals and must stay effectively final.
		long[] firstRead = {0}, lastRead = {0}, bytes = {0};
		if (TRACE) {
			trace(path + ": opening (session " + System.identityHashCode(session) + ")");
		}
		/* The first read happens when jsch has opened the remote file, the last read when it has
		   sent all the data. */
		InputStream watched = new FilterInputStream(in) {
			@Override
			public int read() throws IOException {
				// Progress is stamped before the read blocks, so time spent waiting inside a read
				// is counted from its start.
				lastProgress = System.currentTimeMillis();
				int b = super.read();
				traced(b < 0 ? -1 : 1);
				return b;
			}
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				lastProgress = System.currentTimeMillis();
				int n = super.read(b, off, len);
				traced(n);
				return n;
			}
			// n is the byte count, or -1 at end of stream; opened is set even when tracing is off
			// because the watcher depends on it.
			private void traced(int n) {
				opened = true;
				if (!TRACE) return;
				long now = System.currentTimeMillis();
				if (firstRead[0] == 0) {
					firstRead[0] = now;
					trace(path + ": opened after " + (now - started) + " ms, sending");
				}
				if (n > 0) {
					bytes[0] += n;
				} else if (lastRead[0] == 0) {
					lastRead[0] = now;
					trace(path + ": all " + bytes[0] + " bytes sent in " + (now - firstRead[0])
						+ " ms, awaiting the server's confirmation and close");
				}
			}
		};
		/* Break the session this upload goes over, even if this.session is replaced meanwhile */
		Session watchedSession = session;
		// Runs two seconds after starting and every two seconds after. The trace condition logs
		// about once every ten seconds: a quiet time of 10500 ms gives a remainder of 500 and
		// logs, 12500 gives 2500 and does not, 20400 logs again.
		ScheduledFuture<?> watch = stallWatch.scheduleWithFixedDelay(() -> {
			long quiet = System.currentTimeMillis() - lastProgress;
			if (TRACE && quiet > OPEN_TIMEOUT && quiet % OPEN_TIMEOUT < 2000) {
				trace(path + ": no progress for " + quiet / 1000 + " s, waiting for the server to "
					+ (firstRead[0] == 0 ? "open the file"
						: lastRead[0] == 0 ? "take more data (confirm earlier writes)"
							: "confirm the last writes and close the file"));
			}
			// Before the first read the limit is 10 s, afterwards 60 s, which also covers the wait
			// for the server's confirmations after all data is sent; disconnecting makes the
			// blocked put fail with an SftpException, handled below.
			if (quiet > (opened ? STALL_TIMEOUT : OPEN_TIMEOUT)) {
				stalled = true;
				watchedSession.disconnect();
			}
		}, 2, 2, TimeUnit.SECONDS);
		try {
			if(monitor != null) {
				channelSftp.put(watched, path, monitor, ChannelSftp.OVERWRITE);
			} else {
				channelSftp.put(watched, path, ChannelSftp.OVERWRITE);
			}
			if (TRACE) {
				long now = System.currentTimeMillis();
				trace(path + ": done in " + (now - started) + " ms" + (lastRead[0] > 0 ? " ("
					+ (now - lastRead[0]) + " ms after the last data)" : ""));
			}
		} catch(SftpException e) {
			if (TRACE) {
				trace(path + ": failed after " + (System.currentTimeMillis() - started) + " ms"
					+ (stalled ? ", stalled" : "") + ": " + e);
			}
			// A forced break becomes a StalledException, an IOException subclass, which putFile
			// catches to retry.
			if (stalled) {
				throw new StalledException(path, e);
			}
			if(e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			} else {
				throw new RemoteFSException(e);
			}
		} finally {
			// Stops further checks without interrupting a check already running.
			watch.cancel(false);
		}
    }

	/**
	 * The stream is watched but not retried on a stall, since it cannot be read again.
	 */
	public void put(InputStream in, String path) throws IOException, RemoteFSException {
        path = toUTF8(path);
		putWatched(in, path);
	}

	@Override
	public void getUnmonitored(String path, OutputStream out) throws IOException, RemoteFSException {
		bytesTransferred = 0;
		path = toUTF8(path);
		try {
			channelSftp.get(path, out);
		} catch(SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	public void get(String path, OutputStream out) throws IOException, RemoteFSException {
		bytesTransferred = 0;
		path = toUTF8(path);
		try {
			if(monitor != null) {
				channelSftp.get(path, out, monitor);
			} else {
				channelSftp.get(path, out);
			}
		} catch(SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	public void removeFile(String filename) throws IOException, RemoteFSException {
		try {
			channelSftp.rm(toUTF8(filename));
		} catch(SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	/**
	 * Adapts the RemoteFS monitor to JSch; count receives increments, so they are summed before
	 * being passed on as a running total, and returning true lets the transfer go on.
	 */
	public void setProgressMonitor(final RemoteFSProgressMonitor monitor) {
		this.monitor = new SftpProgressMonitor() {
			public void init(int op, String src, String dest, long max) {
				bytesTransferred = 0;
			}
			public boolean count(long count) {
				bytesTransferred += count;
				monitor.bytesTransferred(bytesTransferred);
				return true;
			}
			public void end() {
			}
		};
	}

	public void rename(String from, String to) throws RemoteFSException, IOException {
		try {
			channelSftp.rename(toUTF8(from), toUTF8(to));
		} catch(SftpException e) {
			throw new RemoteFSException(e);
		}
	}

	@Override
	public void noop() throws IOException, RemoteFSException {
	}

	public static class MyUserInfo implements UserInfo, UIKeyboardInteractive {

        private String passwd;

        public MyUserInfo(String password) {
            this.passwd = password;
        }

        // UserInfo
        public String getPassword() {
            // With no stored password a dialog asks for one; a cancelled dialog leaves the empty
            // string in place and returns it.
            if(passwd.length() == 0) {
                String password = showPasswordInputDialog(null, Msg.get("publish.enterPasswordInfo"), Msg.get("publish.connect"), null);
                if(password != null) {
                    passwd = password;
                }
            }
            return passwd;
        }

        /**
         * JSch asks this, among other things, whether to accept an unknown or changed host key;
         * accepted keys are saved to the known_hosts file set in connect.
         */
        public boolean promptYesNo(String str) {
            if(GraphicsEnvironment.isHeadless()) {
                // Without a screen the question goes to the console; with no console it is "no"
                Console console = System.console();
                return console != null && "yes".equalsIgnoreCase(String.valueOf(console.readLine("%s (yes/no) ", str)).trim());
            }
            return JOptionPane.showConfirmDialog(null, str, Msg.get("publish.connect"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
        }

        public String getPassphrase() {
            return null;
        }

        /**
         * Returning true lets JSch go on to ask getPassphrase or getPassword for the value.
         */
        public boolean promptPassphrase(String message) {
            return true;
        }

        public boolean promptPassword(String message) {
            return true;
        }

        public void showMessage(String message) {
            if(GraphicsEnvironment.isHeadless()) {
                System.err.println(message);
                return;
            }
            JOptionPane.showMessageDialog(null, message);
        }

        /**
         * One constraints object is changed and reused for every component added; GridBagLayout
         * copies the constraints on each add, so later changes do not affect components already
         * placed.
         */
        final GridBagConstraints gbc =
            new GridBagConstraints(0, 0, 1, 1, 1, 1,
            GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);
        private Container panel;

        public String[] promptKeyboardInteractive(String destination,
                                String name,
                                String instruction,
                String[] prompt,
                boolean[] echo) {
            // A single prompt is taken to be the password and answered with the stored one,
            // without a dialog.
            if(prompt.length == 1 && passwd.length() != 0) {
                return new String[] {passwd};
            }
            panel = new JPanel();
            panel.setLayout(new GridBagLayout());

            gbc.weightx = 1.0;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.gridx = 0;
            panel.add(new JLabel(instruction), gbc);
            gbc.gridy++;

            gbc.gridwidth = GridBagConstraints.RELATIVE;

            // Prompts whose echo flag is false get a password field so the answer is masked.
            JTextField[] texts=new JTextField[prompt.length];
            for(int i = 0; i < prompt.length; i++) {
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridx=0;
                gbc.weightx=1;
                panel.add(new JLabel(prompt[i]), gbc);

                gbc.gridx=1;
                gbc.fill=GridBagConstraints.HORIZONTAL;
                gbc.weighty=1;
                if(echo[i]){
                    texts[i]=new JTextField(20);
                }
                else{
                    texts[i]=new JPasswordField(20);
                }
                panel.add(texts[i], gbc);
                gbc.gridy++;
            }

            if(JOptionPane.showConfirmDialog(null, panel,
                        destination+": "+name,
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
                    ==JOptionPane.OK_OPTION) {
                String[] response=new String[prompt.length];
                for(int i = 0; i < prompt.length; i++){
                    response[i] = texts[i].getText();
                }
                return response;
            } else {
                // A null answer tells JSch the user cancelled.
                return null;  // cancel
            }
        }
    }

	/**
	 * The dialog from createDialog is modal, so setVisible blocks until it closes; the focus
	 * listener puts the caret in the password field each time the dialog gains focus, and null is
	 * returned on cancel or when the window is closed.
	 */
	static String showPasswordInputDialog(Component parent, String message, String title, String initialValue) {

        final JPasswordField jpf = new JPasswordField();

        if (initialValue != null) {
            jpf.setText(initialValue);
        }
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new RiverLayout());
        messagePanel.add(new JLabel(message));
        messagePanel.add("br hfill", jpf);
        final JOptionPane pane = new JOptionPane(messagePanel, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION, null, null, null);
        final JDialog dialog = pane.createDialog(parent, title);
        dialog.addWindowFocusListener(new WindowAdapter() {
            public void windowGainedFocus(WindowEvent e) {
                jpf.requestFocusInWindow();
            }
        });
        dialog.setVisible(true);
        Object val = pane.getValue();
        if (val instanceof Integer &&
            ((Integer) val).intValue() == JOptionPane.OK_OPTION) {
            return new String(jpf.getPassword());
        }
        return null;
    }

	String toUTF8(String s) {
		return s;
	}

	String fromUTF8(String s) {
		return s;
	}

	@Override
	public boolean exists(String path) throws IOException, RemoteFSException {
		try {
			return channelSftp.stat(toUTF8(path)) != null;
		} catch (SftpException ex) {
			return false;
		}
	}

	@Override
	public boolean existsDirectory(String path) throws IOException, RemoteFSException {
		return exists(path);
	}

    /**
     * Reports every level and writes each message to System.err after its level prefix, looked up
     * by level number.
     */
    public static class MyLogger implements Logger {

        static HashMap prefixes = new HashMap();

        static {
            prefixes.put(new Integer(DEBUG), "DEBUG: ");
            prefixes.put(new Integer(INFO), "INFO: ");
            prefixes.put(new Integer(WARN), "WARN: ");
            prefixes.put(new Integer(ERROR), "ERROR: ");
            prefixes.put(new Integer(FATAL), "FATAL: ");
        }

        public boolean isEnabled(int level) {
            return true;
        }

        public void log(int level, String message) {
            System.err.print(prefixes.get(new Integer(level)));
            System.err.println(message);
        }
    }

}
