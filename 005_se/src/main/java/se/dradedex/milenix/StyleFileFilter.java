package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets of a skin's styles folder: files ending with .css.
 */
public class StyleFileFilter implements FileFilter {

  @Override
  public boolean accept(File file) {
    return file.isFile() && file.getName().toLowerCase().endsWith(".css");
  }
}
