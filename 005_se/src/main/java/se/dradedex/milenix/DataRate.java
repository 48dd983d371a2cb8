package se.dradedex.milenix;

import java.util.ArrayDeque;
import java.util.Deque;

import se.dradedex.util.DataSizeFormatter;

/**
 * The rate of a growing count, such as bytes sent, over its latest updates. Shown as bytes per
 * second; also estimates the time to finish.
 */
public class DataRate {

    private static final int DEFAULT_SAMPLES = 20;

    private final int maxSamples;
    private final Deque<long[]> samples = new ArrayDeque<>();

    public DataRate() {
        this(DEFAULT_SAMPLES);
    }

    /**
     * @param maxSamples how many of the latest updates the rate is taken over, at least 2
     */
    public DataRate(int maxSamples) {
        this.maxSamples = Math.max(2, maxSamples);
    }

    /**
     * Records the count as of now. A count lower than the last one starts over.
     */
    public synchronized void update(long value) {
        long now = System.currentTimeMillis();
        if (!samples.isEmpty() && value < samples.getLast()[1]) {
            samples.clear();
        }
        samples.addLast(new long[]{now, value});
        while (samples.size() > maxSamples) {
            samples.removeFirst();
        }
    }

    /**
     * The count per second, 0 until two updates some time apart have been made.
     */
    public synchronized double getRate() {
        if (samples.size() < 2) {
            return 0;
        }
        long[] first = samples.getFirst();
        long[] last = samples.getLast();
        long millis = last[0] - first[0];
        return millis > 0 ? (last[1] - first[1]) * 1000.0 / millis : 0;
    }

    /**
     * The time the remaining count takes at the current rate, as "H:MM:SS"; null when the rate is
     * not known yet.
     */
    public String estTimeLeft(long remaining) {
        double rate = getRate();
        if (rate <= 0) {
            return null;
        }
        long secs = Math.round(Math.max(0, remaining) / rate);
        return String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    @Override
    public String toString() {
        return DataSizeFormatter.formatBytes(Math.round(getRate())) + "/s";
    }
}
