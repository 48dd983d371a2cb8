package net.milenix.avif;

import javax.imageio.ImageReadParam;

/**
 * Stand-in for the read parameters of the AVIF image reader, which no package registry serves.
 * The image readers installed here never hand out this type; the class lets the image loader's
 * check for it compile and run.
 */
public class AVIFImageReadParam extends ImageReadParam {

	private String preferredCodec = "";

	/** The AVIF decoder to prefer; empty for the reader's own choice. */
	public void setPreferredCodec(String preferredCodec) {
		this.preferredCodec = preferredCodec;
	}

	public String getPreferredCodec() {
		return preferredCodec;
	}
}
