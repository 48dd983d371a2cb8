package se.dradedex.milenix.webroot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;

/**
 * The online half of {@link WebRootFinder}: a marker file is uploaded to each
 * candidate folder and fetched back over HTTP, which pins the file down to the
 * exact server folder a url serves.
 */
final class WebRootProbe {

  private static final int CONNECT_TIMEOUT = 5000;
  private static final int READ_TIMEOUT = 5000;
  private static final int MAX_REDIRECTS = 5;
  private static final int MAX_BODY = 4096;
  private static final String MARKER = "milenix-web-root-probe:";

  private WebRootProbe() {
  }

  /**
   * Places a file marking each folder, then looks for the marker under every
   * url. Each url whose response names a candidate folder is reported with that
   * folder. Markers are always removed again. Folders where no marker can be
   * placed are skipped, and the search stops early with the results so far when
   * the thread is interrupted.
   */
  static Map<String, WebRootFinder.Confirmed> probe(RemoteFS fs, List<WebRootFinder.Candidate> folders,
                                                    List<String> urls) throws IOException, RemoteFSException {
    Map<String, WebRootFinder.Confirmed> found = new LinkedHashMap<>();
    if (folders.isEmpty() || urls.isEmpty()) {
      return found;
    }
    // The random part keeps this probe's file name from matching marker files left by another run
    // in the same folders.
    String name = "milenix-probe-" + UUID.randomUUID().toString().substring(0, 8) + ".txt";
    List<String> placed = new ArrayList<>();
    try {
      for (WebRootFinder.Candidate c : folders) {
        String path = join(c.path(), name);
        // The file body names its own folder, so a response shows which candidate folder a url
        // serves, not only that something answered.
        try (InputStream in = new ByteArrayInputStream((MARKER + c.path()).getBytes(StandardCharsets.UTF_8))) {
          fs.put(in, path);
          // Paths are recorded only after a successful put, so cleanup removes only files this
          // call wrote.
          placed.add(path);
        } catch (IOException | RemoteFSException e) {
          // Can't place marker in this folder, skip it
        }
      }
      for (String url : urls) {
        // Interruption is checked between urls because each fetch can block for up to the connect
        // and read timeouts.
        if (Thread.currentThread().isInterrupted()) {
          break;
        }
        String body = fetch(join(url, name));
        if (body != null && body.startsWith(MARKER)) {
          // Trimming drops whitespace a server may add around the returned text.
          String folder = body.substring(MARKER.length()).trim();
          for (WebRootFinder.Candidate c : folders) {
            // Candidates sharing a path all match, and the last one is kept for this url.
            if (c.path().equals(folder)) {
              found.put(url, new WebRootFinder.Confirmed(c, url));
            }
          }
        }
      }
    } finally {
      for (String path : placed) {
        try {
          fs.removeFile(path);
        } catch (IOException | RemoteFSException e) {
          // A failed removal is only logged, so it never hides the result or an exception already
          // under way.
          System.err.println("Can't remove " + path + ": " + e);
        }
      }
    }
    return found;
  }

  /**
   * Re-checks a single suggestion by planting a probe file under the folder and
   * reading it back through the given url.
   */
  static boolean verify(RemoteFS fs, String folder, String url) throws IOException, RemoteFSException {
    // Only the path of this candidate takes part in matching, so the other fields are left empty.
    WebRootFinder.Candidate c = new WebRootFinder.Candidate(folder, 0, List.of(), null);
    return !probe(fs, List.of(c), List.of(SiteAddresses.withScheme(url))).isEmpty();
  }

  /** Returns the body of a 200 response, following redirects, or null. */
  static String fetch(String url) {
    try {
      // Allows the first request plus up to MAX_REDIRECTS redirects, six requests in all, before
      // giving up with null.
      for (int i = 0; i <= MAX_REDIRECTS; i++) {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Never use a cached response, the probe file has to be really fetched
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Redirects are followed by hand so they count against the limit and can switch between
        // http and https.
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        int status = conn.getResponseCode();
        if (status >= 300 && status < 400) {
          String location = conn.getHeaderField("Location");
          conn.disconnect();
          if (location == null) {
            return null;
          }
          // A relative Location is resolved against the url that returned it.
          url = new URL(new URL(url), location).toString();
          continue;
        }
        if (status != 200) {
          conn.disconnect();
          return null;
        }
        try (InputStream in = conn.getInputStream()) {
          // Reads at most MAX_BODY bytes, which is enough for the marker and keeps a large page
          // from being read whole.
          return new String(in.readNBytes(MAX_BODY), StandardCharsets.UTF_8);
        }
      }
      return null;
    } catch (IOException | RuntimeException e) {
      // Any failure, including a url that cannot be parsed or opened as HTTP, counts as the marker
      // not being found.
      return null;
    }
  }

  static String join(String base, String child) {
    // For example, "/www/" and "/www" both join with "a.txt" to "/www/a.txt".
    return base.endsWith("/") ? base + child : base + "/" + child;
  }
}
