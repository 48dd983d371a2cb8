package se.dradedex.io;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An output stream that appends what is written to it, as UTF-8 text, to a text area. Text
 * reaches the area on each flush and each line end.
 */
public class ConsoleStream extends OutputStream {
	private final JTextArea textArea;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ConsoleStream(JTextArea textArea) {
		this.textArea = textArea;
	}

	@Override
	public synchronized void write(int b) {
		buffer.write(b);
		if (b == '\n') {
			flush();
		}
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		buffer.write(b, off, len);
		for (int i = off; i < off + len; i++) {
			if (b[i] == '\n') {
				flush();
				return;
			}
		}
	}

	@Override
	public synchronized void flush() {
		if (buffer.size() == 0) {
			return;
		}
		String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		buffer.reset();
		SwingUtilities.invokeLater(() -> {
			textArea.append(text);
			textArea.setCaretPosition(textArea.getDocument().getLength());
		});
	}
}
