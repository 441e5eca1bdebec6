// Stand-in for the maker's class net.tornetro.arrays.ByteArray (the real library is not available).
package net.tornetro.arrays;

/**
 * Array of bytes.
 */
public interface ByteArray extends PFixedArray {
    /**
     * Returns the element at the index as an unsigned value 0..255.
     */
    int getByte(long index);

    /**
     * Returns an updatable view of the Java array: no copying, changes are shared both ways.
     */
    static ByteArray as(byte[] array) {
        return (ByteArray) JavaArray.valueOf(array, array.length);
    }
}
