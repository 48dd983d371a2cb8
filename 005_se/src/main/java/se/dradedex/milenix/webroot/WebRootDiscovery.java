package se.dradedex.milenix.webroot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.milenix.remotefs.RemoteFSException;

import se.dradedex.milenix.AccountProfile;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.OperationAbortedException;
import se.dradedex.milenix.UploadBean;
import se.dradedex.util.IO;

/**
 * The glue between the web root search and the rest of mileNix. Runs the search in the
 * background and hands out the running or finished search per account.
 */
public final class WebRootDiscovery {

  /** account profile -> the running or most recently finished search */
  private static final Map<AccountProfile, CompletableFuture<WebRootFinder.Result>> running = new WeakHashMap<>();

  /** future -> its thread, for abort */
  private static final Map<CompletableFuture<WebRootFinder.Result>, Thread> threads = new WeakHashMap<>();

  private WebRootDiscovery() {
  }

  public static boolean isNeeded(AccountProfile account) {
    return account != null
        && !account.isMyjalbum()
        && "VALUE_UNSET".equals(account.getFtpWebRootDirectory());
  }

  /**
   * Starts discovery unless one is already running or has finished for the account. The
   * search opens its connections through the given uploader.
   */
  public static synchronized CompletableFuture<WebRootFinder.Result> startIfNeeded(AccountProfile account, UploadBean connected) {
    if (!isNeeded(account)) {
      return null;
    }
    CompletableFuture<WebRootFinder.Result> f = running.get(account);
    // A running or successful search is reused. A failed or cancelled one counts as completed
    // exceptionally and is started again.
    if (f != null && !f.isCompletedExceptionally()) {
      return f;
    }
    // create the finder on the calling thread, not on the background thread
    WebRootFinder finder = finderFor(account, connected);
    f = new CompletableFuture<>();
    CompletableFuture<WebRootFinder.Result> future = f;
    Thread t = new Thread(() -> {
      try {
        WebRootFinder.Result r = finder.find(null);
        MileNix.logger.fine("Web root discovery: " + r);
        future.complete(r);
      } catch (Throwable ex) {
        MileNix.logger.info("Web root discovery failed: " + ex);
        future.completeExceptionally(ex);
      }
    }, "WebRootDiscovery");
    t.setDaemon(true);
    // The thread is registered before it starts so that abort can always interrupt it.
    threads.put(f, t);
    t.start();
    running.put(account, f);
    return f;
  }

  public static synchronized void abort(AccountProfile account) {
    CompletableFuture<WebRootFinder.Result> f = running.remove(account);
    if (f != null) {
      Thread t = threads.remove(f);
      if (t != null) {
        t.interrupt();
      }
      // cancel does not interrupt the thread, which is why it was interrupted above.
      f.cancel(false);
    }
  }

  public static synchronized CompletableFuture<WebRootFinder.Result> get(AccountProfile account) {
    return running.get(account);
  }

  /**
   * Runs a search on the calling thread and puts the result into the account.
   */
  public static WebRootFinder.Result findNow(AccountProfile account, UploadBean connected)
      throws IOException, RemoteFSException {
    WebRootFinder.Result r = finderFor(account, connected).find(null);
    // find swallows an interrupt and returns what it had. Throwing here keeps that partial result
    // out of the account.
    if (Thread.currentThread().isInterrupted()) {
      throw new OperationAbortedException();
    }
    apply(account, r, connected.getBaseDirectory());
    return r;
  }

  private static WebRootFinder finderFor(AccountProfile account, UploadBean connected) {
    return new WebRootFinder(connected::openConnection, connected.getBaseDirectory(),
        account.hasWebRootURL() ? account.getWebRootURL() : null, account.getFtpServer());
  }

  /**
   * Puts the result into the account if its web root directory is still unset.
   *
   * @return true if the account was changed
   */
  public static boolean apply(AccountProfile account, WebRootFinder.Result result, String baseDirectory) {
    // The directory is checked again because a value set while the search ran must not be
    // overwritten.
    if (result != null && "VALUE_UNSET".equals(account.getFtpWebRootDirectory())) {
      String webRoot = result.webRoot();
      if (webRoot == null) {
        // no web root was found, fall back to the upload start folder
        webRoot = baseDirectory;
      }
      account.setFtpWebRootDirectory(
          account.isShowServerRootDirectory() ? webRoot : relative(webRoot, baseDirectory));
      if (result.isConfirmed()) {
        // An address the user entered is kept. Only a missing one is filled in.
        if (!account.hasWebRootURL()) {
          // remember the address the site was confirmed at
          account.setWebRootURL(result.siteURL());
        }
        account.setVerified(true);
      }
      return true;
    }
    return false;
  }

  /**
   * Checks a folder and its parents up to the base directory against the given address.
   *
   * @return the folder which serves the site, or null
   */
  public static String confirmAlong(UploadBean connected, String folder, String baseDirectory, String url)
      throws IOException, RemoteFSException {
    // the folder, then each parent up to the base directory
    List<WebRootFinder.Candidate> folders = new ArrayList<>();
    String base = (baseDirectory == null || baseDirectory.isEmpty()) ? "/" : baseDirectory;
    String f = folder;
    while (true) {
      folders.add(new WebRootFinder.Candidate(f, 0, List.of(), null));
      // The walk stops at the base, at "/", or at once when the folder lies outside the base. For
      // example, /a/b/c with base /a gives /a/b/c, /a/b and /a.
      if (f.equals(base) || f.equals("/") || !f.startsWith(base.endsWith("/") ? base : base + "/")) {
        break;
      }
      f = FolderScorer.parentPath(f);
    }
    Map<String, WebRootFinder.Confirmed> found = WebRootProbe.probe(connected.getRemoteFS(),
        folders, List.of(SiteAddresses.withScheme(url)));
    // When several folders answer, the first in the map's order is returned.
    return found.isEmpty() ? null : found.values().iterator().next().folder().path();
  }

  /** Checks that a folder actually serves the site. */
  public static boolean verify(UploadBean connected, String folder, String url)
      throws IOException, RemoteFSException {
    return WebRootProbe.verify(connected.getRemoteFS(), folder, url);
  }

  /**
   * The path relative to the base directory, or the path itself when it lies outside it.
   * Empty when they are the same.
   */
  private static String relative(String path, String base) {
    if (base == null || base.isEmpty() || !path.startsWith("/")) {
      return path;
    }
    String rel = IO.relativePath(path, base);
    if (rel.startsWith("..")) {
      return path;
    }
    // The same folder as the base is stored as an empty string.
    return ".".equals(rel) ? "" : rel;
  }

}
