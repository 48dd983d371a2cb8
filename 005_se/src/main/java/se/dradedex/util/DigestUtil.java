/*
 * Computes MD5 checksums of a string's UTF-8 bytes or a file's contents, streamed in 64 KB blocks.
 * Every call gets its own MessageDigest, so calls share no state.
 */
package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums as lower case hex strings.
 */
public class DigestUtil {

	private DigestUtil() {
	}

	public static String md5(String s) {
		MessageDigest md = newMD5();
		md.update(s.getBytes(StandardCharsets.UTF_8));
		return md5(md);
	}

	public static String md5(File f) throws IOException {
		MessageDigest md = newMD5();
		try (InputStream in = Files.newInputStream(f.toPath())) {
			byte[] buf = new byte[65536];
			int n;
			// read blocks until it has at least one byte or returns -1 at end of stream, so the
			// loop stops only at the end of the file.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		return md5(md);
	}

	/**
	 * Completes the digest of the bytes already fed to md.
	 */
	public static String md5(MessageDigest md) {
		// digest() also resets md, so it can be fed again afterwards.
		return StringUtil.toHexString(md.digest());
	}

	private static MessageDigest newMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(ex);
		}
	}
}
