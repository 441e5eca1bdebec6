// Stand-in for the maker's class net.tornetro.arrays.JArrays (the real library is not available).
package net.tornetro.arrays;

/**
 * Tools for Java arrays.
 */
public final class JArrays {
    public static final boolean[] EMPTY_BOOLEANS = new boolean[0];
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final double[] EMPTY_DOUBLES = new double[0];

    private JArrays() {
    }

    public static void fill(byte[] array, byte value) {
        java.util.Arrays.fill(array, value);
    }

    public static void fill(double[] array, double value) {
        java.util.Arrays.fill(array, value);
    }

    /**
     * Sets {@code array[k] = startValue + k * increment} for every k.
     */
    public static void fillIntProgression(int[] array, int startValue, int increment) {
        for (int k = 0, value = startValue; k < array.length; k++, value += increment) {
            array[k] = value;
        }
    }

    /**
     * Sets the elements position, position+1, ..., position+count-1 to the value.
     */
    public static void fillBooleanArray(boolean[] array, int position, int count, boolean value) {
        java.util.Arrays.fill(array, position, position + count, value);
    }

    /**
     * Joins String.valueOf of the elements with the separator. A result longer than
     * maxStringLength is cut to that length and ends with "...".
     */
    public static String toString(Object[] array, String separator, int maxStringLength) {
        final StringBuilder sb = new StringBuilder();
        for (int k = 0; k < array.length && sb.length() <= maxStringLength; k++) {
            if (k > 0) {
                sb.append(separator);
            }
            sb.append(array[k]);
        }
        if (sb.length() > maxStringLength) {
            sb.setLength(maxStringLength);
            sb.append("...");
        }
        return sb.toString();
    }
}
