/*
 * Keeps a growable array of intersection holders with a separate size n. Slots past n keep holders
 * allocated earlier, so clearing and refilling the list reuses them. Package code reserves slots
 * with allocateAfterEnd, fills them through getUnchecked, then makes them part of the list with
 * increaseSize. The public methods check indexes against n.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Arrays;
import java.util.List;

import net.tornetro.arrays.TooLargeArrayException;

public final class SpherePolyhedraIntersectionsList {
    private static final SpherePolyhedraIntersection[] EMPTY_SPHERE_POLYHEDRA_INTERSECTIONS =
            new SpherePolyhedraIntersection[0];

    /**
     * Elements 0..n-1 form the list; elements from n to the array end are spare and may be null or
     * hold holders kept for reuse.
     */
    int n = 0;
    /**
     * Starts as a shared empty array, which ensureCapacity replaces before the first write.
     */
    private SpherePolyhedraIntersection[] intersections = EMPTY_SPHERE_POLYHEDRA_INTERSECTIONS;

    public static SpherePolyhedraIntersectionsList valueOf(SpherePolyhedraIntersection... intersections) {
        final SpherePolyhedraIntersectionsList result = new SpherePolyhedraIntersectionsList();
        for (SpherePolyhedraIntersection intersection : intersections) {
            result.add(intersection);
        }
        return result;
    }

    public int size() {
        return n;
    }

    public void add(SpherePolyhedraIntersection intersection) {
        ensureCapacity(n + 1);
        this.intersections[n] = intersection;
        n++;
    }

    public SpherePolyhedraIntersection get(int index) {
        checkIndex(index);
        return this.intersections[index];
    }

    public void set(int index, SpherePolyhedraIntersection intersection) {
        checkIndex(index);
        this.intersections[index] = intersection;
    }

    /**
     * Returns a view over the current array limited to n elements, not a copy; it does not follow
     * later reallocations.
     */
    public List<SpherePolyhedraIntersection> asList() {
        return Arrays.asList(this.intersections).subList(0, n);
    }

    @Override
    public String toString() {
        return asList().toString();
    }

    /**
     * Clears the list of intersections (n := 0).
     *
     * <p>Note: this operation does NOT set the elements of the internal array to {@code null},
     * so the previously allocated instances can be reused.
     */
    void clear() {
        n = 0;
    }

    /**
     * Makes the slots from n to n+numberOfExtraElements-1 hold instances. Only the missing ones
     * are created, and existing holders are kept. The size is not changed.
     */
    void allocateAfterEnd(int numberOfExtraElements) {
        if (numberOfExtraElements < 0) {
            throw new IllegalArgumentException("Negative numberOfExtraElements");
        }
        // Note: if n + numberOfExtraElements > Integer.MAX_VALUE, exception will be thrown.
        ensureCapacity(n + numberOfExtraElements);
        // now we can allocate new instances of SpherePolyhedraIntersection class
        // in empty elements after the end:
        for (int k = 0; k < numberOfExtraElements; k++) {
            if (intersections[n + k] == null) {
                intersections[n + k] = new SpherePolyhedraIntersection();
            }
        }
    }

    /**
     * Does not check capacity; calling it after allocateAfterEnd with the same count keeps n
     * within the array and every slot below n filled.
     */
    void increaseSize(int numberOfExtraElements) {
        if (numberOfExtraElements < 0) {
            throw new IllegalArgumentException("Negative numberOfExtraElements");
        }
        n += numberOfExtraElements;
    }

    /**
     * Skips the check against n, so spare slots prepared by allocateAfterEnd are reachable.
     */
    SpherePolyhedraIntersection getUnchecked(int index) {
        return intersections[index];
    }

    /**
     * Trims the array to exactly n elements, dropping the spare holders so they are no longer
     * reused.
     */
    void compactForExternalUsage() {
        if (intersections.length > n) {
            intersections = Arrays.copyOf(intersections, n);
        }
    }

    /**
     * Treats the argument as unsigned so that an int sum that overflowed still asks for a huge
     * capacity. With n = 2147483647, n + 1 wraps to -2147483648, whose unsigned value 2147483648
     * exceeds the limit and throws TooLargeArrayException. Otherwise the length doubles with a
     * minimum of 16, so the first add gives 16 slots and a 17th element gives 32.
     */
    private void ensureCapacity(int newUnsignedNumberOfIntersection) {
        if (unsigned(newUnsignedNumberOfIntersection) > intersections.length) {
            final long newLength = Math.max(16L, Math.max(
                    unsigned(newUnsignedNumberOfIntersection),
                    Math.min(Integer.MAX_VALUE, 2L * intersections.length)));
            // - doubling the length instead of precise calculation
            if (newLength > Integer.MAX_VALUE) {
                throw new TooLargeArrayException("Too large array required" +
                        " for building intersections list: cannot allocate " +
                        newLength + " >= " + Integer.MAX_VALUE + " elements");
            }
            this.intersections = Arrays.copyOf(this.intersections, (int) newLength);
        }
    }

    /**
     * Reinterprets the bits as a value from 0 to 4294967295, so -1 becomes 4294967295.
     */
    static long unsigned(int value) {
        return value & 0xFFFFFFFFL;
    }

    private void checkIndex(int k) {
        if (k < 0 || k >= n) {
            throw new IndexOutOfBoundsException("Index of intersection "
                    + k + " is out of range 0.." + (n - 1));
        }
    }
}
