/*
 * Describes one output rendition of an album object as a scale factor relative to the typical size
 * plus an output format. A variant turns typical pixels into scaled pixels and names the rendered
 * file from the reference image's base name, its fitted width and the format's extension. Variants
 * are written to JSON as objects with scale and format name, and read back from a JSON array of
 * such objects. Equality uses both fields, but ordering uses scale only, largest first.
 */
package net.milenix;

import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsonable;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;

public class Variant implements Serializable, Comparable, Jsonable
{
    /**
     * Scale 1 with no format set.
     */
    public static final Variant TYPICAL = new Variant(1, null);
    
    private float scale;
    private OutputFormat format;

    /**
     * @param scale The scale value: 0.25 to 4
     * @param format Output format.
     */
    public Variant(float scale, OutputFormat format)
    {
        setScale(scale);
        setFormat(format);
    }

    public float getScale()
    {
        return scale;
    }

    public final void setScale(float scale)
    {
        // Both bounds are inclusive, so 0.25 and 4 are accepted; the check runs from the
        // constructor too, so no variant holds an out-of-range scale.
        if (scale < 0.25 || scale > 4.0F)
        {
            throw new IllegalArgumentException(Msg.get("ui.invalidScale", scale, 0.25, 4));
        }
        this.scale = scale;
    }

    public OutputFormat getFormat()
    {
        return format;
    }

    public final void setFormat(OutputFormat format)
    {
        this.format = format;
    }
    
    /**
     * @param dim Typical pixels.
     * @return Pixels for this variant.
     */
    public Dimension getScaledDimension(Dimension dim)
    {
        // Each side is truncated toward zero, e.g. 333x250 at scale 0.5 gives 166x125.
        return new Dimension((int)(dim.width*scale), (int)(dim.height*scale));
    }
    /**
     * @param ao Any mileNix object
     * @param typicalDim The typical dimension of this object at scale=1.
     * @return The filename for this object for this variant. The name is the base name of the reference image plus the width of the scaled target image and the extension corresponding to this variant.
     */
    public String getFilename(AlbumObject ao, Dimension typicalDim) throws IOException
    {
        String f = IO.baseName(ao.getFile());
        Dimension origSize = ao.getSize();
        // The original's aspect ratio is fitted inside the scaled typical box, and only the fitted
        // width goes into the name: base name "photo", fitted width 800 and JPEG give
        // "photo-800w.jpg".
        Dimension scaledSize = GraphicsUtilities.fitWithinBounds(origSize.width, origSize.height, getScaledDimension(typicalDim));
        return f+"-"+scaledSize.width+"w."+format.getExtension();
    }

    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 67 * hash + Float.floatToIntBits(scale);
        hash = 67 * hash + Objects.hashCode(format);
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
        final Variant other = (Variant) obj;
        if (this.scale != other.scale)
        {
            return false;
        }
        if (this.format != other.format)
        {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Object o)
    {
        final Variant other = (Variant) o;
        // Sorts by descending scale: this 1 against other 2 gives 1000, so this sorts after.
        // Scales closer than 0.001 truncate to 0 and compare equal even when equals is false.
        return (int)(1000*other.scale-1000*scale);
    }

    @Override
    public String toString()
    {
        return "Variant{" + "scale=" + scale + ", format=" + format + '}';
    }
    
    // Jsonable
    
    public String toJson()
    {
        // The format is written by its enum constant name (e.g. "JPEG"), which deserialize reads
        // back with valueOf.
        return "{\"scale\":" + scale + ",\"format\":\"" + format.name() + "\"}";
    }
    
    @Override
    public void toJson(Writer writable) throws IOException
    {
        writable.write(toJson());
    }
    
    public static List<Variant> deserialize(String json)
    {
        List<Variant> list = new ArrayList<>();
        JsonArray jsonArray = Jsoner.deserialize(json, new JsonArray());

        for (Object o: jsonArray)
        {
            JsonObject jo = (JsonObject)o;
            // A missing scale defaults to 1 and a missing format to JPEG; an unknown format name
            // makes valueOf throw, and an out-of-range scale makes setScale throw.
            list.add(new Variant(jo.getFloat(Jsoner.mintJsonKey("scale", 1f)), OutputFormat.valueOf(jo.getString(Jsoner.mintJsonKey("format",OutputFormat.JPEG.name())))));
        }
        return list;
    }
}
