package se.dradedex.io;

import java.io.File;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Config;
import se.dradedex.util.IO;

/**
 * An extension of File, but negating the different between link and file
 */
public class LinkFile extends File{

	protected File link;
	protected File target;

	public LinkFile(File parent,String filename,File target) {
		super(
			(target.isAbsolute() || isDynamic(target)) ? targetOf(target).getParentFile() : IO.resolvePath(parent,targetOf(target).getParent())
			,targetOf(target).getName());
		link  = new File(parent,filename);
		this.target = targetOf(target);
	}
	/**
	 * Target of the link.
	 * By providing this static method it does not matter whether you pass a Link or File object.
	 */
	public static File targetOf(File f) {
		if(f instanceof LinkFile) f = ((LinkFile)f).getTarget();
		return f;
	}
	/**
	 * Link of the link.
	 * By providing this static method it does not matter whether you pass a Link or File object.
	 */
	public static File linkOf(File f) {
		if(f instanceof LinkFile) f = ((LinkFile)f).getLink();
		return f;
	}
	@Override
	public String getName() {
		return link.getName();
	}
	@Override
	public File getParentFile() {
		return link.getParentFile();
	}
	@Override
	public String getParent() {
		return link.getParent();
	}
	public String getTargetName() {
		return super.getName();
	}
	@Override
	public boolean isAbsolute() {
		return target.isAbsolute();
	}
	@Override
	public boolean isFile() {
		return target.isFile();
	}
	@Override
	public boolean isDirectory() {
		return target.isDirectory();
	}
	@Override
	public File getAbsoluteFile() {
		if(isDynamic()) throw new IllegalStateException("Not allowed for dynamic links. Use getResolvedTaget()");
		return super.getAbsoluteFile();
	}
	@Override
	public int compareTo(File other) {
		if(other instanceof LinkFile) other = ((LinkFile)other).getLink();
		return link.compareTo(other);
	}
	@Override
	public int hashCode() {
		return link.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof LinkFile && compareTo((File)obj) == 0) return true;
		else return false;
	}

	@Override
	/**
	 * Does nothing and reports success; the target is left untouched. Use renameTargetTo to rename the target.
	 */
	public boolean renameTo(File dest) {
		return true;
	}

	public boolean renameTargetTo(File dest) {
		return super.renameTo(dest);
	}

	public File getLink() {
		return link;
	}
	public File getTarget() {
		return target;
	}
	@Override
	/*
	 * Same as Shell format in Unix
	 */
	public String toString() {
		return link.toString() + " -> " + target.toString();
	}
	/**
	 * The target as a String
	 */
	public String serializeTarget() {
		return target.toString();
	}

	public boolean isDynamic() {
		return isDynamic(target);
	}

	public static boolean isDynamic(File target) {
		return target.toString().startsWith("$");
	}

	public boolean exists(AlbumBean engine) {
		return getResolvedTarget(engine).exists();
	}

	public File getResolvedTarget(AlbumBean engine) {
		return new File(target.toString()
				.replace("$SKIN_TEMPLATES_DIR", //We currently only support this tag
						new File(Config.getConfig().chainedSkinsDir.getFile(engine.getSkin()),"templates").getAbsolutePath()
						));
	}

	public LinkFile getResolvedLink(AlbumBean engine) {
		var resolvedTarget = getResolvedTarget(engine);
		return new LinkFile(link.getParentFile(),link.getName(),resolvedTarget);
	}

	public static File getResolvedTarget(File f,AlbumBean engine) {
		if(f instanceof LinkFile && ((LinkFile)f).isDynamic()) {
			return ((LinkFile)f).getResolvedTarget(engine);
		}
		else return f;
	}

	public static File getResolvedTarget(AlbumObject ao) {
		return getResolvedTarget(ao.getFile(),ao.getEngine());
	}

	public static boolean exists(File f,AlbumBean engine) {
		return getResolvedTarget(f, engine).exists();
	}

	public static File create(File parent,String filename,File target) {
		if(target instanceof CachedFile)
			return new CachedLinkFile(parent,filename,(CachedFile) target);
		else
			return new LinkFile(parent,filename,target);
	}

}
