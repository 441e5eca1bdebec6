// Stand-in for the maker's class net.tornetro.math.geometry.Collinearity: only the members this project calls.
package net.tornetro.math.geometry;

import net.tornetro.math.MutableInt128;

/**
 * Exact tests on integer vectors (x1, y1, z1) and (x2, y2, z2), right for any long components:
 * products are formed in 128 bits, so nothing is lost to overflow or rounding.
 */
public final class Collinearity {
    /**
     * Relative bound of the rounding error of the dot product computed in doubles in
     * alsoCodirectional; the true bound is below 6 * 2^-53, about 6.7e-16.
     */
    private static final double DOUBLE_DOT_PRODUCT_RELATIVE_ERROR = 1e-14;

    private Collinearity() {
    }

    /**
     * Whether the cross product is the zero vector, that is, whether the vectors lie on one line
     * through the origin, in the same or opposite directions. A zero vector is collinear with
     * any vector.
     */
    public static boolean collinear(long x1, long y1, long z1, long x2, long y2, long z2) {
        return productsEqual(y1, z2, z1, y2) && productsEqual(z1, x2, x1, z2) && productsEqual(x1, y2, y1, x2);
    }

    /**
     * Same as {@link #collinear(long, long, long, long, long, long)}. temp1 and temp2 are work
     * memory that the maker's class may overwrite; this stand-in compares the 128-bit products
     * in local variables and leaves them unchanged.
     */
    public static boolean collinear(
            long x1, long y1, long z1, long x2, long y2, long z2,
            MutableInt128 temp1, MutableInt128 temp2) {
        return collinear(x1, y1, z1, x2, y2, z2);
    }

    /**
     * Whether the dot product x1*x2 + y1*y2 + z1*z2 is positive. For collinear non-zero vectors
     * this tells codirectional (true) from opposite (false); a zero vector gives false.
     */
    public static boolean alsoCodirectional(long x1, long y1, long z1, long x2, long y2, long z2) {
        // Three 128-bit products can add up to more than 127 bits, so the sum is first estimated
        // in doubles. Where the estimate is farther from 0 than its error bound, its sign is
        // right. Otherwise the true sum is below 2^82 in magnitude, and the 128-bit sum
        // below, which wraps only beyond 2^127, is exact.
        final double px = (double) x1 * (double) x2;
        final double py = (double) y1 * (double) y2;
        final double pz = (double) z1 * (double) z2;
        final double estimate = px + py + pz;
        final double errorBound = DOUBLE_DOT_PRODUCT_RELATIVE_ERROR * (Math.abs(px) + Math.abs(py) + Math.abs(pz));
        if (estimate > errorBound) {
            return true;
        }
        if (estimate < -errorBound) {
            return false;
        }
        long low = x1 * x2;
        long high = Math.multiplyHigh(x1, x2);
        long productLow = y1 * y2;
        long sumLow = low + productLow;
        high += Math.multiplyHigh(y1, y2) + (Long.compareUnsigned(sumLow, low) < 0 ? 1 : 0);
        low = sumLow;
        productLow = z1 * z2;
        sumLow = low + productLow;
        high += Math.multiplyHigh(z1, z2) + (Long.compareUnsigned(sumLow, low) < 0 ? 1 : 0);
        low = sumLow;
        return high > 0 || (high == 0 && low != 0);
    }

    /**
     * a*b == c*d exactly: both the low and the high 64 bits of the 128-bit products agree.
     */
    private static boolean productsEqual(long a, long b, long c, long d) {
        return a * b == c * d && Math.multiplyHigh(a, b) == Math.multiplyHigh(c, d);
    }
}
