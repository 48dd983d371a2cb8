package net.milenix.projectgroups;

import java.io.File;

import se.dradedex.milenix.AlbumProject;

/**
 * A group that lists projects kept elsewhere, instead of holding their folders.
 */
public interface VirtualGroup {

    void addProject(AlbumProject ap);

    void removeProject(AlbumProject ap);

    /**
     * Points the entries of a moved project file at its new place.
     */
    void replaceFile(File fromProjectFile, File toProjectFile);
}
