package se.dradedex.milenix;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

import se.dradedex.util.Debug;

/**
 * Installs skins. A .jaskin or .zip file holding a skin, in a folder of its own or at the top, is
 * unpacked into the user's skins folder, the first of Config's skins folders. The skin chooser is
 * then refreshed and the new skin selected, or reloaded if it is the current one.
 */
public class SkinManager {

  private boolean exitOnClose;

  /**
   * @param exitOnClose whether the program ends once the installation has been reported, as when
   *                    it was started only to install a skin
   */
  public void setExitOnClose(boolean exitOnClose) {
    this.exitOnClose = exitOnClose;
  }

  /**
   * The folder skins are installed in.
   */
  static File getSkinsDir() {
    return Config.getConfig().chainedSkinsDir.getDirectory();
  }

  private static Component frame() {
    MileNixContext context = MileNixContext.getInstance();
    return context != null ? context.getFrame() : null;
  }

  /**
   * Installs the skin in the given file and reports how it went.
   */
  public void installSkin(File file) {
    installSkin(file, frame());
  }

  /**
   * Downloads the skin from url in the background, then installs it.
   *
   * @param parent the component the messages belong to, or null for the main window
   */
  public void installSkin(String name, URL url, Component parent) {
    Component owner = parent != null ? parent : frame();
    Thread t = new Thread(() -> {
      File download = null;
      File dir = null;
      try {
        dir = Files.createTempDirectory("skin-").toFile();
        download = new File(dir, name + ".jaskin");
        URLConnection connection = url.openConnection();
        ProgressMonitorInputStream in = new ProgressMonitorInputStream(owner,
                Msg.get("ui.downloadingSkin", name), connection.getInputStream());
        in.getProgressMonitor().setMaximum(Math.max(connection.getContentLength(), 0));
        try (InputStream stream = in) {
          Files.copy(stream, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        installSkin(download, owner);
      } catch (IOException ex) {
        onEventThread(() -> Debug.showErrorDialog(owner, ex));
      } finally {
        if (download != null) {
          download.delete();
        }
        if (dir != null) {
          dir.delete();
        }
      }
    }, "Skin download");
    t.setDaemon(true);
    t.start();
  }

  private void installSkin(File file, Component owner) {
    try {
      String name = unpack(file, owner);
      if (name != null) {
        reloadSkins(name);
        onEventThread(() -> JOptionPane.showMessageDialog(owner, Msg.get("ui.skinInstalled", name),
                Msg.get("ui.skin"), JOptionPane.INFORMATION_MESSAGE));
      }
    } catch (IOException ex) {
      onEventThread(() -> Debug.showErrorDialog(owner, ex));
    } finally {
      if (exitOnClose) {
        System.exit(0);
      }
    }
  }

  /**
   * Unpacks the skin into the skins folder, replacing an installed skin of that name if the user
   * agrees.
   *
   * @return the skin's name, or null if the user kept the installed skin
   */
  String unpack(File file, Component owner) throws IOException {
    try (ZipFile zip = new ZipFile(file)) {
      String top = topFolder(zip);
      String name = top != null ? top : file.getName().replaceFirst("\\.[^.]*$", "");
      File skinsDir = getSkinsDir();
      File target = new File(skinsDir, name);
      if (target.exists()) {
        int[] answer = new int[1];
        onEventThread(() -> answer[0] = JOptionPane.showConfirmDialog(owner, Msg.get("ui.replaceSkin", name),
                Msg.get("ui.skin"), JOptionPane.YES_NO_OPTION));
        if (answer[0] != JOptionPane.YES_OPTION) {
          return null;
        }
      }
      skinsDir.mkdirs();
      // Unpacked beside the skins first, so a failure leaves the installed skin as it was.
      Path temp = Files.createTempDirectory(skinsDir.toPath(), ".install");
      try {
        Path root = top != null ? temp : temp.resolve(name);
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
          ZipEntry entry = entries.nextElement();
          Path dest = root.resolve(entry.getName()).normalize();
          if (!dest.startsWith(temp)) {
            throw new IOException("Bad entry in " + file + ": " + entry.getName());
          }
          if (entry.isDirectory()) {
            Files.createDirectories(dest);
          } else {
            Files.createDirectories(dest.getParent());
            try (InputStream in = zip.getInputStream(entry)) {
              Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
        Path skin = temp.resolve(name);
        if (!Files.isRegularFile(skin.resolve("index.htt"))) {
          throw new IOException(Msg.get("ui.notASkin", file.getName()));
        }
        delete(target.toPath());
        Files.move(skin, target.toPath());
      } finally {
        delete(temp);
      }
      return name;
    }
  }

  /**
   * @return the one folder all entries are in, or null if there is none
   */
  private static String topFolder(ZipFile zip) {
    String top = null;
    for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
      String path = entries.nextElement().getName();
      int slash = path.indexOf('/');
      if (slash <= 0 || (top != null && !top.equals(path.substring(0, slash)))) {
        return null;
      }
      top = path.substring(0, slash);
    }
    return top;
  }

  private static void delete(Path path) throws IOException {
    if (Files.exists(path)) {
      try (Stream<Path> all = Files.walk(path)) {
        for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
          Files.delete(p);
        }
      }
    }
  }

  /**
   * Lists the skins again in the skin chooser, and selects the installed skin, or reloads it if it
   * was selected already.
   */
  private static void reloadSkins(String name) {
    MileNixContext context = MileNixContext.getInstance();
    if (context == null || context.getFrame() == null) {
      return;
    }
    SwingUtilities.invokeLater(() -> {
      JMainSettingsPanel skins = context.getFrame().mainSettingsPanel;
      skins.scanSkins();
      if (name.equals(skins.getSelectedSkin())) {
        skins.reloadSkin();
      } else {
        skins.setSelectedSkin(name);
      }
    });
  }

  /**
   * Runs a dialog on the event dispatch thread and waits for it.
   */
  private static void onEventThread(Runnable dialog) {
    if (SwingUtilities.isEventDispatchThread()) {
      dialog.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(dialog);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    } catch (InvocationTargetException ex) {
      throw new IllegalStateException(ex.getCause());
    }
  }
}
