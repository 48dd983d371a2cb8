package net.milenix.image;

/**
 * Image metadata, as given by an image reader, that holds the image's XMP packet.
 */
public interface ImageMetadata {
	/**
	 * The XMP packet as stored in the image, or null if there is none.
	 */
	byte[] getXmp();
}
