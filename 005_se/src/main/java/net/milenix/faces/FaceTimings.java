package net.milenix.faces;

import java.util.Locale;

/**
 * Process-wide timing statistics for the face pipeline.
 *
 * Keeps running totals of decoding, detection and embedding time and builds
 * a short summary over all recorded images.
 */
final class FaceTimings {

    /** Set -DfaceTiming=true to also print a line for every image. */
    static final boolean PER_IMAGE = Boolean.getBoolean("faceTiming");

    /**
     * Wall time runs from construction, so images/s in the summary also counts any time before the
     * first image and between images.
     */
    private final long startNanos = System.nanoTime();

    private int images, faces;
    private long decodeNanos, detectNanos, embedNanos;
    private long pixels;

    synchronized void record(String name, int width, int height, long decodeNs, long detectNs, long embedNs, int faceCount) {
        images++;
        faces += faceCount;
        decodeNanos += decodeNs;
        detectNanos += detectNs;
        embedNanos += embedNs;
        // The cast comes before the multiply so large images do not overflow int: 50000 x 50000 is
        // 2.5e9, above Integer.MAX_VALUE.
        pixels += (long) width * height;

        if (PER_IMAGE) {
            System.out.println(String.format(Locale.ROOT,
                    "Faces %-40s %4dx%-4d decode %5d ms, detect %5d ms, recognize %5d ms (%d faces)",
                    name, width, height, ms(decodeNs), ms(detectNs), ms(embedNs), faceCount));
        }
    }

    synchronized boolean isEmpty() {
        return images == 0;
    }

    /** One-line summary of wall time, throughput and the share of each stage. */
    synchronized String summary() {
        long wallNs = System.nanoTime() - startNanos;
        // Stage times add up across all calls, so with several callers at once they can exceed the
        // wall time. Stage percentages are shares of this sum, not of the wall time.
        long totalNs = decodeNanos + detectNanos + embedNanos;
        // Math.max(1, ...) keeps the averages at 0 instead of dividing by zero when no images or
        // faces were recorded.
        return String.format(Locale.ROOT,
                "Face analysis: %d images, %d faces in %.1f s (%.2f images/s), avg %.1f MP decoded. "
                        + "Per image: decode %d ms (%d%%), detect %d ms (%d%%), recognize %d ms (%d%%; %d ms per face). "
                        + "%d workers, %d CPU cores",
                images, faces, wallNs / 1_000_000_000d, images / (wallNs / 1_000_000_000d),
                pixels / 1_000_000d / Math.max(1, images),
                ms(decodeNanos) / Math.max(1, images), pct(decodeNanos, totalNs),
                ms(detectNanos) / Math.max(1, images), pct(detectNanos, totalNs),
                ms(embedNanos) / Math.max(1, images), pct(embedNanos, totalNs), ms(embedNanos) / Math.max(1, faces),
                FaceService.WORKERS, Runtime.getRuntime().availableProcessors());
    }

    private static long ms(long nanos) {
        // Truncates, so 1_999_999 ns reports as 1 ms.
        return nanos / 1_000_000;
    }

    private static long pct(long part, long whole) {
        // A zero total gives 0% instead of dividing by zero. The result is truncated, so 1 of 3
        // gives 33.
        return whole == 0 ? 0 : part * 100 / whole;
    }
}
