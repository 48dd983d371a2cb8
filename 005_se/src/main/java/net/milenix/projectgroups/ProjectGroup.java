package net.milenix.projectgroups;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Icon;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * A group of projects, shown in the project list when it is the current group. Groups form a
 * tree below the root group, whose first child is the recently used projects.
 */
public abstract class ProjectGroup implements TreeNode {

    /** The projects used lately */
    public static final ProjectGroup RECENT_PROJECTS_GROUP = new RecentProjectsGroup();

    protected ProjectGroup parent;

    /** The listed projects, read when first asked for */
    protected List<AlbumProject> projects;

    protected ProjectGroup(ProjectGroup parent) {
        this.parent = parent;
    }

    public abstract String getName();

    /**
     * The folder of the group, where new projects of the group are made.
     */
    public abstract File getLocation();

    public abstract List<AlbumProject> getProjects();

    public List<ProjectGroup> getChildren() {
        return Collections.emptyList();
    }

    /**
     * The group whose path is given, searched among the descendants, or null.
     */
    public ProjectGroup getChild(String path) {
        for (ProjectGroup child : getChildren()) {
            if (path.equals(child.getPathFromRoot())) {
                return child;
            }
            ProjectGroup found = child.getChild(path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Identifies the group among all groups: the path of its folder.
     */
    public String getPathFromRoot() {
        File location = getLocation();
        return location != null ? location.getAbsolutePath() : getName();
    }

    public String getDescription() {
        File location = getLocation();
        return location != null ? location.getAbsolutePath() : null;
    }

    public Icon getIcon() {
        return Icons.get("project-group", 20);
    }

    /**
     * Makes the folder and files the group is kept in.
     */
    public void createBackingFiles() throws IOException {
    }

    /**
     * How projects may be dragged out of the group, as TransferHandler actions.
     */
    public int getSourceActions() {
        return TransferHandler.MOVE | TransferHandler.LINK;
    }

    /**
     * What a project dropped on the group does, as a TransferHandler action.
     */
    public int getDropAction() {
        return TransferHandler.NONE;
    }

    public void delete() throws GroupNotEmptyException {
        throw new GroupNotEmptyException();
    }

    /**
     * Forgets what was read, so projects and groups are read again.
     */
    public void refresh() {
        projects = null;
    }

    void setParent(ProjectGroup parent) {
        this.parent = parent;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return getChildren().get(childIndex);
    }

    @Override
    public int getChildCount() {
        return getChildren().size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        return getChildren().indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(getChildren());
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The projects recently opened. New projects go to the folder of the user's albums.
     */
    private static class RecentProjectsGroup extends ProjectGroup {

        RecentProjectsGroup() {
            super(null);
        }

        @Override
        public String getName() {
            return Msg.get("ui.recentProjects");
        }

        @Override
        public File getLocation() {
            String location = Config.getConfig().getMyAlbumsLocation();
            if (location == null || location.isEmpty()) {
                location = System.getProperty("my.pictures.path", System.getProperty("user.home"));
            }
            return new File(location);
        }

        @Override
        public String getPathFromRoot() {
            return "";
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public List<AlbumProject> getProjects() {
            if (projects == null) {
                projects = new ArrayList<>(AlbumProject.getRecentProjects());
            }
            return projects;
        }

        @Override
        public Icon getIcon() {
            return Icons.get("project-group-recent", 20);
        }
    }
}
