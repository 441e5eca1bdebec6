// Stand-in for the maker's class net.tornetro.arrays.MutableDoubleArray (the real library is not available).
package net.tornetro.arrays;

/**
 * Growable array of doubles.
 */
public interface MutableDoubleArray extends UpdatablePArray {
    /**
     * Appends the value at the end, increasing the length by 1.
     */
    void pushDouble(double value);

    @Override
    double[] toJavaArray();
}
