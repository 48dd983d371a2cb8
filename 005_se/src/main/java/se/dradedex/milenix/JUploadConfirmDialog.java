/*
 * A document-modal confirmation dialog for publishing. It stacks the caller's message components
 * above a profile section, then shows a change-location button and OK and Cancel. For
 * milenix-hosted accounts, that section adds a password checkbox and field. A background lookup
 * sets whether the target folder is already protected, and the checkbox stays disabled until that
 * lookup returns. showConfirmDialog blocks until a button hides the dialog; afterwards the caller
 * reads isChangeLocation, getProfileListing and getPasswordChange. errorOccured() can close the
 * dialog, or stop it from staying open, at any point.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import se.dradedex.util.IO;

public class JUploadConfirmDialog extends JDialog implements ActionListener{

    final JButton okButton = new JButton(Msg.get("ok"));
    final JButton cancelButton = new JButton(Msg.get("cancel"));
    final JButton changeLocationButton = new JButton(Msg.get("ui.changeLocation"));

    private final JProfileListingPanel listingPanel = new JProfileListingPanel();
    private final JCheckBox requirePassword = new JCheckBox(Msg.get("publish.requirePassword"));
    private final JPasswordField password = new JPasswordField(16);
    private final JLabel passwordHint = hint(null);
	private final boolean hostedOnMilenix;
    private boolean wasProtected;

    /**
     * The button whose click last hid the dialog; it stays null if the window is closed some other
     * way, so showConfirmDialog then reports CANCEL_OPTION.
     */
    private Object source;
    /**
     * Checked both in showConfirmDialog and in windowOpened, so an error flagged before or while
     * the dialog opens ends in a hidden dialog and a cancel.
     */
    private boolean errorOccured;

    public JUploadConfirmDialog(Window parent, String title, Object[] message, ProfileListing listing, AccountProfile account, String remotePath, boolean changeLocation) {
        super(parent, title, Dialog.ModalityType.DOCUMENT_MODAL);
        // Must be set before createProfilePanel runs below, because that method branches on it.
        hostedOnMilenix = account.isMyjalbum();

        getRootPane().setDefaultButton(okButton);

		Container contentPane = getContentPane();
        contentPane.setLayout(new MigLayout("fill, insets dialog"));

        // Each non-null entry must be a Component, or the cast throws ClassCastException; null
        // entries are skipped.
        for(Object item : message){
        	if(item != null)
        		contentPane.add((Component) item, "wrap");
		}

        contentPane.add(createProfilePanel(account, remotePath, listing), "growx, gaptop para, wrap");
        
		contentPane.add(changeLocationButton, "split 3");
		contentPane.add(okButton, "tag ok");
		contentPane.add(cancelButton, "tag cancel");
        changeLocationButton.setVisible(changeLocation);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        changeLocationButton.addActionListener(this);
        pack();
        setLocationRelativeTo(parent);
        // Covers errorOccured() being called while setVisible(true) is still opening the dialog:
        // it is hidden again as soon as it opens.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e){
                if(errorOccured){
                    setVisible(false);
                    return;
                }
                toFront();
            }
        });
    }

    private JComponent createProfilePanel(AccountProfile account, String remotePath, ProfileListing listing) {
        JPanel panel = new JPanel(new MigLayout("insets 0, gapy 2, hidemode 3", "[][grow]"));

		panel.add(new JSeparator(), "span, growx, gapbottom 8, wrap");

		JLabel heading = new JLabel(Msg.get("publish.profileSection"));
		heading.setFont(heading.getFont().deriveFont(Font.BOLD));
		panel.add(heading, "span, gapbottom 4, wrap");

		listingPanel.setAccount(account);
		listingPanel.setListing(listing);
		panel.add(listingPanel, "span, growx, wrap");

		if(hostedOnMilenix) {
			password.putClientProperty("FlatLaf.style", "showRevealButton: true");
			// Selecting the checkbox moves focus to the password field, and toggling it in either
			// direction refreshes the enabled state and the hint text.
			requirePassword.addActionListener(e -> {
				updateHints();
				if(requirePassword.isSelected())
					password.requestFocusInWindow();
			});

			panel.add(requirePassword, "gaptop 8");
			panel.add(password, "wrap");

			// Fixes the hint's size to the widest and tallest of the three texts updateHints can
			// show.
			reserve(passwordHint,
				"publish.requirePasswordHint", "publish.passwordKeptHint", "publish.passwordRemovedHint");
			panel.add(passwordHint, "span, " + INDENT + ", wrap");

			// Starts the asynchronous lookup; until it finishes, the checkbox is disabled and
			// getPasswordChange returns null.
			checkProtection(account, remotePath);
		} else
			panel.add(hint(Msg.get("publish.passwordOnlyOnMilenix")), "span, gaptop 8, wrap");
		
		updateHints();
        return panel;
	}

    /** Gap from a checkbox's left edge to the start of its label text */
    static final String INDENT = "gapleft 27";

    /** A small gray label for hints under an input */
    static JLabel hint(String text) {
		JLabel label = new JLabel(text);
		label.setForeground(UIManager.getColor("Label.disabledForeground"));
		label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() - 1f));
		return label;
	}

    /**
	 * Sizes the hint to fit the largest of the given texts, so the dialog keeps
	 * its size when the hint text changes.
	 */
    static void reserve(JLabel hint, String... keys) {
		// Width and height are maximised separately: for example, widths 200, 150 and 260 give
		// 260. The last text set remains until updateHints replaces it.
		Dimension max = new Dimension();

		for(String key : keys) {
			hint.setText(Msg.get(key));
			Dimension d = hint.getPreferredSize();
			max.width = Math.max(max.width, d.width);
			max.height = Math.max(max.height, d.height);
		}

		hint.setPreferredSize(max);
	}

    private void updateHints() {
		boolean required = requirePassword.isSelected();
		// The field is editable only when the box is checked and the protection lookup has
		// re-enabled the box.
		password.setEnabled(required && requirePassword.isEnabled());
		password.putClientProperty("JTextField.placeholderText",
			wasProtected ? Msg.get("publish.passwordUnchanged") : null);

		// Unprotected folder: the plain hint. Protected and still checked: the kept hint.
		// Protected and unchecked: the removed hint.
		String key = !wasProtected ? "publish.requirePasswordHint"
			: required ? "publish.passwordKeptHint" : "publish.passwordRemovedHint";
		passwordHint.setText(Msg.get(key));
	}

    /** Reflects whether the folder being published to is protected on milenix.net */
    private void checkProtection(AccountProfile account, String remotePath) {
		if(remotePath == null)
			return;
		String path = IO.combinePaths("/", remotePath);

		// Drops a single trailing slash unless the path is just "/", so "/a/b/" becomes "/a/b"
		// before the protected-paths lookup.
		String folder = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;

		requirePassword.setEnabled(false);

		new SwingWorker<Boolean, Void>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				return AccountManager.getProtectedPaths(account).contains(folder);
			}

			@Override
			protected void done() {
				try {
					// done() runs on the event thread; if the lookup fails, wasProtected keeps its
					// previous value and the checkbox is still re-enabled.
					wasProtected = get();
				} catch(InterruptedException | ExecutionException ex) {
					ex.printStackTrace(System.err);
				}
				requirePassword.setEnabled(true);
				requirePassword.setSelected(wasProtected);
				updateHints();
			}
		}.execute();
	}

    /** The listing level the user chose */
	public ProfileListing getProfileListing() {
		return listingPanel.getListing();
	}

	/** The new folder password, an empty string to remove protection, or null to leave it unchanged */
	public String getPasswordChange() {
		// Null means no change: the album is not hosted on milenix.net, or the protection check
		// hasn't finished.
		if(!(hostedOnMilenix && requirePassword.isEnabled()))
			return null;

		// An empty field while checked returns null, meaning no change. That keeps an existing
		// password, and actionPerformed refuses OK with an empty field when the folder was
		// unprotected.
		if(requirePassword.isSelected()) {
			String pw = new String(password.getPassword());
			return pw.isEmpty() ? null : pw;
		}

		// Unchecked on a folder that was protected returns "", which asks for protection to be
		// removed.
		return wasProtected ? "" : null;
	}

    public void errorOccured(){
        errorOccured = true;
        setVisible(false);
    }

    public int showConfirmDialog(){
        if(errorOccured)
            return JOptionPane.CANCEL_OPTION;
        // Because the dialog is modal, this blocks until actionPerformed or errorOccured hides it.
        setVisible(true);
        return source == okButton ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION;
    }

    public boolean isChangeLocation(){
        return source == changeLocationButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Protecting a folder that had no password needs a new password, so OK only beeps,
        // refocuses the field and leaves the dialog open.
        if(e.getSource() == okButton && requirePassword.isSelected() && !wasProtected && password.getPassword().length == 0){
			Toolkit.getDefaultToolkit().beep();
			password.requestFocusInWindow();
			return;
		}
        source = e.getSource();
        setVisible(false);
    }

}
