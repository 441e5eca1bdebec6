// Stand-in for the maker's class net.tornetro.math.MutableInt128: only the members this project calls.
package net.tornetro.math;

import java.math.BigInteger;

/**
 * Mutable signed 128-bit integer, kept as two longs in two's complement (high and low words).
 * Products of two longs are exact; sums wrap modulo 2^128, like long arithmetic, so a sum is exact
 * while it stays within -2^127..2^127-1. A sum of three long*long products always does unless
 * the factors are close to &plusmn;2^63.
 */
public final class MutableInt128 {
    private long high = 0;
    private long low = 0;

    public MutableInt128() {
    }

    public MutableInt128 setToLongIntProduct(long a, int b) {
        return setToLongLongProduct(a, b);
    }

    public MutableInt128 addLongIntProduct(long a, int b) {
        return addLongLongProduct(a, b);
    }

    public MutableInt128 setToLongLongProduct(long a, long b) {
        high = Math.multiplyHigh(a, b);
        low = a * b;
        return this;
    }

    public MutableInt128 addLongLongProduct(long a, long b) {
        final long productLow = a * b;
        final long sumLow = low + productLow;
        // The unsigned sum of the low words carries 1 into the high word when it wraps around.
        final long carry = Long.compareUnsigned(sumLow, low) < 0 ? 1 : 0;
        high += Math.multiplyHigh(a, b) + carry;
        low = sumLow;
        return this;
    }

    public MutableInt128 setToLongSqr(long a) {
        return setToLongLongProduct(a, a);
    }

    public MutableInt128 addLongSqr(long a) {
        return addLongLongProduct(a, a);
    }

    public boolean isZero() {
        return (high | low) == 0;
    }

    public boolean isPositive() {
        return high > 0 || (high == 0 && low != 0);
    }

    public boolean isNegative() {
        return high < 0;
    }

    /**
     * The nearest double (ties to even), like a cast of a long.
     */
    public double toDouble() {
        if (high == (low >> 63)) {
            // The value fits in a long.
            return (double) low;
        }
        final boolean negative = high < 0;
        long h = high;
        long l = low;
        if (negative) {
            // Two's complement negation. -2^127 gives the unsigned magnitude 2^127, as needed.
            l = -l;
            h = l == 0 ? -h : ~h;
        }
        // (h, l) is now an unsigned magnitude >= 2^63 of bitLength bits, 64..128. It is cut to
        // its top 63 bits with a sticky bit for the dropped ones, so the single rounding of the
        // long-to-double cast below is the correct one.
        final int bitLength = h != 0 ? 128 - Long.numberOfLeadingZeros(h) : 64 - Long.numberOfLeadingZeros(l);
        final int drop = bitLength - 63; // 1..65
        long top;
        boolean sticky;
        if (drop < 64) {
            top = (h << (64 - drop)) | (l >>> drop);
            sticky = (l << (64 - drop)) != 0;
        } else {
            top = h >>> (drop - 64);
            sticky = l != 0 || (drop > 64 && (h << (128 - drop)) != 0);
        }
        if (sticky) {
            top |= 1;
        }
        final double magnitude = Math.scalb((double) top, drop);
        return negative ? -magnitude : magnitude;
    }

    /**
     * Decimal form, for example "-170141183460469231731687303715884105728" for -2^127.
     */
    @Override
    public String toString() {
        if (high == (low >> 63)) {
            return Long.toString(low);
        }
        // Only messages use this, so BigInteger is fast enough here.
        return BigInteger.valueOf(high).shiftLeft(64).add(new BigInteger(Long.toUnsignedString(low))).toString();
    }

    /**
     * value / 2^shift rounded to the nearest long, with halves rounded away from zero, for any
     * shift &gt;= 0: with shift 3, 101 (12.625) gives 13, 100 (12.5) gives 13, -100 gives -13 and
     * -101 gives -13. Rounding is symmetric, so shiftRightRounding(-v, s) ==
     * -shiftRightRounding(v, s), and a vector and its negation stay opposite after rounding. A
     * shift of 64 or more gives 0, except -1 for Long.MIN_VALUE with shift 64 (exactly -1/2).
     */
    public static long shiftRightRounding(long value, int shift) {
        if (shift == 0) {
            return value;
        }
        if (shift >= 64) {
            return shift == 64 && value == Long.MIN_VALUE ? -1 : 0;
        }
        final long half = 1L << (shift - 1);
        final long quotient = value >> shift; // rounded toward -infinity
        final long remainder = value & ((half << 1) - 1); // value - quotient * 2^shift >= 0
        return remainder > half || (remainder == half && value >= 0) ? quotient + 1 : quotient;
    }
}
