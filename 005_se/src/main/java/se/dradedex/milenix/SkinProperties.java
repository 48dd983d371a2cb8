package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import se.dradedex.util.VersionNumber;

/**
 * The properties of a skin, read from the file skin.properties in the skin's folder. A skin
 * without that file has all defaults. Flags are properties named as their getters without "is",
 * e.g. "supportsVariants=true".
 */
public class SkinProperties extends Properties {

    public static final String FILE_NAME = "skin.properties";

    private final File skinDir;

    public SkinProperties(File skinDir) {
        this.skinDir = skinDir;
        File file = getFile();
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                load(in);
            } catch (IOException ex) {
                MileNix.logger.warning("Can't read " + file + ": " + ex);
            }
        }
    }

    private File getFile() {
        return skinDir != null ? new File(skinDir, FILE_NAME) : null;
    }

    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(getFile())) {
            store(out, null);
        }
    }

    private boolean isTrue(String key) {
        return Boolean.parseBoolean(getProperty(key, "false").trim());
    }

    /**
     * The skin's version, "0" if it tells none.
     */
    public VersionNumber getVersion() {
        return new VersionNumber(getProperty("version", "0"));
    }

    /**
     * The skin reads per-file variables through fileVariables, which needs them kept for all files.
     */
    public boolean isCompatibilityMode() {
        return isTrue("compatibilityMode");
    }

    public boolean isMakeWebLocationSlides() {
        return isTrue("makeWebLocationSlides");
    }

    public boolean isSupportsVariants() {
        return isTrue("supportsVariants");
    }

    /**
     * The engine adds the widget code to the skin's pages itself.
     */
    public boolean isAutoWidgetInjection() {
        return isTrue("autoWidgetInjection");
    }

    /**
     * The skin makes web pages of the project's page templates.
     */
    public boolean isFullSiteSupport() {
        return isTrue("fullSiteSupport");
    }

    /**
     * Folder descriptions are not put in the folder's "description" variable.
     */
    public boolean isSeparateDescription() {
        return isTrue("separateDescription");
    }

    public boolean isMakeDeepJSONData() {
        return isTrue("makeDeepJSONData");
    }

    /**
     * The theme image size is a setting of its own rather than a skin variable.
     */
    public boolean isEditableThemeImageSize() {
        return isTrue("editableThemeImageSize");
    }

    /**
     * The skin lays out thumbnails in rows and columns.
     */
    public boolean isEnableThumbnailLayout() {
        return isTrue("enableThumbnailLayout");
    }

    /**
     * The name of the skin variable that holds the theme image size.
     */
    public String getThemeImageSizeName() {
        return getProperty("themeImageSizeName", "themeImageSize");
    }

    /**
     * What the maker's skins list tells of this skin.
     *
     * @throws IOException if the list can't be read or doesn't hold the skin
     */
    public RepositoryProperties getRepositoryProperties() throws IOException {
        String name = skinDir.getName();
        Properties list = new Properties();
        URLConnection conn = new URL(MileNixSite.getInstance().getSkinListUrl()).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream()) {
            list.load(in);
        }
        String version = list.getProperty(name + ".version");
        if (version == null) {
            throw new IOException("Skin " + name + " is not in the skins list");
        }
        return new RepositoryProperties(new VersionNumber(version), list.getProperty(name + ".lastUpdated", ""),
                list.getProperty(name + ".page", MileNixSite.getInstance().getSkinsUrl()));
    }

    /**
     * A skin as the maker's skins list tells of it.
     */
    public static class RepositoryProperties {

        private final VersionNumber currentVersion;
        private final String formattedLastUpdated;
        private final String skinPage;

        RepositoryProperties(VersionNumber currentVersion, String formattedLastUpdated, String skinPage) {
            this.currentVersion = currentVersion;
            this.formattedLastUpdated = formattedLastUpdated;
            this.skinPage = skinPage;
        }

        public VersionNumber getCurrentVersion() {
            return currentVersion;
        }

        public String getFormattedLastUpdated() {
            return formattedLastUpdated;
        }

        /**
         * The address of the skin's page, URL encoded.
         */
        public String getSkinPage() {
            return skinPage;
        }
    }
}
