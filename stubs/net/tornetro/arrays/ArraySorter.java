// Stand-in for the maker's class net.tornetro.arrays.ArraySorter (the real library is not available).
package net.tornetro.arrays;

/**
 * Sorts data, accessed only through element indexes, by a comparator and an exchanger.
 */
@FunctionalInterface
public interface ArraySorter {
    /**
     * Sorts the elements from, from+1, ..., to-1 in place so that no element is {@code less} than
     * the one before it. The comparator need not be consistent: then the order is unspecified, but
     * sorting still ends normally.
     */
    void sort(long from, long to, ArrayComparator comparator, ArrayExchanger exchanger);

    /**
     * Returns a sorter using quicksort, with insertion sort for short ranges. It is not stable.
     */
    static ArraySorter getQuickSorter() {
        return ArraySorter::quickSort;
    }

    private static void quickSort(long from, long to, ArrayComparator comparator, ArrayExchanger exchanger) {
        while (to - from > 16) {
            // The middle element becomes the pivot and is kept at the last position while
            // partitioning, because the exchanger moves the data itself.
            final long last = to - 1;
            exchanger.swap(from + (to - from) / 2, last);
            long store = from;
            for (long i = from; i < last; i++) {
                if (comparator.less(i, last)) {
                    if (i != store) {
                        exchanger.swap(i, store);
                    }
                    store++;
                }
            }
            if (store != last) {
                exchanger.swap(store, last);
            }
            // Recursion goes into the smaller part, so its depth stays logarithmic.
            if (store - from < to - store - 1) {
                quickSort(from, store, comparator, exchanger);
                from = store + 1;
            } else {
                quickSort(store + 1, to, comparator, exchanger);
                to = store;
            }
        }
        for (long i = from + 1; i < to; i++) {
            for (long j = i; j > from && comparator.less(j, j - 1); j--) {
                exchanger.swap(j, j - 1);
            }
        }
    }
}
