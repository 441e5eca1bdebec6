// Stand-in for the maker's class net.tornetro.arrays.PFixedArray (the real library is not available).
package net.tornetro.arrays;

/**
 * Array of fixed-point primitive elements: boolean, char, byte, short, int or long.
 */
public interface PFixedArray extends PArray {
}
