/*
 * Keeps one lazily built manager that holds the account profiles in a Swing list model, read from
 * and written to an XML file. Adding, removing and resetting each change the model, rewrite the
 * file and notify the registered listeners. Static helpers build a hex CID from a user and
 * password, post form data through one shared HTTP client, and parse the XML reply with Jsoup into
 * an AccountStatus map or a set of protected paths. A server error comes back as an IOException
 * wrapping an AuthenticationException, which only the status lookup unwraps.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;

import net.milenix.security.Credential;
import net.milenix.security.StateCredential;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

import se.dradedex.milenix.event.AccountManagerListener;
import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;
import se.dradedex.tags.XMLDocument;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.StringUtil;

public class AccountManager {

    /**
     * Resolved once when the class loads, and every load and save uses this same file.
     */
    private static final File ACCOUNTS_FILE = Config.getConfigFile("accounts.xml",".milenix-ftp-accounts.xml");
            
    /**
     * Set by the first getInstance call, so that call also reads the accounts file from disk.
     */
    private static AccountManager instance = null;
            
    // The accounts list
    private final DefaultListModel<AccountProfile> accounts = new DefaultListModel<>();

    // A single, shared HttpClient instance
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Stays null until the first listener registers, and fireAccountListUpdated checks for that.
     */
    private transient Vector<AccountManagerListener> accountManagerListeners;
    
    /**
     * Checked load errors are wrapped as RuntimeException, so a file that cannot be read or parsed
     * makes getInstance throw.
     */
    private AccountManager() {	
        try {
			loadAccounts();
		} catch (IOException | ElementException ex) {
			throw new RuntimeException(ex);
		}
    }
    
    public static AccountManager getInstance() {
    	if(instance == null) instance = new AccountManager();
    	return instance;
    }
    
    /**
     * Used to load accounts from disk
     */
    public void loadAccounts() throws ElementException, IOException {
		// A missing file returns at once, leaving the model as it is and firing no update.
		if(!ACCOUNTS_FILE.exists()) return;
        String rest = IO.readTextFile(ACCOUNTS_FILE);
        accounts.removeAllElements();
        Element ae;
        // Each pass finds the next account element in the remaining text and binds its attributes
        // as bean properties onto a new profile, so the model keeps the file's order.
        while((ae = Elements.getElementByName("account",rest,false)) != null) {
            AccountProfile a = new AccountProfile();
            BeanBinder.setProperties(a, ae.getAttributes());
            accounts.addElement(a);
            // Moving on to the text after the element is what ends the loop, because otherwise the
            // same element would be found again.
            rest = ae.getPostElement().toString();
        }
        fireAccountListUpdated();
    }

    /**
     * Overwrites the whole file with one account element per profile, in model order, under an
     * ftp-accounts root.
     */
    public void saveAccounts() throws IOException, Exception {
        try(FileWriter out = new FileWriter(ACCOUNTS_FILE)) {
            Element ftpAccounts = new Element("ftp-accounts");
            Enumeration<AccountProfile> e = accounts.elements(); 
            while(e.hasMoreElements()) {
                AccountProfile a = e.nextElement();
                Element el = new Element("account");
                Properties props = BeanBinder.getProperties(a);
                // Only one password property is written: the hex form when usingHexPassword is
                // true, the plain form otherwise.
                if(a.usingHexPassword()) props.remove("ftpPassword");
                else props.remove("hexPassword");
                el.setAttributes(props);
                ftpAccounts.addContentElement(el);
            }
            XMLDocument doc = new XMLDocument(ftpAccounts);
            out.write(doc.serialize());
            // Listeners are told while the writer is still open, before try-with-resources closes
            // the file.
            fireAccountListUpdated();
        } 
    }

    /**
     * A failed save is only logged, so the new profile stays in the model even when the file was
     * not written.
     */
    public void addAccount(AccountProfile newAccount) {
        List<String> currentNames =
            Collections.list(accounts.elements()).stream().map(AccountProfile::getName).collect(Collectors.toList());
        // Renames the profile only when its name is already taken, for example "Site" becomes
        // "Site1".
        newAccount.setName(uniqueName(newAccount.getName(),currentNames));
        accounts.addElement(newAccount);
        try {
            saveAccounts();
        }catch(Exception ex) {
            Debug.logErr("Failed to save accounts after adding: " + ex.getMessage());
        }
    }

    /**
     * Removal uses equals; when the profile is not in the model nothing changes, but the file is
     * still rewritten.
     */
    public void removeAccount(AccountProfile oldAccount) {
        accounts.removeElement(oldAccount);
        try {
            saveAccounts();
        }catch(Exception ex) {
            Debug.logErr("Failed to save accounts after removal: " + ex.getMessage());
        }
    }

    /**
     * A listener added twice is kept once.
     */
    public synchronized void addAccountManagerListener(AccountManagerListener l){ 
        if(accountManagerListeners == null) accountManagerListeners = new Vector<>(2);
        if (!accountManagerListeners.contains(l)) accountManagerListeners.add(l);
    }

    public synchronized void removeAccountManagerListener(AccountManagerListener l){ 
        if (accountManagerListeners != null) accountManagerListeners.remove(l);
    }

    /**
     * Listeners are called on the caller's thread in the order they registered.
     */
    protected void fireAccountListUpdated() {
        if (accountManagerListeners != null) {
            for(AccountManagerListener l:accountManagerListeners){
                l.accountListUpdated();
            }
        }
    }

    public boolean hasAccounts() {
        return !accounts.isEmpty();
    }

    /**
     * Listeners are told twice here: once directly, and again from inside saveAccounts.
     */
    public void resetAccounts() {
        accounts.removeAllElements();
        fireAccountListUpdated();
        try {
            saveAccounts();
        }catch(Exception ex) {
            Debug.logErr("Failed to save accounts after reset: " + ex.getMessage());
        }
    }

    /**
     * Scans in model order and returns null when no profile is a service account.
     */
    public AccountProfile getFirstMyjalbumAccount() {
        return Collections.list(accounts.elements())
            .stream()
            .filter(AccountProfile::isMyjalbum)
            .findFirst()
            .orElse(null);
    }

    /**
     * Compares FTP user names without regard to case, so userName must not be null.
     */
    public AccountProfile findMileNixAccountByUserName(String userName) {
        String lowerUser = userName.toLowerCase();
        return Collections.list(accounts.elements())
            .stream()
            .filter(a -> a.isMyjalbum() && a.getFtpUser().toLowerCase().equals(lowerUser))
            .findFirst()
            .orElse(null);
    }

    /**
     * The match is exact and case-sensitive, and a null name matches no profile.
     */
    public AccountProfile findAccountByName(String name) {
        return Collections.list(accounts.elements())
            .stream()
            .filter(a -> a.getName().equals(name))
            .findFirst()
            .orElse(null);
    }

    /**
     * A name that is not in the model falls back to the signed-in user's service account, and the
     * result is null when no one is signed in.
     */
    public AccountProfile findCurrentAccount(AlbumBean engine) {
        //If signed in it must be a milenix login and the account will be "occult".
        //In this case we need to look it up  
        String name = engine.getAccountProfileName();
        AccountProfile account = findAccountByName(name);
        if(account == null) {
			SignInManager mgr = SignInManager.getInstance();
			if(mgr.isSignedIn()) return findMileNixAccountByUserName(mgr.getUserName());
        	else return null;
        }
        return account;
    }

    /**
     * Whether the server is one of milenix.net's hosting servers.
     */
    public static boolean isMilenixNetServer(String server) {
        // The host is trimmed and lowercased first, so padded or upper-case input still matches.
        // The suffix check needs the leading dot, so only the base host or its subdomains pass.
        if (server == null) return false;
        String host = server.trim().toLowerCase();
        return host.equals("milenix.net") || host.endsWith(".milenix.net");
    }

    /**
     * Generates a CID from a user and (plaintext) password.
     */
    public static String getCid(String ftpUser, String ftpPassword) {
        // The CID is the StringUtil.toHexString form of the user and password joined by a colon,
        // for example the text "ann:pw" for user "ann" and password "pw".
        return StringUtil.toHexString(ftpUser + ':' + ftpPassword);
    }

    /**
     * Generates a CID from an AccountProfile.
     */
    public static String getCid(AccountProfile account) {
        return getCid(account.getFtpUser(), account.getFtpPassword());
    }

    /**
     * Generates a CID from a milenix.net Credential (which has plaintext password).
     */
    public static String getCid(Credential credential) {
        // Uses the credential's secret, so the CID matches one made from the same user and
        // plaintext password.
        return getCid(credential.getUsername(), credential.getSecret());
    }

    /**
     * Safely resolves the CID for any account type, including the Sign-In state.
     */
    public static String resolveCid(AccountProfile account) {
        // If it's a real milenix account, use its own credentials.
        if (account.isMyjalbum()) {
            // A service account always uses its own credentials, even when someone else is signed
            // in.
            return getCid(account); // This uses the AccountProfile method.
        }
        
        // If not, we assume it's tied to the Main Sign-In state.
        SignInManager mgr = SignInManager.getInstance();
        // Any other account borrows the sign-in user's credentials, whatever its own user is.
        if (mgr.isSignedIn()) {
            // Generate CID from the sign-in manager's plaintext password.
            return getCid(mgr.getUserName(), mgr.getPassword());
        }
        
        return null; // Not signed in and not a valid milenix account.
    }

	/**
	 * Holds the attributes of the reply's result element. The constants are attribute keys, and
	 * some differ from their field names, such as accessToken mapping to "token" and licenseType
	 * to "license".
	 */
	public static class AccountStatus extends HashMap<String,String>{
		
		public static final String quota = "quota";
		public static final String limit = "limit";
		public static final String usage = "usage";
		public static final String accountType = "accountType";
		public static final String accountExpires = "accountExpires";
		public static final String validLicense = "validLicense";
		public static final String username = "username";
		public static final String accessToken = "token";
		public static final String email = "email";
		public static final String name = "name";
		public static final String giftCards = "giftCards";
		public static final String donor = "donor";
		public static final String uic = "uic";
		public static final String licenseType = "license";
		public static final String licenseUsers = "licenseUsers";
		public static final String licenseVersion = "licenseVersion";
		public static final String licenseExpires = "licenseExpires";
		public static final String supportExpires = "supportExpires";
		
		/**
		 * Returns def only when the key is absent.
		 */
		public String get(String key,String def) {
			return getOrDefault(key,def);
		}
		
		public boolean isFree() {
			return "FREE".equals(get(accountType));
		}
		
		public boolean isPaid() {
			// An absent accountType counts as paid, since null matches neither "FREE" nor "TRIAL".
			String type = get(accountType);
			return !"FREE".equals(type) && !"TRIAL".equals(type);
		}
		
		public boolean isDonor() {
			// Only the exact lowercase text "true" marks a donor.
			return "true".equals(get(donor));
		}
		
		public Date getAccountExpires() {
			// A missing or unparseable date gives null, and a new formatter is built for each
			// call.
			String exp = get(accountExpires);
			if(exp != null) {
				try {
					return new SimpleDateFormat("yyyy-MM-dd").parse(exp); // parsed in the default time zone
				} catch (ParseException e) {
				}
			}
			return null;
		}
		
		public String getFormattedAccountExpires() {
			Date d = getAccountExpires();
			// Gives an empty string when there is no date; otherwise it uses the short date style
			// of the default locale.
			return d == null ? "" : SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(d);
		}
		
	}

    /**
     * Fetch MileNix account quota/admin info.
     * This uses the centralized getCid(Credential) method.
     */
	public static AccountStatus getMilenixAccountQuota(Credential credential) throws IOException {
        Map<String, String> p = new HashMap<>();
		// An authentication failure here stays wrapped inside the IOException, unlike in the
		// status lookup.
		p.put("userName", credential.getUsername());
        p.put("cid", getCid(credential));
        return postAndParse(MileNixSite.getInstance().getMyMileNixQuotaUrl(), p, Duration.ofSeconds(30));
	}

    /**
     * Fetch MileNix account status using the credentials of an account profile
     */
	public static AccountStatus getMilenixAccountStatus(AccountProfile profile) throws IOException, AuthenticationException {
        // Wraps the profile's FTP user and password in a plain Credential, so the status request
        // sends a CID built from them.
        return getMilenixAccountStatus(new Credential(profile.getFtpUser(), profile.getFtpPassword()));
	}

    /**
     * Fetch MileNix account status using a UIC.
     */
    public static AccountStatus getMilenixAccountStatus(String uic) throws IOException, AuthenticationException {
        return getMilenixAccountStatus(null, uic);
    }

    /**
     * Fetch MileNix account status using a credential.
     */
    public static AccountStatus getMilenixAccountStatus(Credential credential) throws IOException, AuthenticationException {
        return getMilenixAccountStatus(credential, null);
    }

    /**
     * The single, consolidated method for all endpoint calls.
     */
    private static AccountStatus getMilenixAccountStatus(Credential credential, String uic) throws IOException, AuthenticationException {
        Map<String, String> data = new HashMap<>();

        // Decides how the caller is identified. A StateCredential sends its state and always asks
        // for a new token; any other credential sends a CID; with no credential only the uic is
        // sent.
        if (credential instanceof StateCredential) {
            // Appending "" turns the state into text for the form.
            data.put("state", ((StateCredential)credential).getState() + "");
            data.put("newToken", "true");
        } else if (credential != null) {
            // Use the credential's plaintext password to create the CID
            data.put("cid", getCid(credential.getUsername(), credential.getSecret()));
            if (credential.isRequestNewToken()) {
                data.put("newToken", "true");
            }
        } else {
            data.put("uic", uic);
        }

        // These client details are added to every status request, whichever way the caller is
        // identified.
        data.put("language", Config.getConfig().getInterpretedLanguage());
        data.put("internalVersion", AlbumBean.getInternalVersion());
        data.put("guid", MileNix.getGUID() + "");
        data.put("os.name", System.getProperty("os.name"));
        
        // A state login waits up to 120 seconds, while the other requests wait 30.
        Duration timeout = (credential instanceof StateCredential) 
            ? Duration.ofMillis(120_000) 
            : Duration.ofSeconds(30);

        try {
            return postAndParse(MileNixSite.getInstance().getVerifyCidUrl(), data, timeout);
        } catch (IOException e) {
            // Check if the cause was an auth error
            if (e.getCause() instanceof AuthenticationException) {
                throw (AuthenticationException) e.getCause();
            }
            throw e; // Re-throw other IOExceptions
        }
    }
    
    /**
     * Central helper to send POST requests and parse the XML response.
     */
    private static AccountStatus postAndParse(String url, Map<String, String> params, Duration timeout) throws IOException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(timeout)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(ofFormData(params))
                .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            String body = response.body();
            // The HTTP status is only logged, and success or failure is decided from the body
            // alone.
            Debug.log("Response from server: HTTP " + response.statusCode());
            
            // Parsing in XML mode keeps tag and attribute names as the server wrote them.
            Document doc = Jsoup.parse(body, "", Parser.xmlParser());
            org.jsoup.nodes.Element result = doc.select("result").first();
            
            if (result == null) {
                throw new IOException("Server error: Missing <result> tag. Raw response:\n" + body);
            }

            // Success is either the text "ok" or status="ok". All attributes of result, including
            // status itself, are copied into the map.
            if ("ok".equals(result.text()) || "ok".equals(result.attr("status"))) {
                // Success
                AccountStatus status = new AccountStatus();
                result.attributes().forEach(attr -> status.put(attr.getKey(), attr.getValue()));
                return status;
            } else {
                // The error code may come from any errorCode element in the reply, and is
                // "unknown" when there is none.
                String errorCode = doc.select("errorCode").first() != null 
                    ? doc.select("errorCode").first().text() 
                    : "unknown";
                // Throw an IOException wrapping our specific AuthException
                throw new IOException(new AuthenticationException(errorCode));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before reporting the interruption as an
            // InterruptedIOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Operation cancelled by user.");
        }
    }

    /**
     * Call server to get protected paths
     * This uses the centralized getCid(AccountProfile) method.
     */
	static Set<String> getProtectedPaths(AccountProfile p) throws IOException {
		TreeSet<String> paths = new TreeSet<>();
		// Non-service profiles and a missing endpoint URL both give an empty set without
		// contacting the server.
		if(!p.isMyjalbum()) return paths;
        
        String url = MileNixSite.getInstance().getProtectedPathsUrl();
        if(url == null) return paths;
        
        Map<String, String> params = Map.of("cid", getCid(p));
        // No timeout is set on this request, unlike postAndParse, and the reply's status code is
        // not checked.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(ofFormData(params))
                .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            
            Document doc = Jsoup.parse(response.body(), "", Parser.xmlParser());
            // Each path element under protected-paths is joined onto "/" with IO.combinePaths. The
            // TreeSet sorts them and drops duplicates, and a reply without such elements gives an
            // empty set.
            for (org.jsoup.nodes.Element path : doc.select("protected-paths path")) {
                paths.add(IO.combinePaths("/", path.text()));
            }
            return paths;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Path fetching interrupted.");
        }
    }
    
    /**
     * Helper to encode a map into a BodyPublisher for form data.
     */
    private static HttpRequest.BodyPublisher ofFormData(Map<String, String> data) {
        // Keys and values are URL-encoded as UTF-8 and joined with "&" in map iteration order.
        // Every value must be non-null, because URLEncoder.encode rejects null.
        String body = data.entrySet().stream()
                .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "=" +
                              URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return HttpRequest.BodyPublishers.ofString(body);
    }
	
	/**
	 * Strips trailing digits and counts up from 1. With "Site2", "Site1" and "Site2" taken, the
	 * base is "Site", so it tries Site1 and Site2 and returns "Site3". An all-digit name such as
	 * "42" gets an empty base and yields "1", "2" and so on.
	 */
	private String uniqueName(String name,Collection<String> names) {
		if(!names.contains(name)) return name;
		int i = name.length() - 1;
		while(i >= 0 && Character.isDigit(name.charAt(i))) --i;
		String base = name.substring(0,i+1);
		i = 1;
		while(true) {
			String candidate = base + i;
			if(!names.contains(candidate)) return candidate;
			i++;
		}
	}

	/**
	 * Returns the live model itself, so changes made through it are neither saved nor announced to
	 * listeners.
	 */
	public DefaultListModel<AccountProfile> getAccounts() {
		return accounts;
	}
}
