package se.dradedex.component;

/**
 * A dialog for choosing a folder.
 */
public interface DirectoryChooser extends PathChooser {
}
