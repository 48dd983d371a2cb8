/*
 * Static helpers used across the application: normalising a project's properties on import,
 * counting Swing components, filling combo boxes from a directory, splitting properties by key
 * prefix, and walking album folder trees to count categories and find the newest modified, added
 * and camera times. Tree walks either recurse over getChildren(false) or stream a folder's
 * descendants in parallel. The deep-modified and deep-camera-date entry points first re-create the
 * folder through a factory set to caching when its own factory is not caching. Camera dates are
 * stored in each folder's properties together with the time they were computed. A single-thread
 * scheduler backs both schedule methods, and runOnAWT routes work onto the Swing event thread.
 */
package se.dradedex.milenix;

import java.awt.Component;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.dradedex.io.ChainedDirectory;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.NameValue;
import se.dradedex.util.NamedThreadFactory;

public class MileNixUtilities {

  /**
   * With a single pool thread, every task passed to the schedule methods runs on the same named
   * thread, so a long task delays the ones queued behind it.
   */
  private static final ScheduledExecutorService scheduler =
      Executors.newScheduledThreadPool(1, new NamedThreadFactory("Scheduler"));

  /**
   * Reads a project properties file and rewrites older or missing keys into the keys the rest of
   * the code reads, then returns the rewritten Properties without writing them back to disk.
   */
  @SuppressWarnings({"java:S3776", "java:S108"})
  public static Properties importProject(File file) throws IOException {
    // The canonical form lets the equals check against defaultProjectFile match even when the path
    // has relative segments or links.
    file = file.getCanonicalFile();
    Properties props = IO.readPropertyFile(file);
    // For any file but the default project, a missing directory key or ignoreDirectory=true sets
    // directory to the project's own folder, e.g. /a/b/p.properties gives directory=/a/b.
    if (!file.equals(MileNixFrame.defaultProjectFile)
        && (!props.containsKey("directory") || "true".equals(props.getProperty("ignoreDirectory")))) {
      props.setProperty("directory", file.getParentFile().getAbsolutePath());
    }
    // sameDirectory=true becomes an explicit outputDirectory equal to directory; the flag is
    // removed only when directory is known, so otherwise it stays.
    if ("true".equals(props.get("sameDirectory"))) {
      var directory = props.getProperty("directory");
      if (directory != null) {
        props.put("outputDirectory", directory);
        props.remove("sameDirectory");
      }
    }
    // Runs only when homepageAddress is absent; later assignments overwrite earlier ones, so the
    // last present key wins in the order uplinkUrl or upLinkMain, then uplinkURL, homeLink,
    // homePageURL, and homePageLinkText overrides upLinkMainTxtA.
    if (!props.containsKey("homepageAddress")) {
      String upLinkUrl;
      if ("true".equals(props.getProperty("skin.useUplink"))) {
        if ((upLinkUrl = props.getProperty("skin.uplinkUrl")) != null) {
          props.setProperty("homepageAddress", upLinkUrl);
        }
      } else if ((upLinkUrl = props.getProperty("skin.upLinkMain")) != null) {
        props.setProperty("homepageAddress", upLinkUrl);
      }
      String text;
      if ((text = props.getProperty("skin.upLinkMainTxtA")) != null) {
        props.setProperty("homepageLinkText", text);
      }
      if ((upLinkUrl = props.getProperty("skin.uplinkURL")) != null) {
        props.setProperty("homepageAddress", upLinkUrl);
      }
      if ((upLinkUrl = props.getProperty("skin.homeLink")) != null) {
        props.setProperty("homepageAddress", upLinkUrl);
      }
      if ((upLinkUrl = props.getProperty("skin.homePageURL")) != null) {
        props.setProperty("homepageAddress", upLinkUrl);
      }
      if ((text = props.getProperty("skin.homePageLinkText")) != null) {
        props.setProperty("homepageLinkText", text);
      }
    }
    if (!props.containsKey("albumAddress")) {
      // Guarantees the key exists, as an empty string when the project sets none.
      props.setProperty("albumAddress", "");
    }
    // Only when no output directory is set yet and the config puts output under the web directory:
    // output then goes to a subfolder of it named by AlbumProject.getName(file).
    if (!props.containsKey("outputDirectory")
        && Config.getConfig().getOutputDirectoryLocation() == Config.OutputDirectoryLocation.web) {
      File webDir = new File(Config.getConfig().getWebDirectory());
      props.setProperty("outputDirectory", new File(webDir, AlbumProject.getName(file)).getAbsolutePath());
    }
    // Maps chainDirectories=true to directoryChaining=FULL_TREE; the chainDirectories key itself
    // is left in place.
    if ("true".equals(props.get("chainDirectories"))) {
      props.put("directoryChaining", DirectoryChaining.FULL_TREE.name());
    }
    return props;
  }

  /**
   * Private constructor; the class only has static members.
   */
  private MileNixUtilities() {
  }

  /** Returns the number of JComponents in the entire component tree rooted at <code>root</code>.
   * Only JComponents are counted.
   * This method is, by nature, slow having to traverse the entire component tree. Call with care. */
  public static int countComponentTree(JComponent root) {
    // Holding the AWT tree lock keeps the hierarchy from changing while it is walked.
    synchronized (root.getTreeLock()) {
      return countComponentTree(root, root.getComponents());
    }
  }

  private static int countComponentTree(JComponent root, Component[] components) {
    int count = 0;
    // The root itself is not counted, and a child that is not a JComponent is neither counted nor
    // descended into; e.g. a root holding one panel with two labels gives 3.
    for (var c : components) {
      if (c instanceof JComponent) {
        count++;
        Component[] children = ((JComponent)c).getComponents();
        if (children.length > 0) {
          count += countComponentTree((JComponent)c, children);
        }
      }
    }
    return count;
  }

  /**
   * Does nothing for a path that is not a directory, including one that does not exist.
   */
  public static void fillCombo(JComboBox combo, File dir, FileFilter filter) {
    if (!dir.isDirectory()) {
      return;
    }
    fillCombo(combo, new ChainedDirectory(dir), filter);
  }

  public static void fillCombo(JComboBox combo, ChainedDirectory dir, FileFilter filter) {
    var files = dir.listFiles(filter);
    // Case-insensitive name sort, so "b.css" lands between "A.css" and "C.css".
    Arrays.sort(files, (o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName()));
    for (var f : files) {
      // The lower-cased check also matches ".CSS"; CSS files are added as an Item built from the
      // name and IO.baseName, every other file as a NameValue holding the File itself.
      if (f.getName().toLowerCase().endsWith(".css")) {
        combo.addItem(new Item(f.getName(), IO.baseName(f)));
      } else {
        combo.addItem(new NameValue<File>(f.getName(), f));
      }
    }
  }

  /**
   * Keys starting with "user." with the prefix stripped, e.g. user.title=x yields title=x.
   */
  public static Map getUserVariables(Properties props) {
    return getPrefixedVariables(props, "user.");
  }

  public static Map getSkinVariables(Properties props) {
    return getPrefixedVariables(props, "skin.");
  }

  /**
   * Keeps only keys with no dot, with values turned into strings, so all skin.* and user.* keys
   * are left out.
   */
  public static Map getOrdinaryVariables(Properties props) {
    Map theMap = new HashMap();
    for (var e : props.entrySet()) {
      if (e.getKey().toString().indexOf('.') == -1) {
        theMap.put(e.getKey().toString(), e.getValue().toString());
      }
    }
    return theMap;
  }

  /**
   * Builds a new Properties and leaves the source unchanged.
   */
  private static Properties getPrefixedVariables(Properties props, String prefix) {
    Properties theMap = new Properties();
    for (var item : props.entrySet()) {
      var name = item.getKey().toString();
      if (name.startsWith(prefix)) {
        theMap.put(name.substring(prefix.length()), item.getValue().toString());
      }
    }
    return theMap;
  }

  /**
   * Looks only at direct children: true when one is an included web page; a non-folder gives
   * false.
   */
  public static boolean hasWebPages(AlbumObject folder) {
    if (!folder.isFolder()) {
      return false;
    }
    for (var ao : folder.getChildren(false)) {
      if (ao.getCategory() == Category.webPage && ao.isIncluded()) {
        return true;
      }
    }
    return false;
  }

  /** Counts the number of AlbumObjects of each Category in this folder and its subfolders. Circular folder references will
   * generate an exception. */
  public static CategoryCounters countCategories(AlbumObject folder) throws CircularFolderReferenceException {
    return countCategories(folder, new CategoryCounters(), true);
  }

  public static CategoryCounters countCategories(AlbumObject folder, boolean recursive) {
    return countCategories(folder, new CategoryCounters(), recursive);
  }

  /**
   * Non-recursive mode counts included direct children, skipping hidden folders but not hidden
   * files; recursive mode counts every object TreeCollection yields. Counts are added into the
   * given counters, which are also returned.
   */
  public static CategoryCounters countCategories(AlbumObject folder, CategoryCounters counters, boolean recursive) {
    if (!recursive) {
      for (var ao : folder.getChildren(false)) {
        if (ao.isIncluded() && (!ao.isFolder() || !ao.isHidden())) {
          counters.increase(ao.getCategory());
        }
      }
    } else {
      var tc = new TreeCollection(folder);
      // Ordering is switched off because the parallel count does not depend on the order of
      // objects.
      tc.setOrdered(false);
      tc.parallelStream().forEach((ao)->{counters.increase(ao.getCategory());});
    }
    return counters;
  }

  /** Counts the number of AlbumObjects of each Category in this list and its subfolders. Circular folder references won't
   * generate an exception. */
  public static CategoryCounters countCategories(List<AlbumObject> objects, CategoryCounters counters, boolean recursive) {
    // A fresh visited set records each folder File already descended into, so a folder reached
    // again is counted but not expanded again, which ends cycles.
    return countCategories(objects, counters, new LinkedHashSet<>(), recursive);
  }
  private static CategoryCounters countCategories(List<AlbumObject> objects, CategoryCounters counters,
          LinkedHashSet<File> visited, boolean recursive) {
    if (objects != null) {
      for (var ao : objects) {
        // Every object is counted before the folder check, so folders add to the counts too; a
        // null list counts nothing.
        counters.increase(ao.getCategory());
        if (!visited.contains(ao.getFile()) && recursive && ao.isFolder() && !visited.contains(ao.getFile())) {
          visited.add(ao.getFile());
          counters = countCategories(ao.getChildren(false), counters, visited, recursive);
        }
      }
    }
    return counters;
  }

  /**
   * themeImagePath names a child; when it is absent or not found, and hasThemeImage is not false
   * (default true), the representing object is used instead. The result may be null.
   */
  public static AlbumObject getThemeObject(AlbumObject folder) {
    var themePath = (String)folder.getProperties().get("themeImagePath");
    AlbumObject ti = null;
    if (themePath != null) {
      ti = folder.getChild(themePath);
    }
    if (ti == null && folder.getProperties().get("hasThemeImage", Boolean.TRUE)) {
      ti = folder.getRepresentingAlbumObject(true);
    }
    return ti;
  }

  /** Returns the most recent last modified time for a folder and all its children. (Deep check).
   * If the folder's factory isn't caching, a caching factory is used during this operation.
   * Deep checking may be a slow operation.
   * @throws IOException if an IOException occurs.
   * @throws OperationAbortedException if the operation is aborted, typically by the thread being interrupted. */
  public static long deepLastModified(AlbumObject folder) throws IOException {
    return deepLastModified(folder, ForkJoinPool.commonPool());
  }

  /** Returns the most recent last modified time for a folder and all its children. (Deep check).
   * If the folder's factory isn't caching, a caching factory is used during this operation.
   * Deep checking may be a slow operation.
   * @throws IOException if an IOException occurs.
   * @throws OperationAbortedException if the operation is aborted, typically by the thread being interrupted. */
  @SuppressWarnings("java:S2142")
  public static long deepLastModified(AlbumObject folder, ForkJoinPool pool)
          throws IOException, OperationAbortedException {
    // Try-with-resources keeps the IgnoreOrdering open for the whole scan and closes it on every
    // exit path.
    try (IgnoreOrdering _ignore = new IgnoreOrdering(folder)) {
      // A folder whose file no longer exists reports 0.
      if (folder.getFile().exists()) {
        if (!folder.getFactory().isCached()) {
          AlbumObjectFactory factory = new AlbumObjectFactory(folder.getEngine());
          factory.setCached(true);
          // Rebinds the local folder to an instance from the caching factory; the caller's object
          // is not replaced.
          folder = factory.createInstance(folder.getFile());
        }
        return doDeepLastModified(folder, pool);
      }
      return 0L;
    }
  }

  @SuppressWarnings("java:S1188")
  private static long doDeepLastModified(AlbumObject folder, ForkJoinPool pool)
          throws IOException, OperationAbortedException {
    // Declared outside the try so the interrupt handler can cancel the task.
    Future<OptionalLong> f = null;
    try {
      long lastModified = folder.getLastModified();
      // Descendants include hidden and excluded objects, so any change anywhere below the folder
      // counts.
      f = pool.submit(
              () -> folder.getDescendants(IncludeOption.HIDDEN, IncludeOption.EXCLUDED)
                      .parallelStream()
                      .mapToLong((ao)->{
                        // A worker whose thread is interrupted aborts the stream; the exception
                        // reaches this thread from f.get wrapped in an ExecutionException.
                        if (Thread.currentThread().isInterrupted()) {
                          throw new OperationAbortedException();
                        }
                        return ao.getLastModified(); })
                      .max());
      var max = f.get();
      // The max is empty when there are no descendants, leaving the folder's own time; e.g. folder
      // 100 with descendants 90 and 150 gives 150.
      if (!max.isPresent()) {
        return lastModified;
      } else {
        return Math.max(lastModified, max.getAsLong());
      }
    } catch (InterruptedException ex) {
      System.out.println("Interrupted");
      if (f != null) {
        f.cancel(true);
      }
      Thread.currentThread().interrupt();
      throw new OperationAbortedException();
    } catch (ExecutionException ex) {
      // Unwraps the task's failure: aborts and IOExceptions are rethrown as they are, anything
      // else is wrapped in a RuntimeException.
      try {
        throw ex.getCause();
      } catch (OperationAbortedException ex2) {
        throw ex2;
      } catch (IOException ex2) {
        throw ex2;
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }
  }

  /** Returns a DateRange containing the first and the last camera date of the images and videos
   * in a folder and its included subfolders. */
  public static DateRange getDeepCameraDates(AlbumObject folder) {
    // Only folders are accepted; any other object throws.
    if (!folder.isFolder()) {
      throw new IllegalArgumentException("Passed AlbumObject is not a folder: " + folder);
    }
    if (!folder.getFactory().isCached()) {
      AlbumObjectFactory factory = new AlbumObjectFactory(folder.getEngine());
      factory.setCached(true);
      folder = factory.createInstance(folder.getFile());
    }
    return doGetDeepCameraDates(folder);
  }

  private static DateRange doGetDeepCameraDates(AlbumObject folder) {
    var range = getCameraDates(folder);
    // 0 means no date, so it is swapped for the MAX_VALUE sentinel before searching for the
    // minimum.
    var firstCameraDate = range.first != 0 ? range.first : Long.MAX_VALUE;
    var lastCameraDate = range.last;
    // Only included subfolders are recursed into; media directly in this folder is already covered
    // by getCameraDates.
    for (var ao : folder.getChildren(false)) {
      if (ao.isIncluded()) {
        if (ao.isFolder()) {
          DateRange r = doGetDeepCameraDates(ao);
          // A subfolder reporting first 0 has no dates and is ignored here.
          if (r.first > 0 && r.first < firstCameraDate) {
            firstCameraDate = r.first;
          }
          if (r.last > lastCameraDate) {
            lastCameraDate = r.last;
          }
        }
      }
    }
    // Turns the sentinel back into 0 when no date was found anywhere.
    return new DateRange(
        firstCameraDate != Long.MAX_VALUE ? firstCameraDate : 0, lastCameraDate);
  }

  /** Returns the first and the last camera date of the included images and videos directly in a folder.
   * The result is cached in the folder's properties. */
  public static DateRange getCameraDates(AlbumObject folder) {
    // Check if we have cached the values already
    var props = folder.getProperties();
    long cameraDatesUpdatedDate = props.get("cameraDatesUpdatedDate", 0L);
    long firstCameraDate = props.get("firstCameraDate", 0L);
    long lastCameraDate = props.get("lastCameraDate", 0L);
    // The stored dates are used only when both are nonzero and were computed no earlier than the
    // folder's last change; e.g. computed at 2000 with the folder modified at 1500 is a hit.
    if (firstCameraDate != 0
            && lastCameraDate != 0
            && cameraDatesUpdatedDate >= folder.getLastModified()) {
      return new DateRange(firstCameraDate, lastCameraDate);
    }
    MileNix.logger.finer("Cache miss for " + folder);
    firstCameraDate = Long.MAX_VALUE;
    lastCameraDate = Long.MIN_VALUE;
    // Stale entries are removed before rescanning, so a folder with no dated media ends up with
    // none stored.
    props.remove("firstCameraDate");
    props.remove("lastCameraDate");
    props.remove("cameraDatesUpdatedDate");
    Predicate<AlbumObject> videosAndImages = (ao)->ao.getCategory() == Category.image || ao.getCategory() == Category.video;
    // Make sure metadata is loaded in parallel before the sequential scan below
    folder.getChildren(false).parallelStream().filter(videosAndImages).forEach((ao)->ao.getMetadata());
    // Metadata is already loaded by the parallel pass; this pass also requires isIncluded, and
    // camera dates of 0 are skipped.
    for (var ao : folder.getChildren(false)) {
      if (ao.isIncluded() && videosAndImages.test(ao)) {
        long cameraDate = ao.getMetadata().getRealCameraDate();
        if (cameraDate != 0) {
          if (cameraDate < firstCameraDate) {
            firstCameraDate = cameraDate;
          }
          if (cameraDate > lastCameraDate) {
            lastCameraDate = cameraDate;
          }
        }
      }
    }
    // Values are stored only when at least one date was found, so a folder without dated media is
    // rescanned on every call.
    if (firstCameraDate != Long.MAX_VALUE && lastCameraDate != Long.MIN_VALUE) {
      props.put("firstCameraDate", firstCameraDate);
      props.put("lastCameraDate", lastCameraDate);
      props.put("cameraDatesUpdatedDate", System.currentTimeMillis());
    }
    // Saved in both cases, so removing stale values is persisted as well.
    props.save(true);
    return new DateRange(
            firstCameraDate != Long.MAX_VALUE ? firstCameraDate : 0,
            lastCameraDate != Long.MIN_VALUE ? lastCameraDate : 0);
  }

  /**
   * Clears the stored camera dates of this folder and every subfolder at any depth, included or
   * not, saving each folder's properties.
   */
  private static void deleteCameraDateCache(AlbumObject folder) {
    var props = folder.getProperties();
    props.remove("firstCameraDate");
    props.remove("lastCameraDate");
    props.remove("cameraDatesUpdatedDate");
    props.save();
    for (var ao : folder.getChildren(false)) {
      if (ao.isFolder()) {
        deleteCameraDateCache(ao);
      }
    }
  }

  /**
   * Newest getWhenAdded among included, non-hidden, non-folder direct children; 0 when there are
   * none.
   */
  public static long getLastAdded(AlbumObject folder) {
    long lastAdded = 0L;
    for (var ao : folder.getChildren(false)) {
      if (ao.isIncluded() && !ao.isHidden() && !ao.isFolder()) {
        long la = ao.getWhenAdded();
        if (la > lastAdded) {
          lastAdded = la;
        }
      }
    }
    return lastAdded;
  }

  /**
   * Like getLastAdded but recursive: a subfolder's own added time is replaced by the deep value of
   * its contents, so an empty subfolder adds 0.
   */
  public static long getDeepLastAdded(AlbumObject folder) {
    long lastAdded = 0L;
    for (var ao : folder.getChildren(false)) {
      if (ao.isIncluded() && !ao.isHidden()) {
        long la = ao.getWhenAdded();
        if (ao.isFolder()) {
          la = getDeepLastAdded(ao);
        }
        if (la > lastAdded) {
          lastAdded = la;
        }
      }
    }
    return lastAdded;
  }

  /** Returns true if source or its representing image has been modified more recently than dest.
   * If dest does not exist the result will be true. */
  public static boolean isDirty(File dest, AlbumObject source) {
    // File.lastModified returns 0 when the file does not exist.
    long destLastMod = dest.lastModified();
    if (destLastMod == 0) {
      // Dest does not exist, write it
      return true;
    }
    long lastMod = source.getLastModified();
    // The representing image's time also counts, so a newer cover image marks the destination
    // dirty.
    var rep = source.getRepresentingImageFile();
    long repLastMod = rep != null ? rep.lastModified() : 0;
    lastMod = Math.max(lastMod, repLastMod);
    return lastMod > destLastMod;
  }

  /** Returns true if source has been modified more recently than dest.
   * If dest does not exist the result will be true. */
  public static boolean isDirty(File dest, File source) {
    long destLastMod = dest.lastModified();
    if (destLastMod == 0) {
      // Dest does not exist, write it
      return true;
    }
    // Equal times count as not dirty.
    return source.lastModified() > destLastMod;
  }

  /**
   * Runs at once when already on the event thread, otherwise queues it, so only a caller on the
   * event thread sees the work done before this returns.
   */
  public static void runOnAWT(Runnable r) {
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      SwingUtilities.invokeLater(r);
    }
  }

  /**
   * Queues the command on the shared scheduler; the returned future can cancel it.
   */
  @SuppressWarnings("java:S1452")
  public static ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    return scheduler.schedule(command, delay, unit);
  }

  /**
   * Callable form; the callable's result is read through the returned future.
   */
  public static <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    return scheduler.schedule(callable, delay, unit);
  }

}
