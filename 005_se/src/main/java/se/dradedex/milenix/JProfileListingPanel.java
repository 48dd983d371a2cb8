package se.dradedex.milenix;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * The three-way profile listing choice (not listed / only me / public) with a hint below it.
 * Reserves space for its tallest hint so switching the selection doesn't resize the layout - see
 * {@link JUploadConfirmDialog#reserve}.
 *
 * <p>The "not listed" option is disabled for accounts hosted on milenix; the hint below always
 * explains the current setting.
 */
class JProfileListingPanel extends JPanel {
	private final JRadioButton notListed = new JRadioButton(Msg.get(ProfileListing.NOT_LISTED.textKey));
	private final JRadioButton onlyMe = new JRadioButton(Msg.get(ProfileListing.ONLY_ME.textKey));
	private final JRadioButton listedPublicly = new JRadioButton(Msg.get(ProfileListing.PUBLIC.textKey));
	private final JLabel hint = JUploadConfirmDialog.hint(null);
	private AccountProfile account;
	private Runnable onChange;

	JProfileListingPanel() {
		super(new MigLayout("insets 0, gapy 2, hidemode 3", "[grow]"));
		setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		for (JRadioButton b : new JRadioButton[] { notListed, onlyMe, listedPublicly }) {
			group.add(b);
			add(b, "wrap");
			// The hint is updated before the listener runs, so the listener sees the final state.
			b.addActionListener(e -> {
				updateHint();
				if (onChange != null)
					onChange.run();
			});
		}
		// Reserves room for all four hints, including the sign-in note, so the height stays fixed
		// whichever one is shown.
		JUploadConfirmDialog.reserve(hint, "publish.notListedHint", "publish.hiddenOnProfileHint",
				"publish.showOnProfileHint", "publish.signInForProfile");
		add(hint, "gapleft 27, wrap");
		// Public is the default until setListing or setAccount changes it.
		listedPublicly.setSelected(true);
		updateHint();
	}

	/** Called whenever the user picks an option. */
	void onChange(Runnable onChange) {
		this.onChange = onChange;
	}

	/** Applies the account context: disables "not listed" for an account hosted on milenix, updates the hint. */
	void setAccount(AccountProfile account) {
		this.account = account;
		boolean hosted = ProfileListing.isHostedOnMilenix(account);
		// The option follows the panel's enabled state, except for hosted accounts, where it stays
		// disabled. setEnabled applies the same rule.
		notListed.setEnabled(hosted ? false : isEnabled());
		notListed.setToolTipText(hosted ? Msg.get("publish.alwaysListedOnMilenix") : null);
		// A disabled option must not stay selected, so a hosted account moves "not listed" to
		// "only me".
		if (hosted && notListed.isSelected())
			onlyMe.setSelected(true);
		updateHint();
	}

	/** Selects a listing, mapped through the current account so a disabled option is never selected. */
	void setListing(ProfileListing listing) {
		// Without an account, the listing is shown as given. A null listing then selects public.
		ProfileListing shown = account != null ? listing.effective(account) : listing;
		(shown == ProfileListing.NOT_LISTED ? notListed
				: shown == ProfileListing.ONLY_ME ? onlyMe : listedPublicly).setSelected(true);
		updateHint();
	}

	/** The selected listing. */
	ProfileListing getListing() {
		// Public is the fallback when neither other button is selected.
		return notListed.isSelected() ? ProfileListing.NOT_LISTED
				: onlyMe.isSelected() ? ProfileListing.ONLY_ME : ProfileListing.PUBLIC;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		notListed.setEnabled(enabled && !ProfileListing.isHostedOnMilenix(account));
		onlyMe.setEnabled(enabled);
		listedPublicly.setEnabled(enabled);
		hint.setEnabled(enabled);
	}

	// Sign-in note when a listed upload to an account not hosted on milenix needs a signed-in user,
	// otherwise the hint for the selected listing
	private void updateHint() {
		ProfileListing listing = getListing();
		String key;
		// The sign-in note takes precedence over the per-listing hint.
		if (listing != ProfileListing.NOT_LISTED && account != null
				&& !ProfileListing.isHostedOnMilenix(account) && !SignInManager.getInstance().isSignedIn())
			key = "publish.signInForProfile";
		else
			key = listing == ProfileListing.NOT_LISTED ? "publish.notListedHint"
					: listing == ProfileListing.ONLY_ME ? "publish.hiddenOnProfileHint" : "publish.showOnProfileHint";
		hint.setText(Msg.get(key));
	}
}
