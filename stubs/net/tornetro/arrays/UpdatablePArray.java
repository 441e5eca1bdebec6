// Stand-in for the maker's class net.tornetro.arrays.UpdatablePArray (the real library is not available).
package net.tornetro.arrays;

/**
 * Primitive array whose elements can be changed.
 */
public interface UpdatablePArray extends PArray {
    /**
     * Sets the element at the index to the value, cast to the element type.
     */
    void setDouble(long index, double value);
}
