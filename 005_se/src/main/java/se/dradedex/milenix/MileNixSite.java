package se.dradedex.milenix;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import se.dradedex.tags.Element;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Elements;

/**
 * The addresses of the maker's web services and pages, all under one base address. The base
 * address is the system property <code>milenix.site</code>, by default a service on this machine
 * (see the stand-in server of the stubs module). The site also tells, in its site document, of a
 * current promotion and of code to run on start; an instance knows these once the document has
 * been read.
 */
public class MileNixSite {

    public static final String SITE_PROPERTY = "milenix.site";
    public static final String DEFAULT_SITE = "http://localhost:8585";

    private static MileNixSite instance;

    private final String base;
    private boolean siteRead;
    private String promotion = "";
    private String onStartCodeUrl;
    private String onStartCodeClassName;

    private MileNixSite(String base) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * The site. Its site document is read on first need; if that fails, the site tells of no
     * promotion and no on-start code.
     */
    public static synchronized MileNixSite getInstance() {
        if (instance == null) {
            instance = new MileNixSite(System.getProperty(SITE_PROPERTY, DEFAULT_SITE));
        }
        return instance;
    }

    /**
     * The site, with its site document read from the site now, so that failures to reach it show.
     */
    public static MileNixSite getTrueInstance() throws IOException, ElementException {
        MileNixSite site = getInstance();
        site.readSite();
        return site;
    }

    /**
     * The promotion the site currently runs, "" if none.
     */
    public static String getPromotion() {
        MileNixSite site = getInstance();
        site.readSiteQuietly();
        return site.promotion;
    }

    private synchronized void readSite() throws IOException, ElementException {
        String doc = readText(base + "/site");
        Element promotionElement = Elements.getElementByName("promotion", doc, false);
        promotion = promotionElement != null ? promotionElement.getContent().toString().trim() : "";
        Element onStartCode = Elements.getElementByName("onStartCode", doc, false);
        onStartCodeUrl = onStartCode != null ? onStartCode.getAttribute("url") : null;
        onStartCodeClassName = onStartCode != null ? onStartCode.getAttribute("class") : null;
        siteRead = true;
    }

    private synchronized void readSiteQuietly() {
        if (!siteRead) {
            try {
                readSite();
            } catch (IOException | ElementException ex) {
                MileNix.logger.fine("Site document not read: " + ex);
                siteRead = true;
            }
        }
    }

    private static String readText(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public String getVerifyCidUrl() {
        return base + "/verifycid";
    }

    public String getMyMileNixQuotaUrl() {
        return base + "/quota";
    }

    public String getProtectedPathsUrl() {
        return base + "/protectedpaths";
    }

    public String getMyMileNixActivationUrl() {
        return base + "/activate";
    }

    /**
     * The activation service for trying out sign-ups.
     */
    public String getMyMileNixAltActivationUrl() {
        return base + "/activate-test";
    }

    public String getMyMileNixInfoUrl() {
        return base + "/hosting";
    }

    public String getMyMileNixUpgradeUrl() {
        return base + "/hosting/upgrade";
    }

    public String getUpgradeUrl() {
        return base + "/upgrade";
    }

    public String getForgotPasswordUrl() {
        return base + "/forgotpassword";
    }

    public String getOAuthServicesUrl() {
        return base + "/oauth/services";
    }

    /**
     * The address of a plugin the site wants run on start, or null.
     */
    public String getOnStartCodeUrl() {
        readSiteQuietly();
        return onStartCodeUrl;
    }

    public String getOnStartCodeClassName() {
        readSiteQuietly();
        return onStartCodeClassName;
    }

    /**
     * The page that generated albums credit, in the language of the locale (the default locale
     * if null).
     */
    public String getGeneratorUrl(Locale locale) {
        return base + "/?lang=" + encode((locale != null ? locale : Locale.getDefault()).getLanguage());
    }

    /**
     * A MessageFormat pattern: {0} is the id of the image to buy.
     */
    public String getBuyImageUrl() {
        return base + "/buyimage/{0}";
    }

    public String getSkinsUrl() {
        return base + "/skins";
    }

    /**
     * The list of the skins the site offers, as properties "name.version", "name.lastUpdated"
     * and "name.page".
     */
    public String getSkinListUrl() {
        return base + "/skins/list";
    }

    public String getSkinDownloadUrl(String skinName) {
        return base + "/skins/" + encode(skinName) + "/download";
    }
}
