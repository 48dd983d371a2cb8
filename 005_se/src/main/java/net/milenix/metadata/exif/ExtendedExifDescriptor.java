package net.milenix.metadata.exif;

import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;

/**
 * EXIF descriptions for album texts.
 */
public class ExtendedExifDescriptor extends ExifSubIFDDescriptor {

	public ExtendedExifDescriptor(ExifSubIFDDirectory directory) {
		super(directory);
	}

	/**
	 * The user comment without the padding cameras fill it with; null when nothing but padding
	 * (spaces or zero bytes) is stored.
	 */
	@Override
	public String getUserCommentDescription() {
		String comment = super.getUserCommentDescription();
		if (comment == null) {
			return null;
		}
		comment = comment.replace('\0', ' ').trim();
		return comment.isEmpty() ? null : comment;
	}
}
