package se.dradedex.milenix;

/** The listing level of a milenix.net profile */
public enum ProfileListing{
	NOT_LISTED("publish.listNot"),
	ONLY_ME("publish.listOnlyMe"),
	PUBLIC("publish.listPublic");

	final String textKey;

	private ProfileListing(String textKey){
		this.textKey = textKey;
	}

	@Override
	public String toString(){
		// Shown to the user as the localized text.
		return Msg.get(textKey);
	}

	/** On milenix.net, not listed takes effect as listed for the owner only */
	public ProfileListing effective(AccountProfile account){
		return this == NOT_LISTED && isHostedOnMilenix(account) ? ONLY_ME : this;
	}

	/** Whether the account publishes to milenix.net */
	public static boolean isHostedOnMilenix(AccountProfile account){
		// A null account is never hosted. Either the account flag or the server name is enough.
		return account != null && (account.isMyjalbum() ||
			AccountManager.isMilenixNetServer(account.getFtpServer()));
	}
}
