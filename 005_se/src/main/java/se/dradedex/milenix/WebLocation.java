package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * A web location file of the album: a .webloc file (XML or binary property list) or an Internet
 * shortcut with a URL= line. The page it points to gives the object's title, description and
 * representing image; it is fetched when first asked for.
 */
public class WebLocation {

    private static final Pattern PLIST_URL = Pattern.compile("<key>\\s*URL\\s*</key>\\s*<string>([^<]*)</string>");
    private static final Pattern SHORTCUT_URL = Pattern.compile("(?m)^\\s*URL\\s*=\\s*(\\S+)\\s*$");
    private static final Pattern ANY_URL = Pattern.compile("(https?|ftp|file)://[\\x21-\\x7e]+");
    private static final int TIMEOUT_MILLIS = 15000;

    private final URI uri;
    private Document page;

    public WebLocation(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        String address = null;
        Matcher m = PLIST_URL.matcher(text);
        if (m.find()) {
            address = org.jsoup.parser.Parser.unescapeEntities(m.group(1).trim(), false);
        } else if ((m = SHORTCUT_URL.matcher(text)).find()) {
            address = m.group(1);
        } else if ((m = ANY_URL.matcher(text)).find()) {
            // The address in a binary property list is plain ASCII
            address = m.group();
        }
        if (address == null) {
            throw new IOException("No web address in " + file);
        }
        try {
            uri = new URI(address);
        } catch (URISyntaxException ex) {
            throw new IOException("Invalid web address in " + file + ": " + address, ex);
        }
    }

    public URI getURI() {
        return uri;
    }

    private synchronized Document getPage() throws IOException {
        if (page == null) {
            page = Jsoup.connect(uri.toString()).timeout(TIMEOUT_MILLIS).followRedirects(true).get();
        }
        return page;
    }

    private String meta(String... names) throws IOException {
        for (String name : names) {
            Element e = getPage().selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
            if (e != null && !e.attr("content").isBlank()) {
                return e.attr("content").trim();
            }
        }
        return null;
    }

    /**
     * The page's title, empty if it has none.
     */
    public String getTitle() throws IOException {
        String title = meta("og:title", "twitter:title");
        return title != null ? title : getPage().title().trim();
    }

    /**
     * The page's description, empty if it has none.
     */
    public String getDescription() throws IOException {
        String description = meta("og:description", "twitter:description", "description");
        return description != null ? description : "";
    }

    /**
     * The image the page names as its picture, else its first image; null if it has none.
     */
    public URL getImageUrl() throws IOException {
        String image = meta("og:image", "twitter:image");
        if (image == null) {
            Element img = getPage().selectFirst("img[src]");
            image = img != null ? img.attr("abs:src") : null;
        }
        if (image == null || image.isEmpty()) {
            return null;
        }
        try {
            return uri.resolve(image).toURL();
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * The page's picture, null if it has none or it can't be read.
     */
    public BufferedImage findRepresentingImage() throws IOException {
        URL url = getImageUrl();
        return url != null ? ImageIO.read(url) : null;
    }
}
