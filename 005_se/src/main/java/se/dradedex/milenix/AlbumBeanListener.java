package se.dradedex.milenix;

import java.awt.Component;
import java.io.File;
import java.util.EventListener;
import java.util.function.Function;

/**
 * The AlbumBeanListener interface listens to messages sent by the
 * AlbumBean.
 * 
 * 
 *
 */
public interface AlbumBeanListener extends EventListener {
	
    /**
     * The <code>albumMakingStarted</code> method is called when an AlbumBean
     * starts regenerating the album.
     *
     * @param dirty <code>true</code> if the album was marked as dirty
     */
    default void albumMakingStarted(boolean dirty) { }

    /**
     * The <code>albumMakingDone</code> method is called when an AlbumBean
     * is done with regenerating the album.
     *
     * @param ok <code>false</code> if the album generation was aborted
     */
    default void albumMakingDone(boolean ok) { }

    /**
     * The <code>imageProcessingStarted</code> method is called when an AlbumBean
     * starts creating the pages for an image.
     *
     * @param e The AlbumBeanEvent holding information about the image
     */
    default void imageProcessingStarted(AlbumBeanEvent e) { }

    /**
     * The <code>imageProcessingFinished</code> method is called when an AlbumBean
     * is done with creating the pages for an image.
     *
     * @param e The AlbumBeanEvent holding information about the image
     */
    default void imageProcessingFinished(AlbumBeanEvent e) { }

    /**
     * The <code>videoProcessingProgress</code> method is called while an AlbumBean
     * is creating a video.
     *
     * @param e The AlbumBeanEvent holding information about the file being exported
     * @param progress The progress made so far
     */
    default void videoProcessingProgress(AlbumBeanEvent e, float progress) { }
    
    
    /**
     * The <code>errorOccured</code> method is called if an error occured while
     * processing the images through filters and such.
     *
     * @param e The exception thrown
     * @param f The file being handled
     */
    default void errorOccured(Throwable e, File f) { }

    /**
     * The <code>folderProcessingStarted</code> method is called when an AlbumBean
     * starts processing a folder.
     *
     * @param e The folder being processed
     * @return FolderVisitResult defining if processing should be skipped or not.
     */
    default FolderVisitResult folderProcessingStarted(AlbumObject e) { return FolderVisitResult.proceed; }

    /**
     * The <code>folderProcessingFinished</code> method is called when an AlbumBean
     * is done with processing a folder.
     *
     * @param e The folder that was processed
     * @return FolderVisitResult defining if processing should be continued or not.
     */
    default FolderVisitResult folderProcessingFinished(AlbumObject e) { return FolderVisitResult.proceed; }

    /**
     * Sends a generic status message.
     * @param msg The message
     */
    default void status(String msg) { }

    /**
     * Sends a warning.
     * @param msg The message
     */
    default void warning(String msg) { }

    /**
     * Sends warning related to a specific object.
     * @param msg The message
     * @param ao The AlbumObject with which to state the error
     */
    default void warning(String msg, AlbumObject ao) { }

    /**
     * Receives a request for a confirmation, which might be presented to
     * the user.
     * 
     * @param msg The message requesting the confirmation
     * @param showDialog The dialog showing function to use. The Component arguments is the parent component for the dialog
     *
     * @return <code>true</code> if the user has confirmed the question, otherwise <code>false</code>
     */
    default boolean requestConfirmation(String msg, Function<Component, Boolean> showDialog) { return true; }

}
