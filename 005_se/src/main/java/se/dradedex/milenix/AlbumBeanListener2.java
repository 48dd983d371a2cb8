package se.dradedex.milenix;

/**
 * Additional methods for the <code>AlbumBeanListener</code> interface.
 */
public interface AlbumBeanListener2 extends AlbumBeanListener {

	/**
	 * Both callbacks get the folder's object and return a FolderVisitResult.
	 */
	public FolderVisitResult folderProcessingStarted(AlbumObject ao);

	public FolderVisitResult folderProcessingFinished(AlbumObject ao);

}
