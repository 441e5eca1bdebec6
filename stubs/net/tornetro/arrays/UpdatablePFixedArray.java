// Stand-in for the maker's class net.tornetro.arrays.UpdatablePFixedArray (the real library is not available).
package net.tornetro.arrays;

/**
 * Fixed-point primitive array whose elements can be changed. Values are cast to the element type;
 * for boolean elements any non-zero value means {@code true}.
 */
public interface UpdatablePFixedArray extends UpdatablePArray, PFixedArray {
    void setInt(long index, int value);

    /**
     * Sets the elements position, position+1, ..., position+count-1 to the value.
     */
    void fill(long position, long count, long value);
}
