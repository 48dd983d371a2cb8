/*
 * Turns album objects into JSON and writes it out as per-folder data pages (data1.json,
 * data2.json, …), a folder-only tree.json and a merged deep-data.json. createJsonObject is the
 * core: it reads one object's script variables (its Scope) and builds name, path, metadata,
 * image/original/thumb/theme blocks, counters and camera or video data. makeDataPages slices a
 * folder's objects into pages, makeTree and getTree recurse through included child folders, and
 * getDeepJSON reads the written first pages back and nests each subfolder's page into its parent
 * entry. Settings come from setters or a JSON config file, and createJsonObject reads each
 * object's variables, so these must be registered before conversion.
 */
package se.dradedex.milenix;

import com.adobe.internal.xmp.XMPException;
import com.github.cliftonlabs.json_simple.JsonArray;
import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import javax.script.ScriptException;

import net.milenix.Rendition;

import se.dradedex.util.DigestUtil;
import se.dradedex.util.IO;
import se.dradedex.util.MyJSONObject;
import se.dradedex.util.Scope;
import se.dradedex.util.Stopwatch;

public class JSONMaker {

    /**
     * Supplies the root output directory, target file names, the URL-encoding setting and the root
     * album's title and description.
     */
    private AlbumBean engine;

    /**
     * Objects per data page; 0 means one page holding every object.
     */
    private int paging = 0;

    /**
     * Variable names whose values are copied from each object's scope into its JSON; empty by
     * default.
     */
    private String[] includes = new String[]{};

    /**
     * When false, getTree lists only the root folder's children and does not descend into
     * subfolders.
     */
    private boolean makeTree = true;

    /**
     * Optional hook that receives each object and its finished JSON, but only for non-tree-style
     * conversions.
     */
    private BiConsumer<AlbumObject, MyJSONObject> consumer;

    /**
     * The pattern writes a literal 'Z', so the formatter must run in UTC for the suffix to be
     * true; one formatter is shared by every call on this instance.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    {
        // Without this the time would be formatted in the default zone while still carrying the
        // literal Z.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public int getPaging() {
        return paging;
    }

    public void setPaging(int paging) {
        this.paging = paging;
    }

    public boolean isMakeTree() {
        return makeTree;
    }

    public void setMakeTree(boolean makeTree) {
        this.makeTree = makeTree;
    }

    public String[] getIncludes() {
        return includes;
    }

    public void setIncludes(String[] includes) {
        this.includes = includes;
    }

    public JSONMaker(AlbumBean engine) {
        this.engine = engine;
    }
    
    /**
     * Replaces any earlier consumer; only one is kept.
     */
    public void forEach(BiConsumer<AlbumObject, MyJSONObject> consumer) {
        this.consumer = consumer;
    }

    /**
     * Reads the optional keys paging (number), include (array of strings) and makeTree (boolean);
     * missing keys keep their defaults, malformed JSON only logs a warning, and a value of the
     * wrong type fails with a ClassCastException.
     */
    public JSONMaker(AlbumBean engine, File configFile) throws FileNotFoundException, IOException {
        this.engine = engine;
        try (Reader reader = new FileReader(configFile)) {
            try {
                JsonObject config = (JsonObject) Jsoner.deserialize(reader);
                if (config.containsKey("paging")) {
                    // json-simple deserializes every number as BigDecimal, hence the cast before
                    // taking the int value.
                    setPaging(((BigDecimal) config.get("paging")).intValue());
                }
                if (config.containsKey("include")) {
                    JsonArray includes = (JsonArray) config.get("include");
                    setIncludes(includes.toArray(new String[includes.size()]));
                }
                if (config.containsKey("makeTree")) {
                    setMakeTree((Boolean) config.get("makeTree"));
                }
            } catch (JsonException ex) {
                MileNix.logger.warning(ex.toString());
            }
        }
        MileNix.logger.finer("Using paging: " + getPaging());
    }

    public String getTreeAsString(AlbumObject rootFolder) throws IOException {
        return toJson(getTree(rootFolder));
    }

    /**
     * Unlike makeTree, the result lists every included object, not just folders, and uses the
     * non-tree style for children, so the consumer runs for them.
     */
    public MyJSONObject getTree(AlbumObject rootFolder) throws IOException {
        // Variables are registered here only for the root; the ScriptException is wrapped because
        // this method declares only IOException.
        if (rootFolder.getVars() == null) {
            try {
                engine.registerVariables(rootFolder, engine.rootOutputDir, false);
            } catch (ScriptException ex) {
                throw new RuntimeException(ex);
            }
        }
        MyJSONObject rootNode = createJsonObject(rootFolder, true);
        // The root's thumb path is rewritten without its first folder segment.
        adjustThumbPath(rootFolder, rootNode);
        getTree(rootFolder, rootNode);
        return rootNode;
    }
    
    /**
     * The same folder object is reused for every page, with its objects and paging keys
     * overwritten each time. Example: 25 objects with paging 10 gives (25-1)/10 = 2, so pages 0–2
     * are written as data1–data3; with no objects, (0-1)/10 is 0 in integer division, so one empty
     * page is still written.
     */
    void makeDataPages(AlbumObject folder, File outputDir, AlbumObject[] allObjects) throws IOException {
        MyJSONObject current = createJsonObject(folder);
        adjustThumbPath(folder, current);
        // The folder's own entry is written without its category.
        current.remove("category");
        MyJSONObject album = new MyJSONObject();
        album.putNotEmpty("title", engine.root.getTitle());
        album.putNotEmpty("description", engine.root.getComment());
        current.putNotEmpty("album", album);
        if (paging == 0) {
            makeDataPage(current, outputDir, allObjects, 0);
        } else {
            for (int page = 0; page <= (allObjects.length - 1) / paging; page++) {
                makeDataPage(current, outputDir, allObjects, page);
            }
        }
    }

    /**
     * Page p covers indices paging*p up to (p+1)*paging, capped at the array length; with paging 0
     * it covers everything. Only included objects are added, so excluded ones still use up slots
     * and a page can hold fewer than paging entries.
     */
    private void makeDataPage(MyJSONObject current, File outputDir, AlbumObject[] allObjects, int page) throws IOException {
        JsonArray objects = new JsonArray();
        int last = allObjects.length;
        if (paging != 0) {
            last = (page + 1) * paging;
        }
        for (int i = paging * page; i < last && i < allObjects.length; i++) {
            AlbumObject ao = allObjects[i];
            if (ao.isIncluded()) {
                objects.add(createJsonObject(ao));
            }
        }
        current.put("objects", objects);
        if (paging != 0) {
            JsonObject pg = new JsonObject();
            // The first page gets no previous link; the next link uses the same last-page index as
            // makeDataPages, so the final page gets none.
            if (page > 0) {
                pg.put("previous", getPageName(page - 1));
            }
            if (page < (allObjects.length - 1) / paging) {
                pg.put("next", getPageName(page + 1));
            }
            current.putNotEmpty("paging", pg);
        }
        IO.writeChangedTextFile(toJson(current), new File(outputDir, getPageName(page)), "UTF-8");
    }

    /**
     * Page numbers are zero-based internally but one-based in file names: page 0 becomes
     * data1.json.
     */
    private String getPageName(int page) {
        return "data" + (page + 1) + ".json";
    }

    private MyJSONObject createJsonObject(AlbumObject ao) throws CircularFolderReferenceException {
        return createJsonObject(ao, false);
    }

    /**
     * Folders keep their own name; files are mapped through the engine's target name.
     */
    private String getTargetName(AlbumObject ao) {
        if (ao.isFolder()) {
            return ao.getName();
        } else {
            return engine.getTargetName(ao.getName());
        }
    }

    /**
     * treeStyle true leaves out category and deepCounters and skips the consumer. Name and path
     * start from the target name; web locations override both with the title and the link URI, and
     * keep the defaults if the location file cannot be read.
     */
    private MyJSONObject createJsonObject(AlbumObject ao, boolean treeStyle) throws CircularFolderReferenceException {
        MyJSONObject obj = new MyJSONObject();
        obj.put("name", getTargetName(ao));
        obj.put("path", IO.urlEncode(getTargetName(ao)));
        if (ao.getCategory() == Category.webLocation) {
            try {
                WebLocation wl = new WebLocation(ao.getFile());
                obj.put("name", ao.getTitle());
                obj.put("path", wl.getURI().toASCIIString());
            } catch (IOException e) {
            }
        }
        if (ao.isHidden()) {
            obj.put("hidden", "true");
        }
        if (!treeStyle) {
            obj.put("category", ao.getCategory().name());
        }
        obj.putNotEmpty("title", ao.getTitle());
        obj.putNotEmpty("comment", ao.getComment());
        // File.lastModified returns 0 for a missing file, which formats as
        // 1970-01-01T00:00:00.000Z.
        obj.put("fileDate", dateFormatter.format(new Date(ao.getFile().lastModified())));
        obj.putNotEmpty("rating", ao.getRating());
        if (ao.getFlag() != Flag.NoFlag) {
            obj.put("flag", ao.getFlag().name());
        }
        // Splits on a comma plus at most one whitespace character: "sea, sky,sun" gives sea, sky,
        // sun; an empty keyword string yields one empty entry.
        obj.put("keywords", ao.getKeywords().split(",\\s?"));

        XmpManager xmp = ao.getXmpManager();
        if (xmp != null) {
            try {
                obj.putNotEmpty("creator", xmp.getCreator());
                obj.putNotEmpty("rights", xmp.getRights());
                obj.putNotEmpty("rightsURL", xmp.getRightsURL());
                // If any XMP call fails, the fields after it are skipped while those already put
                // remain.
                obj.putNotEmpty("projectionType", xmp.getXMPMeta().getPropertyString("http://ns.google.com/photos/1.0/panorama/", "ProjectionType"));
            } catch (XMPException e) {
            }
        }

        Scope vars = ao.getVars();
        // For the root (no parent) the whole Scope is searched; for other objects only the map
        // returned by getMap().
        Map<String, Object> locals = (ao.getParent() == null ? vars : vars.getMap());

        for (String var : includes) {
            Object value = locals.get(var);
            // Enum values are stored by their constant name.
            if (value instanceof Enum) {
                value = ((Enum) value).name();
            }
            obj.putNotEmpty(var, value);
        }
        // Web pages get neither image nor original, folders get no image, and web locations get no
        // original.
        if (ao.getCategory() != Category.webPage) {
            if (!ao.isFolder()) {
                // image
                MyJSONObject image = new MyJSONObject();
                image.putNotEmpty("path", ensureEncoded(vars.get("imagePath")));
                image.putNotEmpty("width", vars.get("imageWidth"));
                image.putNotEmpty("height", vars.get("imageHeight"));
                addRenditions(image, (List) vars.get("imageRenditions"));
                obj.putNotEmpty("image", image);
            }
            if (ao.getCategory() != Category.webLocation) {
                // original
                MyJSONObject original = new MyJSONObject();
                original.putNotEmpty("path", ensureEncoded(vars.get("originalPath")));
                // Dimensions are added only when a path went in.
                if (!original.isEmpty()) {
                    original.putNotEmpty("width", vars.get("originalWidth"));
                    original.putNotEmpty("height", vars.get("originalHeight"));
                }
                obj.putNotEmpty("original", original);
            }
        }
        // thumb
        MyJSONObject thumb = new MyJSONObject();
        thumb.putNotEmpty("path", ensureEncoded(vars.get("thumbPath")));
        thumb.putNotEmpty("width", vars.get("thumbWidth"));
        thumb.putNotEmpty("height", vars.get("thumbHeight"));
        addRenditions(thumb, (List) vars.get("thumbRenditions"));
        obj.putNotEmpty("thumb", thumb);
        if (ao.isFolder()) {
            // theme
            MyJSONObject theme = new MyJSONObject();
            // A theme block is filled only when the themePath variable exists.
            if (ao.getVars().containsKey("themePath")) {
                theme.putNotEmpty("path", ensureEncoded(vars.get("themePath")));
                theme.putNotEmpty("width", vars.get("themeWidth"));
                theme.putNotEmpty("height", vars.get("themeHeight"));
            }
            obj.putNotEmpty("theme", theme);            
            if (!treeStyle) { 
                // The deep flag passed to countCategories is the only difference between
                // deepCounters and counters.
                obj.put("deepCounters", createCounters(ao, true));
            }
            obj.put("counters", createCounters(ao, false));
        } else {
            // file
            obj.put("fileSize", ao.getFile().length());
        }
        // Only images get camera data and only videos get a video block; other categories get
        // neither.
        switch (ao.getCategory()) {
            case image:
                obj.putNotEmpty("camera", createCamera(ao));
                break;
            case video:
                obj.putNotEmpty("video", createVideo(ao));
                break;
        }
        if (!treeStyle && consumer != null) {
            consumer.accept(ao, obj);
        }
        return obj;
    }

    /**
     * When the engine already URL-encodes paths the string is returned unchanged, otherwise it is
     * encoded here; null passes through.
     */
    private String ensureEncoded(Object o) {
        if (o == null) {
            return null;
        }
        String s = (String) o;
        return engine.isUrlEncode() ? s : IO.urlEncode(s);
    }

    private JsonObject createCounters(AlbumObject folder, boolean deep) throws CircularFolderReferenceException {
        CategoryCounters cnt = MileNixUtilities.countCategories(folder, deep);
        MyJSONObject counters = new MyJSONObject();
        counters.putNotEmpty("total", cnt.getTotalCount());
        counters.putNotEmpty("files", cnt.getFileCount());
        counters.putNotEmpty("folders", cnt.getCount(Category.folder));
        counters.putNotEmpty("images", cnt.getCount(Category.image));
        counters.putNotEmpty("videos", cnt.getCount(Category.video));
        counters.putNotEmpty("audios", cnt.getCount(Category.audio));
        counters.putNotEmpty("webPages", cnt.getCount(Category.webPage));
        counters.putNotEmpty("others", cnt.getCount(Category.other));
        return counters;
    }

    private MyJSONObject createCamera(AlbumObject ao) {
        MyJSONObject camera = new MyJSONObject();
        Scope vars = ao.getVars();
        // A camera date of 0 or less counts as unknown and is omitted.
        if (ao.getMetadata().cameraDate > 0) {
            camera.putNotEmpty("originalDate", dateFormatter.format(new Date(ao.getMetadata().cameraDate)));
        }
        putVar("resolution", vars, camera);
        putVar("flash", vars, camera);
        putVar("focalLength", vars, camera);
        putVar("focalLength35mm", vars, camera);
        putVar("exposureTime", vars, camera);
        putVar("aperture", vars, camera);
        putVar("focusDistance", vars, camera);
        putVar("cameraMake", vars, camera);
        putVar("cameraModel", vars, camera);
        putVar("isoEquivalent", vars, camera);
        camera.putNotEmpty("location", createLocation(ao));
        return camera;
    }

    /**
     * The JSON key is the same as the variable name.
     */
    private void putVar(String name, Scope vars, MyJSONObject json) {
        json.putNotEmpty(name, vars.get(name));
    }

    private MyJSONObject createVideo(AlbumObject ao) {
        MyJSONObject video = new MyJSONObject();
        Scope vars = ao.getVars();
        video.putNotEmpty("fps", vars.get("videoFPS"));
        // The duration is stored as its toString text.
        if (vars.containsKey("videoDuration")) {
            video.putNotEmpty("duration", vars.get("videoDuration").toString());
        }
        video.putNotEmpty("path", ensureEncoded(ao.getVars().get("originalPath")));
        video.putNotEmpty("height", vars.get("videoHeight"));
        video.putNotEmpty("width", vars.get("videoWidth"));
        return video;
    }

    private MyJSONObject createLocation(AlbumObject ao) {
        MyJSONObject gps = new MyJSONObject();
        Scope vars = ao.getVars();
        // Expects "lat,long" text, e.g. "59.33,18.06" gives lat 59.33 and long 18.06; fewer than
        // two tokens throws ArrayIndexOutOfBoundsException and non-numeric text throws
        // NumberFormatException.
        String loc = (String) vars.get("gpsLocation");
        if (loc != null) {
            String[] tokens = loc.split(",");
            gps.put("lat", Float.parseFloat(tokens[0]));
            gps.put("long", Float.parseFloat(tokens[1]));
        }
        gps.putNotEmpty("longitude", vars.get("gpsLongitude"));
        gps.putNotEmpty("latitude", vars.get("gpsLatitude"));
        gps.putNotEmpty("altitude", vars.get("gpsAltitude"));
        return gps;
    }

    /**
     * Requires a thumb entry and a non-null thumbPath variable; "a/b/c.jpg" becomes "b/c.jpg".
     */
    private void adjustThumbPath(AlbumObject folder, JsonObject node) {
        MyJSONObject thumb = (MyJSONObject) node.get("thumb");
        thumb.put("path", ensureEncoded(stripFirstFolder((String) folder.getVars().get("thumbPath"))));
    }

    void makeTree(AlbumObject rootFolder, File outputDir) throws IOException {
        MyJSONObject rootNode = createJsonObject(rootFolder, true);
        adjustThumbPath(rootFolder, rootNode);
        makeTree(rootFolder, rootNode);
        IO.writeChangedTextFile(toJson(rootNode), new File(outputDir, "tree.json"), "UTF-8");
    }

    /**
     * Recurses through included folders only, nesting them under "folders" in tree style.
     */
    void makeTree(AlbumObject folder, MyJSONObject node) throws IOException {
        JsonArray children = new JsonArray();
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded() && ao.isFolder()) {
                MyJSONObject child = createJsonObject(ao, true);
                makeTree(ao, child);
                children.add(child);
            }
        }
        node.putNotEmpty("folders", children);
    }

    /**
     * Each included object is converted in non-tree style; folders are descended into only when
     * makeTree is set.
     */
    private void getTree(AlbumObject folder, MyJSONObject node) throws CircularFolderReferenceException {
        JsonArray children = new JsonArray();
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded()) {
                MyJSONObject child = createJsonObject(ao);
                if (ao.isFolder() && makeTree) {
                    getTree(ao, child);
                }
                children.add(child);
            }
        }
        node.putNotEmpty("objects", children);
    }
    
    /**
     * Generate a deep-data.json file holding the complete JSON tree.
     */
    public void makeDeepJSONData(File outputDir) throws IOException {
        Stopwatch sw = new Stopwatch("Making deep-data.json");
        sw.start();
        try {
            JsonObject json = getDeepJSON(outputDir);
            // The top-level path and fileDate are dropped from the merged result.
            json.remove("path");
            json.remove("fileDate");
            File dest = new File(outputDir, "deep-data.json");
            long lastModified = dest.lastModified();
            String oldMD5 = "";
            // A previous digest is taken only when the file already exists.
            if (lastModified > 0) {
                oldMD5 = DigestUtil.md5(dest);
            }
            // Write the file as a stream, digesting it on the way

            MessageDigest md = MessageDigest.getInstance("MD5");
            // The file is always rewritten; the new digest is computed from the bytes as they pass
            // through DigestOutputStream, so no second read is needed.
            try (Writer writer = new OutputStreamWriter(new DigestOutputStream(new FileOutputStream(dest), md), Charset.forName("UTF-8"))) {
                json.toJson(writer);
            }
            // Restore last modified date if nothing was actually modified...
            String newMD5 = DigestUtil.md5(md);
            // When the content is byte-identical, the old timestamp is put back so the file looks
            // unmodified.
            if (newMD5.equals(oldMD5)) {
                dest.setLastModified(lastModified);
            }
            sw.print();
        } catch (JsonException ex) {
            throw new IOException(ex);
        } catch (NoSuchAlgorithmException ex) {
            // MD5 is required on every Java platform, so this is not expected to happen.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Reads data1.json in the given directory, drops album, and for each entry with counters (only
     * folders get them) merges the same structure read from the subdirectory of that name. Only
     * the first page is read, so with paging on, later pages' objects are absent. Children are
     * processed in parallel, each entry by one thread; a failed read is printed and leaves that
     * entry as it was.
     */
    JsonObject getDeepJSON(File outputDir) throws IOException, JsonException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(outputDir, getPageName(0))), "UTF-8")) {
            json = (JsonObject) Jsoner.deserialize(reader);
        }
        json.remove("album");
        ((List<JsonObject>)json.get("objects")).parallelStream()
                .filter(item -> item.containsKey("counters"))
                .forEach(item -> {
            String name = (String)item.get("name");
            try {
                JsonObject content = getDeepJSON(new File(outputDir, name));
                item.putAll(content);
            } catch (IOException | JsonException ex) {
                System.out.println(ex);
            }
        });
        return json;
    }

    private Object stripFirstFolder(String path) {
        int slashIndex = path.indexOf('/');
        if (slashIndex != -1) {
            return path.substring(slashIndex + 1);
        } else {
            return path;
        }
    }

    /**
     * Debug mode writes pretty-printed JSON; otherwise compact.
     */
    private String toJson(JsonObject o) {
        String s = o.toJson();
        return Config.getConfig().isDebugMode() ? Jsoner.prettyPrint(s) : s;
    }

    /**
     * A null list adds no renditions key; each rendition becomes an object with its encoded name,
     * width and height.
     */
    private static void addRenditions(MyJSONObject obj, List<Rendition> renditions) {
        if (renditions != null) {
            JsonArray arr = new JsonArray();
            for (Rendition r : renditions) {
                JsonObject o = new JsonObject();
                o.put("name", r.getEncodedName());
                o.put("width", r.getWidth());
                o.put("height", r.getHeight());
                arr.add(o);
            }
            obj.put("renditions", arr);
        }
    }
}
