package se.dradedex.milenix;

import java.io.File;

import se.dradedex.io.LinkFile;

/**
 * Album object factory that gives non-folder objects search engine friendly
 * file names by linking them to their real files.
 */
public class SEOAlbumObjectFactory extends AlbumObjectFactory {

	public SEOAlbumObjectFactory(AlbumBean engine) {
		super(engine);
	}

	@Override
	public AlbumObject createInstance(File file, FileNamerContext context) {
		AlbumObjectImpl ao = (AlbumObjectImpl) super.createInstance(file, context);
		// Folders keep their own name, but it is still added to the context so generated names are
		// checked against it.
		if (!ao.isFolder()) {
			File target = file;
			// The new link points at the real file, not at another link.
			if (file instanceof LinkFile) {
				target = ((LinkFile) file).getTarget();
			}
			AlbumObject parent = context.getFolder();
			// The link gets the name that addName returns, not the namer's raw output.
			String name = context.addName(engine.getFileNamer().createName(ao, context));
			ao.file = new LinkFile(parent.getFile(), name, target);
		} else {
			context.addName(ao.getName());
		}
		return ao;
	}
}
