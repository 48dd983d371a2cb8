/*
 * Coordinates user sign-in for the main frame: it restores a stored user name and access token
 * from a Preferences node, shows a modal undecorated sign-in dialog, and runs the actual
 * authentication on a daemon AuthenticatorThread. doSignIn marks the user signed in at once and
 * replaces any earlier authenticator; the thread asks AccountManager for the account status, using
 * either the random state of a browser-based OAuth sign-in or a user name with password or token.
 * It then updates license status, preferences, frame widgets and stored account profiles, and
 * fires the "signIn" property change. Other code observes sign-in through PropertyChangeListeners,
 * the JavaFX signedInProperty, or a one-shot onConfirmedSignIn callback run on the event thread.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.prefs.Preferences;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.milenix.resty.web.RobustResty;
import net.milenix.security.Credential;
import net.milenix.security.StateCredential;

import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JNotification;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.Platform;

/**
 * Singleton class that manages credentials, license status and preferences.
 */
public class SignInManager {
	/**
	 * Name of the property fired on sign-in and sign-out; doSignOut and the authenticator pass the
	 * same literal rather than this constant.
	 */
	public static final String SIGNIN_PROPERTY = "signIn";
	private static final String USERNAME_KEY = "username";
	private static final String ACCESS_TOKEN_KEY = "accessToken";
	private static final String REMEMBER_SIGN_IN_KEY = "rememberSignIn";
	private static final String MILENIX_SUPPORTER = "mileNixSupporter";
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static SignInManager theInstance;
	protected MileNixContext context;
	protected JSignInDialog theDialog;
	protected JTextField userName = new JTextField(10);
	protected JPasswordField password = new JPasswordField(10);
	protected String accessToken;
	/**
	 * -1 selects sign-in with user name and password or token; any other value is the OAuth state
	 * sent to the browser and later wrapped in a StateCredential. SecureRandom.nextDouble returns
	 * a value in [0, 1), so it can never collide with -1.
	 */
	protected double state = -1;
	/**
	 * Set as soon as a sign-in starts, before the server has answered; confirmedSignedIn is set
	 * only once the authenticator gets past the status request.
	 */
	protected boolean signedIn;
	protected boolean confirmedSignedIn;
	private ReadOnlyBooleanWrapper signedInProperty = new ReadOnlyBooleanWrapper(false);
	private PropertyChangeSupport changeSupport;
	/**
	 * One-shot callback: cleared after it is dispatched, or when the user closes the dialog.
	 */
	private Runnable onConfirmedSignIn;
	/**
	 * Reset to null at the start of every authentication attempt and filled from the server's
	 * answer.
	 */
	protected AccountManager.AccountStatus status;

	protected Preferences preferences = Preferences.userNodeForPackage(SignInManager.class).node("signin");

	/**
	 * Resetting state to -1 makes the authenticator use the typed credentials even if an earlier
	 * OAuth attempt left a state value behind.
	 */
	protected Action signInAction = new AbstractAction(Msg.get("ui.signIn"), Icons.small("sign-in")) {
		public void actionPerformed(ActionEvent e) {
			getDialog().setVisible(false);
			preferences.putBoolean(REMEMBER_SIGN_IN_KEY, theDialog.rememberMe.isSelected());
			state = -1;
			doSignIn();
		}

	};
	/**
	 * The sign-up dialog starts with the current field values and copies its values back only when
	 * sign-up succeeded.
	 */
	protected Action signUpAction = new AbstractAction(Msg.get("ui.noUserName")) {
		public void actionPerformed(ActionEvent e) {
			JSignUpDialog dialog = new JSignUpDialog(theDialog);
			dialog.userName.setText(userName.getText());
			dialog.password.setText(new String(password.getPassword()));
			dialog.setVisible(true);
			if (dialog.isSignupOk()) {
				userName.setText(dialog.userName.getText());
				password.setText(new String(dialog.password.getPassword()));
			}
		}
	};
	
	/**
	 * Cancels sign-in from the dialog's button or its top-right close area; dropping
	 * onConfirmedSignIn keeps a later sign-in from running a callback meant for this one.
	 */
	protected Action closeAction = new AbstractAction(Msg.get("ui.noThanks")) {
		public void actionPerformed(ActionEvent e) {
			Tracer.getInstance().trace("close signin clicked");
			signedIn = false;
			signedInProperty.set(false);
			theDialog.setVisible(false);
			onConfirmedSignIn = null;
			Tracer.getInstance().trace("close signin confirmed");
		}
	};
	
	/**
	 * True when signing in silently from a stored token at startup; showDialog clears it. It
	 * decides which credential the authenticator sends and whether a network failure still counts
	 * as signed in.
	 */
	private boolean backgroundMode;

	/**
	 * Reads the frame's preferences window, so the frame must already be registered in the context
	 * before the first getInstance call.
	 */
	protected SignInManager() {
		this.context = MileNixContext.getInstance();
		// A stored empty token is treated as no token at all, and the user name is dropped with
		// it.
		if ("".equals(preferences.get(ACCESS_TOKEN_KEY, null))) {
			preferences.remove(ACCESS_TOKEN_KEY);
			preferences.remove(USERNAME_KEY);
		}
		// With no stored user name, credentials typed in the preferences window are migrated here;
		// the extra flag records that the stored token is really a password, and the authenticator
		// removes it once a real token is saved.
		if (preferences.get(USERNAME_KEY, null) == null) {
			JPreferencesWindow pw = getWindow().preferencesWindow;
			String username = pw.userName.getText().trim();
			String password = pw.password.getText().trim();
			if (username.length() > 0 && password.length() > 0) {
				preferences.put(USERNAME_KEY, username);
				preferences.put(ACCESS_TOKEN_KEY, password);
				preferences.putBoolean("accessTokenIsPassword", true);
			}
		}
		userName.setText(preferences.get(USERNAME_KEY, ""));
		accessToken = preferences.get(ACCESS_TOKEN_KEY, null);
	}

	public static SignInManager getInstance() {
		if (theInstance == null) {
			theInstance = new SignInManager();
		}
		return theInstance;
	}

	@Deprecated
	public static SignInManager getInstance(MileNixFrame window) {
		return getInstance();
	}

	protected MileNixFrame getWindow() {
		return context.getFrame();
	}

	@Deprecated
	public String getLicenseCode() {
		return context.getLicenseManager().getLicenseCode();
	}

	@Deprecated
	public boolean isLicenseValid() {
		return context.getLicenseManager().isLicenseValid();
	}

	@Deprecated
	public boolean isOldDonor() {
		return context.getLicenseManager().isOldDonor();
	}

	public AccountManager.AccountStatus getAccountStatus() {
		return status;
	}

	/**
	 * Clears both password fields, the in-memory token and the stored token, but keeps the stored
	 * user name, so the next dialog is prefilled with it.
	 */
	public void doSignOut() {
		Tracer.getInstance().trace("signout");
		JPreferencesWindow prefs = getWindow().preferencesWindow;
		prefs.password.setText("");
		password.setText("");
		prefs.savePreferences();
		accessToken = null;
		preferences.remove(ACCESS_TOKEN_KEY);
		signedIn = false;
		signedInProperty.set(false);
		confirmedSignedIn = false;
		getWindow().accountStatusPanel.setVisible(false);
		firePropertyChange("signIn", true, false);
	}

	/**
	 * Interrupting the old thread is not enough on its own: each thread also checks in run that it
	 * is still the current backgroundAuthenticator before doing any work.
	 */
	private void doSignIn() {
		Tracer.getInstance().trace("signin");
		signedIn = true;
		signedInProperty.set(true);
		if (backgroundAuthenticator != null) {
			backgroundAuthenticator.interrupt();
		}
		backgroundAuthenticator = new AuthenticatorThread();
		backgroundAuthenticator.start();
	}

	/**
	 * Volatile so that a starting authenticator sees the most recent assignment when it checks
	 * whether it has been superseded.
	 */
	volatile AuthenticatorThread backgroundAuthenticator;

	/**
	 * Posts a form with the cid, the interpreted language and confirmed=true to the activation
	 * URL, then reads the result and account elements from the reply. No result raises a
	 * RuntimeException carrying the reply; a result without an account yields null; otherwise the
	 * account attributes are copied onto a new AccountProfile, which is registered with the
	 * manager. Parse and I/O errors also yield null.
	 */
	static AccountProfile activateMilenixAccount(AccountManager manager, Credential credential) {
		try {
			Map data = new HashMap();
			data.put("cid", AccountManager.getCid(credential));
			data.put("language", Config.getConfig().getInterpretedLanguage());
			data.put("confirmed", "true");
			RobustResty r = new RobustResty();
			String doc = r.text(se.dradedex.milenix.MileNixSite.getTrueInstance().getMyMileNixActivationUrl(), RobustResty.form(data)).toString();
			Debug.log("Response from authetication: " + doc);
			String result = Elements.contentOfElement("result", doc);
			Element account = Elements.getElementByName("account", doc, false);
			if (result == null) {
				throw new RuntimeException("Script error. Please contact hosting@mail.example:\n" + doc);
			}
			if (account == null) {
				return null;
			}
			Map attributes = account.getAttributes();
			AccountProfile newProfile = new AccountProfile((String) attributes.get("webRootURL"));
			BeanBinder.setProperties(newProfile, attributes);
			newProfile.setName();
			manager.addAccount(newProfile);
			return newProfile;
		} catch (ElementException ex) {
			ex.printStackTrace(System.err);
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A stored token means sign-in proceeds silently in background mode; otherwise only the
	 * license status is checked and the sign-in button is shown.
	 */
	public void onStart() {
		if (preferences.get(ACCESS_TOKEN_KEY, null) != null) {
			Tracer.getInstance().trace("bg signin");
			backgroundMode = true;
			doSignIn();
		} else {
			((LicenseManagerImpl) context.getLicenseManager()).backgroundCheckLicenseStatus();
			getWindow().toolBars.signInOutButton.setVisible(true);
		}
	}

	public ReadOnlyBooleanProperty signedInProperty() {
		return signedInProperty.getReadOnlyProperty();
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public boolean isConfirmedSignedIn() {
		return confirmedSignedIn;
	}

	public String getUserName() {
		return userName.getText().trim();
	}

	public void setUserName(String userName) {
		this.userName.setText(userName);
	}

	/**
	 * Returns the access token (or a migrated password), not the text of the password field.
	 */
	public String getPassword() {
		return accessToken;
	}

	public Credential getCredential() {
		return new Credential(getUserName(), getPassword());
	}

	/**
	 * Changes only the password field; the access token used by getPassword is left untouched.
	 */
	public void setPassword(String password) {
		this.password.setText(password);
	}

	/**
	 * Synchronized because the authenticator thread also calls this, so both threads always share
	 * one dialog instance.
	 */
	private synchronized JSignInDialog getDialog() {
		if (theDialog == null) {
			getWindow().actions.signInAction.setEnabled(false);
			theDialog = new JSignInDialog(getWindow());
			getWindow().actions.signInAction.setEnabled(true);
		}
		return theDialog;
	}

	/**
	 * Clearing backgroundMode makes the next authentication use the typed password and abort on
	 * network errors. Off-frame centring example: a 1920x1080 screen and a 400x300 dialog give the
	 * location (760, 390). The dialog is modal, so setVisible blocks until it is hidden.
	 */
	public void showDialog() {
		Tracer.getInstance().trace("signin presented");
		backgroundMode = false;
		getDialog();
		if (getWindow().isShowing()) {
			MileNixFrame.centerRelativeTo(theDialog, getWindow());
		} else {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension screenSize = tk.getScreenSize();
			Dimension frameSize = theDialog.getSize();
			theDialog.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		}
		theDialog.setVisible(true);
	}

	public void setOnConfirmedSignIn(Runnable r) {
		this.onConfirmedSignIn = r;
	}

	public class JSignInDialog extends JDialog {
		JSmartBackgroundPanel backgroundPanel = new JSmartBackgroundPanel();
		JLabel userNameLabel = new JLabel(Msg.get("ui.userName"));
		JLinkLabel signupLink = new JLinkLabel(signUpAction);
		JLabel passwordLabel = new JLabel(Msg.get("ui.password"));
		JLinkLabel forgotPasswordLink = new JLinkLabel(MileNixSite.getInstance().getForgotPasswordUrl(), Msg.get("ui.forgotPassword"),
				Msg.get("ui.forgotPasswordToolTip"));
		/**
		 * Starts from the last saved choice, defaulting to checked.
		 */
		JCheckBox rememberMe = new JCheckBox(Msg.get("ui.rememberMe"), preferences.getBoolean(REMEMBER_SIGN_IN_KEY, true));
		JButton signInButton = new JButton(signInAction);
		OAuthButtons oauthButtons = new OAuthButtons();

		public JSignInDialog(JFrame frame) {
			super(frame, true);
			init();
		}

		private void init() {
			getRootPane().putClientProperty("apple.awt.draggableWindowBackground", "false");
			setUndecorated(true);
			rememberMe.setOpaque(false);
			ImageIcon icon = new ImageIcon(getClass().getResource("images/signinwindow.png"));
			// OAuth path: a fresh random state is passed to the browser as text, and the
			// authenticator later exchanges the same value through a StateCredential. If browsing
			// fails the error is logged, the dialog stays open and no sign-in is started.
			oauthButtons.onClick(service -> {
				try {
					state = new SecureRandom().nextDouble();
					preferences.putBoolean(REMEMBER_SIGN_IN_KEY, theDialog.rememberMe.isSelected());
					service.browse("" + state);
					this.setVisible(false);
					doSignIn();
				} catch (IOException ex) {
					System.getLogger(SignInManager.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
				}
			});
			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The close area is 22x20 pixels in the top-right corner, 6 pixels down; with
					// a 400-pixel-wide dialog it spans x 378 to 399 and y 6 to 25.
					Rectangle hitArea = new Rectangle(JSignInDialog.this.getWidth() - 22, 6, 22, 20);
					if (hitArea.contains(e.getPoint())) {
						closeAction.actionPerformed(null);
					}
				}
			});
			backgroundPanel.setBackground(MileNixColor.control);
			backgroundPanel.setBackgroundImage(convertColorFormat(icon));
			backgroundPanel.setOpaque(true);
			if (!Platform.isMac()) {
				backgroundPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.darkGray));
			}
			setContentPane(backgroundPanel);
			setLargerFont(userNameLabel);
			setLargerFont(userName);
			setLargerFont(passwordLabel);
			setLargerFont(password);
			if (Platform.isMac()) {
				setSmallerFont(signupLink);
				setSmallerFont(forgotPasswordLink);
			}
			// All nested panels are transparent JGlassPanels, so the background image painted by
			// backgroundPanel shows through them.
			JPanel c = new JGlassPanel();
			c.setLayout(new BorderLayout());
			c.setBorder(BorderFactory.createEmptyBorder(30, 0, 15, 2));
			backgroundPanel.add(c);
			JPanel topContainer = new JGlassPanel();
			topContainer.setLayout(new BorderLayout());
			topContainer.setPreferredSize(new Dimension(200, 56));
			
			JPanel centeredLabelPanel = new JGlassPanel();
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = 10;
			gridbag.setConstraints(centeredLabelPanel, constraints);
			centeredLabelPanel.setLayout(gridbag);
			c.add(topContainer, BorderLayout.NORTH);
			JPanel fieldsContainer = new JGlassPanel();
			fieldsContainer.setPreferredSize(new Dimension(300, 140));
			if (Platform.isMac()) {
				fieldsContainer.setLayout(new RiverLayout(5, 3));
			} else {
				fieldsContainer.setLayout(new RiverLayout(5, 4));
			}
			// User name and password each get a row, each followed by its link on the next line.
			fieldsContainer.add("p right", userNameLabel);
			fieldsContainer.add(userName);
			fieldsContainer.add("br", signupLink);
			fieldsContainer.add("p", passwordLabel);
			fieldsContainer.add(password);
			fieldsContainer.add("br", forgotPasswordLink);
			c.add(fieldsContainer, BorderLayout.CENTER);
			JPanel emptyPanel = new JGlassPanel();
			emptyPanel.setPreferredSize(new Dimension(0, 140));
			c.add(emptyPanel, BorderLayout.WEST);
			JPanel southContainer = new JGlassPanel();
			southContainer.setLayout(new RiverLayout(1, 2));
			southContainer.add("p right", rememberMe);
			southContainer.add(new JLabel("    "));
			southContainer.add(signInButton);
			southContainer.add("br hfill", oauthButtons);
			c.add(southContainer, BorderLayout.SOUTH);
			// Pressing Enter anywhere in the dialog triggers signInAction.
			getRootPane().setDefaultButton(signInButton);
			setLargerFont(signInButton);
			pack();
		}

		/**
		 * Redraws the icon into a TYPE_INT_ARGB image of the same size, so the Src composite in
		 * JSmartBackgroundPanel copies true per-pixel alpha.
		 */
		private Image convertColorFormat(ImageIcon ii) {
			BufferedImage bi = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			g.drawImage(ii.getImage(), 0, 0, bi.getWidth(), bi.getHeight(), this);
			return bi;
		}

	}

	/**
	 * Always sets a fixed 15-point size, whatever the current size.
	 */
	private static void setLargerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(15F));
	}

	/**
	 * Two points smaller than the current size, for example 13 to 11.
	 */
	private static void setSmallerFont(JComponent comp) {
		Font f = comp.getFont();
		comp.setFont(f.deriveFont(f.getSize2D() - 2));
	}

	class JGlassPanel extends JPanel {
		public JGlassPanel() {
			setOpaque(false);
			setBackground(new Color(255, 255, 255, 0));
		}
	}

	/**
	 * Paints bg and then image at the origin with AlphaComposite.Src, which replaces the
	 * destination pixels including their alpha, and restores the previous composite so children
	 * paint normally.
	 */
	static class JSmartBackgroundPanel extends JPanel {
		Image bg;
		Image image;

		public void setBackgroundImage(Image im) {
			image = im;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			Composite backup = g2d.getComposite();
			g2d.setComposite(AlphaComposite.Src);
			if (bg != null) {
				g.drawImage(bg, 0, 0, null);
			}
			if (image != null) {
				g.drawImage(image, 0, 0, null);
			}
			g2d.setComposite(backup);
		}

		@Override
		public Dimension getPreferredSize() {
			if (image == null) {
				return super.getPreferredSize();
			} else {
				Dimension sp = super.getPreferredSize();
				int width = image.getWidth(null);
				int height = image.getHeight(null);
				return new Dimension(Math.max(width, sp.width), Math.max(height, sp.height));
			}
		}

	}

	/**
	 * A daemon thread, so a pending sign-in never keeps the JVM alive on exit.
	 */
	private class AuthenticatorThread extends Thread {
		public AuthenticatorThread() {
			super("Background authenticator");
			setDaemon(true);
		}

		public void run() {
			// The class lock runs attempts one at a time; a thread that was replaced while waiting
			// for the lock finds it is no longer current and exits without authenticating.
			synchronized (AuthenticatorThread.class) {
				if (SignInManager.this.backgroundAuthenticator == this) {
					authenticate();
				}
			}
		}

		private void authenticate() {
			try {
				try {
					SignInManager.this.context.getFrame().progressSpinner.workStarted();
					SignInManager.this.context.getFrame().statusBar.pushText(Msg.get("ui.signingIn") + "...");

					SignInManager.this.status = null;
					// After an OAuth sign-in the frame is brought to the front after 1.5 seconds
					// on the event thread; keeping it always-on-top briefly lifts it above the
					// browser before the success notification.
					if (SignInManager.this.state != -1) {
						SignInManager.this.status = AccountManager.getMilenixAccountStatus(new StateCredential(SignInManager.this.state));
						Timer raiseTimer = new Timer(1500, e -> {
							final MileNixFrame window = SignInManager.this.context.getFrame();
							window.setAlwaysOnTop(true);
							window.toFront();
							window.requestFocus();
							JNotification n = new JNotification(Msg.get("ui.signInSuccessful"), JNotification.Type.INFO);
							n.setExpiration(4);
							window.showNotification(n);
							window.setAlwaysOnTop(false);
						});
						raiseTimer.setRepeats(false);
						raiseTimer.start();
					} else {
						Credential credential;
						// An interactive sign-in sends the typed password and asks for a new
						// token; a background sign-in resends the stored token.
						if (!SignInManager.this.backgroundMode) {
							credential = new Credential(SignInManager.this.getUserName(), new String(SignInManager.this.password.getPassword()));
							credential.setRequestNewToken(true);
						} else {
							credential = new Credential(SignInManager.this.getUserName(), SignInManager.this.getPassword());
						}
						SignInManager.this.status = AccountManager.getMilenixAccountStatus(credential);
					}
					((LicenseManagerImpl) SignInManager.this.context.getLicenseManager()).checkLicenseStatus(SignInManager.this.status);
					String userName = SignInManager.this.status.get("username");
					SignInManager.this.setUserName(userName);
					String token = SignInManager.this.status.get("token");
					// The server's token replaces the current one only when present; otherwise the
					// previous token is kept.
					if (token != null) {
						SignInManager.this.accessToken = token;
					}
					// Persists the token only when Remember me is checked; getDialog builds the
					// dialog here if it does not exist yet, so a background start reads the saved
					// checkbox default.
					if (SignInManager.this.accessToken != null && getDialog().rememberMe.isSelected()) {
						SignInManager.this.preferences.put(SignInManager.ACCESS_TOKEN_KEY, SignInManager.this.accessToken);
						SignInManager.this.preferences.remove("accessTokenIsPassword");
						SignInManager.this.preferences.put(SignInManager.USERNAME_KEY, userName);
					}
					SignInManager.this.getWindow().actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", SignInManager.this.getUserName()));
					Date accountExpires = SignInManager.this.status.getAccountExpires();
					// Without an expiry date, a fixed large timestamp is used, so a paid account
					// still passes the before check and has a value stored.
					if (accountExpires == null) {
						accountExpires = new Date(99999999999999L);
					}
					if (SignInManager.this.status.isPaid() && new Date().before(accountExpires)) {
						SignInManager.this.preferences.putLong("accountExpires", accountExpires.getTime());
					} else {
						SignInManager.this.preferences.remove("accountExpires");
					}
					SignInManager.this.getWindow().accountStatusPanel.setStatus(SignInManager.this.status);
					SignInManager.this.getWindow().accountStatusPanel.setVisible(true);
					SignInManager.this.firePropertyChange("signIn", false, true);
				} catch (IOException ex) {
					if (Config.getConfig().isDebugMode()) {
						ex.printStackTrace(System.err);
					}
					if (!SignInManager.this.backgroundMode) {
						return;
					}
				} finally {
					SignInManager.this.context.getFrame().progressSpinner.workDone();
					SignInManager.this.context.getFrame().statusBar.popText(Msg.get("ui.signingIn") + "...");
				}
				// Reached on success, or after a network failure in background mode.
				SignInManager.this.confirmedSignedIn = true;
				SignInManager.this.getWindow().actions.signOutAction.putValue(Action.NAME, Msg.get("ui.signOutUser", SignInManager.this.getUserName()));
				SignInManager.this.getWindow().toolBars.signInOutButton.setAction(SignInManager.this.getWindow().actions.signOutAction);
				// Synchronise credentials to the accounts file
				if (SignInManager.this.status != null && SignInManager.this.status.containsKey("accountType")) {
					// Syncs the account file: the first account is activated when none exist, and
					// the stored FTP password of the matching profile is kept equal to the current
					// token.
					AccountManager mgr = AccountManager.getInstance();
					AccountProfile existing = mgr.findMileNixAccountByUserName(getUserName());
					if (!mgr.hasAccounts()) {
						// Create a first MyMileNix account for the user.
						existing = activateMilenixAccount(mgr, getCredential());
					}
					if (existing != null && !Objects.equals(existing.getFtpPassword(), getPassword())) {
						existing.setFtpPassword(getPassword());
						try {
							mgr.saveAccounts();
						} catch (Exception ex) {
							ex.printStackTrace(System.err);
						}
					}
					AccountProfile previouslySelected = mgr.findAccountByName(MileNixContext.getInstance().getEngine().getAccountProfileName());
					if (existing != null && !existing.equals(previouslySelected)) {
						// The selection switches automatically only when nothing valid is selected
						// or the current choice is also a MyMileNix account. A selected account of
						// another kind is left alone.
						if (previouslySelected == null || previouslySelected.isMyjalbum()) {
							// The new MyMileNix account differs from the one currently selected. Automatically select this one.
							SignInManager.this.getWindow().getEngine().setAccountProfileName(existing.getName());
							SignInManager.this.getWindow().markAsClean();
						}
					}
				}
				// With a status that has an account type, or no status at all, the callback runs;
				// a status without an account type instead asks whether to open the upgrade page.
				if (SignInManager.this.onConfirmedSignIn != null) {
					if (SignInManager.this.status != null) {
						if (SignInManager.this.status.containsKey("accountType")) {
							SwingUtilities.invokeLater(SignInManager.this.onConfirmedSignIn);
						} else {
							try {
								SwingUtilities.invokeLater(() -> {
									int answer = JOptionPane.showConfirmDialog(SignInManager.this.getWindow(), Msg.get("ui.noActiveStorage"), Msg.get("ui.upload"),
											JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
									if (answer == JOptionPane.YES_OPTION) {
										String upgradeURL = MileNixSite.getInstance().getMyMileNixUpgradeUrl()
												+ "/?utm_source=client&utm_medium=yesButton&utm_campaign=signInDialog&referrer=milenixSignInDialog"; //$NON-NLS-1$
										// The cid is derived from the user name and the current
										// token and appended to the upgrade URL.
										String cid = AccountManager.getCid(SignInManager.this.getUserName(), SignInManager.this.getPassword());
										String upgradeURLwithCid = upgradeURL + "&cid=" + cid; //$NON-NLS-1$
										try {
											BrowserLauncher.openURL(upgradeURLwithCid);
										} catch (IOException ioe) {
											JOptionPane.showMessageDialog(SignInManager.this.getWindow(), ioe.getMessage(), Msg.get("ui.upload"),
													JOptionPane.ERROR_MESSAGE);
										}
									}
								});
							} catch (Exception ex) {
								ex.printStackTrace(System.err);
							}
						}
					} else {
						SwingUtilities.invokeLater(SignInManager.this.onConfirmedSignIn);
					}
					// Cleared so the callback runs at most once.
					SignInManager.this.onConfirmedSignIn = null;
				}

			} catch (AuthenticationException ex) {
				// A rejected sign-in undoes signedIn, shows the message looked up from the
				// exception text with a "ui." prefix, and reopens the dialog on the event thread.
				System.out.println("Sign in failed: " + ex);
				SignInManager.this.signedIn = false;
				SignInManager.this.signedInProperty.set(false);
				SwingUtilities.invokeLater(() -> {
					JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(), Msg.get("ui." + ex.getMessage()),
							Msg.get("ui.signIn"), JOptionPane.INFORMATION_MESSAGE);
					SignInManager.this.showDialog();
				});
			}
		}
	}

	/**
	 * Null listeners are ignored; the support object is created on the first registration.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null || changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(listener);
	}

	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * A no-op until a listener has been added; PropertyChangeSupport itself skips events whose old
	 * and new values are equal.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
}
