/*
 * Reads, edits and writes the XMP metadata of an album object or a plain file, keeping one
 * in-memory XMPMeta tree that every getter and setter works on. Construction runs init(), which
 * takes XMP from the album object's cached metadata-extractor result. Failing that it reads raw
 * XMP XML from the file, repairing it once with jsoup if parsing fails, then tries an image-IO
 * metadata reader, and last starts from an empty tree. It then imports IPTC, Windows EXIF, GPS,
 * MP4 and QuickTime values. Most setters first call handleExternallyModified(), which reloads the
 * tree when the file's timestamp changed. The save variants serialize a tree into image bytes
 * (JPEG via the commons-imaging rewriter, GIF/PNG/TIFF via pixy), write the result, and notify
 * property-change listeners.
 */
package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPConst;
import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.XMPSchemaRegistry;
import com.adobe.internal.xmp.options.PropertyOptions;
import com.adobe.internal.xmp.options.SerializeOptions;
import com.adobe.internal.xmp.properties.XMPProperty;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Descriptor;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.mov.metadata.QuickTimeMetadataDirectory;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.xmp.XmpDirectory;

import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Formatter;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.metadata.IIOMetadata;

import net.milenix.faces.FaceService;
import net.milenix.faces.ImageFaces;
import net.milenix.image.ImageMetadata;
import net.milenix.imaging.Imaging2;
import net.milenix.metadata.exif.ExtendedGpsDescriptor;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.netbeans.editor.WeakPropertyChangeSupport;

import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;

public class XmpManager {

  /**
   * Namespace URIs passed as the schema argument to XMPMeta calls. The milenix and GPano URIs are
   * also bound to prefixes in the static block below.
   */
  public static final String dc_NS = "http://purl.org/dc/elements/1.1/";
  public static final String rdf_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  public static final String xap_NS = "http://ns.adobe.com/xap/1.0/";
  public static final String xapRights_NS = "http://ns.adobe.com/xap/1.0/rights/";
  public static final String milenix_NS = "http://ns.milenix.net/1.0/";
  public static final String adobe_NS = "http://ns.adobe.com/photoshop/1.0/";
  public static final String gpano_NS = "http://ns.google.com/photos/1.0/panorama/";

  static {
    // The prefixes must be registered before any milenix: or GPano: property is set or serialized.
    XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
    // A failed registration is only logged, so the class still loads.
    try {
      registry.registerNamespace(milenix_NS, "milenix");
      registry.registerNamespace(gpano_NS, "GPano");
    } catch (XMPException ex) {
      Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Each constructor sets one of ao and file, and getFile() prefers ao when it is set.
   */
  private AlbumObject ao;
  private File file;
  /**
   * The live XMP tree. init() assigns it, and handleExternallyModified() may replace it later.
   */
  private XMPMeta meta;

  /**
   * Removes "<unnamed/>" tags and re-parses the text with jsoup's lenient XML parser. It picks the
   * x:xmpmeta element, or else rdf:RDF, as the root, and strips xap:CreatorTool, ModifyDate and
   * MetadataDate from every rdf:Description. It throws ParseException with offset -1 when neither
   * root element exists.
   */
  private String repairXML(String xml) throws ParseException {
    xml = xml.replace("<unnamed/>", "");

    // 1. Sanitize
    org.jsoup.nodes.Document jsoupDoc
            = org.jsoup.Jsoup.parse(xml, "", Parser.xmlParser());

    // Output as XML syntax using xhtml escaping
    jsoupDoc.outputSettings().syntax(org.jsoup.nodes.Document.OutputSettings.Syntax.xml);
    // These settings control how outerHtml() below prints the tree: XML syntax with xhtml entity
    // escaping.
    jsoupDoc.outputSettings().escapeMode(org.jsoup.nodes.Entities.EscapeMode.xhtml);

    // 2. Isolate root element of valid XMP/RDF file
    org.jsoup.nodes.Element xmpRoot
            = jsoupDoc.selectFirst("x\\:xmpmeta");

    // The backslash escapes the colon in the CSS selector so jsoup matches the prefixed tag name
    // literally. A bare rdf:RDF root is accepted when no x:xmpmeta wrapper exists.
    if (xmpRoot == null) {
      xmpRoot = jsoupDoc.selectFirst("rdf\\:RDF");
    }

    if (xmpRoot == null) {
      throw new ParseException("Could not isolate a valid XMP/RDF "
              + "root element!", -1);
    }

    // 3. Fix xmp/rdf container structure

    // Remove legacy attributes and elements.
    Elements descriptions = xmpRoot.select("rdf\\:Description");
    // The legacy fields are removed in both forms, as attributes of the description and as child
    // elements.
    for (org.jsoup.nodes.Element desc : descriptions) {
      desc.removeAttr("xap:CreatorTool");
      desc.removeAttr("xap:ModifyDate");
      desc.removeAttr("xap:MetadataDate");

      Elements legacyElements
              = desc.select("xap\\:CreatorTool, xap\\:ModifyDate, xap\\:MetadataDate");

      for (org.jsoup.nodes.Element child : legacyElements) {
        child.remove();
      }
    }

    // Only the subtree under the chosen root is returned, so anything outside it in the input is
    // dropped.
    return xmpRoot.outerHtml(); // Only valid XMP code
  }
  /**
   * One rewriter serves every JPEG write and XMP removal made by this manager.
   */
  private JpegXmpRewriter rewriter = new JpegXmpRewriter();
  /**
   * The file timestamp taken when meta was last loaded. handleExternallyModified() compares
   * against it.
   */
  private long lastModified;

  public XmpManager(AlbumObject ao) throws XMPException, IOException {
    this.ao = ao;
    init();
  }

  public XmpManager(File f) throws XMPException, IOException {
    this.file = f;
    init();
  }

  private File getFile() {
    return ao != null ? ao.getFile() : file;
  }

  private void init() throws XMPException, IOException {
    try {

      Metadata m = null;
      // Only image and video album objects consult the cached Metadata. Otherwise, and for
      // managers built from a File, m stays null and none of the imports below run.
      if (ao != null && (ao.getCategory() == Category.image || ao.getCategory() == Category.video)) {
        try {
          m = ao.getMetadata().getMetadata();
          if (m != null) {
            if (m.containsDirectoryOfType(XmpDirectory.class)) {
              XmpDirectory xmpDir = m.getFirstDirectoryOfType(XmpDirectory.class);
              // An XMP directory with no tags is skipped, so the raw-file readers below still get
              // a chance to supply XMP.
              if (xmpDir.getTagCount() > 0) {
                meta = xmpDir.getXMPMeta();
              }
            }
          }
        } catch (Exception e) {
          // Ignore
        }
      }
      // The timestamp is taken before the file's XMP is read.
      lastModified = getFile().lastModified();
      // This is true only when no XMP was found by any reader. In that case the imports below
      // overwrite unconditionally; otherwise they only fill fields that are missing. XMP that
      // fails to parse and is reset in the catch below still counts as found.
      boolean xmpIsEmpty = false;
      if (meta == null) {
        try {
          // A null result leaves meta null, so the code below creates an empty tree and sets
          // xmpIsEmpty.
          String xml = Imaging2.getXmpXml(getFile());
          if (xml != null) {
            try {
              meta = XMPMetaFactory.parseFromString(xml);
            } catch (XMPException ex) {
              try {
                xml = repairXML(xml);
                meta = XMPMetaFactory.parseFromString(xml);
              } catch (XMPException | ParseException ex2) {
                System.err.println("Caught " + ex2 + " for object " + ao + ". Resetting xmp metadata");
                meta = XMPMetaFactory.create();
              }
            }
          }
        } catch (RuntimeException | IOException ex) {
          // When reading the raw XML throws, the image-IO reader is tried instead. It is used only
          // if it returns ImageMetadata with non-empty XMP bytes. An XMPException from
          // parseFromBuffer is not caught here and leaves init().
          IIOMetadata iioMeta = null;
          try {
            iioMeta = FileFilters.getMetaData(getFile());
          } catch (RuntimeException e) {
            //no-op
          }
          if (iioMeta instanceof ImageMetadata) {
            byte[] xmpBytes = ((ImageMetadata) iioMeta).getXmp();
            if (xmpBytes != null && xmpBytes.length > 0) {
              meta = XMPMetaFactory.parseFromBuffer(xmpBytes);
            }
          } else {
            // The log only records the first failure when the fallback reader also has nothing to
            // offer.
            MileNix.logger.finer("Error reading xmp metadata from " + getFile() + ": " + ex);
          }
        }
        if (meta == null) {
          meta = XMPMetaFactory.create();
          xmpIsEmpty = true;
        }
      }
      // IPTC is imported before Windows EXIF. With no XMP, later imports overwrite earlier ones:
      // an IPTC by-line "A" followed by a Windows author "B" leaves creator "B".
      if (m != null) {
        if (m.containsDirectoryOfType(IptcDirectory.class)) {
          importIPTCDefaults(m.getFirstDirectoryOfType(IptcDirectory.class), xmpIsEmpty);
        }
        if (m.containsDirectoryOfType(ExifIFD0Directory.class)) {
          importWindowsDefaults(m.getFirstDirectoryOfType(ExifIFD0Directory.class), xmpIsEmpty);
        }
        if (m.containsDirectoryOfType(GpsDirectory.class)) {
          importGpsDefaults(m.getFirstDirectoryOfType(GpsDirectory.class), xmpIsEmpty);
        }
        if (m.containsDirectoryOfType(Mp4Directory.class)) {
          importGpsDefaults(m.getFirstDirectoryOfType(Mp4Directory.class), xmpIsEmpty);
        }
        // Every QuickTime directory is applied in turn. When no XMP was found, its coordinates
        // replace any set from the GPS or MP4 directories above; otherwise it only fills a
        // missing latitude.
        for (QuickTimeMetadataDirectory dir : m.getDirectoriesOfType(QuickTimeMetadataDirectory.class)) {
          importGpsDefaults(dir, xmpIsEmpty);
        }
      }
    } catch (RuntimeException | MetadataException ex) {
      // Runtime and metadata-extractor errors reach the caller as IOException, while XMPException
      // passes through unwrapped.
      throw new IOException(ex);
    }
  }

  /**
   * Returns the live tree rather than a copy, so changes made through it are included in the next
   * save.
   */
  public XMPMeta getXMPMeta() {
    return meta;
  }

  /**
   * When the file's timestamp differs from the recorded one, meta is replaced by freshly parsed
   * file XMP, and any unsaved in-memory edits are dropped. Read or parse failures, or a file
   * without XMP, leave meta and lastModified unchanged, so the next call tries again.
   */
  private void handleExternallyModified() {
    long newLastModified = getFile().lastModified();
    if (newLastModified != lastModified) {
      try {
        String xml = Imaging2.getXmpXml(getFile());
        if (xml != null) {
          XMPMeta m = XMPMetaFactory.parseFromString(xml);
          if (m != null) {
            meta = m;
            lastModified = newLastModified;
          }
        }
      } catch (XMPException | IOException e) {
      }
    }
  }

  /**
   * The decision rests on the file name's extension alone, compared case-insensitively.
   */
  private static boolean isJPEGImage(File f) {
    String name = f.getName().toLowerCase();
    return name.endsWith(".jpg") || name.endsWith(".jpeg");
  }

  /**
   * Rewrites the manager's own file with the current tree.
   */
  public void save(boolean restoreLastModifiedDate) throws IOException {
    save(IO.readBytes(getFile()), meta, getFile(), restoreLastModifiedDate);
  }

  public void save() throws IOException {
    save(IO.readBytes(getFile()), meta, getFile(), true);
  }

  /**
   * Embeds the current tree into the given image bytes and writes them to dest, leaving dest's new
   * timestamp in place.
   */
  public void save(byte[] jpegBytes, File dest) throws IOException {
    save(jpegBytes, meta, dest, false);
  }

  /**
   * The written packet is a fresh tree holding only milenix:imageSettingsHash, not this manager's
   * meta.
   */
  public void saveThumb(byte[] jpegBytes, String imageSettingsHash, File dest) throws IOException {
    try {
      XMPMeta minimalMeta = XMPMetaFactory.create();
      minimalMeta.setProperty(milenix_NS, "milenix:imageSettingsHash", imageSettingsHash, null);
      save(jpegBytes, minimalMeta, dest, false);
    } catch (XMPException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Destinations whose names do not end in a supported image extension are skipped silently, with
   * no listener event. A failed rewrite is not thrown: dest is written back with the input bytes
   * and an error is printed. The finally block restores the timestamp and calls the face-service
   * hook even on failure, and listeners are notified in both cases.
   */
  private void save(byte[] jpegBytes, XMPMeta meta, File dest, boolean restoreLastModifiedDate) throws IOException {
    String name = dest.getName().toLowerCase();
    if (!(name.endsWith(".jpg")
            || name.endsWith(".jpeg") || name.endsWith(".gif")
            || name.endsWith(".png") || name.endsWith(".tif") || name.endsWith(".tiff"))) {
      return;
    }
    String newXml;
    try {
      newXml = serialize(meta);
    } catch (XMPException ex) {
      throw new IOException(ex);
    }
    // Zero means "do not restore". A dest reporting 0 from lastModified(), as File does for a
    // missing file, is also left alone.
    long lastModified = 0;
    if (restoreLastModifiedDate) {
      lastModified = dest.lastModified();
    }
    ImageFaces faces = FaceService.getInstance().beforeMetadataRewrite(dest);
    // The buffer starts 10000 bytes larger than the input to leave room for the new packet, and it
    // still grows if needed.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(jpegBytes.length + 10000);
    BufferedOutputStream os = new BufferedOutputStream(baos);
    try {
      if (isJPEGImage(dest)) {
        rewriter.updateXmpXml(jpegBytes, os, newXml);
      } else {
        ByteArrayInputStream is = new ByteArrayInputStream(jpegBytes);
        // For GIF, PNG and TIFF, pixy inserts the packet while copying the stream.
        pixy.meta.Metadata.insertXMP(is, os, newXml);
      }
      // Closing flushes the BufferedOutputStream into baos. Without it, the buffered tail would be
      // missing from toByteArray().
      IO.close(os);
      IO.writeBytes(baos.toByteArray(), dest);
    } catch (Exception ex) {
      IO.close(os);
      try {
        IO.writeBytes(jpegBytes, dest);
      } catch (IOException e) {
        //no op
      }
      // An IndexOutOfBoundsException is reported as a packet too large for one 64 KB segment.
      if (ex instanceof IndexOutOfBoundsException) {
        System.err.println("Error appending xmp metadata to " + dest.getName() + ". Metadata too large for one 64KB segment (" + newXml.length() + " bytes)");
      } else {
        System.err.println("Error appending xmp metadata to " + dest.getName() + ". Metadata skipped. Error was:\n" + ex.toString());
        ex.printStackTrace(System.err);
      }
    } finally {
      if (lastModified != 0) {
        dest.setLastModified(lastModified);
      }
      FaceService.getInstance().metadataRewritten(dest, faces);
    }
    firePropertyChange("xmp", null, null);
  }

  /**
   * An empty indent and a space as newline print the packet as a single line. The method is
   * static, so it also serves trees other than meta, as in saveThumb().
   */
  public static String serialize(XMPMeta meta) throws XMPException {
    return XMPMetaFactory.serializeToString(meta, new SerializeOptions().setIndent("").setNewline(" "));
  }

  /**
   * Returns the same one-line serialization of meta, encoded as UTF-8.
   */
  public byte[] serialize() throws XMPException {
    return serialize(meta).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Always uses the JPEG rewriter, whatever format the bytes are in. Rewriter failures are wrapped
   * in IOException.
   */
  public void save(byte[] bytes, OutputStream os) throws IOException {
    String newXml;
    try {
      newXml = serialize(meta);
    } catch (XMPException ex) {
      throw new IOException(ex);
    }
    BufferedOutputStream bos = new BufferedOutputStream(os);
    try {
      rewriter.updateXmpXml(bytes, bos, newXml);
    } catch (ImageReadException | ImageWriteException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * The whole file is read before the FileOutputStream opens, because opening truncates it.
   * Reading afterwards would find no bytes.
   */
  private void removeXmp() throws IOException {
    byte[] fileBytes = IO.readBytes(getFile());
    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(getFile()));
    try {
      this.rewriter.removeXmpXml(fileBytes, os);
    } catch (ImageReadException ex) {
      throw new IOException(ex);
    } finally {
      IO.close(os);
    }

  }

  /**
   * Reads the x-default entry of dc:description. It returns null when the entry is missing or
   * XMPException is thrown, and "" when the trimmed text equals the camera default "OLYMPUS
   * DIGITAL CAMERA".
   */
  public String getDescription() {
    try {
      XMPProperty desc = meta.getLocalizedText(dc_NS, "dc:description", "", "x-default");
      String s = desc != null && desc.getValue() != null ? desc.getValue() : null;
      if (s == null) {
        return s;
      } else {
        return "OLYMPUS DIGITAL CAMERA".equals(s.trim()) ? "" : s;
      }
    } catch (XMPException ex) {
      return null;
    }
  }

  /**
   * A null description deletes the whole dc:description property, not just the x-default entry.
   */
  public void setDescription(String description) throws XMPException {
    handleExternallyModified();
    if (description != null) {
      meta.setLocalizedText(dc_NS, "dc:description", "", "x-default", description);
    } else {
      meta.deleteProperty(dc_NS, "dc:description");
    }
  }

  /**
   * Returns null when xmp:Rating is absent, and also when reading it as an integer throws.
   */
  public Integer getRating() {
    try {
      return meta.getPropertyInteger(xap_NS, "Rating");
    } catch (XMPException ex) {
      return null;
    }
  }

  /**
   * The Integer is unboxed for setPropertyInteger, so the rating must not be null.
   */
  public void setRating(Integer rating) throws XMPException {
    handleExternallyModified();
    meta.setPropertyInteger(xap_NS, "Rating", rating);
  }

  public String getTitle() {
    try {
      XMPProperty title = meta.getLocalizedText(dc_NS, "dc:title", "", "x-default");
      return title != null && title.getValue() != null ? title.getValue() : null;
    } catch (XMPException ex) {
      return null;
    }
  }

  public void setTitle(String title) throws XMPException {
    handleExternallyModified();
    if (title != null) {
      meta.setLocalizedText(dc_NS, "dc:title", "", "x-default", title);
    } else {
      meta.deleteProperty(dc_NS, "dc:title");
    }
  }

  /**
   * Get the first creator
   */
  public String getCreator() throws XMPException {
    // XMP array indexes start at 1, so this is the first dc:creator item.
    XMPProperty p = meta.getArrayItem(dc_NS, "dc:creator", 1);
    return p != null && p.getValue() != null ? p.getValue() : null;
  }

  /**
   * Convenience method for setting the first creator
   */
  public void setCreator(String creator) throws XMPException {
    // If item 1 cannot be set, for example because no dc:creator array exists yet, the value is
    // appended to an ordered array instead.
    handleExternallyModified();
    try {
      meta.setArrayItem(dc_NS, "dc:creator", 1, creator);
    } catch (XMPException ex) {
      meta.appendArrayItem(dc_NS, "dc:creator", new PropertyOptions(PropertyOptions.ARRAY_ORDERED), creator, null);
    }
  }

  public String getRights() throws XMPException {
    XMPProperty p;
    p = meta.getLocalizedText(dc_NS, "dc:rights", "", "x-default");
    return p != null && p.getValue() != null ? p.getValue() : null;
  }

  public void setRights(String rights) throws XMPException {
    handleExternallyModified();
    meta.setLocalizedText(dc_NS, "dc:rights", "", "x-default", rights);
  }

  public String getRightsURL() throws XMPException {
    return meta.getPropertyString(xapRights_NS, "WebStatement");
  }

  public void setRightsURL(String rightsURL) throws XMPException {
    handleExternallyModified();
    meta.setProperty(xapRights_NS, "WebStatement", rightsURL);
  }

  /**
   * Walks dc:subject from index 1 until no item is returned. It trims each value, drops blanks and
   * duplicates, and keeps first-seen order.
   */
  public Set<String> getKeywordSet() throws XMPException {
    Set<String> keywords = new LinkedHashSet<String>();
    int i = 1;
    XMPProperty p;
    while ((p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null) {
      String keyword = p.getValue().trim();
      if (keyword.length() > 0) {
        keywords.add(keyword);
      }
      i++;
    }
    return keywords;
  }

  /**
   * Returns null when dc:subject is absent and "" when it exists but is empty. Unlike
   * getKeywordSet(), blanks and duplicates are kept: items " a" and "b" give "a, b".
   */
  public String getKeywords() throws XMPException {
    if (!meta.doesPropertyExist(dc_NS, "dc:subject")) {
      return null;
    }
    StringBuilder buf = new StringBuilder();
    int i = 1;
    XMPProperty p;
    while ((p = meta.getArrayItem(dc_NS, "dc:subject", i)) != null) {
      if (buf.length() > 0) {
        buf.append(", ");
      }
      buf.append(p.getValue().trim());
      i++;
    }
    return buf.toString();
  }

  public void setKeywords(String keywords) throws XMPException {
    // Splits on commas, semicolons or tabs. "a; b,c" gives "a", " b", "c", which are trimmed in
    // the array overload.
    setKeywords(keywords.split(",|;|\t"));
  }

  public void setKeywords(String[] keyArray) throws XMPException {
    handleExternallyModified();
    int count = meta.countArrayItems(dc_NS, "dc:subject");
    // Deleting from the highest index down keeps the remaining indexes valid. Deleting upward from
    // 1 would shift items and skip every second one.
    for (int i = count; i >= 1; i--) {
      meta.deleteArrayItem(dc_NS, "dc:subject", i);
    }
    // Plain ARRAY makes dc:subject an unordered bag. Blank keywords are never stored.
    PropertyOptions arrayOptions = new PropertyOptions(PropertyOptions.ARRAY);
    for (String keyword : keyArray) {
      keyword = keyword.trim();
      if (keyword.length() > 0) {
        meta.appendArrayItem(dc_NS, "dc:subject", arrayOptions, keyword, null);
      }
    }
  }

  public void setKeywords(Set<String> keywords) throws XMPException {
    setKeywords(keywords.toArray(new String[keywords.size()]));
  }

  /**
   * Maps xmp:Label to the Flag constant with exactly that name. A missing, empty or unknown label
   * yields NoFlag, and an unknown one is also logged.
   */
  public Flag getFlag() throws XMPException {
    String s = meta.getPropertyString(xap_NS, "Label");
    if (s == null || s.isEmpty()) {
      return Flag.NoFlag;
    }
    try {
      return Flag.valueOf(s);
    } catch (IllegalArgumentException ex) {
      Debug.logErr("Unknown Flag (Label) for " + getFile() + ": " + s);
      return Flag.NoFlag;
    }
  }

  public void setFlag(Flag flag) throws XMPException {
    handleExternallyModified();
    // NoFlag removes the label instead of storing its name.
    if (flag == Flag.NoFlag) {
      meta.deleteProperty(xap_NS, "Label");
    } else {
      meta.setProperty(xap_NS, "Label", flag.name());
    }
  }

  /**
   * Produces "degrees,decimal-minutes" followed by the hemisphere letter. For 59.3293 this is ref
   * N, 59 degrees and 0.3293*60 ≈ 19.758 minutes, giving about "59,19.758N". For -18.0686 with E/W
   * it is about "18,4.116W". The minutes are printed with Double.toString, so extra digits may
   * appear.
   */
  private static String formatCoordinate(double coordinate, char posRef, char negRef) {
    char ref = coordinate >= 0 ? posRef : negRef;
    coordinate = Math.abs(coordinate);
    return ((int) coordinate) + "," + (coordinate - (int) coordinate) * 60 + ref;
  }

  public void setGpsLatitude(double latitude) throws XMPException {
    // The GPS setters skip handleExternallyModified(), so the imports in init() never trigger a
    // reload.
    meta.setProperty(XMPConst.NS_EXIF, "exif:GPSLatitude", formatCoordinate(latitude, 'N', 'S'));
  }

  public void setGpsLongitude(double longitude) throws XMPException {
    meta.setProperty(XMPConst.NS_EXIF, "exif:GPSLongitude", formatCoordinate(longitude, 'E', 'W'));
  }

  public void setGpsAltitude(double altitude) throws XMPException {
    meta.setProperty(XMPConst.NS_EXIF, "exif:GPSAltitude", altitude);
    // Altitude ref 0 means above sea level in EXIF, so a negative altitude is carried only by the
    // value's sign.
    meta.setProperty(XMPConst.NS_EXIF, "exif:GPSAltitudeRef", 0);
  }

  public Double getGpsLatitude() throws XMPException {
    String coord = meta.getPropertyString(XMPConst.NS_EXIF, "GPSLatitude");
    // The stored degree-minute text is turned back into a Double by ExtendedGpsDescriptor. An
    // absent property gives null.
    return coord != null ? ExtendedGpsDescriptor.formatDouble(coord) : null;
  }

  public Double getGpsLongitude() throws XMPException {
    String coord = meta.getPropertyString(XMPConst.NS_EXIF, "GPSLongitude");
    return coord != null ? ExtendedGpsDescriptor.formatDouble(coord) : null;
  }

  /**
   * Returns null unless both latitude and longitude are present.
   */
  public String getGpsLocation() throws XMPException {
    Double dLat = getGpsLatitude();
    if (dLat != null) {
      Double dLong = getGpsLongitude();
      if (dLong != null) {
        return toGpsLocation(dLat, dLong);
      }
    }
    return null;
  }

  public void setGpsLocation(String loc) throws XMPException {
    // Splits on a comma followed by any number of spaces, so "59.3,18.0" and "59.3, 18.0" both
    // give two tokens. A non-numeric token throws NumberFormatException.
    String[] tokens = loc.split(", *");
    if (tokens.length == 2) {
      setGpsLatitude(Double.parseDouble(tokens[0]));
      setGpsLongitude(Double.parseDouble(tokens[1]));
    } else {
      // Any other token count, such as an empty string, clears the coordinates. They are then
      // re-read from the EXIF GPS directory or, only if that is missing, the MP4 one. This path
      // reads ao, so it needs a manager built from an album object.
      meta.deleteProperty(XMPConst.NS_EXIF, "GPSLatitude");
      meta.deleteProperty(XMPConst.NS_EXIF, "GPSLongitude");
      // Re-import possible values from EXIF metadata, if any
      Metadata m = ao.getMetadata().getMetadata();
      if (m != null && m.containsDirectoryOfType(GpsDirectory.class)) {
        try {
          // Passing false still imports, because the latitude was just deleted and
          // getGpsLatitude() is now null.
          importGpsDefaults(m.getFirstDirectoryOfType(GpsDirectory.class), false);
        } catch (MetadataException ex) {
          Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
        }
      } else if (m != null && m.containsDirectoryOfType(Mp4Directory.class)) {
        try {
          importGpsDefaults(m.getFirstDirectoryOfType(Mp4Directory.class), false);
        } catch (MetadataException ex) {
          Logger.getLogger(XmpManager.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
  }

  /**
   * Locale.US fixes '.' as the decimal separator, so the comma between the two values stays the
   * only comma. (59.3293, 18.0686) gives "59.329300,18.068600".
   */
  public static String toGpsLocation(double latitude, double longitude) {
    Formatter formatter = new Formatter(Locale.US);
    return formatter.format("%.6f,%.6f", latitude, longitude).toString();
  }

  public String getMileNixProperty(String key) throws XMPException {
    // The key gets the "milenix:" prefix, which resolves through the registration in the static
    // block.
    return meta.getPropertyString(milenix_NS, "milenix:" + key);
  }

  public String getMileNixProperty(String key, String def) throws XMPException {
    String ret = getMileNixProperty(key);
    return ret != null ? ret : def;
  }

  public void setMileNixProperty(String key, String value) throws XMPException {
    // This setter does not call handleExternallyModified().
    meta.setProperty(milenix_NS, "milenix:" + key, value, null);
  }

  public void setPrice(String price) throws XMPException {
    setMileNixProperty("Price", price);
  }

  public void deleteMileNixProperty(String key) throws XMPException {
    meta.deleteProperty(milenix_NS, "milenix:" + key);
  }

  /**
   * Import possible IPTC metadata
   */
  private void importIPTCDefaults(IptcDirectory dir, boolean xmpIsEmpty) throws XMPException {
    // Strings are decoded with the engine's text encoding. The method is reached only when init()
    // found Metadata through ao, so ao is not null here.
    String charset = ao.getEngine().getTextEncoding();
    String s;
    // The by-line is preferred, and the caption writer is used only when no by-line exists.
    s = dir.getString(IptcDirectory.TAG_BY_LINE, charset);
    if (s == null) {
      s = dir.getString(IptcDirectory.TAG_CAPTION_WRITER, charset);
    }
    if (s != null) {
      if (xmpIsEmpty || getCreator() == null) { // Don't change anything if xmp was found
        setCreator(s);
      }
    }

    s = null;
    // The engine's title source setting chooses object name or headline. For any other setting s
    // stays null and no title is imported.
    switch (ao.getEngine().getTitleSource()) {
      case IPTCObjectName:
        if (dir.containsTag(IptcDirectory.TAG_OBJECT_NAME)) {
          s = dir.getString(IptcDirectory.TAG_OBJECT_NAME, charset);
        }
        break;
      case IPTCHeadline:
        if (dir.containsTag(IptcDirectory.TAG_HEADLINE)) {
          s = dir.getString(IptcDirectory.TAG_HEADLINE, charset);
        }
        break;
    }
    if (s != null) {
      if (xmpIsEmpty || getTitle() == null) { // Don't change anything if xmp was found
        setTitle(s);
      }
    }

    String[] sa = dir.getStringArray(IptcDirectory.TAG_KEYWORDS);
    if (sa != null) {
      // Besides filling missing keywords, the XMP keywords are also replaced when their joined
      // string equals the IPTC keywords tag read as a single string.
      if (xmpIsEmpty || getKeywords() == null || getKeywords().equals(dir.getString(IptcDirectory.TAG_KEYWORDS))) { // Don't change anything if xmp was found 
        setKeywords(sa);
      }
    }

    s = dir.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE, charset);
    if (s != null) {
      if (xmpIsEmpty || getRights() == null) { // Don't change anything if xmp was found
        setRights(s);
      }
    }
  }

  /**
   * Maps null to "" so the equals() comparisons below never run on a null receiver.
   */
  private static String nullToEmpty(String s) {
    return s != null ? s : "";
  }

  /**
   * Import possible Windows metadata.
   */
  private void importWindowsDefaults(ExifIFD0Directory dir, boolean xmpIsEmpty) throws XMPException, MetadataException {
    // The descriptor supplies the Windows comment, title, keywords and author fields read from
    // IFD0.
    ExifIFD0Descriptor desc = new ExifIFD0Descriptor(dir);

    String s;
    s = desc.getWindowsCommentDescription();

    if (s != null) {
      // The description is overwritten when there was no XMP at all. It is also overwritten when
      // the stored description equals the Windows title while the Windows comment differs from
      // that title. If comment and title are equal, nothing changes. nullToEmpty() turns a missing
      // description into "", so it then matches only an empty title.
      if (xmpIsEmpty || (nullToEmpty(getDescription()).equals(desc.getWindowsTitleDescription()) && !nullToEmpty(desc.getWindowsCommentDescription()).equals(desc.getWindowsTitleDescription()))) {
        // Repair incorrectly written data (remove previous incorrect exif to xmp import) 
        MileNix.logger.fine("Repairing incorrectly written xmp comment by Microsoft");
        setDescription(s);
      }
    }

    s = null;
    s = desc.getWindowsTitleDescription();
    if (s != null) {
      if (xmpIsEmpty || getTitle() == null) { // Don't change anything if xmp was found
        setTitle(s);
      }
    }

    s = null;
    s = desc.getWindowsKeywordsDescription();
    if (s != null) {
      if (xmpIsEmpty || getKeywords() == null) { // Don't change anything if xmp was found
        // The Windows keyword string goes through the String overload, so it is split on commas,
        // semicolons and tabs.
        setKeywords(s);
      }
    }

    s = null;
    s = desc.getWindowsAuthorDescription();
    if (s != null) {
      if (xmpIsEmpty || getCreator() == null) { // Don't change anything if xmp was found
        setCreator(s);
      }
    }
    s = null;
  }

  /**
   * Latitude and longitude are written together, but only the XMP latitude is checked to decide
   * whether coordinates already exist.
   */
  private void importGpsDefaults(GpsDirectory dir, boolean xmpIsEmpty) throws XMPException, MetadataException {
    GeoLocation loc = dir.getGeoLocation();
    if (loc != null && (xmpIsEmpty || getGpsLatitude() == null)) {
      setGpsLatitude(loc.getLatitude());
      setGpsLongitude(loc.getLongitude());
    }
  }

  /**
   * Both MP4 coordinates must be present, or nothing is written.
   */
  private void importGpsDefaults(Mp4Directory dir, boolean xmpIsEmpty) throws XMPException, MetadataException {
    Double longitude = dir.getDoubleObject(Mp4Directory.TAG_LONGITUDE);
    Double latitude = dir.getDoubleObject(Mp4Directory.TAG_LATITUDE);
    if (longitude != null && latitude != null && (xmpIsEmpty || getGpsLatitude() == null)) {
      setGpsLongitude(longitude);
      setGpsLatitude(latitude);
    }
  }

  private void importGpsDefaults(QuickTimeMetadataDirectory dir, boolean xmpIsEmpty) throws XMPException, MetadataException {
    // ISO 6709 location string: latitude, longitude and optional altitude
    String isoString = dir.getString(QuickTimeMetadataDirectory.TAG_LOCATION_ISO6709);
    if (isoString != null && (xmpIsEmpty || getGpsLatitude() == null)) {
      // Each find() takes the next signed decimal in order: latitude, longitude, then altitude.
      // "+59.3293+018.0686+012.500/" sets 59.3293, 18.0686 and 12.5. Components without a decimal
      // point, as in "+59+018/", do not match, so nothing is set.
      Matcher matcher = ISO6709_DECIMAL.matcher(isoString);
      if (matcher.find()) {
        setGpsLatitude(Double.parseDouble(matcher.group(1)));
      }
      if (matcher.find()) {
        setGpsLongitude(Double.parseDouble(matcher.group(1)));
      }
      if (matcher.find()) {
        setGpsAltitude(Double.parseDouble(matcher.group(1)));
      }
    }
  }
  /**
   * A static compiled pattern that every QuickTime import shares.
   */
  private static Pattern ISO6709_DECIMAL = Pattern.compile("([+-]\\d+\\.\\d+)");

  /**
   * Removes both tiff:Orientation and exif:Orientation from the tree only. Nothing is written
   * until a save, and returning this allows call chaining.
   */
  XmpManager clearXmpOrientation() {
    if (meta.doesPropertyExist(XMPConst.NS_TIFF, "Orientation")) {
      meta.deleteProperty(XMPConst.NS_TIFF, "Orientation");
    }
    if (meta.doesPropertyExist(XMPConst.NS_EXIF, "Orientation")) {
      meta.deleteProperty(XMPConst.NS_EXIF, "Orientation");
    }
    return this;
  }

  @FunctionalInterface
  public interface Getter<T, R> {

    /**
     * Like java.util.function.Function, except that it may throw XMPException.
     */
    R apply(T t) throws XMPException;
  }

  @FunctionalInterface
  public interface Setter<T, U> {

    /**
     * Like java.util.function.BiConsumer, except that it may throw XMPException.
     */
    void apply(T t, U u) throws XMPException;
  }
  /**
   * Created on the first listener registration. While it is null, firePropertyChange() does
   * nothing.
   */
  private WeakPropertyChangeSupport changeSupport;

  /**
   * Adds a PropertyChangeListener to the listener list.
   * The listener is registered for all properties.
   * @param listener The PropertyChangeListener to be added
   */
  public synchronized void addPropertyChangeListener(final PropertyChangeListener listener) {
    // Null listeners are ignored and never stored.
    if (listener == null) {
      return;
    }
    if (changeSupport == null) {
      changeSupport = new WeakPropertyChangeSupport();
    }
    changeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Removes a PropertyChangeListener from the listener list.
   * This removes a PropertyChangeListener that was registered
   * for all properties.
   * @param listener The PropertyChangeListener to be removed
   */
  public synchronized void removePropertyChangeListener(final PropertyChangeListener listener) {
    // Removing before any registration, or removing null, has no effect.
    if (listener == null || changeSupport == null) {
      return;
    }
    changeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Adds a PropertyChangeListener for a specific property. The listener
   * will be invoked only when a call on firePropertyChange with the
   * proper propertyName parameter is invoked.
   *
   * @param propertyName The name of the property to listen on.
   * @param listener the PropertyChangeListener to be added
   */
  public synchronized void addPropertyChangeListener(final String propertyName,
          final PropertyChangeListener listener) {

    if (listener == null) {
      return;
    }
    if (changeSupport == null) {
      changeSupport = new WeakPropertyChangeSupport();
    }
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  protected void firePropertyChange(final String propertyName,
          final Object oldValue, final Object newValue) {
    if (changeSupport == null) {
      return;
    }
    // save() fires "xmp" with null old and new values, so listeners learn that a write happened
    // but not what changed.
    changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
  }
}
