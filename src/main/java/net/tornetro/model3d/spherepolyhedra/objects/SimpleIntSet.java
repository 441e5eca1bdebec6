/*
 * Keeps a small set of distinct ints in insertion order in a growable array. clear only resets the
 * size, so the array is reused, and add and remove find values by linear scan.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Arrays;

import net.tornetro.arrays.TooLargeArrayException;

/**
 * A simple set of integers that can be cleared without reallocations.
 */
class SimpleIntSet {
    int[] values = new int[16];
    int size = 0;

    /**
     * Returns the backing array itself; only the first size() entries belong to the set.
     */
    public int[] values() {
        return values;
    }

    public int size() {
        return size;
    }

    public void clear() {
        this.size = 0;
    }

    /**
     * Duplicates are ignored after a linear scan; size + 1 is computed as a long so the capacity
     * check cannot overflow.
     */
    public void add(int value) {
        for (int k = 0; k < size; k++) {
            if (values[k] == value) {
                return;
            }
        }
        ensureCapacity((long) size + 1);
        this.values[size++] = value;
    }

    public boolean remove(int value) {
        for (int k = 0; k < size; k++) {
            if (values[k] == value) {
                size--;
                if (k < size) {
                    // Shifts the tail left by one so the remaining values keep their order.
                    System.arraycopy(values, k + 1, values, k, size - k);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "simple set of " + size + " integers: " + Arrays.toString(Arrays.copyOf(values, size));
    }

    private void ensureCapacity(long newNumberOfValues) {
        if (newNumberOfValues > Integer.MAX_VALUE) {
            throw new TooLargeArrayException("Too large array required");
        }
        assert newNumberOfValues == (int) newNumberOfValues;
        if (newNumberOfValues > values.length) {
            // Grows to at least 16 and usually doubles: adding a 17th value to a 16-element array
            // gives max(16, 17, 32) = 32.
            final int newLength = Math.max(16,
                    Math.max((int) newNumberOfValues, (int) Math.min(Integer.MAX_VALUE, 2 * (long) values.length)));
            values = Arrays.copyOf(values, newLength);
        }
    }
}
