/*
 * Builds a search-engine friendly file name from the current folder's name and the object's title,
 * comment and keywords, each used only when its flag is set, joined by the separator. The original
 * file's extension is appended, then the whole name is cropped to maxLength while keeping the
 * extension, and finally passed through makeWebSafe.
 */
package se.dradedex.milenix;

import se.dradedex.util.IO;

/**
 * Find a file name suitable for search engine optimization. The name is based
 * on the parent folder name, the image title, the image caption and the image
 * keywords
 */
public class SEOFileNamer extends StandardFileNamer {

	private char separator = '-';
	private boolean useFolderName = true;
	private boolean useTitle = true;
	private boolean useCaption = true;
	private boolean useKeywords = true;
	private int maxLength = 64;

	@Override
	public String createName(AlbumObject ao, FileNamerContext context) {
		StringBuilder buf = new StringBuilder();

		// Start with the folder name...
		if (useFolderName) {
			// The folder name goes first with no separator; append adds the separator only once
			// the buffer is non-empty, and skips null or empty parts.
			buf.append(context.getFolder().getName());
		}

		if (useTitle) {
			append(ao.getTitle(), buf);
		}
		if (useCaption) {
			append(ao.getComment(), buf);
		}
		if (useKeywords) {
			append(ao.getKeywords(), buf);
		}

		// Adding the extension before cropping lets cropLength split it off and keep it intact.
		buf.append('.').append(IO.extensionOf(ao.getFile()));

		return makeWebSafe(cropLength(buf.toString()));
	}

	protected StringBuilder append(String part, StringBuilder buf) {
		if (part != null && part.length() > 0) {
			if (buf.length() > 0) {
				buf.append(separator);
			}
			buf.append(part.trim());
		}
		return buf;
	}

	protected String cropLength(String name) {
		if (name.length() > maxLength) {
			String base = IO.baseName(name);
			String ext = IO.extensionOf(name);
			// Shortens only the base name: with maxLength 64 and extension "jpg", the base keeps
			// 60 characters, giving 60 + 1 + 3 = 64.
			name = base.substring(0, maxLength - (ext.length() + 1)) + '.' + ext;
		}
		return name;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public char getSeparator() {
		return separator;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public boolean isUseCaption() {
		return useCaption;
	}

	public void setUseCaption(boolean useCaption) {
		this.useCaption = useCaption;
	}

	public boolean isUseFolderName() {
		return useFolderName;
	}

	public void setUseFolderName(boolean useFolderName) {
		this.useFolderName = useFolderName;
	}

	public boolean isUseKeywords() {
		return useKeywords;
	}

	public void setUseKeywords(boolean useKeywords) {
		this.useKeywords = useKeywords;
	}

	public boolean isUseTitle() {
		return useTitle;
	}

	public void setUseTitle(boolean useTitle) {
		this.useTitle = useTitle;
	}
}
