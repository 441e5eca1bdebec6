// Stand-in for the maker's class net.tornetro.arrays.PArray (the real library is not available).
package net.tornetro.arrays;

/**
 * Array of primitive elements.
 */
public interface PArray extends Array {
}
