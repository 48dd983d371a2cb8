package se.dradedex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * A Smarter ResourceBundle.
 *
 * The most important, and intentional, difference to ResourceBundle is that there is no caching
 * A secondary difference is that there is support for translations that do not provide full coverage, and fall-back
 * for such translations
 */
public class SmartResourceBundle implements Serializable {

  private static final int MAX_BUNDLES_SEARCHED = 3;
  protected Map resources = new HashMap();
  protected SmartResourceBundle parent = null;
  private Locale locale = null;



  protected SmartResourceBundle() {
  }


  /**
   * Get a translated string from the bundle
   *
   * @param key  The resource key in the bundle
   * @return  The translated string
   * @throws MissingResourceException
   */
  public final String getString(String key) {
    // Throws ClassCastException if the key holds a String array.
    return (String)getObject(key);
  }


  /**
   * Get a translated String array from the bundle
   *
   * @param key  The resource key in the bundle
   * @return  The translated string array
   * @throws MissingResourceException
   */
  public final String[] getStringArray(String key) {
    return (String[])getObject(key);
  }


  /**
   * Checks if a resource is translated. Returns false if fall-back strings are used.
   *
   * @param key  The resource key in the bundle
   * @return true if a translation exists in this bundle for the key, false if not or unknown key
   */
  public final boolean isTranslated(String key) {
    // Looks only at this bundle's own map, so keys served by a parent count as untranslated.
    return resources.containsKey(key);
  }


  /**
   * Get the bundle string thing, may be translated String or String[].
   *
   * @param key  The resource key in the bundle
   * @return The resource object
   */
  public final Object getObject(String key) {

    Object obj = resources.get(key);
    //Handle fall back
    if (obj == null) {
      if (parent != null) {
        // Returns the parent's value or throws from the end of the chain; a non-null parent never
        // yields null here.
        obj = parent.getObject(key);
      }
      if (obj == null) {
        throw new MissingResourceException("Can't find resource for bundle " + getClass().getName() + ", key " + key, getClass().getName(), key);
      }
    }
    return obj;
  }


  /**
  * Returns the locale this bundle was loaded for. Returns null
  * if this is the base bundle without locale suffix.
  *
  * @return locale of this bundle, or null for the base bundle
  */
  public Locale getLocale() {
    return locale;
  }


  /**
  * This method sets the fall-back for this bundle.
  *
  * @param parent The parent bundle to fall back to
  */
  protected void setParent(SmartResourceBundle parent) {
    this.parent = parent;
  }


  public static SmartResourceBundle getBundle(File dir, String baseName) {
    return getBundle(dir, baseName, Locale.getDefault());
  }


  public static SmartResourceBundle getBundle(File dir, String baseName, Locale locale) {

    List<String> names = calculateBundleNames(baseName, locale);

    SmartResourceBundle bundle = null;
    SmartResourceBundle last = null;
    // Bundles found later get the earlier one as parent, so the returned bundle is the most
    // specific file found and falls back toward the base file; missing files are skipped without
    // breaking the chain.
    try {

      for (int i = 0; i < names.size(); i++) {

        File bundleFile = new File(dir, names.get(i) + ".properties");
        if (bundleFile.exists()) {
          bundle = new SmartResourceBundle();
          bundle.resources = IO.readMapFile(bundleFile);

          // Index 0 is the base file, so only suffixed bundles record the locale, and they all
          // record the full requested locale, not just the part their name carries.
          if (i > 0) {
            bundle.locale = locale;
          }

          bundle.setParent(last);
          last = bundle;
        }
      }

      if (bundle == null) {
        throw new MissingResourceException("Resource file: " + new File(dir, names.get(0) + ".properties").getAbsolutePath(), null, null);
      }

    }
    catch (IOException ex) {
      throw new MissingResourceException("Cannot read bundle file: " + ex, baseName, null);
    }
    return bundle;
  }



  public static final SmartResourceBundle getBundle(Class caller, String baseName) {
    return getBundle(caller, baseName, Locale.getDefault());
  }

  public static final SmartResourceBundle getBundle(Class callerClass, String baseName, Locale locale) {

    List<String> names = calculateBundleNames(baseName, locale);

    SmartResourceBundle bundle = null;
    SmartResourceBundle last = null;

    File base = null;
    try {
      // For a class in a jar, the resource URL path is "file:/lib/app.jar!/pkg/", so this builds a
      // file URL from it. Stripping ".jar!" then points at "/lib/app/pkg/", a directory next to
      // the jar.
      URL baseURL = callerClass.getResource("").getProtocol().equals("file") ? callerClass.getResource("") : new URL(callerClass.getResource("").getPath());

      if (baseURL.getProtocol().equals("file")) {
        // Decoding turns escapes like "%20" in the URL path back into the characters of the real
        // file name.
        base = new File(URLDecoder.decode(baseURL.getPath().replaceAll(".jar!", ""), "UTF-8"));
      }
    }
    catch (UnsupportedEncodingException | MalformedURLException ex) {
      throw new RuntimeException(ex);
    }

    try {
      for (int i = 0; i < names.size(); i++) {
        InputStream is;
        File f;
        // A properties file found on disk takes precedence over the same name inside the jar.
        if (base != null && (f = new File(base, names.get(i) + ".properties")).exists()) {
          // Development mode: read properties file from the file directly
          is = new FileInputStream(f);
        }
        else {
          // Deployment mode: read properties from jar file
          is = callerClass.getResourceAsStream(names.get(i) + ".properties");
          if (is == null) {
            // Not found in deployment
            continue;
          }
        }
        // The whole stream is buffered before parsing, whichever source it came from.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[65536];
        while (true) {
          int bytesRead = is.read(buffer);
          if (bytesRead == -1) {
            break;
          }
          bos.write(buffer, 0, bytesRead);
        }
        is.close();
        bos.close();


        bundle = new SmartResourceBundle();
        bundle.resources = IO.readMap(bos.toByteArray());

        if (i > 0) {
          bundle.locale = locale;
        }

        bundle.setParent(last);
        last = bundle;
      }
      if (bundle == null) {
        throw new MissingResourceException("Resource: " + callerClass.getName() + ": " + baseName + ".properties", null, null);
      }

    }
    catch (IOException ex) {
      throw new MissingResourceException("Cannot read bundle: " + ex, baseName, null);
    }
    return bundle;
  }




  /**
   * Lists names from least to most specific, e.g. "texts" with en_US gives "texts", "texts_en",
   * "texts_en_US". A locale with no language, country or variant gives only the base name.
   */
  private static ArrayList<String> calculateBundleNames(String baseName, Locale locale) {

    ArrayList<String> result = new ArrayList<String>(MAX_BUNDLES_SEARCHED);

    String language = locale.getLanguage();
    int languageLength = language.length();
    String country = locale.getCountry();
    int countryLength = country.length();
    String variant = locale.getVariant();
    int variantLength = variant.length();

    if ((languageLength + countryLength + variantLength) == 0) {
      result.add(baseName);
      return result;
    }

    StringBuilder temp = new StringBuilder(baseName);
    result.add(temp.toString());
    temp.append('_');
    temp.append(language);

    if (languageLength > 0) {
      result.add(temp.toString());
    }

    // Without a language the separator is still added, so country "US" alone yields "texts__US".
    if ((countryLength + variantLength) == 0) {
      return result;
    }

    temp.append('_');
    temp.append(country);
    if (countryLength > 0) {
      result.add(temp.toString());
    }

    if (variantLength == 0) {
      return result;
    }

    temp.append('_');
    temp.append(variant);
    result.add(temp.toString());

    return result;
  }



  public Set<String> getKeys() {

    if (parent != null) {
      Set<String> allKeys = new HashSet<>(parent.getKeys());
      allKeys.addAll(resources.keySet());
      return allKeys;
    }
    else {
      // This is the map's live key view, while the parent branch returns a new set.
      return resources.keySet();
    }
  }


  public static void main(String[] args) {
  }

}
