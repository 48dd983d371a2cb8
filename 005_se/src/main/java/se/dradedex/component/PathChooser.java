package se.dradedex.component;

import java.awt.Component;
import java.io.File;

/**
 * A dialog for choosing a file or folder; the results follow JFileChooser's constants.
 */
public interface PathChooser {

    void setCurrentDirectory(File dir);

    File getCurrentDirectory();

    void setSelectedFile(File file);

    File getSelectedFile();

    void setDialogTitle(String title);

    /**
     * @return JFileChooser.APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION
     */
    int showOpenDialog(Component parent);
}
