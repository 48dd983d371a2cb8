/*
 * Represents a project by its settings file, reading those settings lazily and building the root
 * album object from the "directory" setting. The file constructor also accepts an album folder and
 * switches to the folder's milenix-settings.jap when one exists. getProperties rereads the file
 * whenever it has changed since the last read, and getIndexFile resolves the output page from
 * those settings. A worker count drives workingProperty through a binding, so workStarted and
 * workDone are meant to be called in pairs. Equality and hashing depend only on the project file.
 */
package se.dradedex.milenix;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

import javax.swing.Icon;

import net.milenix.undo.UndoHandler;

import se.dradedex.util.IO;

public class AlbumProject {

    /**
     * Flavor for dragging a project within the program; the project object itself is handed over.
     */
    public static final DataFlavor ALBUM_PROJECT_FLAVOR = createAlbumProjectFlavor();

    private File projectFile;
    private Properties props;
    /**
     * Wall-clock time of the last import, compared against the file's modification time to decide
     * whether to reread it.
     */
    private long lastRead; // Time when the project file was last read

    private AlbumObject root;
    private int addedCount;
    private final IntegerProperty workersProperty = new SimpleIntegerProperty(0);
    /**
     * Bound to workersProperty in every constructor, so it is true exactly while the count is
     * above zero and cannot be set directly.
     */
    public final BooleanProperty workingProperty = new SimpleBooleanProperty();
    public final BooleanProperty newObjectsProperty = new SimpleBooleanProperty(false);

    Icon icon;

    AlbumObjectProperties cachedProperties;
    /**
     * Gives each project opened through the factory constructor an increasing order number;
     * projects made from a root object keep addedCount at 0.
     */
    private static int addedCounter = 0;

    private static DataFlavor createAlbumProjectFlavor() {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + AlbumProject.class.getName(),
                                  "Album project", AlbumProject.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            // The flavor is built in a static initializer, so a failure here surfaces as a class
            // initialization error rather than a checked exception.
            throw new IllegalStateException(ex);
        }
    }

    public static List<AlbumProject> getRecentProjects() {
        ArrayList<AlbumProject> projects = new ArrayList<>();

        // One factory with its own fresh engine is shared by every recent project; files that fail
        // to load are skipped, and only debug mode reports them.
        AlbumObjectFactory factory = new AlbumObjectFactory(new AlbumBean());
        factory.setUndoNotifier(UndoHandler.getInstance());

        for (File f : RecentProjectFiles.getInstance().getFiles()) {
            try {
                projects.add(new AlbumProject(f, factory));
            }
            catch (IOException ex) {
                if (Config.getConfig().isDebugMode()) {
                    System.err.println("Can't list project " + f);
                }
            }
        }
        return projects;
    }

    public AlbumProject(File projectFile) throws IOException {
        this(projectFile, MileNixContext.getInstance().getAlbumObjectfactory());
    }

    public AlbumProject(File projectFile, AlbumObjectFactory factory) throws IOException {
        if (projectFile.isDirectory()) {
            // We are given an album folder, try to find the settings jap
            File f = new File(projectFile, "milenix-settings.jap");
            if (f.exists()) {
                projectFile = f;
            }
        }
        this.projectFile = projectFile;

        workingProperty.bind(workersProperty.greaterThan(0));
        // Reading the properties happens here, so an unreadable file or one without a "directory"
        // entry rejects the project.
        String directory = getProperties().getProperty("directory");
        if (directory == null) {
            throw new IOException("Project file " + projectFile
                    + " doesn't point to a valid mileNix project");
        }
        File imageDir = new File(directory);
        if (!imageDir.exists()) {
            // If the stored album directory no longer exists, the project file's own folder is
            // used instead, for example after the whole project folder was moved.
            imageDir = projectFile.getParentFile();
        }
        root = factory.createInstance(imageDir);
        addedCount = addedCounter++;
    }

    public AlbumProject(File projectFile, AlbumObject root) {
        if (projectFile == null) {
            // A null file falls back to the default project file, and the root is kept only when
            // that fallback is non-null.
            projectFile = MileNixFrame.defaultProjectFile;
        }
        this.projectFile = projectFile;
        this.root = projectFile != null ? root : null;
        workingProperty.bind(workersProperty.greaterThan(0));
    }

    Properties getProperties() throws IOException {
        // Reloads on the first call or when the file was modified after lastRead; a missing file
        // reports 0 and never triggers a reload.
        if (props == null || projectFile.lastModified() > lastRead) {
            props = MileNixUtilities.importProject(projectFile);
            lastRead = System.currentTimeMillis();
        }
        return props;
    }

    public AlbumObject getRootFolder() {
        return root;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AlbumProject other = (AlbumProject)obj;
        // Two null project files count as equal.
        if (this.projectFile != other.projectFile
                && (this.projectFile == null || !this.projectFile.equals(other.projectFile))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 29 * hash + (this.projectFile != null ? this.projectFile.hashCode() : 0);
        return hash;
    }

    public String getName() {
        return getName(projectFile);
    }
    
    public static String getName(File projectFile) {
        if (projectFile == null) {
            return Msg.get("newproject.defaultName");
        }
        // Projects stored as milenix-settings.jap are named after their folder; the canonical path
        // resolves relative forms such as "." so the parent is a real directory.
        if (!projectFile.getName().equals("milenix-settings.jap")) {
            return IO.baseName(projectFile);
        }
        try {
            return new File(projectFile.getCanonicalPath()).getParentFile().getName();
        }
        catch (IOException ex) {
            return projectFile.getParentFile().getName();
        }
    }

    public int getAddedCount() {
        return addedCount;
    }

    public long getLastModified() {
        return Math.max(0, getProjectFile().lastModified());
    }

    public String getLongName() {
        if (projectFile == null) {
            return Msg.get("newproject.defaultName");
        }
        File parent = projectFile.getParentFile();
        String longName = "";
        String projectFileName = "";
        // For /photos/summer/milenix-settings.jap the long name is "photos/summer"; for
        // /photos/summer/trip.jap it is "photos/summer/trip.jap".
        if (!projectFile.getName().equals("milenix-settings.jap")) {
            projectFileName = File.separatorChar + projectFile.getName();
        }
        if (parent.getParentFile() == null) {
            longName += parent.getName() + projectFileName;
        }
        else {
            longName += parent.getParentFile().getName() + File.separatorChar + parent.getName()
                    + projectFileName;
        }
        return longName;
    }

    public File getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(File projectFile) {
        this.projectFile = projectFile;
    }

    public void setRootFolder(AlbumObject root) {
        this.root = root;
    }

    public File getIndexFile() throws IOException {
        // Called to refresh the props field, which is then read directly. A relative
        // outputDirectory "album" with default settings yields root/album/index.html.
        getProperties();
        String outputDirectory = props.getProperty("outputDirectory");
        if (outputDirectory == null) {
            return null;
        }
        File dir = new File(outputDirectory);
        if (!dir.isAbsolute()) {
            dir = new File(root.getFile(), outputDirectory);
        }
        return new File(dir, (String)props.getOrDefault("indexPageName", "index")
                + props.getOrDefault("pageExtension", ".html"));
    }

    @Override
    public String toString() {
        return "Project {" + (projectFile != null ? projectFile.getAbsolutePath() : null) + "}";
    }

    public synchronized void workStarted() {
        workersProperty.set(workersProperty.get() + 1);
    }

    public synchronized void workDone() {
        // Extra calls without a matching workStarted leave the count at zero instead of going
        // negative.
        if (workersProperty.get() > 0) {
            workersProperty.set(workersProperty.get() - 1);
        }
    }
}
