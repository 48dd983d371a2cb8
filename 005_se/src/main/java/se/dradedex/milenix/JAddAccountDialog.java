/*
 * Swing dialog that adds an account profile to the owning JPublishWizard, either as a blank
 * profile or by activating a hosted account. The two radio buttons switch isExisting and show or
 * hide the credentials panel. On the hosted branch, OK sends the user name and password to an
 * activation URL through postPage, which reads the tagged reply and can resend once the user
 * confirms. The OAuth buttons open a browser with a fresh random state and start an
 * AuthenticatorThread; that thread asks AccountManager for the status tied to the state and, on
 * success, activates the account and hides the dialog. The owner must be a JPublishWizard because
 * several actions cast getOwner() to it.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import net.milenix.resty.web.RobustResty;
import net.milenix.security.Credential;
import net.milenix.security.StateCredential;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JHtmlPane;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;

/**
 * Dialog to add a new account profile to the JPublishWizard.
 */
public class JAddAccountDialog extends JSmartDialog {
	// Member variables
	private boolean isExisting = true;
	/**
	 * When true, activation posts go to the alternative URL, the title gets a " - Test" suffix,
	 * and server replies are printed to standard output.
	 */
	private boolean altActivationUrl;
	private MileNixFrameIcons icons = MileNixFrameIcons.getInstance();
	private JLabel tipLabel = new JLabel(Msg.get("ui.signupTipLabel"));
	private JRadioButton addExisting = new JRadioButton(Msg.get("publish.useExisting"));
	private JRadioButton addMyMileNix = new JRadioButton(Msg.get("publish.useMyMileNix"));
	/**
	 * addExisting starts selected so that it agrees with isExisting = true. init() later clicks
	 * addMyMileNix, so the dialog opens on the myMileNix branch.
	 */
	private ButtonGroup addType = new ButtonGroup() {
		{
			add(addExisting);
			add(addMyMileNix);
			addExisting.setSelected(true);
		}
	};
	/**
	 * Credentials panel, in the content pane only while isExisting is false; switching back to the
	 * existing branch removes it again.
	 */
	ControlPanel myjalbumPanel = new ControlPanel(Msg.get("publish.myMileNixAccount"));
	JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
	JTextField userName = new JSmartTextField(16);
	JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
	JPasswordField password = new JPasswordField(16);
	JHtmlPane moreInfoPane = new JHtmlPane();

	OAuthButtons oauthButtons = new OAuthButtons();
	/**
	 * Stays -1 until an OAuth button is clicked, then holds a random double in [0, 1) that is
	 * shared with the browser flow and read by AuthenticatorThread.run.
	 */
	double state = -1;
	/**
	 * Latest authenticator only; each OAuth click interrupts the previous thread before replacing
	 * it.
	 */
	AuthenticatorThread authenticatorThread;


	// Actions
	Action okAction = new AbstractAction(Msg.get("ok")) {
		public void actionPerformed(ActionEvent e) {
			// The existing branch adds a blank profile and closes at once; the hosted branch
			// leaves the dialog open unless the server reply carries an account element.
			if (isExisting) {
				((JPublishWizard) getOwner()).accountsStep.addAccount(new AccountProfile(Msg.get("publish.NewAccount")));
				setVisible(false);
			} else {
				activateAccount();
			}
		}
	};
	Action cancelAction = new AbstractAction(Msg.get("cancel")) {
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	};

	/**
	 *
	 * @param parent
	 * @param modal
	 * @param altActivationUrl
	 */
	public JAddAccountDialog(JPublishWizard parent, boolean modal, boolean altActivationUrl) throws ElementException, IOException {
		super(parent, modal);
		Msg.maintainTranslated(this);
		// Must be set before init, which reads it for the title suffix.
		this.altActivationUrl = altActivationUrl;
		if (altActivationUrl)
			System.out.println("Using alt signup URL at " + MileNixSite.getTrueInstance().getMyMileNixAltActivationUrl());
		init(parent);
	}

	/**
	 * Runs the form post under a SlowOperation progress display and does nothing if launch returns
	 * false. Otherwise it reads the result, message, htmlMessage, account and requireConfirmation
	 * elements from the reply. "ok" shows the messages, may resend with confirmation and adds any
	 * returned account. "fail" shows an error. Any other result value is ignored.
	 */
	private void postPage(
			final URL url,
			final Map data)
					throws Throwable
	{
		SlowOperation activateOp = new SlowOperation() {
			public void operation() throws Throwable {
				RobustResty r = new RobustResty();
				// The map is form-encoded as the request body; the reply text is handed back
				// through setResult and read after launch returns.
				String result = r.text(url.toURI(), RobustResty.form(data));
				setResult(result);
			}
			public void abort() {
			}
		};
		boolean done = activateOp.launch(
				this,
				new JLabel(Msg.get("publish.communicating") + " ...", ((JPublishWizard) getOwner()).accountsStep.serverIcon, JLabel.LEADING),
				((JPublishWizard) getOwner()).accountsStep.serverConnectionIcon,
				Msg.get("publish.myMileNixHosting"));
		if (done) {
			String doc = (String) activateOp.getResult();
			if (altActivationUrl)
				System.out.println("Result from server:\n" + doc);
			String result = Elements.contentOfElement("result", doc);
			// A reply with no result element is treated as malformed; the thrown message carries
			// the whole reply and is shown by the catch in activateAccount.
			if (result == null) {
				throw new Exception("Script error. Please contact support@service.example:\n" + doc);
			}
			String message = Elements.contentOfElement("message", doc);
			String htmlMessage = Elements.contentOfElement("htmlMessage", doc);
			Element account = Elements.getElementByName("account", doc, false);
			String confirmationText = Elements.contentOfElement("requireConfirmation", doc);
			if (result.equals("ok")) {
				if (message != null)
					JOptionPane.showMessageDialog(this, message, Msg.get("wiz.signupOkTitle"), JOptionPane.INFORMATION_MESSAGE);
				if (htmlMessage != null) {
					JHyperTextDialog dialog;
					dialog = new JHyperTextDialog(this, Msg.get("publish.myMileNixHosting"), htmlMessage, JOptionPane.INFORMATION_MESSAGE,
							confirmationText);
					dialog.setVisible(true);
					// The resend happens only if the server asked for confirmation and the user
					// pressed OK. The nested call handles its own reply fully, and this call then
					// goes on to check the account element in the first reply.
					if (dialog.isOkPressed() && confirmationText != null) {
						data.put("confirmed", "true");
						postPage(url, data);
					}
				}
				if (account != null) {
					Map attributes = account.getAttributes();
					// The constructor takes webRootURL. BeanBinder then copies every attribute of
					// the account element onto the profile's properties by name.
					AccountProfile newProfile = new AccountProfile((String) attributes.get("webRootURL"));
					BeanBinder.setProperties(newProfile, attributes);
					// If account has been activated, make sure its properly saved
					// with the correct name
					newProfile.setName();
					JPublishWizard publishWizard = (JPublishWizard) getOwner();
					publishWizard.accountsStep.addAccount(newProfile);
					// Close dialog and try to connect.
					setVisible(false);
					// The connect action is called directly with a null event, so the wizard
					// connects to the new profile right after the dialog hides.
					publishWizard.accountsStep.connectAction.actionPerformed(null);
				}
			}
			else
				if (result.equals("fail")) {
					// A plain message is preferred; otherwise htmlMessage is passed to the dialog
					// even when it is null.
					if (message != null)
						JOptionPane.showMessageDialog(this, message, Msg.get("publish.myMileNixHosting"), JOptionPane.ERROR_MESSAGE);
					else {
						JHyperTextDialog dialog;
						dialog = new JHyperTextDialog(this, Msg.get("publish.myMileNixHosting"), htmlMessage, JOptionPane.ERROR_MESSAGE);
						dialog.setVisible(true);
					}
				}
		}
	}

	/**
	 * Collects the form fields and posts them. Any Throwable from building the URL, posting or
	 * parsing is reported as an error dialog showing its message.
	 */
	private void activateAccount() {
		try {
			URL url = new URL(
					altActivationUrl ?
					MileNixSite.getTrueInstance().getMyMileNixAltActivationUrl() :
						MileNixSite.getTrueInstance().getMyMileNixActivationUrl()
					);
			Map data = new HashMap();
			data.put("userName", userName.getText());
			data.put("password", new String(password.getPassword()));
			data.put("language", Config.getConfig().getInterpretedLanguage());
			// Pre-set to true, so the resend in postPage keeps the same value.
			data.put("confirmed", "true"); // Assume confirmed
			postPage(url, data);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this, t.getMessage(),
					Msg.get("publish.myMileNixHosting"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void updateOkEnabled() {
		// Both fields need at least two characters. For example, user "ab" with a one-character
		// password leaves OK disabled.
		okAction.setEnabled(userName.getText().length() > 1 && password.getPassword().length > 1);
	}

	private void init(JDialog parent) throws IOException, ElementException {
		setTitle(Msg.get("publish.addAccount"));
		if (altActivationUrl)
			setTitle(getTitle() + " - Test");
		oauthButtons.onClick(service -> {
            try {
            	// A new random value on every click; it goes to the browser as a string, and the
            	// new thread reads the same field.
            	state = new SecureRandom().nextDouble();
                service.browse(String.valueOf(state));
                // An interrupt that arrives during the thread's 1.5-second sleep is swallowed, and
                // that thread then carries on.
                if (authenticatorThread != null) {
                	authenticatorThread.interrupt();
                }
                authenticatorThread = new AuthenticatorThread();
                authenticatorThread.start();
            } catch (IOException ex) {
                System.getLogger(SignInManager.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
                JOptionPane.showMessageDialog(this, ex.getMessage(),
                        Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
            }
        });
		tipLabel.setIcon(Icons.get("lightbulb", 20));
		// The guard skips the remove and pack when the dialog is already in this mode.
		addExisting.addActionListener(e -> {
			if (isExisting)
				return;
			isExisting = true;
			getContentPane().remove(myjalbumPanel);
			pack();
			// A blank profile needs no input, so OK is enabled without the length check.
			okAction.setEnabled(true);
		});
		addMyMileNix.addActionListener(e -> {
			if (!isExisting)
				return;
			isExisting = false;
			// The panel goes back at the end of the content pane on a new, horizontally filled
			// row.
			getContentPane().add("br hfill", myjalbumPanel);
			pack();
			userName.requestFocusInWindow();
			updateOkEnabled();
		});
		// Key-release listeners re-check the OK state after each typed edit in either field.
		userName.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateOkEnabled();
			}
		});
		password.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				updateOkEnabled();
			}
		});
		String info = Msg.get("publish.moreInfo", MileNixSite.getTrueInstance().getMyMileNixInfoUrl());
		moreInfoPane.setHtmlText(info);
		moreInfoPane.addHyperlinkListener(e -> {
			if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
				try {
					// Tracking query parameters are appended to whatever URL the info link points
					// at.
					BrowserLauncher.openURL(
							e.getURL().toExternalForm() + "?utm_source=client&utm_medium=moreInfoLink&utm_campaign=addAccountDialog");
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(this, ex.getMessage(),
							Msg.get("wiz.openFailed"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		Container c = getContentPane();
		c.setLayout(new RiverLayout());
		c.add("br", tipLabel);
		c.add("p", addExisting);
		c.add("br", addMyMileNix);
		myjalbumPanel.add("br", userNameLabel);
		myjalbumPanel.add("tab", userName);
		myjalbumPanel.add("br", passwordLabel);
		myjalbumPanel.add("tab", password);
		myjalbumPanel.add("p", moreInfoPane);
		myjalbumPanel.add("p hfill", oauthButtons);
		registerActions(okAction, cancelAction);
		pack();
		// isExisting starts true, so this click runs the hosted-branch listener: it adds the
		// credentials panel, repacks, focuses the user name and disables OK while the fields are
		// empty.
		addMyMileNix.doClick();
	}

	/**
	 * A daemon thread, so a pending authentication does not keep the JVM alive.
	 */
	private class AuthenticatorThread extends Thread {
        public AuthenticatorThread() {
            super("Background authenticator");
            this.setDaemon(true);
        }

        @Override
        public void run() {
        	try {
        		try {
                   // Uses the state field's value at the moment run starts; a later click changes
                   // the field for the next thread.
                   StateCredential credential = new StateCredential(state);
                   AccountManager.AccountStatus status = AccountManager.getMilenixAccountStatus(credential);
                   // Give the browser time to finish before trying to bring our app to the front
                   try {
                	   Thread.sleep(1500);
                   } catch (InterruptedException e) {}
                   SwingUtilities.invokeLater(() -> {
                	   MileNixFrame window = MileNixContext.getInstance().getFrame();
                	   // Turning always-on-top on around toFront lifts the main frame above the
                	   // browser, and turning it off afterwards restores normal stacking.
                	   window.setAlwaysOnTop(true);
                	   window.toFront();
                	   window.requestFocus();
                	   window.setAlwaysOnTop(false);
                   });

                   // Success requires an accountType key; the username and token values then form
                   // the credential that SignInManager activates.
                   if (status != null && status.containsKey("accountType")) {
                	   String user = status.get("username");
                	   String token = status.get("token");
                	   Credential milenixCredential = new Credential(user, token);
                	   SignInManager.activateMilenixAccount(AccountManager.getInstance(), milenixCredential);
                	   setVisible(false);
                   }
                } catch (IOException ex) {
                   // IOExceptions are printed only in debug mode and are otherwise dropped.
                   if (Config.getConfig().isDebugMode()) {
                       ex.printStackTrace(System.err);
                   }
                }
            } catch (AuthenticationException ex) {
            	// Authentication failures are shown on the event thread with this dialog as
            	// parent.
            	SwingUtilities.invokeLater(() -> Debug.showFriendlyErrorDialog(JAddAccountDialog.this, ex));
            }
        }
    }
}
