// Stand-in for the maker's class net.tornetro.arrays.MutableIntArray (the real library is not available).
package net.tornetro.arrays;

/**
 * Growable array of ints.
 */
public interface MutableIntArray extends UpdatablePFixedArray {
    /**
     * Appends the value at the end, increasing the length by 1.
     */
    void pushInt(int value);
}
