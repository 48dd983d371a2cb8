/*
 * Turns project files into search hits. The provider gathers the recent project files and the
 * files of every project group, drops duplicates and wraps each file in a target. A target shows
 * the project name with its parent folder, and opening it asks the main frame to load that file.
 */
package se.dradedex.component.search;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.milenix.projectgroups.ProjectGroups;

import se.dradedex.milenix.AlbumProject;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.RecentProjectFiles;

/**
 * A project, found by its name or folder. Opening it loads it in the main window.
 */
public class ProjectTarget implements Target {

    private final File projectFile;

    public ProjectTarget(File projectFile) {
        this.projectFile = projectFile;
    }

    @Override
    public String getText() {
        return AlbumProject.getName(projectFile) + "  (" + projectFile.getParent() + ")";
    }

    @Override
    public void open(int modifiers) {
        MileNixContext.getInstance().getFrame().loadProject(projectFile);
    }

    /**
     * Finds the recent projects and those of the project groups.
     */
    public static class Provider implements Target.Provider {

        private List<ProjectTarget> targets;

        @Override
        public List<ProjectTarget> getTargets() {
            // The list is built on the first call and kept, so projects recorded later are not
            // offered by this provider.
            if (targets == null) {
                // A LinkedHashSet keeps the recent files first, in their given order, and ignores
                // a group's file that equals one already added, so each project is listed once.
                Set<File> files = new LinkedHashSet<>(RecentProjectFiles.getInstance().getFiles());
                ProjectGroups.getInstance().groups()
                        .flatMap(group -> group.getProjects().stream())
                        .forEach(project -> files.add(project.getProjectFile()));
                targets = new ArrayList<>();
                files.forEach(file -> targets.add(new ProjectTarget(file)));
            }
            return targets;
        }
    }
}
