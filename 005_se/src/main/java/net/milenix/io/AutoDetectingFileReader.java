package net.milenix.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * A reader for text files of unknown encoding. A byte order mark decides the encoding (and is
 * skipped); otherwise the start of the file is tried as UTF-8, and text that is no valid UTF-8 is
 * read as windows-1252.
 */
public class AutoDetectingFileReader extends InputStreamReader {
	private static final int SAMPLE = 65536;

	public AutoDetectingFileReader(File file) throws IOException {
		this(new PushbackInputStream(new FileInputStream(file), SAMPLE));
	}

	private AutoDetectingFileReader(PushbackInputStream in) throws IOException {
		super(in, detect(in));
	}

	private static Charset detect(PushbackInputStream in) throws IOException {
		byte[] sample = new byte[SAMPLE];
		int n = in.readNBytes(sample, 0, SAMPLE);
		int skip = 0;
		Charset cs;
		if (n >= 3 && (sample[0] & 0xff) == 0xef && (sample[1] & 0xff) == 0xbb && (sample[2] & 0xff) == 0xbf) {
			cs = StandardCharsets.UTF_8;
			skip = 3;
		} else if (n >= 2 && (sample[0] & 0xff) == 0xfe && (sample[1] & 0xff) == 0xff) {
			cs = StandardCharsets.UTF_16BE;
			skip = 2;
		} else if (n >= 2 && (sample[0] & 0xff) == 0xff && (sample[1] & 0xff) == 0xfe) {
			cs = StandardCharsets.UTF_16LE;
			skip = 2;
		} else {
			cs = isUTF8(sample, n) ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
		}
		in.unread(sample, skip, n - skip);
		return cs;
	}

	private static boolean isUTF8(byte[] sample, int n) {
		// Unless the whole file is in the sample, a character cut at its end is no error
		CoderResult result = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(sample, 0, n), CharBuffer.allocate(n), n < SAMPLE);
		return !result.isError();
	}
}
