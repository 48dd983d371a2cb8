package se.dradedex.io;

import java.io.File;

/**
 * A link whose target is a CachedFile, so questions about the target are answered from its cache.
 */
public class CachedLinkFile extends LinkFile implements Cached {

	public CachedLinkFile(File parent, String filename, CachedFile target) {
		super(parent, filename, target);
		// LinkFile keeps the target it is given, so the cached one answers below
	}

	private CachedFile cachedTarget() {
		return (CachedFile) target;
	}

	@Override
	public void setCacheing(boolean cacheing) {
		cachedTarget().setCacheing(cacheing);
	}

	@Override
	public boolean exists() {
		return cachedTarget().exists();
	}

	@Override
	public boolean isDirectory() {
		return cachedTarget().isDirectory();
	}

	@Override
	public boolean isFile() {
		return cachedTarget().isFile();
	}

	@Override
	public long lastModified() {
		return cachedTarget().lastModified();
	}

	@Override
	public long length() {
		return cachedTarget().length();
	}
}
