package se.dradedex.milenix;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptException;

import se.dradedex.tags.ElementException;

/**
 * Makes an album of a folder of images with a skin.
 */
public interface AlbumEngine {

    void setDirectory(String directory);

    String getDirectory();

    void setOutputDirectory(String outputDirectory);

    String getOutputDirectory();

    void setSkin(String skin);

    String getSkin();

    void setStyle(String style);

    String getStyle();

    void setAppendImages(boolean appendImages);

    boolean isAppendImages();

    /**
     * Limits the number of objects per folder; 0 means no limit.
     */
    void setLimit(int limit);

    void setUserVariables(Map userVariables);

    Map getUserVariables();

    void setSkinVariables(Map skinVariables);

    Map getSkinVariables();

    void setProperties(Properties props);

    void addAlbumBeanListener(AlbumBeanListener listener);

    void removeAlbumBeanListener(AlbumBeanListener listener);

    /**
     * Makes the album, all of it or only changes as setAppendImages says.
     */
    MakeResult makeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException;

    /**
     * Makes the changes only, unless the image settings have changed since the last make.
     */
    MakeResult smartMakeAlbum() throws IllegalArgumentException, IOException, OperationAbortedException, ElementException, ScriptException;
}
