package se.dradedex.tags;

import java.io.File;

/**
 * Thrown when a template or document holds a malformed element. The message tells where, when the
 * place is known.
 */
public class ElementException extends Exception {

    private File file;
    private int lineNumber = -1;

    public ElementException(String message) {
        super(message);
    }

    public ElementException(String message, Section sec) {
        this(message, sec, 0);
    }

    /**
     * @param pos index within the section where the error was found
     */
    public ElementException(String message, Section sec, int pos) {
        super(message);
        if (sec != null) {
            file = sec.getSourceFile();
            lineNumber = sec.getSourceLineNumber(Math.max(pos, 0));
        }
    }

    public ElementException(String message, File file, int lineNumber) {
        super(message);
        this.file = file;
        this.lineNumber = lineNumber;
    }

    public ElementException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    @Override
    public String getMessage() {
        if (lineNumber == -1) {
            return super.getMessage();
        }
        return super.getMessage() + " (" + (file != null ? file.getName() + ", " : "") + "line " + lineNumber + ")";
    }
}
