package se.dradedex.component;

/**
 * A direction given as an hour on a clock face, 1 to 12: 12 is up, 3 right, 6 down and 9 left.
 */
public final class Hour {
    private final int value;

    public Hour(int value) {
        if (value < 1 || value > 12) throw new IllegalArgumentException("Hour must be 1 to 12: " + value);
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * @return the hour pointing the other way: 6 for 12, 9 for 3, 11 for 5
     */
    public Hour getOpposite() {
        return new Hour((value + 5) % 12 + 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Hour && ((Hour) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
