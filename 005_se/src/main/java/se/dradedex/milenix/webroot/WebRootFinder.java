package se.dradedex.milenix.webroot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.milenix.remotefs.RemoteFS;
import net.milenix.remotefs.RemoteFSException;
import net.milenix.remotefs.RemoteFile;

import se.dradedex.util.NamedThreadFactory;

/**
 * Finds the web root when the FTP server doesn't tell us, by walking the server and
 * scoring the folders by their names and contents, then checking the best candidates
 * against the website. Scoring = {@link FolderScorer}, HTTP = {@link WebRootProbe},
 * the FTP side = this class.
 */
public final class WebRootFinder {

  /** A scored folder */
  public static final class Candidate {
    private final String path;
    private final int score;
    private final List<String> reasons;
    private final String domain;

    Candidate(String path, int score, List<String> reasons, String domain) {
      this.path = path;
      this.score = score;
      this.reasons = reasons;
      this.domain = domain;
    }

    public String path() {
      return path;
    }

    public int score() {
      return score;
    }

    public List<String> reasons() {
      return reasons;
    }

    public String domain() {
      return domain;
    }

    @Override
    public String toString() {
      return path + " (" + score + ": " + String.join(", ", reasons) + ")";
    }
  }

  /** A candidate which actually serves the site */
  public static final class Confirmed {
    private final Candidate folder;
    private final String siteURL;

    Confirmed(Candidate folder, String siteURL) {
      this.folder = folder;
      this.siteURL = siteURL;
    }

    public Candidate folder() {
      return folder;
    }

    public String siteURL() {
      return siteURL;
    }

    @Override
    public String toString() {
      return folder.path() + " at " + siteURL;
    }
  }

  public static final class Result {
    private final List<Candidate> ranked;
    private final List<Confirmed> sites;

    Result(List<Candidate> ranked, List<Confirmed> sites) {
      this.ranked = ranked;
      this.sites = sites;
    }

    public List<Candidate> ranked() {
      return ranked;
    }

    public List<Confirmed> sites() {
      return sites;
    }

    /** Something was checked and found to serve the site. */
    public boolean isConfirmed() {
      return !sites.isEmpty();
    }

    public boolean hasSeveralSites() {
      return sites.size() > 1;
    }

    /** The confirmed folder, otherwise the best guess, or null when nothing available. */
    public String webRoot() {
      if (!sites.isEmpty()) {
        return sites.get(0).folder.path();
      }
      // A guess counts only with a positive score. A folder whose depth penalty outweighs its
      // evidence is not returned.
      return (!ranked.isEmpty() && ranked.get(0).score > 0) ? ranked.get(0).path : null;
    }

    public String siteURL() {
      return sites.isEmpty() ? null : sites.get(0).siteURL;
    }

    @Override
    public String toString() {
      return "web root " + webRoot()
          + (isConfirmed() ? " confirmed at " + siteURL() : " (guessed)")
          + ", sites " + sites
          + ", best " + ranked.subList(0, Math.min(5, ranked.size()));
    }
  }

  @FunctionalInterface
  public interface ConnectionOpener {
    RemoteFS open() throws IOException, RemoteFSException;
  }

  static final int MAX_DEPTH = 3;
  static final int MAX_FOLDERS = 50;
  static final int CONNECTIONS = 2;
  static final int MAX_PROBED = 5;
  static final long BUDGET_MILLIS = 10_000;
  static final int MIN_PROBE_SCORE = 10;

  private final ConnectionOpener opener;
  private final String startDir;
  private final SiteAddresses addresses;

  public WebRootFinder(ConnectionOpener opener, String startDir, String enteredURL, String ftpServer) {
    this.opener = opener;
    this.startDir = (startDir == null || startDir.isEmpty()) ? "/" : startDir;
    this.addresses = new SiteAddresses(enteredURL, ftpServer);
  }

  /**
   * Blocks. Call from a background thread as it can take several seconds.
   *
   * @param progress optional, called with a short human-readable description
   */
  public Result find(Consumer<String> progress) throws IOException, RemoteFSException {
    long deadline = System.currentTimeMillis() + BUDGET_MILLIS;
    ExecutorService pool = Executors.newFixedThreadPool(CONNECTIONS,
        new NamedThreadFactory("WebRootFinder"));
    Map<String, Candidate> scored = new LinkedHashMap<>();
    List<Confirmed> sites = new ArrayList<>();
    List<String> probed = new ArrayList<>();
    try {
      List<String> level = List.of(startDir);
      Map<String, List<String>> siblingsOf = new HashMap<>();
      // The walk goes breadth-first, over at most 4 levels (0 to 3) and at most MAX_FOLDERS scored
      // folders.
      for (int depth = 0; depth <= MAX_DEPTH && !level.isEmpty()
          && scored.size() < MAX_FOLDERS; depth++) {
        report(progress, "Looking at " + level.size() + " folder(s), level " + depth);
        // listing runs on the pool so that it is bounded by the deadline
        List<Future<Listing>> listings = new ArrayList<>();
        for (String dir : level) {
          listings.add(pool.submit(list(dir)));
        }
        List<String> next = new ArrayList<>();
        List<Candidate> found = new ArrayList<>();
        for (int i = 0; i < listings.size(); i++) {
          // A null here means either a timeout or a folder that could not be listed. The folder is
          // then neither scored nor descended into.
          Listing l = await(listings.get(i), deadline);
          if (l != null) {
            Candidate c = FolderScorer.score(l.dir, depth, l.files, l.dirs,
                siblingsOf.getOrDefault(l.dir, List.of()), addresses.enteredDomains());
            scored.put(l.dir, c);
            found.add(c);
            for (String sub : l.dirs) {
              if (!FolderScorer.isExcluded(sub) && !sub.startsWith(".")) {
                String path = WebRootProbe.join(l.dir, sub);
                next.add(path);
                // The siblings of each subfolder are all the folder names in its parent, its own
                // name included.
                siblingsOf.put(path, l.dirs);
              }
            }
          }
        }
        addresses.addFound(found);
        // with an entered address, each level is checked as soon as it is listed
        if (addresses.hasEntered() && !found.isEmpty()) {
          probe(pool, found, probed, sites, deadline);
          if (!sites.isEmpty()) {
            break;
          }
        }
        if (System.currentTimeMillis() > deadline) {
          break;
        }
        level = next;
        // go into web root, container and domain named folders first
        level.sort(Comparator.comparingInt(WebRootFinder::descendPriority));
        // stay within MAX_FOLDERS in all
        int room = MAX_FOLDERS - scored.size();
        if (level.size() > room) {
          level = level.subList(0, Math.max(0, room));
        }
      }
      // nothing confirmed yet, so check the best of all scored folders with some extra time
      if (sites.isEmpty()) {
        report(progress, "Checking the website");
        // The final check may run up to 8 seconds past the 10 second budget.
        probe(pool, new ArrayList<>(scored.values()), probed, sites, deadline + PROBE_EXTRA_MILLIS);
      }
    } catch (InterruptedException ex) {
      // An interrupt ends the search early. The partial result is still returned, with the flag
      // set again for the caller.
      Thread.currentThread().interrupt();
    } finally {
      pool.shutdownNow();
      // wait for the tasks to stop so that we don't close a connection while it is in use
      boolean interrupted = Thread.interrupted();
      try {
        pool.awaitTermination(CLEANUP_MILLIS, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ex) {
        interrupted = true;
      }
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
      for (RemoteFS fs : connections) {
        try {
          fs.disconnect();
        } catch (IOException | RemoteFSException e) {
          // ignored
        }
      }
    }
    List<Candidate> ranked = new ArrayList<>(scored.values());
    // The sort is stable, so equal scores keep the breadth-first order in which folders were
    // listed.
    ranked.sort(Comparator.comparingInt(Candidate::score).reversed());
    return new Result(ranked, sites);
  }

  /**
   * Checks the best candidates not probed yet against the site addresses, and adds the
   * folders found to serve a site to sites.
   */
  private void probe(ExecutorService pool, List<Candidate> candidates, List<String> probed,
      List<Confirmed> sites, long deadline) throws IOException, RemoteFSException, InterruptedException {
    List<Candidate> best = new ArrayList<>();
    candidates.stream()
        // the start directory is tried whatever its score
        .filter(c -> (c.score() >= MIN_PROBE_SCORE || c.path().equals(startDir)) && !probed.contains(c.path()))
        .sorted(Comparator.comparingInt(Candidate::score).reversed())
        .limit(MAX_PROBED)
        .forEach(best::add);
    if (best.isEmpty()) {
      return;
    }
    // Candidates are marked before the probe, and unmarked again if it times out, so that the
    // final round can try them with its extra time.
    best.forEach(c -> probed.add(c.path()));
    // The addresses are read now, so they include the domains found in the levels listed so far.
    List<String> urls = addresses.urls();
    Map<String, Confirmed> found = await(pool.submit(
        () -> WebRootProbe.probe(connection(), best, urls)), deadline);
    if (found == null) {
      // ran out of time
      best.forEach(c -> probed.remove(c.path()));
      return;
    }
    for (Confirmed c : found.values()) {
      // A folder is kept only once, even if it answers in both the per-level probe and the final
      // one.
      if (sites.stream().noneMatch(s -> s.folder.path().equals(c.folder.path()))) {
        sites.add(c);
      }
    }
  }

  /** Lower descends first: web roots and their containers, then domain-like names, then the rest. */
  private static int descendPriority(String path) {
    String name = FolderScorer.lastName(path).toLowerCase(Locale.ROOT);
    if (FolderScorer.WEB_ROOT_NAMES.contains(name) || FolderScorer.CONTAINER_NAMES.contains(name)) {
      return 0;
    }
    return (FolderScorer.domainOf(name) != null) ? 1 : 2;
  }

  private static final class Listing {
    final String dir;
    final List<String> files = new ArrayList<>();
    final List<String> dirs = new ArrayList<>();

    Listing(String dir) {
      this.dir = dir;
    }
  }

  private Callable<Listing> list(String dir) {
    return () -> {
      Listing l = new Listing(dir);
      try {
        for (RemoteFile f : connection().getFiles(dir)) {
          String name = f.getName();
          if (name == null || name.equals(".") || name.equals("..")) {
            continue;
          }
          // links without a dot in their name are taken as folders
          if (f.isDirectory() || f.isLink() && !name.contains(".")) {
            l.dirs.add(name);
          } else {
            l.files.add(name);
          }
        }
      } catch (RemoteFSException | IOException ex) {
        // no access, or it went away
        return null;
      }
      return l;
    };
  }

  private final List<RemoteFS> connections = Collections.synchronizedList(new ArrayList<>());
  /**
   * Each pool thread keeps its own connection, and a new one is opened when it drops. All of them
   * go into connections, to be closed in find.
   */
  private final ThreadLocal<RemoteFS> connection = new ThreadLocal<>();

  private RemoteFS connection() throws IOException, RemoteFSException {
    RemoteFS fs = connection.get();
    if (fs == null || !fs.isConnected()) {
      fs = opener.open();
      connection.set(fs);
      connections.add(fs);
    }
    return fs;
  }

  /** How long to wait for the pool's tasks to stop before disconnecting */
  static final long CLEANUP_MILLIS = 15_000;
  /** Extra time for the final check of the website */
  static final long PROBE_EXTRA_MILLIS = 8000;

  private static <T> T await(Future<T> f, long deadline)
      throws InterruptedException, IOException, RemoteFSException {
    try {
      // Once the deadline has passed, the wait is still 1 ms, so a task that has already finished
      // is collected rather than lost.
      return f.get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    } catch (TimeoutException ex) {
      // The running listing or probe is interrupted, and its part counts as nothing found.
      f.cancel(true);
      return null;
    } catch (ExecutionException ex) {
      Throwable t = ex.getCause();
      if (t instanceof IOException) {
        throw (IOException) t;
      }
      if (t instanceof RemoteFSException) {
        throw (RemoteFSException) t;
      }
      // Any other cause is rethrown unchecked.
      throw new RuntimeException(t);
    }
  }

  private static void report(Consumer<String> progress, String what) {
    if (progress != null) {
      progress.accept(what);
    }
  }

}
