package se.dradedex.milenix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Properties kept inside a JPEG image, in a comment segment of their own, e.g. the settings an
 * image was made with, to tell later whether it must be made again.
 */
public class EmbeddedProperties extends Properties {

    private static final String MARKER = "milenix-properties\n";
    private static final int SOI = 0xd8, SOS = 0xda, EOI = 0xd9, COM = 0xfe, APP0 = 0xe0, APP15 = 0xef;

    public EmbeddedProperties() {
    }

    /**
     * Reads the properties embedded in an image. A missing file, or one holding none, gives
     * none.
     */
    public EmbeddedProperties(File file) throws IOException {
        if (file.exists()) {
            byte[] jpeg = Files.readAllBytes(file.toPath());
            int[] segment = findSegment(jpeg);
            if (segment != null) {
                String text = new String(jpeg, segment[0] + 4 + MARKER.length(), segment[1] - 2 - MARKER.length(), StandardCharsets.UTF_8);
                load(new StringReader(text));
            }
        }
    }

    /**
     * Embeds these properties in a JPEG image, replacing those embedded before.
     */
    public void write(File file) throws IOException {
        byte[] jpeg = Files.readAllBytes(file.toPath());
        if (jpeg.length < 2 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != SOI) {
            throw new IOException("Not a JPEG image: " + file);
        }
        int[] old = findSegment(jpeg);
        StringWriter text = new StringWriter();
        store(text, null);
        byte[] payload = (MARKER + text).getBytes(StandardCharsets.UTF_8);
        if (payload.length + 2 > 0xffff) {
            throw new IOException("Too many properties to embed");
        }
        // The comment goes after the APPn segments, which must come first
        int insertAt = 2;
        while (insertAt + 4 <= jpeg.length && (jpeg[insertAt] & 0xff) == 0xff
                && (jpeg[insertAt + 1] & 0xff) >= APP0 && (jpeg[insertAt + 1] & 0xff) <= APP15) {
            insertAt += 2 + segmentLength(jpeg, insertAt);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + payload.length + 4);
        for (int i = 0; i < jpeg.length; i++) {
            if (i == insertAt) {
                out.write(0xff);
                out.write(COM);
                out.write((payload.length + 2) >> 8);
                out.write((payload.length + 2) & 0xff);
                out.write(payload, 0, payload.length);
            }
            if (old != null && i == old[0]) {
                i += 2 + old[1] - 1;
                continue;
            }
            out.write(jpeg[i]);
        }
        Files.write(file.toPath(), out.toByteArray());
    }

    private static int segmentLength(byte[] jpeg, int pos) {
        return (jpeg[pos + 2] & 0xff) << 8 | (jpeg[pos + 3] & 0xff);
    }

    /**
     * @return the position of the marker of the comment segment holding properties and the
     * segment's length, or null
     */
    private static int[] findSegment(byte[] jpeg) {
        if (jpeg.length < 2 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != SOI) {
            return null;
        }
        byte[] marker = MARKER.getBytes(StandardCharsets.UTF_8);
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xff) == 0xff) {
            int type = jpeg[pos + 1] & 0xff;
            if (type == SOS || type == EOI) {
                break;
            }
            int length = segmentLength(jpeg, pos);
            if (type == COM && length - 2 >= marker.length && pos + 2 + length <= jpeg.length
                    && new String(jpeg, pos + 4, marker.length, StandardCharsets.UTF_8).equals(MARKER)) {
                return new int[] {pos, length};
            }
            pos += 2 + length;
        }
        return null;
    }
}
