/*
 * Ranks a folder as a possible web root by adding fixed weights for each signal it shows and
 * subtracting a few points for each level below the start. The signals come from the folder's
 * files and subfolders, its own and its parent's name, and its siblings. The result carries the
 * total, the reasons that matched and any domain read from the names. The name sets are shared
 * with WebRootFinder, which uses them to skip folders and to choose which ones to descend into
 * first.
 */
package se.dradedex.milenix.webroot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure scoring for candidate web roots, see {@link WebRootFinder}. Free of all I/O: the
 * inputs are a folder's path and the names in and around it.
 */
final class FolderScorer {

  /**
   * A name in this set earns KNOWN_NAME here, and WebRootFinder descends into such folders first.
   */
  static final Set<String> WEB_ROOT_NAMES = Set.of(
      "public_html", "htdocs", "httpdocs", "wwwroot", "www", "html", "web", "webroot", "public");

  /**
   * These names earn no points here; they only move a folder forward in WebRootFinder's descent
   * order.
   */
  static final Set<String> CONTAINER_NAMES = Set.of("domains", "sites", "webroots", "vhosts", "www");

  private static final Set<String> INDEX_FILES = Set.of(
      "index.html", "index.htm", "index.php", "index.shtml",
      "default.htm", "default.html", "default.asp", "default.aspx");

  /**
   * Two or more of these names among the siblings earn BESIDE_HOME_FOLDERS.
   */
  private static final Set<String> HOME_SIBLINGS = Set.of(
      "cgi-bin", "logs", "log", "stats", "tmp", "mail", "etc", "ssl");

  /**
   * Directories which are definitely not a web root, so they are never descended into.
   */
  static final Set<String> EXCLUDED_NAMES = Set.of(
      "logs", "log", "mail", "maildir", "etc", "tmp", "temp", "cgi-bin", ".ssh", "ssl",
      "private", "backup", "backups", ".trash", ".cache", "cache", "node_modules", "vendor",
      ".git", ".svn", "wp-includes", "wp-admin", "stats", ".well-known", "lost+found",
      "proc", "dev", "sys");

  /**
   * A folder name that looks like a domain name, possibly with a hosting suffix such as
   * example.com_ftp or example.com~user.
   */
  private static final Pattern DOMAIN = Pattern.compile(
      "^((?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,24})(?:$|[_~@-].*)");

  /**
   * Worked example: public_html at depth 1 with index.php and cgi-bin and logs beside it scores -3
   * + 50 + 30 + 10 = 87.
   */
  static final int INDEX_FILE = 50;
  static final int WORDPRESS = 40;
  static final int HTACCESS = 20;
  static final int KNOWN_NAME = 30;
  static final int DOMAIN_NAME = 15;
  static final int IN_DOMAIN_FOLDER = 10;
  static final int NAMED_AS_SITE = 40;
  static final int IN_SITE_FOLDER = 20;
  static final int BESIDE_HOME_FOLDERS = 10;
  static final int PER_LEVEL = -3;

  static final int SURE = 80;

  private FolderScorer() {
  }

  static WebRootFinder.Candidate score(String path, int depth, Collection<String> fileNames,
      Collection<String> dirNames, Collection<String> siblingNames, Collection<String> siteDomains) {
    String name = lastName(path).toLowerCase(Locale.ROOT);
    String parent = lastName(parentPath(path)).toLowerCase(Locale.ROOT);
    List<String> reasons = new ArrayList<>();
    // Depth makes the starting score negative, so depth 2 starts at -6 and a bare folder there
    // ranks below a bare folder higher up.
    int score = PER_LEVEL * depth;

    if (fileNames.stream().anyMatch(f -> INDEX_FILES.contains(f.toLowerCase(Locale.ROOT)))) {
      score += INDEX_FILE;
      reasons.add("has an index page");
    }
    if (fileNames.stream().anyMatch(f -> f.equalsIgnoreCase("wp-config.php"))
        || dirNames.stream().anyMatch(d -> d.equalsIgnoreCase("wp-content"))) {
      score += WORDPRESS;
      reasons.add("has WordPress");
    }
    if (fileNames.stream().anyMatch(f -> f.equalsIgnoreCase(".htaccess"))) {
      score += HTACCESS;
      reasons.add("has .htaccess");
    }
    if (WEB_ROOT_NAMES.contains(name)) {
      score += KNOWN_NAME;
      reasons.add("named like a web root");
    }
    String domain = domainOf(name);
    String parentDomain = domainOf(parent);
    // The own-name bonus and the parent-name bonus exclude each other, so a folder gets at most
    // one of them.
    if (domain != null) {
      score += DOMAIN_NAME;
      reasons.add("named after a domain");
    } else if (parentDomain != null) {
      score += IN_DOMAIN_FOLDER;
      reasons.add("in a folder named after a domain");
    }

    // the folder, or failing that its parent, named after the site's own domain
    String siteDomain = (domain != null) ? domain : parentDomain;
    if (siteDomain != null && siteDomains.contains(siteDomain)) {
      // Folder example.com with example.com entered gets 15 + 40; public_html inside it gets 30 +
      // 10 + 20.
      score += (domain != null) ? NAMED_AS_SITE : IN_SITE_FOLDER;
      reasons.add("named after the website's address");
    }
    if (siblingNames.stream().filter(s -> HOME_SIBLINGS.contains(s.toLowerCase(Locale.ROOT))).count()
        >= 2) {
      score += BESIDE_HOME_FOLDERS;
      reasons.add("beside cgi-bin, logs etc");
    }
    return new WebRootFinder.Candidate(path, score, reasons, siteDomain);
  }

  static boolean isExcluded(String name) {
    return EXCLUDED_NAMES.contains(name.toLowerCase(Locale.ROOT));
  }

  /**
   * The domain which the folder name describes, eg "example.com" for www.example.com and
   * example.com_ftp, or null. The leading "www." is dropped.
   */
  static String domainOf(String folderName) {
    // The top-level label must be 2 to 24 letters, so a name without a dot, such as localhost,
    // gives null; "Example.com_ftp" gives "example.com".
    Matcher m = DOMAIN.matcher(folderName.toLowerCase(Locale.ROOT));
    if (!m.matches()) {
      return null;
    }
    String d = m.group(1);
    return d.startsWith("www.") ? d.substring(4) : d;
  }

  static String lastName(String path) {
    // A trailing slash is dropped, except on "/" itself, so "/a/b/" and "/a/b" both give "b".
    String p = (path.endsWith("/") && path.length() > 1) ? path.substring(0, path.length() - 1) : path;
    return p.substring(p.lastIndexOf('/') + 1);
  }

  static String parentPath(String path) {
    String p = (path.endsWith("/") && path.length() > 1) ? path.substring(0, path.length() - 1) : path;
    int i = p.lastIndexOf('/');
    // Top-level paths and paths without a slash give "/", so "/home" gives "/" and "/home/site/"
    // gives "/home".
    return (i <= 0) ? "/" : p.substring(0, i);
  }

}
