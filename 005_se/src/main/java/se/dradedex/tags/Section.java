package se.dradedex.tags;

import java.io.File;
import java.util.Objects;

/**
 * A helper class designed to keep track of, modify, insert and replace a section of a string.
 * Keep in mind that this class is currently mutable and therefore not thread safe.
 */
public class Section {

	/** The source document */
	private final String doc;

	/** The current content of this section */
	private String sec;

	/** The beginning index within the source document */
	private final int beginIndex;

	/** The ending index within the source document */
	private final int endIndex;

	/** True if this section's content was modified after instantiation */
	private boolean manipulated;

	/** The source file, if any */
	private File sourceFile;

	public Section(String doc, int beginIndex, int endIndex, File sourceFile) {
		if (doc == null)
			throw new NullPointerException("Passing null doc");
		this.doc = doc;
		// substring runs before validate(), so out-of-range indices usually fail here with
		// String's own exception rather than the messages in validate().
		sec = doc.substring(beginIndex, endIndex);
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		this.sourceFile = sourceFile;
		validate();
	}

	/**
	 * Create a new section derived from this section. The returned section will have the same potential
	 * to update the source document as this one, but it's own content.
	 * @param section The content of the new section
	 * @return A section with the same parent as this section
	 */
	public Section derive(String section) {
		// Keeps the parent's doc and range but swaps in new content, so length() may differ from
		// endIndex - beginIndex. Setting manipulated makes subsection() slice this content instead
		// of doc.
		Section derived = new Section(doc, beginIndex, endIndex, sourceFile);
		derived.sec = section;
		derived.manipulated = true;
		return derived;
	}

	public Section(String doc, int beginIndex, int endIndex) {
		this(doc, beginIndex, endIndex, null);
	}

	public Section(String doc) {
		this(doc, 0, doc.length());
	}

	/**
	 * The delegated constructor sets no file, so it is assigned afterwards.
	 */
	public Section(String doc, File sourceFile) {
		this(doc, 0, doc.length());
		setSourceFile(sourceFile);
	}

	public Section(String doc, int beginIndex) {
		this(doc, beginIndex, doc.length());
	}

	Section replaceSection(String newSection) {
		StringBuilder builder = new StringBuilder();
		builder.append(doc, 0, beginIndex);
		builder.append(newSection);
		builder.append(doc, endIndex, doc.length());
		// Splices newSection into a copy of doc; the result covers exactly the inserted text. E.g.
		// doc "abcdef", range 2..4, newSection "XYZ" gives doc "abXYZef" with range 2..5.
		return new Section(builder.toString(), beginIndex, beginIndex + newSection.length(), sourceFile);
	}

	public Section subsection(int beginIndex, int endIndex) {
		// Indices are relative to this section, 0..length(). An unmodified section maps them onto
		// doc by adding this.beginIndex. A modified one no longer lines up with doc, so it slices
		// its own content.
		if (beginIndex < 0 || beginIndex > length())
			throw new StringIndexOutOfBoundsException("Section beginIndex out of range: " + beginIndex);
		else if (endIndex < beginIndex || endIndex > length())
			throw new StringIndexOutOfBoundsException("Section endIndex out of range: " + endIndex);
		else if (manipulated)
			return derive(sec.substring(beginIndex, endIndex));
		else
			return new Section(doc, this.beginIndex + beginIndex, this.beginIndex + endIndex, sourceFile);
	}

	public Section subsection(int beginIndex) {
		return this.subsection(beginIndex, length());
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public int getSourceLineNumber(int index) {
		final int targetIndex = beginIndex + index;
		char[] chars = doc.toCharArray();
		int line = 1;
		for (int i = 0; i < chars.length && i < targetIndex; i++) {
			if (chars[i] == '\n')
				line++;
		}
		return line;
	}

	/**
	 * Gets the source column given an index within the section.
	 * @param index index within the section
	 * @return column within {@code doc}
	 */
	public int getSourceColumn(int index) {
		// Returns a 1-based column, where '\r' also restarts the count. E.g. for "a\r\nb" the 'b'
		// at index 3 is column 1.
		final int targetIndex = beginIndex + index;
		char[] chars = doc.toCharArray();
		int line = 1;
		int col = 1;
		for (int i = 0; i < chars.length && i < targetIndex; i++) {
			if (chars[i] == '\n') {
				line++;
				col = 0;
			} else if (chars[i] == '\r') {
				col = 0;
			}
			col++;
		}
		return col;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	public char charAt(int index) {
		return sec.charAt(index);
	}

	public int indexOf(int ch, int fromIndex) {
		return sec.indexOf(ch, fromIndex);
	}

	public int indexOf(String str, int fromIndex) {
		return sec.indexOf(str, fromIndex);
	}

	public boolean startsWith(String prefix, int toffset) {
		return sec.startsWith(prefix, toffset);
	}

	@Override
	public String toString() {
		return sec;
	}

	@Override
	public int hashCode() {
		// Only the current content counts; doc, range and source file are ignored, consistent with
		// equals().
		return sec.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Section other = (Section) obj;
		if (!Objects.equals(this.sec, other.sec)) {
			return false;
		}
		return true;
	}

	public int length() {
		return sec.length();
	}

	private void validate() {
		if (beginIndex < 0 || beginIndex > doc.length())
			throw new StringIndexOutOfBoundsException("Section beginIndex out of range: " + beginIndex);
		else if (endIndex < beginIndex || endIndex > doc.length())
			throw new StringIndexOutOfBoundsException("Section endIndex out of range: " + endIndex);
	}

}
