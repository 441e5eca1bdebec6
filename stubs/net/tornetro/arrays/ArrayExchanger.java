// Stand-in for the maker's class net.tornetro.arrays.ArrayExchanger (the real library is not available).
package net.tornetro.arrays;

/**
 * Swaps two elements, given by their indexes, of some data being sorted.
 */
@FunctionalInterface
public interface ArrayExchanger {
    void swap(long firstIndex, long secondIndex);
}
