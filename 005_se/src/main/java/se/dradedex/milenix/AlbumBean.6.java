package se.dradedex.milenix;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.script.ScriptException;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.GraphicsUtilities;
import se.dradedex.util.IO;
import se.dradedex.util.NamedThreadFactory;
import se.dradedex.util.Orientation;
import se.dradedex.util.SafeSimpleDateFormat;
import se.dradedex.util.Scope;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
    private final Config            cfg                   = Config.getConfig();
    Scope                 globalVariables;
    Map<File, Scope>      fileVariables;
    public AST                      indexAST;
    private boolean                 mediaRSS              = true;
    private boolean                 widgetInjection       = true;
    Dimension                       thumbDim              = new Dimension(124, 124);
    private int                     cols                  = 6;
    private int                     rows                  = 4;
    private int                     imageScale            = 1;
    private int                     thumbScale            = 1;
    private int                     cpuCores              = calculateDefaultThreads();
    private ThemeImageProcessor     themeImageProcessor   = null;
    private int                     albumWidth            = 560;
    private int                     albumHeight           = 420;
    private boolean                 subdirs               = true;
    private String                  homepageAddress       = "";
    private String                  framesetPageName;
    private String                  albumAddress          = "";
    private String                  skin                  = "Tiger";
    private String                  style                 = "Linen.css";
    private String                  pageExtension         = ".html";
    private boolean                 includeDirectories    = true;
    private boolean                 frames;
    private String                  textEncoding;
    private boolean                 writeUTF8             = true;
    private DateFormat              df                    = new SafeSimpleDateFormat();
    /**
     * Fixed English locale, so RSS day and month names do not follow the user's default locale.
     */
    private DateFormat              mediaRssDf            = new SafeSimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    /**
     * Field initializers run in declaration order: skinDir needs skin above it, and skinProperties
     * needs skinDir, so these three must keep their relative order.
     */
    public File                     skinDir               = cfg.chainedSkinsDir.getFile(skin);
    private File                    resDir;
    transient AlbumObject           root;
    File                            rootOutputDir;
    private PageNamer               pageNamer;
    private LicenseManager          licenseManager;
    private ChainedObjects          chainedObjects        = null;
    private SkinProperties          skinProperties        = new SkinProperties(skinDir);

    ExecutorService                 threadPool            = null;
    int                             currentRows;
    int                             indexNum;
    int                             imagesPerIndex;
    int                             indexImageCount;
    Scope                           indexVariables;
    ASTEvaluator                    evaluator;
    AlbumObject[]                   currentObjects;

    /**
     * Builds the embed code of an already uploaded album from the skin's embed.htt,
     * or from the system one if the skin has none.
     */
    String makeEmbedCode() throws IOException, ScriptException, ParameterException, ElementException {
        prepareMakeAlbum(false);
        // Any pool left from an earlier run is shut down before its field is replaced by a new
        // one.
        if (threadPool != null) {
            threadPool.shutdown();
        }
        try {
            threadPool = Executors.newFixedThreadPool(cpuCores, new NamedThreadFactory("Album making"));
            AlbumObject[] allObjects = excludeHidden(toArray(root.getChildren()));
            AlbumObject[] objects = excludeCategory(allObjects, Category.folder);
            // With neither subfolders nor directory entries wanted, folders are dropped from the
            // full list too, so "files" holds no folders.
            if (!subdirs && !includeDirectories) {
                allObjects = objects;
            }
            // Objects that fail variable registration are removed from both arrays, so totalImages
            // and files agree.
            Collection<AlbumObject> errorObjects = registerVariables(allObjects, rootOutputDir);
            allObjects = excludeErrors(allObjects, errorObjects);
            objects = excludeErrors(objects, errorObjects);
            currentObjects = allObjects;

            String albumURL = (String) root.getProperties().get("albumURL");
            // The embed code needs the uploaded album's address, so a missing albumURL fails the
            // whole call.
            if (albumURL == null) {
                throw new IOException("Album not yet uploaded");
            }
            Scope embedVars = new Scope(globalVariables)
                    .name("Embed");
            embedVars.put("albumWidth", albumWidth);
            embedVars.put("albumHeight", albumHeight);
            embedVars.put("albumURL", IO.urlEncode(albumURL));
            embedVars.put("files", toFileArray(allObjects));
            embedVars.put("totalImages", objects.length);
            embedVars.put("currentDate", df.format(new Date()));

            File embedFile = new File(skinDir, "embed.htt");
            if (!embedFile.exists())
                embedFile = new File(cfg.progDir, "system/embed.htt");
            String ret = new AST(this, new Template(embedFile).toSection(embedVars)).eval(evaluator, embedVars);
            return ret;
        } finally {
            // The pool is created per call and is always shut down here, even when the album has
            // no albumURL and the call throws.
            threadPool.shutdown();
        }
    }

    /**
     * Adds the closeup, thumbnail and (for videos) video sizes of an album object
     * to its scope. Rendition lists are only added when there is more than one rendition.
     * 
     * @param ao
     * @throws IOException
     */
    private void addFilteredImageSizes(AlbumObject ao, Orientation orientation) throws IOException {
        // An icon is used only for non-displayable objects without a representing image file. Only
        // real images get rendition lists and rendition-based sizes.
        boolean hasIcon = !ao.isDisplayableImage();
        File repFile = ao.getRepresentingImageFile();
        Scope vars = ao.getVars();
        if (repFile != null) {
            hasIcon = false;
        }
        AlbumObject rep = ao.getRepresentingAlbumObject(true);
        if (rep == null) {
            rep = ao;
        }
        Dimension newDim = ao.getSize();

        Dimension closeupDim = newDim;
        if (rep.getCategory() == Category.video) {
            AlbumObjectProperties props = rep.getProperties();
            int videoWidth, videoHeight;
            // For rotated media, the stored width and height are swapped. Missing properties fall
            // back to the object's own size.
            if (orientation.isRotated()) {
                videoWidth = props.get("videoHeight", Integer.valueOf(newDim.width)).intValue();
                videoHeight = props.get("videoWidth", Integer.valueOf(newDim.height)).intValue();
            } else {
                videoWidth = props.get("videoWidth", Integer.valueOf(newDim.width)).intValue();
                videoHeight = props.get("videoHeight", Integer.valueOf(newDim.height)).intValue();
            }

            // Videos are only scaled to the chosen resolution when the original is not included
            // and the setting is neither original nor noProcessing.
            if (!rep.isIncludeOriginal()) {
                VideoResolution vr = getVideoResolution();
                if (vr != VideoResolution.original && vr != VideoResolution.noProcessing) {
                    Dimension scaledDim = GraphicsUtilities.fitWithinBounds(
                            videoWidth,
                            videoHeight,
                            new Dimension(vr.getWidth(),
                                    vr.getHeight()));
                    videoWidth = scaledDim.width;
                    videoHeight = scaledDim.height;
                }
            }

            vars.put("videoWidth", videoWidth);
            vars.put("videoHeight", videoHeight);
        }
        ImageRenderer imageRenderer = ao.getRenderer();
        if (!getImageLinking(vars).equals("LinkOriginals")) {
            if (!hasIcon) {
                if (imageRenderer.getCloseupRenditions().size() > 1)
                    vars.put("imageRenditions", imageRenderer.getCloseupRenditions());
                closeupDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getCloseupRenditions()).getSize(),
                        1.0 / imageScale);
            }
            vars.put("imageWidth", closeupDim.width);
            vars.put("imageHeight", closeupDim.height);
        } else {
            // Integer division truncates: a width of 1000 with imageScale 3 gives 333.
            vars.put("imageWidth", newDim.width / imageScale);
            vars.put("imageHeight", newDim.height / imageScale);
        }
        // This fit-to-bounds size is the default, and is replaced by the typical thumb rendition
        // whenever an icon is not used.
        Dimension thumbDim = GraphicsUtilities.fitWithinBounds(newDim.width, newDim.height, this.thumbDim);
        if (!hasIcon) {
            if (imageRenderer.getThumbRenditions().size() > 1)
                vars.put("thumbRenditions", imageRenderer.getThumbRenditions());
            thumbDim = getScaledDim(ImageRenderer.getTypical(imageRenderer.getThumbRenditions()).getSize(),
                    1.0 / thumbScale);
        }
        vars.put("thumbWidth", thumbDim.width);
        vars.put("thumbHeight", thumbDim.height);
    }


    /**
     * {@link ImageObserver} implementation. Returns false once the whole image is loaded.
     */
    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Returning false tells the image producer no further updates are needed once ALLBITS is
        // reported.
        if ((infoflags & ALLBITS) != 0)
            return false;
        return true;
    }
    private Scope createFolderVars(AlbumObject folder, File outputDir, AlbumObject[] visibleObjects, AlbumObject[] objects, int level) {
        Scope vars = new Scope(globalVariables)
                .name("FolderVars");

        File imageDir = folder.getFile();

        // A rows value of 0 means everything on one page, approximated as 999 rows: with 6
        // columns, 5994 objects per page.
        imagesPerIndex = rows * cols;
        if (rows == 0)
            // View all images on one html
            imagesPerIndex = 999 * cols;

        // Example: 25 objects at 24 per page give 2 pages. An empty folder gives 0, which is
        // raised to 1 so that first, last and the single index page still get names.
        int totalIndexes = (int) Math.ceil((double) visibleObjects.length / imagesPerIndex);
        if (totalIndexes == 0)
            totalIndexes = 1;

        addAlbumObjectProperties(folder, vars);
        vars.put("level", level);
        vars.put("imageDirectory", imageDir);
        vars.put("currentFolder", folder);
        vars.put("currentObject", folder);
        vars.put("parentImageDirectory", (folder.getParent() != null) ? folder.getParent() : null);

        vars.put("outputDirectory", outputDir);
        vars.put("firstIndexPage", encode(pageNamer.getIndexName(imageDir, 0)));
        vars.put("lastIndexPage", encode(pageNamer.getIndexName(imageDir, totalIndexes - 1)));

        vars.put("files", toFileArray(visibleObjects));
        vars.put("currentObjects", currentObjects);
        vars.put("fileVariables", fileVariables);
        vars.put("totalImages", objects.length);
        vars.put("currentDate", df.format(new Date()));
        vars.put("pageType", "index");
        
        Locale locale = (Locale)vars.get("localeObject");
        if(locale!=null){
            vars.put("language",locale.getLanguage());
        }

        //
        // absolutePath
        //
        String absolutePath = "";
        // albumAddress wins over the uploaded albumURL. absolutePath is only set when one of them
        // is present.
        if (albumAddress.length() > 0 || root.getProperties().containsKey("albumURL")) {
            absolutePath = albumAddress;
            if (absolutePath.length() == 0) {
                absolutePath = root.getProperties().get("albumURL", "");
            }
            if (absolutePath.length() > 0) {
                if (!absolutePath.trim()
                        .toLowerCase()
                        .startsWith("http")) {
                    absolutePath = "http://" + absolutePath;
                }
                absolutePath = IO.combinePaths(absolutePath, folder.getPathFromRoot());
                // Forces a trailing slash, so templates can append file names directly.
                absolutePath = IO.combinePaths(absolutePath, "/");
            }
            vars.put("absolutePath", encode(absolutePath));
        }

        // Parent link priority: the parent folder's index page (not in frames mode), then the
        // homepage address, then an existing web page found in the output directory's parent.
        if (folder.getParent() != null && !frames) {
            String name = (String) folder.getVars().get("indexPage");
            if (name == null)
                name = pageNamer.getIndexName(folder.getParent().getFile(), 0);
            vars.put("parentIndexPage", "../" + name);
        } else if (homepageAddress.length() > 0) {
            vars.put("parentIndexPage", homepageAddress);
        } else {
            String parentWeb = getExistingWeb(outputDir.getParentFile());
            if (parentWeb != null)
                vars.put("parentIndexPage", "../" + parentWeb);
        }

        // Chained mode sets previous/next to neighbouring folders and reports the folder as one
        // index page. A folder split into several pages overrides these in its page scope.
        if (getChainedObjects() != null) {
            vars.putNotNull("previousIndexPage", chainedObjects.getPreviousPath(folder, true));
            vars.putNotNull("nextIndexPage", chainedObjects.getNextPath(folder, true));
            // Chained mode reports a single index page
            vars.put("indexNum", 1);
            vars.put("totalIndexes", 1);
        }

        String rootPath = IO.relativePath(rootOutputDir, outputDir);
        vars.put("rootPath", rootPath);
        // Without a resource directory, resources are expected in a "gifs" folder beside the page.
        vars.put("resPath", resDir != null ? IO.relativePath(resDir, outputDir) : "gifs");
        vars.put("stylePath", (resDir != null ? IO.relativePath(resDir, outputDir) + '/' + "styles.css" : "styles.css"));

        if (themeImageProcessor != null) {
            Dimension dim = themeImageProcessor.getFinalThemeImageDim(folder);
            if (dim != null) {
                vars.put("themePath", IO.urlEncode(themeImageProcessor.getThemePath(folder)));
                vars.put("themeWidth", dim.width);
                vars.put("themeHeight", dim.height);
            }
        }
        addUserVariables(folder, vars);
        return vars;
    }
    private void makeIndexPages(AlbumObject folder, File outputDir,
            AlbumObject[] visibleObjects, Scope folderVars)
                    throws IOException, ElementException, ScriptException {
        File imageDir = folder.getFile();
        // imagesPerIndex is set by createFolderVars, so that method must run for the same folder
        // before this one, or the page count uses a stale value.
        int totalIndexes = (int) Math.ceil((double) visibleObjects.length / imagesPerIndex);
        if (totalIndexes == 0)
            totalIndexes = 1;

        // With a shared resource directory, styles.css is not written per folder. resPath and
        // stylePath then point to that directory instead.
        if (resDir == null) {
            File styleFile = new File(skinDir, "styles/" + style);
            if (style != null && styleFile.exists()) {
                processTemplateFile(styleFile, new File(outputDir, "styles.css"));
            }
        }

        File framesetFile = new File(skinDir, "frameset.htt");
        if (framesetFile.exists()) {
            processTemplateFile(framesetFile, new File(outputDir, framesetPageName + pageExtension));
        }
        // indexNum is a field, so it holds totalIndexes after the loop ends.
        for (indexNum = 0; indexNum < totalIndexes; indexNum++) {

            indexVariables = new Scope(folderVars)
                    .name("IndexVars");
            indexVariables.put("indexPage", encode(pageNamer.getIndexName(imageDir, indexNum)));

            // The last page holds the remainder: 25 objects at 24 per page give 24, then 1.
            indexImageCount = Math.min(imagesPerIndex, visibleObjects.length
                    - indexNum * imagesPerIndex);
            indexVariables.put("indexImageCount", indexImageCount);

            // Rows actually used on this page: 13 objects in 6 columns give 3 rows.
            currentRows = (int) Math.ceil((double) indexImageCount / (double) cols);
            indexVariables.put("currentRows", currentRows);

            // Page numbering and previous/next links are only set when there is more than one
            // page. Otherwise any values set on the folder scope, such as the chained-mode ones,
            // show through.
            if (totalIndexes > 1) {
                indexVariables.put("indexNum", indexNum + 1);
                indexVariables.put("totalIndexes", totalIndexes);
                if (indexNum > 0) {
                    indexVariables.put("previousIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum - 1)));
                }
                if (indexNum < totalIndexes - 1) {
                    indexVariables.put("nextIndexPage", encode(pageNamer.getIndexName(imageDir, indexNum + 1)));
                }
            }

            // Link the objects of this index page to the index scope
            for (int i = indexNum * imagesPerIndex; i < visibleObjects.length
                    && i < imagesPerIndex * (indexNum + 1); i++) {
                Scope locals = visibleObjects[i].getVars();
                locals.setOuter(indexVariables);
                locals.put("imageNum", i + 1);
            }

            String indexContent = indexAST.eval(evaluator, indexVariables);
            if (mediaRSS) {
                indexContent = injectMediaRssCode(indexContent, false);
            }
            if (widgetInjection && skinProperties.isAutoWidgetInjection()) {
                indexContent = injectWidgetCode(indexContent, "index", IO.relativePath(rootOutputDir, outputDir));
            }
            File pageFile = new File(outputDir, pageNamer.getIndexName(imageDir, indexNum));
            IO.writeChangedTextFile(indexContent, pageFile, writeUTF8 ? "UTF-8" : textEncoding);

            //
            // album.rss
            //
            if (mediaRSS) {
                File mediaRSSFile = new File(skinDir, "album.rss");
                if (!mediaRSSFile.exists())
                    mediaRSSFile = new File(cfg.progDir, "system/album.rss");
                if (mediaRSSFile.exists()) {
                    Scope rssVars = new Scope(folderVars);
                    rssVars.put("mediarssPath", "album.rss");
                    rssVars.put("mediarssDate", mediaRssDf.format(new Date(outputDir.lastModified())));
                    ASTEvaluator rssEvaluator = evaluator;
                    // The rss template is always evaluated with BeanShell. When the main evaluator
                    // uses another language, a fresh one gets the global and folder scopes entered
                    // first, so the same chain is visible. The scopes are exited in reverse order
                    // afterwards.
                    if (rssEvaluator.getScriptLanguage() != ScriptLanguage.BEANSHELL) {
                        rssEvaluator = new ASTEvaluator(this, ScriptLanguage.BEANSHELL);
                        rssEvaluator.enterScope(globalVariables);
                        rssEvaluator.enterScope(folderVars);
                    }
                    rssEvaluator.enterScope(rssVars);
                    String data = new AST(this, new Template(mediaRSSFile).toSection(rssVars))
                            .eval(rssEvaluator);
                    rssEvaluator.exitScope(rssVars);
                    if (rssEvaluator != evaluator) {
                        rssEvaluator.exitScope(folderVars);
                        rssEvaluator.exitScope(globalVariables);
                    }
                    IO.writeChangedTextFile(data, new File(outputDir, "album.rss"), "UTF-8");
                }
            } else {
                // With media RSS turned off, an album.rss left from an earlier run is deleted.
                new File(outputDir, "album.rss").delete();
            }
        }
    }


    /**
     * Injects rss code in html document. It is placed immediately before the first
     * &lt;/head&gt; or &lt;/HEAD&gt; tag.
     * 
     * @param template Template content
     * @param slide Generate the album.rss relative link
     * @return changed template
     */
    private String injectMediaRssCode(String template, boolean slide) {
        String path = slide ? "../" : "";
        path += "album.rss";
        String injectCode = "<link rel=\"alternate\" href=\"" + path + "\" type=\"application/rss+xml\"" + (isXHTML(template) ? "/>" : ">");
        // A missing tag becomes Integer.MAX_VALUE, so Math.min picks whichever case occurs first.
        // With neither present, the template is returned unchanged. Mixed-case tags such as
        // "</Head>" are not matched.
        int lowerHeadIndex = template.indexOf("</head>");
        int upperHeadIndex = template.indexOf("</HEAD>");
        if (lowerHeadIndex < 0) {
            lowerHeadIndex = Integer.MAX_VALUE;
        }
        if (upperHeadIndex < 0) {
            upperHeadIndex = Integer.MAX_VALUE;
        }
        int headIndex = Math.min(lowerHeadIndex, upperHeadIndex);

        if (headIndex < Integer.MAX_VALUE) {
            String firstPart = template.substring(0, headIndex);
            String lastPart = template.substring(headIndex);
            template = firstPart + injectCode + "\r\n" + lastPart;
        }
        return template;
    }

    /**
     * Injects widget code in html document. It is placed immediately before the last
     * &lt;/body&gt; or &lt;/BODY&gt; tag.
     * 
     * @param template Template content
     * @param pageType The page type, typically "index" or "image"
     * @param rootPath The relative path from the current page to the root of the album
     * @return changed template
     */
    private String injectWidgetCode(String template, String pageType, String rootPath) {
        String injectCode = getWidgetInjectionCode(pageType, rootPath);

        // The later of the two case variants wins. A tag found at index 0, or none at all, leaves
        // the template unchanged.
        int lowerBodyIndex = template.lastIndexOf("</body>");
        int upperBodyIndex = template.lastIndexOf("</BODY>");

        int bodyIndex = Math.max(lowerBodyIndex, upperBodyIndex);

        if (bodyIndex > 0) {
            String firstPart = template.substring(0, bodyIndex);
            String lastPart = template.substring(bodyIndex);
            template = firstPart + injectCode + "\r\n" + lastPart;
        }
        return template;
    }

    public String getWidgetInjectionCode(String pageType, String rootPath) {
        return getWidgetInjectionCode(pageType, rootPath, true);
    }

    /**
     * With includeTags, a container div and a script element are emitted. Without, only bare
     * script statements are emitted, which create the container and append it to document.body
     * themselves.
     */
    String getWidgetInjectionCode(String pageType, String rootPath, boolean includeTags) {
        StringBuilder injectionCode = new StringBuilder();
        if (includeTags) {
            injectionCode.append("<div id=\"jalbumwidgetcontainer\"></div>\n");
            injectionCode.append("<script>\n");
        }
        injectionCode.append("_jaSkin = \"").append(skin).append("\";\n");
        injectionCode.append("_jaStyle = \"").append(style).append("\";\n");
        injectionCode.append("_jaVersion = \"").append(getInternalVersion()).append("\";\n");
        injectionCode.append("_jaGeneratorType = \"").append(System.getProperty("generatorType", "desktop")).append("\";\n");
        injectionCode.append("_jaLanguage = \"").append(Config.getConfig().getInterpretedLanguage()).append("\";\n");
        injectionCode.append("_jaPageType = \"").append(pageType).append("\";\n");
        injectionCode.append("_jaRootPath = \"").append(rootPath).append("\";\n");
        // A user id of -1 means none is known, and the GUID is sent instead.
        if (licenseManager.getUserId() != -1) {
            injectionCode.append("_jaUserId = \"").append(licenseManager.getUserId()).append("\";\n");
        } else {
            injectionCode.append("_jaGuid = \"").append(MileNix.getGUID()).append("\";\n");
        }
        if (includeTags) {
            injectionCode.append("var script = document.createElement(\"script\");\n");
            injectionCode.append("script.type = \"text/javascript\";\n");
            injectionCode.append("script.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://widgets.example/widgetapi/load.js\";\n");
            injectionCode.append("document.getElementById(\"jalbumwidgetcontainer\").appendChild(script);\n");
            injectionCode.append("</script>\n");
        } else {
            injectionCode.append("var milenixWidgetContainer = document.createElement('div');\n");
            injectionCode.append("milenixWidgetContainer.setAttribute('id','jalbumwidgetcontainer');\n");
            injectionCode.append("var milenixWidgetScript = document.createElement(\"script\");\n");
            injectionCode.append("milenixWidgetScript.type = \"text/javascript\";\n");
            injectionCode.append("milenixWidgetScript.src = \"http\"+(\"https:\"==document.location.protocol?\"s\":\"\")+\"://widgets.example/widgetapi/load.js\";\n");
            injectionCode.append("milenixWidgetScript.async = true;\n");
            injectionCode.append("milenixWidgetContainer.appendChild(milenixWidgetScript);\n");
            injectionCode.append("document.body.appendChild(milenixWidgetContainer);\n");
        }
        return injectionCode.toString();
    }

    /**
     * Tries to determine if an html document is one of the XHTML document types. If no
     * doctype is found, the document is checked for a self-closing tag ("/>").
     * 
     * @param doc
     * @return true if so is the case
     */
    private static boolean isXHTML(String doc) {
        // The search for "<!DOCTYPE" is case-sensitive, so a lowercase doctype falls back to the
        // "/>" check.
        int doctypeIndex = doc.indexOf("<!DOCTYPE");
        if (doctypeIndex == -1) {
            return doc.contains("/>");
        } else {
            int endTagIndex = doc.indexOf('>', doctypeIndex);
            if (endTagIndex == -1) {
                return false;
            } else {
                // Only the doctype declaration itself, up to its first '>', is searched for
                // "XHTML", ignoring case.
                return doc.substring(doctypeIndex, endTagIndex).toUpperCase().indexOf("XHTML") > 0;
            }
        }
    }
    /**
     * The interpreted values must be Integers, or the cast throws ClassCastException. The same
     * holds for getImageDim.
     */
    static Dimension getThumbDim(Scope locals) {
        return new Dimension(((Integer) interpretDataType(locals.get("maxThumbWidth"))).intValue(),
                ((Integer) interpretDataType(locals.get("maxThumbHeight"))).intValue());

    }
    static Dimension getImageDim(Scope locals) {
        return new Dimension(((Integer) interpretDataType(locals.get("maxImageWidth"))).intValue(),
                ((Integer) interpretDataType(locals.get("maxImageHeight"))).intValue());

    }

    /**
     * A set, so the repeated "licenseManager" entry has no effect.
     */
    private static final Set<String> ignoredVars = new HashSet<String>();
    static {
        ignoredVars.add("explorer");
        ignoredVars.add("licenseManager");
        ignoredVars.add("engine");
        ignoredVars.add("window");
        ignoredVars.add("context");
        ignoredVars.add("licenseManager");
    }
}
