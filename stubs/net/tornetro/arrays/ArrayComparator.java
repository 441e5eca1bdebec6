// Stand-in for the maker's class net.tornetro.arrays.ArrayComparator (the real library is not available).
package net.tornetro.arrays;

/**
 * Compares two elements, given by their indexes, of some data being sorted.
 */
@FunctionalInterface
public interface ArrayComparator {
    /**
     * Returns {@code true} if the first element must be placed before the second one.
     */
    boolean less(long firstIndex, long secondIndex);
}
