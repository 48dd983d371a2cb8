/*
 * Builds the top level of the group tree and caches it until refresh. The first call to
 * getChildren puts the shared recent projects group first, then adds one group for each registered
 * path that is a directory and whose parent folder fails ProjectGroups.locationExists. A folder
 * holding VirtualProjectGroup.PROJECTS_FILE_NAME becomes a VirtualProjectGroup, any other a
 * FolderProjectGroup. Those folder groups are sorted by lowercased name.
 */
package net.milenix.projectgroups;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collections;
import java.util.List;

import se.dradedex.milenix.AlbumProject;

/**
 * The top of the groups: the recent projects, then the registered group folders that lie in no
 * other group.
 */
public class RootProjectGroup extends ProjectGroup {

    /**
     * Null until getChildren builds the list, and null again after refresh, which makes the next
     * call read the registered paths anew.
     */
    private List<ProjectGroup> children;

    public RootProjectGroup() {
        super(null);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public File getLocation() {
        return null;
    }

    @Override
    public List<AlbumProject> getProjects() {
        return Collections.emptyList();
    }

    @Override
    public List<ProjectGroup> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
            // The recent group is a single static instance, so each rebuild sets its parent to
            // this root.
            RECENT_PROJECTS_GROUP.setParent(this);
            children.add(RECENT_PROJECTS_GROUP);
            List<ProjectGroup> top = new ArrayList<>();
            for (String path : ProjectGroups.locations.getPaths()) {
                File dir = new File(path);
                File parentDir = dir.getParentFile();
                // A folder with no parent, such as a file system root, is kept if it is a
                // directory.
                if (dir.isDirectory() && (parentDir == null || !ProjectGroups.locationExists(parentDir))) {
                    ProjectGroup group = new File(dir, VirtualProjectGroup.PROJECTS_FILE_NAME).exists()
                            ? new VirtualProjectGroup(() -> dir)
                            : new FolderProjectGroup(() -> dir);
                    group.setParent(this);
                    top.add(group);
                }
            }
            // Only the folder groups are sorted, so the recent group stays at index 0.
            top.sort(Comparator.comparing(g -> g.getName().toLowerCase()));
            children.addAll(top);
        }
        return children;
    }

    @Override
    public void refresh() {
        children = null;
        RECENT_PROJECTS_GROUP.refresh();
    }
}
