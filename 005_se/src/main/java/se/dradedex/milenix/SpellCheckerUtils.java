package se.dradedex.milenix;

import io.github.geniot.jortho.SpellChecker;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.Debug;

/**
 * The spell checker's dictionaries. They are installed in the dictionaries folder of the
 * configuration directory, taken from the dictionaries JOrtho comes with.
 */
public class SpellCheckerUtils {

  private static final String EXTENSION = ".ortho";

  private SpellCheckerUtils() {
  }

  static File getDictionariesDir() {
    return new File(MiniConfig.getMiniConfig().configDir, "dictionaries");
  }

  private static String fileName(String lang) {
    return "dictionary_" + lang + EXTENSION;
  }

  /**
   * Registers the installed dictionaries with the spell checker, lang being the language to check.
   *
   * @return false if the dictionary of lang is not installed
   */
  public static boolean registerDictionaries(String lang) {
    File dir = getDictionariesDir();
    if (!new File(dir, fileName(lang)).isFile()) {
      return false;
    }
    List<String> installed = new ArrayList<>();
    for (File f : dir.listFiles()) {
      String name = f.getName();
      if (name.startsWith("dictionary_") && name.endsWith(EXTENSION)) {
        installed.add(name.substring("dictionary_".length(), name.length() - EXTENSION.length()));
      }
    }
    try {
      SpellChecker.registerDictionaries(dir.toURI().toURL(), String.join(",", installed), lang);
      return true;
    } catch (MalformedURLException ex) {
      Logger.getLogger(SpellCheckerUtils.class.getName()).log(Level.WARNING, null, ex);
      return false;
    }
  }

  /**
   * Installs the dictionary of lang in the background and makes it the one to check with. Tells
   * the user if there is no dictionary for that language.
   *
   * @param parent the component the messages belong to
   */
  public static void downloadDictionary(Component parent, String lang) {
    Thread t = new Thread(() -> {
      try (InputStream in = SpellChecker.class.getResourceAsStream("/" + fileName(lang))) {
        if (in == null) {
          SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent,
                  Msg.get("prefs.noDictionary", new Locale(lang).getDisplayLanguage()),
                  Msg.get("prefs.checkSpelling"), JOptionPane.INFORMATION_MESSAGE));
          return;
        }
        File dir = getDictionariesDir();
        dir.mkdirs();
        Files.copy(in, new File(dir, fileName(lang)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        registerDictionaries(lang);
        SwingUtilities.invokeLater(() -> SpellChecker.setCurrentLocale(new Locale(lang)));
      } catch (IOException ex) {
        SwingUtilities.invokeLater(() -> Debug.showErrorDialog(parent, ex));
      }
    }, "Dictionary download");
    t.setDaemon(true);
    t.start();
  }
}
