/*
 * Holds the single, lazily created model of project groups: a root group, the current group, and
 * change events for listeners. The current group is persisted in user preferences as its path from
 * the root, and the constructor restores it. The static locations database lists the folders of
 * all groups, and groupRenamed keeps it up to date. groups() walks every group under the root
 * depth first through TreeCollection and TreeIterator, and showGroupOf and other callers use it to
 * find a group by its folder.
 */
package net.milenix.projectgroups;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MiniConfig;

/**
 * Posts these notifications:
 * <pre>
 *   Name                                 new value (old value if applicable)
 *   "currentGroup"                       the new current group
 *   "structureChanged"                   always null
 * </pre>
 */
public class ProjectGroups {

    public static final String CURRENT_GROUP_PROPERTY = "currentGroup";
    public static final String STRUCTURE_CHANGED_PROPERTY = "structureChanged";

    // Collects the location of all group folders.
    static PathDatabase locations = new PathDatabase(new File(MiniConfig.getMiniConfig().configDir, "project-groups.txt"));

    private static ProjectGroups instance;
    private static final Preferences prefs = Preferences.userNodeForPackage(ProjectGroups.class);

    private final RootProjectGroup root = new RootProjectGroup();
    /**
     * Stays the recent-projects group when no path was saved or the saved path no longer resolves
     * under the root.
     */
    private ProjectGroup currentGroup = ProjectGroup.RECENT_PROJECTS_GROUP;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private ProjectGroups() {
        String currentGroupPath = prefs.get(CURRENT_GROUP_PROPERTY, null);
        if (currentGroupPath != null) {
            ProjectGroup group = root.getChild(currentGroupPath);
            if (group != null) {
                currentGroup = group;
            }
        }
    }

    /**
     * Created on the first call; there is no locking here.
     */
    public static ProjectGroups getInstance() {
        if (instance == null) {
            instance = new ProjectGroups();
        }
        return instance;
    }

    public ProjectGroup getRootGroup() {
        return root;
    }

    public List<ProjectGroup> getTopGroups() {
        return root.getChildren();
    }

    /**
     * Pre-order traversal: for top groups [A, B] where A has the child A1, the stream yields A,
     * A1, B.
     */
    public Stream<ProjectGroup> groups() {
        return new TreeCollection(root.getChildren()).stream();
    }

    public ProjectGroup getCurrentGroup() {
        return currentGroup;
    }

    /**
     * Virtual groups only list projects found elsewhere, so new projects go to the configured
     * albums folder when such a group, or no group, is current.
     */
    public File getNewProjectLocation() {
        ProjectGroup cg = getCurrentGroup();
        if (cg != null && !(cg instanceof VirtualProjectGroup)) {
            return cg.getLocation();
        }
        return new File(Config.getConfig().getMyAlbumsLocation());
    }

    /**
     * The recent-projects group is stored as the absence of the preference, which the constructor
     * reads back as the default.
     */
    public void setCurrentGroup(ProjectGroup group) {
        ProjectGroup oldGroup = currentGroup;
        currentGroup = group;
        if (currentGroup != ProjectGroup.RECENT_PROJECTS_GROUP) {
            prefs.put(CURRENT_GROUP_PROPERTY, group.getPathFromRoot());
        } else {
            prefs.remove(CURRENT_GROUP_PROPERTY);
        }
        changeSupport.firePropertyChange(CURRENT_GROUP_PROPERTY, oldGroup, currentGroup);
    }

    public void showGroupOf(File projectFile) {
        // If it is obviously listed in the current group - don't waste time.
        ProjectGroup current = getCurrentGroup();
        // Nothing happens while the recent-projects group is current. Otherwise the group is
        // switched only if the current one does not list this file.
        if ((current != ProjectGroup.RECENT_PROJECTS_GROUP)
                && !lists(current, projectFile)) {
            // Find a folder project group listing at the same location as the project.
            File groupLocation = projectFile.getAbsoluteFile().getParentFile().getParentFile();
            setCurrentGroup(groups()
                    .filter(group -> (group instanceof FolderProjectGroup)
                            && group.getLocation().equals(groupLocation))
                    .findFirst()
                    .orElse(ProjectGroup.RECENT_PROJECTS_GROUP));
        }
    }

    private static boolean lists(ProjectGroup group, File projectFile) {
        return group.getProjects()
                .stream()
                .anyMatch(ap -> projectFile.equals(ap.getProjectFile()));
    }

    /**
     * True only when the folder is both recorded as a group location and still present on disk.
     */
    public static boolean locationExists(File location) {
        return locations.containsPath(location.getAbsolutePath())
                && location.exists();
    }

    /**
     * Listeners of structureChanged get null for both values; PropertyChangeSupport still fires
     * when both are null.
     */
    void groupRenamed(ProjectGroup group, File oldPath, File newPath) {
        locations.removePath(oldPath.getAbsolutePath());
        locations.addPath(newPath.getAbsolutePath());
        changeSupport.firePropertyChange(STRUCTURE_CHANGED_PROPERTY, null, null);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(name, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(name, listener);
    }

    /**
     * size() has no cached count: it walks the whole tree each time it is called.
     */
    private static class TreeCollection extends AbstractCollection<ProjectGroup> {

        private Collection<ProjectGroup> objects;

        public TreeCollection(Collection<ProjectGroup> objects) {
            this.objects = objects;
        }

        @Override
        public Iterator<ProjectGroup> iterator() {
            return new TreeIterator(objects.iterator());
        }

        @Override
        public int size() {
            int count = 0;
            Iterator<ProjectGroup> it = iterator();
            while (it.hasNext()) {
                it.next();
                count++;
            }
            return count;
        }
    }

    private static class TreeIterator implements Iterator<ProjectGroup> {

        private Iterator<ProjectGroup> it;
        private final Deque<Iterator<ProjectGroup>> stack = new ArrayDeque<>();
        /**
         * Groups that have already been expanded; a group met again is still returned but its
         * children are not walked a second time.
         */
        private final Set<ProjectGroup> visited = new HashSet<>();

        public TreeIterator(Iterator<ProjectGroup> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            if (it.hasNext()) {
                return true;
            }
            // The current iterator may be empty while a parent iterator saved on the stack still
            // has siblings left.
            for (Iterator pending : stack) {
                if (pending.hasNext()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public ProjectGroup next() {
            if (it.hasNext()) {
                ProjectGroup next = it.next();
                if (!visited.contains(next)) {
                    visited.add(next);
                    // The parent iterator is pushed so that traversal resumes with the next
                    // sibling after this subtree; children come before siblings.
                    if (next.getChildCount() > 0) {
                        stack.push(it);
                        it = next.getChildren().iterator();
                    }
                }
                return next;
            }
            // Current level is exhausted: go back to the parent and try again, which may pop
            // several levels in turn.
            if (! stack.isEmpty()) {
                it = stack.pop();
                return next();
            }
            throw new NoSuchElementException();
        }

    }
}
