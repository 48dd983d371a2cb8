/*
 * Makes a directory on disk a project group. Its subdirectories are read in name order: those that
 * ProjectGroups.locationExists accepts become child groups, virtual ones when they hold the
 * projects file, and the rest become projects when they contain a project file. The folder is
 * resolved once from a supplier and cached, and the projects and child lists are built on first
 * use and kept until refresh. createBackingFiles makes and registers the folder, rename moves it
 * and reports to ProjectGroups, and delete unregisters and removes it.
 */
package net.milenix.projectgroups;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.TransferHandler;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.MileNixContext;

/**
 * A group that is a folder: its projects are the project folders in it, and its groups the
 * folders in it that are registered as groups.
 */
public class FolderProjectGroup extends ProjectGroup {

    /**
     * Called at most once, by the first getLocation; later calls use the cached location.
     */
    private final Supplier<File> locationSupplier;

    private File location;

    private List<ProjectGroup> children;

    /**
     * A group at the top, whose folder may be anywhere.
     */
    public FolderProjectGroup(Supplier<File> locationSupplier) {
        super(null);
        this.locationSupplier = locationSupplier;
    }

    /**
     * A group inside another group's folder.
     */
    public FolderProjectGroup(ProjectGroup parent, String name) {
        super(parent);
        File parentLocation = parent.getLocation();
        // The parent's folder is read now, at construction; only the join with the name waits for
        // getLocation.
        this.locationSupplier = () -> new File(parentLocation, name);
    }

    @Override
    public File getLocation() {
        // rename sets location directly, so after a rename the supplier is no longer consulted.
        if (location == null) {
            location = locationSupplier.get();
        }
        return location;
    }

    @Override
    public String getName() {
        return getLocation().getName();
    }

    /**
     * The project file of a project folder: its milenix-settings.jap, else its first .jap file.
     */
    static File projectFileIn(File dir) {
        // For example, a folder with b.jap and a.jap but no milenix-settings.jap gives a.jap; null
        // when the folder cannot be listed or holds no .jap file.
        File settings = new File(dir, "milenix-settings.jap");
        if (settings.exists()) {
            return settings;
        }
        File[] japs = dir.listFiles(f -> f.isFile() && f.getName().endsWith(".jap"));
        if (japs == null || japs.length == 0) {
            return null;
        }
        Arrays.sort(japs);
        return japs[0];
    }

    private File[] subFolders() {
        // Names starting with a dot are skipped; a null listing (unreadable or not a directory)
        // gives an empty array, so both lists below come out empty.
        File[] dirs = getLocation().listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) {
            return new File[0];
        }
        // Ordered by lower-cased name, so "alpha" comes before "Beta".
        Arrays.sort(dirs, Comparator.comparing(f -> f.getName().toLowerCase()));
        return dirs;
    }

    @Override
    public List<AlbumProject> getProjects() {
        // Built once into the inherited projects field and reused until it is cleared.
        if (projects == null) {
            projects = new ArrayList<>();
            for (File dir : subFolders()) {
                // A folder that is itself a group is never listed as a project, even if it holds a
                // .jap file.
                File projectFile = ProjectGroups.locationExists(dir) ? null : projectFileIn(dir);
                if (projectFile != null) {
                    try {
                        projects.add(new AlbumProject(projectFile, MileNixContext.getInstance().getAlbumObjectfactory()));
                    } catch (IOException ignored) {
                        // Unreadable projects are left out of the list.
                    }
                }
            }
        }
        return projects;
    }

    @Override
    public List<ProjectGroup> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
            for (File dir : subFolders()) {
                if (ProjectGroups.locationExists(dir)) {
                    // The projects file alone decides between a virtual group and a folder group.
                    children.add(new File(dir, VirtualProjectGroup.PROJECTS_FILE_NAME).exists()
                            ? new VirtualProjectGroup(this, dir.getName())
                            : new FolderProjectGroup(this, dir.getName()));
                }
            }
        }
        return children;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Clearing the cache makes the next getChildren list the folder again, with new group
        // objects.
        children = null;
    }

    @Override
    public void createBackingFiles() throws IOException {
        File dir = getLocation();
        // An existing folder is accepted as it is; mkdirs also creates missing parent folders.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        ProjectGroups.locations.addPath(dir.getAbsolutePath());
    }

    /**
     * Renames the group's folder.
     */
    public void rename(String newName) throws IOException {
        File oldLocation = getLocation();
        File newLocation = new File(oldLocation.getParentFile(), newName);
        // Files.move fails if the new name already exists, and then location and ProjectGroups are
        // left unchanged.
        Files.move(oldLocation.toPath(), newLocation.toPath());
        location = newLocation;
        ProjectGroups.getInstance().groupRenamed(this, oldLocation, newLocation);
    }

    @Override
    public int getDropAction() {
        return TransferHandler.MOVE;
    }

    /**
     * Removes the group; its folder is deleted when it is empty.
     */
    @Override
    public void delete() throws GroupNotEmptyException {
        // Uses the cached lists; a group holding projects or child groups is refused.
        if (!getProjects().isEmpty() || !getChildren().isEmpty()) {
            throw new GroupNotEmptyException();
        }
        ProjectGroups.locations.removePath(getLocation().getAbsolutePath());
        // File.delete removes a directory only when it is empty and its result is ignored, so a
        // folder still holding other files stays on disk, though no longer registered.
        getLocation().delete();
    }
}
