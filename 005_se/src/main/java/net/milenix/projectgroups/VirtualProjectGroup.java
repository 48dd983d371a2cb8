/*
 * Gives a group whose members are project files listed by absolute path in a PathDatabase file
 * inside the group's folder. The project list is built from that database on first use and then
 * kept, with every add, remove and rename applied both to the list and to the database. Drops and
 * drags on this group use LINK, so projects stay where they are on disk.
 */
package net.milenix.projectgroups;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.TransferHandler;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixContext;

/**
 * A group whose members are listed in milenix-projects.txt inside its folder as absolute project
 * file paths. Membership is not taken from the folder's contents.
 */
public class VirtualProjectGroup extends FolderProjectGroup implements VirtualGroup {

    static final Icon ICON = Icons.get("project-group-virtual", 20);

    public static final String PROJECTS_FILE_NAME = "milenix-projects.txt";

    private PathDatabase db;

    public VirtualProjectGroup(Supplier<File> locationSupplier) {
        super(locationSupplier);
        init();
    }

    public VirtualProjectGroup(ProjectGroup parent, String name) {
        super(parent, name);
        init();
    }

    private File getBackingFile() {
        return new File(getLocation(), PROJECTS_FILE_NAME);
    }

    private void init() {
        db = new PathDatabase(getBackingFile());
    }

    @Override
    public List<AlbumProject> getProjects() {
        // Built only while the cached list is null; later outside edits to the list file do not
        // change a list that has already been built.
        if (projects == null) {
            projects = new ArrayList<>();
            MileNixContext context = MileNixContext.getInstance();
            for (String path : db.getPaths()) {
                try {
                    AlbumProject ap = new AlbumProject(new File(path), context.getAlbumObjectfactory());
                    projects.add(ap);
                } catch (IOException ignored) {
                    // Unreadable projects are left out of the list.
                }
            }
        }
        return projects;
    }

    public void addProject(AlbumProject ap) {
        // A project that is already listed is skipped, so neither the file nor the list gets a
        // duplicate.
        if (! getProjects().contains(ap)) {
            db.addPath(ap.getProjectFile().getAbsolutePath());
            getProjects().add(ap);
        }
    }

    public void removeProject(AlbumProject ap) {
        db.removePath(ap.getProjectFile().getAbsolutePath());
        getProjects().remove(ap);
    }

    /**
     * Every entry whose file equals fromProjectFile is updated, and the database swaps the old
     * absolute path for the new one.
     */
    public void replaceFile(File fromProjectFile, File toProjectFile) {
        List<AlbumProject> list = getProjects();
        for (int i = 0; i < list.size(); i++) {
            AlbumProject ap = list.get(i);
            if (ap.getProjectFile().equals(fromProjectFile)) {
                db.removePath(fromProjectFile.getAbsolutePath());
                db.addPath(toProjectFile.getAbsolutePath());
                try {
                    list.set(i, new AlbumProject(toProjectFile, MileNixContext.getInstance().getAlbumObjectfactory()));
                } catch (IOException ex) {
                    // If the project cannot be opened at its new path, the old object is kept but
                    // pointed at the new file.
                    ap.setProjectFile(toProjectFile);
                }
            }
        }
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public void createBackingFiles() throws IOException {
        super.createBackingFiles();
        File backingFile = getBackingFile();
        if (!backingFile.exists()) {
            backingFile.createNewFile();
        }
    }

    @Override
    public int getSourceActions() {
        return TransferHandler.LINK;
    }

    @Override
    public int getDropAction() {
        return TransferHandler.LINK;
    }

    @Override
    public void delete() throws GroupNotEmptyException {
        // Only an empty group can be deleted; its list file is removed before the superclass
        // deletion runs.
        if (! getProjects().isEmpty()) {
            throw new GroupNotEmptyException();
        }
        getBackingFile().delete();
        super.delete();
    }
}
