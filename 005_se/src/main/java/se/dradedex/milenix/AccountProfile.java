package se.dradedex.milenix;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import se.dradedex.util.annotations.Unbound;

/**
 * The AccountProfile bean holds the web account settings necessary to
 * connect 
 * 
 *
 */
public class AccountProfile {
	
	private static byte XOR_SALT = 31;
		
	/** Used to denote a value which hasn't been set */
	public static final String VALUE_UNSET = "VALUE_UNSET";
	
	private String name = ""; // The name of the account

	private String ftpServer = "";   // The ftp server (ftp://ftp.example.com)
	private int ftpPort = 21;
	private String ftpUser = "";     // The ftp user
	private String ftpPassword = ""; // The ftp password
	
	private boolean passiveMode = true;
	private TransferProtocol protocol = TransferProtocol.commons_ftp;
	private boolean ftpForceUTF8 = true;
	private String ftpWebRootDirectory = VALUE_UNSET; // The web root on the ftp server
	private String webRootURL = "";  // The web root URL
	
	private boolean showServerRootDirectory = false; // Show album output directory (could be empty for some accounts)
	
	// Lock with password?
	private boolean protect = false;
	
	// Cloud server account?
	private boolean myjalbum = false;
	private String privateKeyPath = "";
	private String passphrase = "";
	
	private boolean useHexPassword;
		
	private boolean verified = false;
	
	/**
	 * Creates an empty AccountProfile. 
	 */
	public AccountProfile() {
	
	}
	
	/**
	 * Creates an AccountProfile with a given name.
	 * @param name The name of this profile 
	 */
	public AccountProfile(String name) {
		setName(name);
		useHexPassword = true;
	}
	
	private static String makeSafe(String s) {
		if (s == null) {
			return "";
		}
		s = s.replaceAll("<", "");
		s = s.replaceAll(">", "");
		return s;
	}
	
	/**
	 * Gets the name of this profile.
	 * @return The name of this profile
	 */
	public String getName() {
		return name.replaceAll(".myjalbum.net", ".milenix.net");
	}

	/**
	 * Sets the name of this profile.
	 * @param name The name of this profile
	 */
	public void setName(String name) {
		this.name = makeSafe(name);
	}

	/**
	 * Sets the name of this profile to the webRootURL.
	 */
	public void setName() {
		setName(getWebRootURL());
	}

	/**
	 * Gets the ftp server.
	 * @return The URL of the ftp server
	 */
	public String getFtpServer() {
		return ftpServer.replaceAll(".myjalbum.net", ".milenix.net");
	}

	/**
	 * Sets the ftp server.
	 * @param ftpServer The URL of the ftp server
	 */
	public void setFtpServer(String ftpServer) {
		this.ftpServer = makeSafe(ftpServer);
	}
	
	/**
	 * Gets the ftp port.
	 * @return The port number
	 */
	public int getFtpPort() {
		return ftpPort;
	}

	/**
	 * Sets the ftp port.
	 * @param port The port number
	 */
	public void setFtpPort(int port) {
		this.ftpPort = port;
	}
	
	public TransferProtocol getProtocol() {
		return protocol;
	}
	
	/** Once the protocol has been set through {@link #setProtocol(TransferProtocol)} or
	 * {@link #setTransferProtocol(TransferProtocol)}, the legacy method {@link #setSecureFtp(boolean)}
	 * no longer has any effect.
	 */
	private boolean ignoreSecureSetting;
	
	public void setProtocol(TransferProtocol protocol) {
		this.protocol = protocol;
		ignoreSecureSetting = true;
	}
	
	private TransferProtocol transferProtocol;
	
	public TransferProtocol getTransferProtocol() {
		if (transferProtocol != null) {
			return transferProtocol; 
		}
		switch (protocol) {
		case ftp:
		case ftp4j:
			return TransferProtocol.commons_ftp;
		case ftps:
			return TransferProtocol.commons_ftps;
		case ftpes:
			return TransferProtocol.commons_ftpes;
		default:
			return protocol;
		}
	}
	
	public void setTransferProtocol(TransferProtocol transferProtocol) {
		this.transferProtocol = transferProtocol;
		ignoreSecureSetting = true;
	}
	
	/**
	 * Gets the ftp user.
	 * @return The ftp username
	 */
	public String getFtpUser() {
		return ftpUser;
	}

	/**
	 * Sets the ftp user.
	 * @param ftpUser The ftp username
	 */
	public void setFtpUser(String ftpUser) {
		this.ftpUser = makeSafe(ftpUser);
	}

	/**
	 * Gets the ftp password.
	 * @return The ftp password
	 */
	public String getFtpPassword() {
		return ftpPassword;
	}

	/**
	 * Sets the ftp password.
	 * @param ftpPassword The ftp password
	 */
	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}


	public void setHexPassword(String s) {
		ftpPassword = fromHexString(s, XOR_SALT);
		useHexPassword = true;
	}
	
	boolean usingHexPassword() {
		return useHexPassword;
	}
	
	public String getHexPassword() {
		return toHexString(ftpPassword, XOR_SALT);
	}
	
	/**
	 * Sets secure FTP to use.
	 * @param b <code>true</code> if SFTP should be used, 
	 * <code>false</code> if plain FTP should be used
	 */
	public void setSecureFtp(boolean b) {
		if (!ignoreSecureSetting) {
			protocol = b ? TransferProtocol.sftp : TransferProtocol.commons_ftp;
		}
	}
	
	@Unbound
	public boolean isSecureFtp() {
		return getTransferProtocol() != TransferProtocol.commons_ftp;
	}
	
	@Unbound
	public String getCid() {
		return AccountManager.getCid(this);
	}
	
	/**
	 * Gets passive mode setting.
	 * @return <code>true</code> if FTP should use passive mode, <code>false</code> if FTP should use active mode
	 */
	public boolean isPassiveMode() {
		return passiveMode;
	}

	/**
	 * Sets passive mode setting.
	 * @param passiveMode <code>true</code> if FTP should use passive mode, <code>false</code> if FTP should use active mode
	 */
	public void setPassiveMode(boolean passiveMode) {
		this.passiveMode = passiveMode;
	}
	
	/* Use UTF-8 instead of ISO-8859-1 for all files - for filenames including Asian characters etc */
	public boolean isFtpForceUTF8() {
		return ftpForceUTF8;
	}

	public void setFtpForceUTF8(boolean forceUTF8) {
		this.ftpForceUTF8 = forceUTF8;
	}

	/**
	 * Gets the web root directory on the ftp server.
	 * @return The web root directory on the ftp server.
	 */
	public String getFtpWebRootDirectory() {
		return ftpWebRootDirectory;
	}

	/**
	 * Sets the web root directory on the ftp server.
	 * @param webRootDirectory The web root directory on the ftp server
	 */
	public void setFtpWebRootDirectory(String webRootDirectory) {
		this.ftpWebRootDirectory = makeSafe(webRootDirectory);
	}

	/**
	 * Gets the web root URL.
	 * @return The web root URL
	 */
	public String getWebRootURL() {
		if (webRootURL != null && webRootURL.length() != 0) {
			return webRootURL.replaceAll(".myjalbum.net", ".milenix.net");
		} else {
			return "http://" + getFtpServer().replaceAll("(ftp|ssh)\\.", "www.");
		}
	}

	/**
	 * Tells whether a web root URL has been set, rather than guessed from the server name.
	 * @return <code>true</code> if a web root URL has been set
	 */
	public boolean hasWebRootURL() {
		return webRootURL != null && webRootURL.length() != 0;
	}

	/**
	 * Sets the web root URL. An empty URL clears it.
	 * @param webRootURL The web root URL
	 */
	public void setWebRootURL(String webRootURL) {
		webRootURL = webRootURL.trim();
		if (webRootURL.length() > 0 && !webRootURL.toLowerCase().startsWith("http://") && !webRootURL.toLowerCase().startsWith("https://")) {
			webRootURL = "http://" + webRootURL;
		}
		this.webRootURL = makeSafe(webRootURL);
	}
	
	/**
	 * Gets whether the server root directory should be shown.
	 * @return <code>true</code> if the server root directory should be shown otherwise <code>false</code>
	 */
	public boolean isShowServerRootDirectory() {
		return showServerRootDirectory;
	}

	/**
	 * Sets whether the server root directory should be shown.
	 * @param show <code>true</code> if the server root directory should be shown otherwise <code>false</code>
	 */
	public void setShowServerRootDirectory(boolean show) {
		showServerRootDirectory = show;
	}

	/**
	 * Returns whether this profile has protect flag set. If set the new album must be protected.
	 * @return protect flag
	 */
	public boolean isProtected() {
		return protect;
	}

	/**
	 * Sets whether this profile has protect flag set. If set the new album must be protected.
	 * @param protect flag
	 */
	public void setProtected(boolean protect) {
		this.protect = protect;
	}
	
	/**
	 * Returns whether this profile is for Cloud Server Albums. E.g. myMilenix.
	 * @return myjalbum flag
	 */
	public boolean isMyjalbum() {
		return myjalbum;
	}

	/**
	 * Sets whether this profile is for Cloud Server Albums. E.g. myMilenix. 
	 * @param myjalbum Server
	 */
	public void setMyjalbum(boolean myjalbum) {
		this.myjalbum = myjalbum;
	}
	
	/** 
	 * Returns the passphrase for connection using private key (SSH)
	 * @return passphrase
	 * */
	public String getPassphrase() {
		return passphrase;
	}

	/** 
	 * Set the passphrase for connection using private key (SSH)
	 * @param passphrase passphrase
	 * */
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
	
	/** 
	 * Returns the private key path for connection using private key (SSH)
	 * @return private key path
	 * */
	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	/** 
	 * Set the private key path for connection using private key (SSH)
	 * @param privateKey private key path
	 * */
	public void setPrivateKeyPath(String privateKey) {
		this.privateKeyPath = privateKey;
	}

	/**
	 * Returns whether this profile has been verified (i.e. it's in use or not).
	 * @return verified flag
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * Sets whether this profile is in use or not.
	 * @param verified <code>true</code> if this profile is in use, otherwise <code>false</code>  
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	@Override
	public String toString() {
		return name;
	}
	
	// Compare profiles with their names
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else {
			return name.equals(o.toString());
		}
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	private static String toHexString(String s, byte xor) {
		byte[] bytes = null;
		try {
		    StringBuilder hexOutputString = new StringBuilder();
		    bytes = s.getBytes("UTF-8");
	
		    for(int i = 0; i < bytes.length; i++) {
		        String hex = new String("0" + Integer.toHexString(bytes[i] ^ xor));
		        hexOutputString.append(hex.substring(hex.length() - 2, hex.length()));
		    }
		    
		    return hexOutputString.toString();
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	private static String fromHexString(String s, byte xor) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		for (int i = 0; i < s.length() - 1; i += 2){
			int j = Integer.parseInt(s.substring(i, i + 2), 16);
			bout.write(j ^ xor);
		}
		try {
			return new String(bout.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}
		
}
