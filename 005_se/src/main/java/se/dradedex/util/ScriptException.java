package se.dradedex.util;

import java.io.File;

/**
 * A script error placed in the file and line of the template or script it came from.
 */
public class ScriptException extends javax.script.ScriptException {
	public ScriptException(javax.script.ScriptException cause, File file, int lineNumber) {
		super(messageOf(cause), file != null ? file.getPath() : null, lineNumber);
		initCause(cause);
	}

	/**
	 * Places ex at the given file and line. An exception that is already placed is returned as it
	 * is, so the innermost position is kept.
	 */
	public static ScriptException of(javax.script.ScriptException ex, File file, int lineNumber) {
		if (ex instanceof ScriptException) {
			return (ScriptException) ex;
		}
		return new ScriptException(ex, file, lineNumber);
	}

	/**
	 * The message of cause without the position that javax.script.ScriptException appends to it.
	 */
	private static String messageOf(javax.script.ScriptException cause) {
		String message = cause.getMessage();
		String position = "";
		if (cause.getFileName() != null) {
			position += " in " + cause.getFileName();
		}
		if (cause.getLineNumber() != -1) {
			position += " at line number " + cause.getLineNumber();
		}
		if (cause.getColumnNumber() != -1) {
			position += " at column number " + cause.getColumnNumber();
		}
		if (message != null && !position.isEmpty() && message.endsWith(position)) {
			message = message.substring(0, message.length() - position.length());
		}
		return message;
	}
}
