/*
 * A non-modal dialog switches between two panels with a CardLayout. AccountsStep edits the stored
 * accounts and connects to one in a SwingWorker. If the connection succeeds, ServerStep takes over
 * the open UploadBean and shows the server's folders. ServerStep is the host of a RemoteFSTable,
 * which calls back into it to open and reload folders and to submit uploads, downloads and deletes
 * as TransferTasks through RemoteTransfers. Hiding the window closes the session and returns to
 * the accounts card; showing it selects the account the engine names.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.milenix.remotefs.RemoteFSDelegate;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;
import net.milenix.tasks.BackgroundTask;

import net.miginfocom.swing.MigLayout;

import se.dradedex.component.JSmartDialog;
import se.dradedex.milenix.webroot.WebRootDiscovery;
import se.dradedex.milenix.webroot.WebRootFinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

/**
 * The publish window. First the accounts to publish to; once connected to the server of one,
 * its folders, where the album is uploaded and files are moved to and from the server.
 */
public class JPublishWizard extends JSmartDialog {

	/**
	 * Switches the content pane between the "accounts" and "server" cards; close() returns to the
	 * accounts card and open() moves to the server card.
	 */
	private final CardLayout cards = new CardLayout();
	final AccountsStep accountsStep = new AccountsStep();
	final ServerStep serverStep = new ServerStep();

	private final Action closeAction = new AbstractAction(Msg.get("close")) {
		@Override
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	};

	public JPublishWizard(Window owner) {
		super(owner, Msg.get("publish.title"), false);
		getContentPane().setLayout(cards);
		getContentPane().add(accountsStep, "accounts");
		getContentPane().add(serverStep, "server");
		registerActions(closeAction);
		// A connection left idle while the window is away would be dropped by the server
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				serverStep.close();
			}

			@Override
			public void componentShown(ComponentEvent e) {
				// Each time the window is shown, the list moves to the account the engine names,
				// or to the first account if none matches and nothing is selected.
				accountsStep.selectAccount(engine().getAccountProfileName());
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * The engine is looked up on every call, so the wizard follows whichever engine the context
	 * holds at that moment.
	 */
	private static AlbumBean engine() {
		return MileNixContext.getInstance().getEngine();
	}

	/**
	 * Returns 22 for SFTP, 990 for both FTPS kinds and 21 for everything else, including
	 * commons_ftpes. apply() uses it to tell whether a port was left at its default.
	 */
	private static int defaultPort(TransferProtocol protocol) {
		switch (protocol) {
			case sftp:
				return 22;
			case ftps:
			case commons_ftps:
				return 990;
			default:
				return 21;
		}
	}

	/**
	 * The accounts, the settings of the chosen one and the way to its server.
	 */
	final class AccountsStep extends JPanel {
		final Icon serverIcon = Icons.get("server", 24);
		final Icon serverConnectionIcon = Icons.get("server-connection", 48);
		private final AccountManager manager = AccountManager.getInstance();
		private final JList<AccountProfile> list = new JList<>(manager.getAccounts());
		private final JTextField name = new JTextField(24);
		/**
		 * Only these four protocols can be picked. The renderer shows each without the commons_
		 * prefix and in upper case, so commons_ftpes appears as FTPES.
		 */
		private final JComboBox<TransferProtocol> protocol = new JComboBox<>(new TransferProtocol[] {
				TransferProtocol.commons_ftp, TransferProtocol.commons_ftps, TransferProtocol.commons_ftpes, TransferProtocol.sftp });
		private final JTextField server = new JTextField(24);
		private final JTextField user = new JTextField(24);
		private final JPasswordField password = new JPasswordField(24);
		private final JTextField webRootURL = new JTextField(24);
		private final JLabel status = new JLabel(" ");
		/** The account the fields show */
		private AccountProfile shown;

		final Action connectAction = new AbstractAction(Msg.get("publish.connect")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				connect();
			}
		};

		private final Action addAction = new AbstractAction(Msg.get("publish.addAccount") + "...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					new JAddAccountDialog(JPublishWizard.this, true, false).setVisible(true);
				} catch (Exception ex) {
					Debug.showErrorDialog(JPublishWizard.this, ex);
				}
			}
		};

		private final Action removeAction = new AbstractAction(Msg.get("publish.removeAccount")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				AccountProfile account = list.getSelectedValue();
				if (account != null) {
					// shown is cleared first, so that apply(), run by any selection change the
					// removal causes, does not write the fields into the removed account.
					shown = null;
					manager.removeAccount(account);
				}
			}
		};

		private final Action advancedAction = new AbstractAction(Msg.get("ui.advancedPanel") + "...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The typed fields are applied first, so the advanced dialog starts from the
				// current values; with no account shown it does nothing.
				AccountProfile account = apply();
				if (account == null) {
					return;
				}
				JAdvancedAccountSettingsDialog dialog = new JAdvancedAccountSettingsDialog(JPublishWizard.this, true);
				dialog.ftpPort.setText(String.valueOf(account.getFtpPort()));
				dialog.passiveMode.setSelected(account.isPassiveMode());
				dialog.ftpForceUTF8.setSelected(account.isFtpForceUTF8());
				dialog.showServerRootDirectory.setSelected(account.isShowServerRootDirectory());
				// The values are read back once setVisible returns, then saved.
				dialog.setVisible(true);
				try {
					// The remaining settings below are still taken even when the port text, such
					// as "abc", fails to parse.
					account.setFtpPort(Integer.parseInt(dialog.ftpPort.getText().trim()));
				} catch (NumberFormatException ex) {
					// The port stays as it was
				}
				account.setPassiveMode(dialog.passiveMode.isSelected());
				account.setFtpForceUTF8(dialog.ftpForceUTF8.isSelected());
				account.setShowServerRootDirectory(dialog.showServerRootDirectory.isSelected());
				save();
			}
		};

		AccountsStep() {
			// The account list fills the first column across seven rows. Beside it are the six
			// label and field pairs and the status row, which takes the extra height, and the
			// buttons go in the last row.
			super(new MigLayout("fill, insets dialog", "[200!][right][grow,fill]", "[][][][][][][grow][]"));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Once a selection settles, the fields are written into the previous account before
			// the new one is shown, because shown still refers to the previous account at that
			// point.
			list.addListSelectionListener(e -> {
				if (!e.getValueIsAdjusting()) {
					apply();
					show(list.getSelectedValue());
				}
			});
			protocol.setRenderer(new DefaultListCellRenderer() {
				@Override
				public java.awt.Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
					String text = value == null ? "" : ((TransferProtocol) value).name().replace("commons_", "").toUpperCase();
					return super.getListCellRendererComponent(l, text, index, selected, focus);
				}
			});
			add(new JScrollPane(list), "spany 7, grow");
			add(new JLabel(Msg.get("publish.accountName")));
			add(name, "wrap");
			add(new JLabel(Msg.get("publish.protocol")));
			add(protocol, "growx 0, wrap");
			add(new JLabel(Msg.get("publish.server")));
			add(server, "wrap");
			add(new JLabel(Msg.get("ui.userName")));
			add(user, "wrap");
			add(new JLabel(Msg.get("ui.password")));
			add(password, "wrap");
			add(new JLabel(Msg.get("publish.webRootURL")));
			add(webRootURL, "wrap");
			add(status, "skip, span, top, wrap");
			add(new JButton(addAction), "split 2, sg");
			add(new JButton(removeAction), "sg");
			add(new JButton(advancedAction), "skip, split 2, right, growx 0");
			add(new JButton(connectAction), "growx 0");
			// The panel starts with fields and actions disabled until an account is selected.
			show(null);
		}

		/**
		 * Selects the account with this name, or the first account only when nothing is selected
		 * yet, so a choice already made is kept.
		 */
		void selectAccount(String accountName) {
			AccountProfile account = manager.findAccountByName(accountName);
			if (account != null) {
				list.setSelectedValue(account, true);
			} else if (list.isSelectionEmpty() && manager.hasAccounts()) {
				list.setSelectedIndex(0);
			}
		}

		void addAccount(AccountProfile account) {
			manager.addAccount(account);
			list.setSelectedValue(account, true);
		}

		private void show(AccountProfile account) {
			shown = account;
			// Without an account the fields are disabled but keep their last text.
			for (java.awt.Component c : new java.awt.Component[] { name, protocol, server, user, password, webRootURL }) {
				c.setEnabled(account != null);
			}
			removeAction.setEnabled(account != null);
			advancedAction.setEnabled(account != null);
			connectAction.setEnabled(account != null);
			if (account != null) {
				name.setText(account.getName());
				protocol.setSelectedItem(account.getTransferProtocol());
				server.setText(account.getFtpServer());
				user.setText(account.getFtpUser());
				password.setText(account.getFtpPassword());
				webRootURL.setText(account.hasWebRootURL() ? account.getWebRootURL() : "");
			}
		}

		/**
		 * Puts the fields into the account they show and saves the accounts.
		 *
		 * @return that account, or null
		 */
		private AccountProfile apply() {
			AccountProfile account = shown;
			if (account == null) {
				return null;
			}
			String oldName = account.getName();
			account.setName(name.getText().trim());
			TransferProtocol p = (TransferProtocol) protocol.getSelectedItem();
			// The port follows a protocol change only when it was still the old protocol's
			// default. Switching from sftp on 22 to commons_ftp gives 21, while a custom 2222 is
			// kept.
			if (p != account.getTransferProtocol() && account.getFtpPort() == defaultPort(account.getTransferProtocol())) {
				account.setFtpPort(defaultPort(p));
			}
			account.setProtocol(p);
			account.setTransferProtocol(p);
			account.setFtpServer(server.getText().trim());
			account.setFtpUser(user.getText().trim());
			account.setFtpPassword(new String(password.getPassword()));
			account.setWebRootURL(webRootURL.getText());
			// If the engine referred to this account by its old name, the engine gets the new name
			// too, so a renamed account stays linked to the project.
			if (oldName.equals(engine().getAccountProfileName())) {
				engine().setAccountProfileName(account.getName());
			}
			save();
			list.repaint();
			return account;
		}

		/**
		 * Save errors are shown, not thrown, so callers carry on after a failed save.
		 */
		private void save() {
			try {
				manager.saveAccounts();
			} catch (Exception ex) {
				Debug.showErrorDialog(JPublishWizard.this, ex);
			}
		}

		/**
		 * Connects to the server of the chosen account in the background, then shows its
		 * folders.
		 */
		private void connect() {
			// The typed fields are applied first, so the connection uses what is on screen.
			AccountProfile account = apply();
			if (account == null) {
				return;
			}
			// Connect stays disabled while a connection is under way, and done() enables it again
			// in every outcome.
			connectAction.setEnabled(false);
			status.setIcon(serverIcon);
			status.setText(Msg.get("ui.connectingToServer") + " " + account.getFtpServer() + "...");
			UploadBean bean = new UploadBean();
			bean.setAccountProperties(account);
			bean.setEngine(engine());
			// Connecting and listing the first folder run off the event thread; done() runs back
			// on it.
			new SwingWorker<RemoteFSNode, Void>() {
				@Override
				protected RemoteFSNode doInBackground() throws Exception {
					bean.connect();
					RemoteFSNode root = new RemoteFSNode(bean.getRemoteFS(),
							account.isShowServerRootDirectory() ? "/" : bean.getBaseDirectory());
					root.load();
					return root;
				}

				@Override
				protected void done() {
					connectAction.setEnabled(true);
					status.setIcon(null);
					status.setText(" ");
					try {
						serverStep.open(bean, get());
					} catch (ExecutionException ex) {
						bean.close();
						Debug.showErrorDialog(JPublishWizard.this, ex.getCause());
					} catch (InterruptedException ex) {
						// An interrupted wait also closes the session, without showing an error.
						bean.close();
					}
				}
			}.execute();
		}
	}

	/**
	 * The folders of the connected server: a tree, the table of the folder shown, where the
	 * album goes, and the transfers under way.
	 */
	final class ServerStep extends JPanel implements RemoteFSTable.Host {
		private UploadBean session;
		private AccountProfile account;
		private final DefaultTreeModel treeModel = new DefaultTreeModel(null);
		private final JTree tree = new JTree(treeModel);
		private final RemoteFSTable table = new RemoteFSTable(this);
		private final JLabel heading = new JLabel();
		final JTextField albumFolder = new JTextField(30);
		/**
		 * Written only on the event thread but read through isPasswordProtected. It is empty until
		 * the background read in open() finishes, so no folder is marked before then.
		 */
		private volatile Set<String> protectedPaths = Collections.emptySet();

		private final Action newFolderAction = new AbstractAction(Msg.get("publish.newDirectory"), Icons.get("new-folder", 16)) {
			@Override
			public void actionPerformed(ActionEvent e) {
				RemoteFSNode folder = table.getFolder();
				if (folder == null) {
					return;
				}
				String base = Msg.get("publish.newDirectory");
				String newName = base;
				// Takes the first name not among the folder's loaded entries: the base name, then
				// the base name with 2, then with 3, and so on.
				for (int i = 2; contains(folder, newName); i++) {
					newName = base + " " + i;
				}
				try {
					session.getRemoteFS().createDirectory(IO.combinePaths(folder.remotePath(), newName));
				} catch (RemoteFSException | IOException ex) {
					Debug.showErrorDialog(JPublishWizard.this, ex);
					return;
				}
				// The folder is reloaded so the new entry exists before it is selected by name.
				folderChanged(folder);
				table.select(newName);
			}
		};

		private final Action disconnectAction = new AbstractAction(Msg.get("publish.disconnect")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		};

		/** Makes the album go into the folder shown, in a folder of its own name */
		private final Action hereAction = new AbstractAction(Msg.get("publish.uploadHere")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				AlbumProject ap = engine().getCurrentProject();
				// If the folder shown is outside the web root, or no project is open, the action
				// only beeps.
				String folder = table.getFolder() == null ? null : relativeToWebRoot(table.getFolder().remotePath());
				if (ap == null || folder == null) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				// The album goes into a subfolder named after the project. In the web root itself
				// that is just the name, such as "Trip"; inside "photos" it is "photos/Trip".
				albumFolder.setText(folder.isEmpty() ? ap.getName() : folder + "/" + ap.getName());
			}
		};

		private final Action uploadAction = new AbstractAction(Msg.get("ui.upload")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				AlbumBean engine = engine();
				AlbumProject ap = engine.getCurrentProject();
				if (ap == null) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				// The album folder and account name are stored in the engine, and the engine is
				// given to the session, before the upload path is built from them.
				engine.setRemoteDirectory(albumFolder.getText());
				engine.setAccountProfileName(account.getName());
				session.setEngine(engine);
				// The session's web root joined with the album folder becomes the single path of
				// the task.
				String path = IO.combinePaths(session.getWebRootDirectory(), engine.getRemoteDirectory());
				// The folder shown when the upload starts is captured, so that folder is reloaded
				// when the upload ends, even if another folder is shown by then.
				RemoteFSNode shown = table.getFolder();
				submit(TransferTask.Kind.UPLOAD, Msg.get("ui.uploadingAlbumStarted", ap.getName(), session.getPrintableAlbumURL()),
						List.of(path), bean -> bean.uploadAlbum(engine, false), () -> folderChanged(shown));
			}
		};

		ServerStep() {
			super(new BorderLayout(0, 6));
			tree.getSelectionModel().addTreeSelectionListener(e -> {
				Object node = tree.getLastSelectedPathComponent();
				// Skips the folder the table already shows, so the tree selection made by
				// openFolder does not reload the table a second time.
				if (node instanceof RemoteFSNode && node != table.getFolder()) {
					table.showFolder((RemoteFSNode) node);
				}
			});
			JPanel top = new JPanel(new MigLayout("insets dialog, fillx", "[grow][][]"));
			top.add(heading, "growx");
			top.add(new JButton(newFolderAction));
			top.add(new JButton(disconnectAction));
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), table);
			split.setDividerLocation(220);
			JPanel bottom = new JPanel(new MigLayout("insets dialog, fillx", "[][grow,fill][][]"));
			// The folder shown, typed or set by Upload Here, is where the project's album goes
			albumFolder.getDocument().addUndoableEditListener(e -> engine().setRemoteDirectory(albumFolder.getText()));
			bottom.add(new JLabel(Msg.get("publish.albumFolder")));
			bottom.add(albumFolder);
			bottom.add(new JButton(hereAction));
			bottom.add(new JButton(uploadAction), "wrap");
			bottom.add(new JTransfersStrip(), "span, growx");
			add(top, BorderLayout.NORTH);
			add(split, BorderLayout.CENTER);
			add(bottom, BorderLayout.SOUTH);
		}

		/**
		 * Shows the server of a connected session, whose root folder has been listed.
		 */
		void open(UploadBean bean, RemoteFSNode root) {
			// An earlier session is closed first, so only one connection is held. close() also
			// shows the accounts card, which the switch to the server card below undoes.
			close();
			session = bean;
			account = bean.getAccount();
			heading.setText(account.getName() + "  \u00b7  " + account.getFtpServer());
			engine().setAccountProfileName(account.getName());
			// The field starts from the engine's remote directory; the edit listener writes the
			// same value back.
			albumFolder.setText(engine().getRemoteDirectory());
			// Upload needs an open project. This check runs only when the server opens, and the
			// action beeps if the project is gone later.
			uploadAction.setEnabled(engine().getCurrentProject() != null);
			treeModel.setRoot(root);
			openFolder(root);
			cards.show(getContentPane(), "server");
			// startIfNeeded returns null when no discovery runs. When a result is applied to the
			// account, the accounts are saved on the event thread.
			CompletableFuture<WebRootFinder.Result> discovery = WebRootDiscovery.startIfNeeded(account, bean);
			if (discovery != null) {
				discovery.thenAcceptAsync(result -> {
					if (WebRootDiscovery.apply(account, result, bean.getBaseDirectory())) {
						accountsStep.save();
					}
				}, BackgroundTask.EDT);
			}
			// The protected folders are read on a thread of their own. The result is used only if
			// the same session is still open when it arrives, so a read from an earlier connection
			// is dropped.
			AccountProfile protectedOf = account;
			new Thread(() -> {
				try {
					Set<String> paths = AccountManager.getProtectedPaths(protectedOf);
					SwingUtilities.invokeLater(() -> {
						if (session == bean) {
							protectedPaths = paths;
							table.repaint();
						}
					});
				} catch (IOException ex) {
					// A failed read leaves no folder marked protected.
					System.err.println("Can't read the protected folders: " + ex);
				}
			}, "Protected folders").start();
		}

		/** Disconnects and goes back to the accounts. */
		void close() {
			// With no session, only the view is reset.
			if (session != null) {
				// Discovery for the account is aborted before the session it uses is closed.
				WebRootDiscovery.abort(account);
				session.close();
				session = null;
			}
			protectedPaths = Collections.emptySet();
			table.showFolder(null);
			treeModel.setRoot(null);
			cards.show(getContentPane(), "accounts");
		}

		private boolean contains(RemoteFSNode folder, String fileName) {
			// Checks only the entries already loaded for the folder and does not ask the server.
			for (RemoteFile f : folder.getEntries()) {
				if (f.getName().equals(fileName)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * @return the path within the web root, "" for the web root itself, or null outside it
		 */
		private String relativeToWebRoot(String path) {
			// With web root "/public_html", both "/public_html" and "/public_html/" give "",
			// "/public_html/a/b" gives "a/b", and "/public_htmlx" or "/other" give null. It needs
			// an open session.
			String webRoot = session.getWebRootDirectory();
			String prefix = webRoot.endsWith("/") ? webRoot : webRoot + "/";
			if (path.equals(webRoot) || (path + "/").equals(prefix)) {
				return "";
			}
			return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
		}

		/** Runs a transfer in the account's lane of transfers, then onDone if it went well. */
		private void submit(TransferTask.Kind kind, String title, List<String> paths, TransferTask.Work work, Runnable onDone) {
			// The task records the current project and the session. thenRunAsync runs onDone on
			// the event thread only when the transfer's future completes normally, and skips it
			// after a failure.
			TransferTask task = new TransferTask(engine().getCurrentProject(), kind, session, title, paths, work);
			RemoteTransfers.getInstance().submit(task).thenRunAsync(onDone, BackgroundTask.EDT);
		}

		@Override
		public void openFolder(RemoteFSNode node) {
			table.showFolder(node);
			// Selecting the node fires the tree listener, which finds the table already showing it
			// and does nothing more.
			tree.setSelectionPath(new TreePath(node.getPath()));
		}

		@Override
		public void folderChanged(RemoteFSNode node) {
			// Ignores calls made after disconnecting and nodes from an earlier connection's tree,
			// which can arrive when a transfer ends late.
			if (session == null || node.getRoot() != treeModel.getRoot()) {
				return;
			}
			try {
				// A failed reload is reported, and the tree is still told the node changed.
				node.load();
			} catch (IOException | RemoteFSException ex) {
				Debug.showErrorDialog(JPublishWizard.this, ex);
			}
			treeModel.nodeStructureChanged(node);
			// The table is refreshed only when it shows this folder.
			if (node == table.getFolder()) {
				table.showFolder(node);
			}
		}

		@Override
		public void download(String title, List<String> paths, TransferTask.Work work, Runnable onDone) {
			submit(TransferTask.Kind.DOWNLOAD, title, paths, work, onDone);
		}

		@Override
		public void delete(String title, List<String> paths, List<Boolean> folders, Runnable onDone) {
			submit(TransferTask.Kind.DELETE, title, paths, bean -> bean.deleteFiles(paths, folders), onDone);
		}

		@Override
		public String markOf(String path) {
			// Marks are looked up by account name and path. The result is null only before the
			// first connection, because close() keeps the account.
			return account == null ? null : RemoteTransfers.getInstance().markOf(account.getName(), path);
		}

		@Override
		public Action newFolderAction() {
			return newFolderAction;
		}

		@Override
		public boolean isPasswordProtected(String path) {
			return protectedPaths.contains(path);
		}

		@Override
		public String webAddressOf(String path, boolean folder) {
			// The web root URL gets a slash if it lacks one, then the relative path. A folder
			// inside the web root gets a trailing slash, so a URL ending in "/site" with "a/b"
			// gives ".../site/a/b/". The whole address then goes through IO.urlEncode.
			String relative = session == null ? null : relativeToWebRoot(path);
			if (relative == null) {
				return null;
			}
			String url = account.getWebRootURL();
			return IO.urlEncode((url.endsWith("/") ? url : url + "/") + relative + (folder && !relative.isEmpty() ? "/" : ""));
		}

		@Override
		public void browse(String address) {
			try {
				BrowserLauncher.openURL(address);
			} catch (IOException ex) {
				Debug.showErrorDialog(JPublishWizard.this, ex);
			}
		}

		@Override
		public RemoteFSDelegate getRemoteFS() {
			// Needs an open session; session is null after close().
			return session.getRemoteFS();
		}

		@Override
		public UploadBean getUploadBean() {
			return session;
		}

		@Override
		public Window getOwningWindow() {
			return JPublishWizard.this;
		}

		@Override
		public void upload(List<File> files, RemoteFSNode target) {
			StringBuilder names = new StringBuilder();
			for (File f : files) {
				// Names are joined with ", " for the task title, such as "a.jpg, b.jpg".
				names.append(names.length() > 0 ? ", " : "").append(f.getName());
			}
			// The target folder's path is the task's path, and that folder is reloaded once the
			// upload succeeds.
			submit(TransferTask.Kind.UPLOAD, Msg.get("publish.uploadingItem", names), List.of(target.remotePath()),
					bean -> bean.uploadFiles(files, target.remotePath()), () -> folderChanged(target));
		}

		@Override
		public void moved(RemoteFSTransfer.Items items, RemoteFSNode to, List<String> movedFolders) {
			// Both the source and the target folder are reloaded so each shows the result of the
			// move.
			folderChanged(items.from);
			folderChanged(to);
		}
	}
}
