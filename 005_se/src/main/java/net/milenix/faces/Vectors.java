package net.milenix.faces;

/**
 * Arithmetic on face prints.
 */
final class Vectors {

    private Vectors() {
    }

    /**
     * A unit-length copy of the vector; a vector of length zero is copied as it is.
     */
    static float[] normalize(float[] v) {
        double sum = 0;
        for (float f : v) {
            sum += (double) f * f;
        }
        float[] unit = v.clone();
        if (sum > 0) {
            float scale = (float) (1 / Math.sqrt(sum));
            for (int i = 0; i < unit.length; i++) {
                unit[i] *= scale;
            }
        }
        return unit;
    }

    /**
     * The dot product, which for unit vectors is their cosine similarity.
     *
     * @throws IllegalArgumentException when the lengths differ
     */
    static float dot(float[] a, float[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("Vector lengths differ: " + a.length + " and " + b.length);
        }
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += (double) a[i] * b[i];
        }
        return (float) sum;
    }
}
