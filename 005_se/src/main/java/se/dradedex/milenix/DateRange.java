package se.dradedex.milenix;

/**
 * A first and a last date in milliseconds; 0 stands for no date.
 */
public class DateRange {

    public final long first;
    public final long last;

    public DateRange(long first, long last) {
        this.first = first;
        this.last = last;
    }

    public boolean isEmpty() {
        return first == 0 && last == 0;
    }

    @Override
    public String toString() {
        return "[" + first + " - " + last + "]";
    }
}
