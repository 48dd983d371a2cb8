package net.milenix;

import java.awt.Dimension;
import java.io.File;
import java.util.Objects;
import java.util.regex.Pattern;

import se.dradedex.io.LinkFile;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.IO;

public class Rendition
{
    private final String name;
    private final Dimension size;
    private final OutputFormat format;
    private final Variant variant;
    
    // A pattern to detect when the dash in a file name represents a variant instead:
    private static final Pattern variantDashPattern =
            Pattern.compile("-\\d+w\\..+");
    
    // Construct the rendered file name:
    public Rendition(AlbumObject ao, Dimension size, OutputFormat format, Variant variant, boolean linkInternally)
    {
      File f = ao.getFile();
      // The file must be a LinkFile whenever linkInternally is set. Otherwise this cast throws
      // ClassCastException.
      if (linkInternally)
        f = ((LinkFile)f).getTarget();  // Resolve links to get a fitting file name
      // For variants, the extension comes from the variant's own format, not from the format
      // argument. Folders use their album name rather than the file's base name.
      if (variant == Variant.TYPICAL)
      {
        name = ao.getEngine().getTargetName(f.getName());
      }
      else
      {
        /*
        We append "-XXXw.EXT" = hyphen + width + width identifier + dot + extension, e.g. "-768w.jpg"
        */
        name = (ao.isFolder()
                ? ao.getName()
                : IO.baseName(f))
            + "-" + size.width + "w." + variant.getFormat().getExtension();
      }
      this.size = size;
      this.format = format;
      this.variant = variant;
    }
    
    public String getName()
    {
        return name;
    }

    public String getEncodedName()
    {
      return IO.urlEncode(name);
    }
    
    public int getWidth()
    {
        return size.width;
    }
    
    public int getHeight()
    {
        return size.height;
    }
    
    public Dimension getSize()
    {
        return size;
    }
    
    public OutputFormat getFormat()
    {
        return format;
    }
    
    public Variant getVariant()
    {
        return variant;
    }

    @Override
    public String toString()
    {
        return getName() + " (" + size.width + "x" + size.height + ")";
    }

    @Override
    public int hashCode()
    {
        int hash = 5;
        // Only name and size are hashed, matching equals. Format and variant are ignored by both.
        hash = 67 * hash + Objects.hashCode(this.name);
        hash = 67 * hash + Objects.hashCode(this.size);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final Rendition other = (Rendition) obj;
        // Renditions differing only in format or variant compare equal.
        if (!Objects.equals(this.name, other.name))
        {
            return false;
        }
        if (!Objects.equals(this.size, other.size))
        {
            return false;
        }
        return true;
    }
    
    /**
     * Only the last dash counts, and only if everything from it matches "-<digits>w.<ext>". So
     * "beach-768w.jpg" gives 5, and "my-photo.jpg" gives -1.
     */
    private static int variantDashIndex(String fileName)
    {
      int di = fileName.lastIndexOf('-');
      return 
          (di != -1 &&
          variantDashPattern.matcher(fileName.substring(di)).matches())
          ? di : -1;
    }
    /**
     * Indicates if the given file name has a "typical" name without signs of being a variant.
     * 
     * @param fileName - file name to inspect
     * @return true if the name is a "typical" one, false if the name indicate it was produced by a "variant" as well
     */
    public static boolean isTypical(String fileName)
    {
      return variantDashIndex(fileName) == -1;
    }
    
    /**
     * Returns the root file name without a variant signs.
     * Works on both typical and variant files.
     * @param fileName - file name to inspect
     * @return the root file name
     */
    public static String nameRoot(String fileName)
    {
      // Locate the variant dash:
      int di = variantDashIndex(fileName);
      // A variant name loses everything from its dash, so "beach-768w.jpg" yields "beach". Other
      // names go through IO.baseName.
      return (di != -1)
          ? fileName.substring(0, di)
          : IO.baseName(fileName);
    }

}
