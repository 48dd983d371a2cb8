package se.dradedex.milenix.webroot;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The addresses a web root may be checked against, in priority order. */
final class SiteAddresses {

  private final String entered;
  private final String ftpServer;
  private final Set<String> found = new LinkedHashSet<>();

  SiteAddresses(String enteredURL, String ftpServer) {
    // A blank address counts as none. A scheme is added so that URI can find the host.
    this.entered = (enteredURL == null || enteredURL.isBlank()) ? null : withScheme(enteredURL.trim());
    this.ftpServer = ftpServer == null ? "" : ftpServer.trim().toLowerCase(Locale.ROOT);
  }

  boolean hasEntered() {
    return entered != null;
  }

  /**
   * The domain of the entered address, without a leading "www.", or nothing when no
   * address was entered.
   */
  Set<String> enteredDomains() {
    Set<String> d = new LinkedHashSet<>();
    if (entered != null) {
      String host = hostOf(entered);
      if (host != null) {
        d.add(host.startsWith("www.") ? host.substring(4) : host);
      }
    }
    return d;
  }

  void addFound(Collection<WebRootFinder.Candidate> candidates) {
    for (WebRootFinder.Candidate c : candidates) {
      if (c.domain() != null) {
        found.add(c.domain());
      }
    }
  }

  /** Entered first, then found in the order in which they were seen, then the ftp server's. */
  List<String> urls() {
    // Duplicates keep their first, higher priority position.
    Set<String> urls = new LinkedHashSet<>();
    if (entered != null) {
      urls.add(entered);
    }
    for (String domain : found) {
      urls.add("https://" + domain);
    }
    // the ftp server's host name with its ftp prefix taken off
    String fromServer = ftpServer.replaceFirst("^(s?ftps?|ssh|ftpes)\\.", "");
    // It is used only when a prefix was actually removed and a dot remains, so ftp.com, which
    // would give bare "com", is skipped.
    if (!fromServer.equals(ftpServer) && fromServer.contains(".")) {
      urls.add("https://" + fromServer);
    }
    return new ArrayList<>(urls);
  }

  static String withScheme(String url) {
    String lower = url.toLowerCase(Locale.ROOT);
    return (lower.startsWith("http://") || lower.startsWith("https://")) ? url : "https://" + url;
  }

  static String hostOf(String url) {
    try {
      String host = new URI(withScheme(url)).getHost();
      // The result is null when the address has no host or cannot be parsed.
      return host == null ? null : host.toLowerCase(Locale.ROOT);
    } catch (Exception ex) {
      return null;
    }
  }

}
