package net.milenix.jlibraw;

import javax.imageio.ImageReadParam;

/**
 * Stand-in for the read parameters of the LibRaw camera RAW image reader, which no package
 * registry serves. It carries no RAW settings of its own: a plain ImageReadParam that the engine
 * keeps as its default RAW settings and that images store as theirs.
 */
public class RAWImageReadParam extends ImageReadParam {

	public RAWImageReadParam() {
	}
}
