/*
 * Represents a union of SpherePolyhedron elements together with a cached axis-aligned bounding
 * box. Public factories validate and copy the input array, and rebuild then computes the bounds;
 * the public moveTo and symmetry return new unions. Package-private geometric mutators change the
 * elements in place, keep min/max in step by shifting, negating, adding or rebuilding, and clear
 * the lazily built containingParallelepiped. The elements array may be longer than n: only the
 * first n entries belong to the union, and setNumberOfElements reuses the spare slots. The center
 * and kind are taken from element 0.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.tornetro.math.Range;
import net.tornetro.math.RectangularArea;

public final class SpherePolyhedrion {
    /**
     * Enforced only by the private constructor; setNumberOfElements has no limit, and
     * minkowskiAddSymmetric checks only the weakened one.
     */
    public static final int MAX_NUMBER_OF_ELEMENTS = 1024;
    private static final int WEAKENED_MAX_NUMBER_OF_ELEMENTS = 1048576; // 1024^2
    // - it is allowed internally to construct longer elements arrays in minkowskiAddSymmetric()

    private static final SpherePolyhedron[] EMPTY_SPHERE_POLYHEDRA = new SpherePolyhedron[0];

    /**
     * Slots at index n and above are not part of the union and are kept as spare objects for
     * reuse.
     */
    SpherePolyhedron[] elements = EMPTY_SPHERE_POLYHEDRA;
    int n;

    /**
     * Bounds of all n elements, set by rebuild and then adjusted by each geometric mutator without
     * a full rebuild.
     */
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private double minZ;
    private double maxZ;

    /**
     * Built lazily from the bounds; every method that changes the bounds sets it back to null.
     */
    private RectangularArea containingParallelepiped = null;

    /**
     * Checks the length limit, then null elements, then emptiness; clone is shallow, so the
     * element objects are the caller's, and in-place mutators such as setCenter change them too.
     */
    private SpherePolyhedrion(SpherePolyhedron[] elements) {
        Objects.requireNonNull(elements);
        if (elements.length > MAX_NUMBER_OF_ELEMENTS)
            throw new IllegalArgumentException("Number of elements of the union " + elements.length
                    + " is too large (>" + MAX_NUMBER_OF_ELEMENTS + ")");
        for (SpherePolyhedron spherePolyhedron : elements) {
            Objects.requireNonNull(spherePolyhedron, "One of sphere-polyhedra is null");
        }
        if (elements.length == 0) {
            throw new IllegalArgumentException("Empty array of sphere-polyhedra");
        }
        this.elements = elements.clone();
        this.n = this.elements.length;
        rebuild();
    }

    /**
     * Leaves n=0 and zero bounds; centerX and rebuild read elements[0], so setTo or
     * setNumberOfElements must fill the union before use.
     */
    SpherePolyhedrion() {
    }

    public static SpherePolyhedrion unionOf(SpherePolyhedron... elements) {
        return new SpherePolyhedrion(elements);
    }

    public static SpherePolyhedrion valueOfSingle(SpherePolyhedron element) {
        return new SpherePolyhedrion(new SpherePolyhedron[]{element});
    }


    public int numberOfElements() {
        return n;
    }
    
    public boolean isSphere() {
        // True only for a single element that is itself a sphere.
        return n == 1 && elements[0].isSphere();
    }

    public SpherePolyhedron element(int index) {
        checkElementIndex(index);
        return elements[index];
    }

    public List<SpherePolyhedron> elements() {
        // A read-only view over the first n slots, backed by the current elements array rather
        // than a copy.
        return Collections.unmodifiableList(Arrays.asList(elements).subList(0, n));
    }

    /**
     * The union's center, kind and reference point for moves all come from element 0.
     */
    public double centerX() {
        return elements[0].centerX();
    }

    public double centerY() {
        return elements[0].centerY();
    }

    public double centerZ() {
        return elements[0].centerZ();
    }

    public long kindId() {
        return elements[0].kindId();
    }

    public double minX() {
        return minX;
    }

    public double maxX() {
        return maxX;
    }

    public double minY() {
        return minY;
    }

    public double maxY() {
        return maxY;
    }

    public double minZ() {
        return minZ;
    }

    public double maxZ() {
        return maxZ;
    }

    public RectangularArea containingParallelepiped() {
        if (containingParallelepiped == null) {
            containingParallelepiped = RectangularArea.valueOf(minX, minY, minZ, maxX, maxY, maxZ);
        }
        return containingParallelepiped;
    }

    /**
     * Widest range over all elements along the direction: the smallest of the minimums and the
     * largest of the maximums.
     */
    public Range rangeAlongDirection(double dx, double dy, double dz) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        Range range;
        for (int k = 0; k < n; k++) {
            range = elements[k].rangeAlongDirection(dx, dy, dz);
            min = Math.min(range.min(), min);
            max = Math.max(range.max(), max);
        }
        return Range.valueOf(min, max);
    }

    /**
     * A plain sum of element volumes, so space shared by overlapping elements is counted more than
     * once.
     */
    public double summaryVolume() {
        double result = 0.0;
        for (int k = 0; k < n; k++) {
            result += elements[k].volume();
        }
        return result;
    }

    public double maxContainingSphereRadius() {
        double result = 0.0;
        for (int k = 0; k < n; k++) {
            result = Math.max(result, elements[k].containingSphereRadius());
        }
        return result;
    }

    /**
     * Returns a union, symmetric to this one relative to the origin of coordinates.
     */
    public SpherePolyhedrion symmetry() {
        if (n == 1 && centerX() == 0.0 && centerY() == 0.0 && centerZ() == 0.0) {
            // - in a special case, when this union consists of a single element with center
            // in the origin of coordinates, this object itself is returned
            return this;
        }
        // Otherwise copies into fresh element objects via setTo, so mirroring leaves this union's
        // elements untouched.
        final SpherePolyhedrion result = new SpherePolyhedrion();
        result.setTo(this);
        result.setToSymmetry();
        return result;
    }

    /**
     * <p>Does the point (<tt>x</tt>,<tt>y</tt>,<tt>z</tt>) lie inside one of the elements of this union?
     *
     * @param x                  <i>x</i> coordinate of the point to test.
     * @param y                  <i>y</i> coordinate of the point to test.
     * @param z                  <i>z</i> coordinate of the point to test.
     * @param essentially        passed to {@code containsPoint} of every element.
     * @param characteristicSize passed to {@code containsPoint} of every element.
     * @return                   <tt>true</tt> if at least one element contains this point.
     */
    public boolean containsPoint(double x, double y, double z, boolean essentially, double characteristicSize) {
        // Stops at the first element that contains the point.
        for (int k = 0; k < n; k++) {
            if (elements[k].containsPoint(x, y, z, essentially, characteristicSize)) {
                return true;
            }
        }
        return false;
    }

    public SpherePolyhedrion moveTo(double newCenterX, double newCenterY, double newCenterZ) {
        // The constructor copies the array and rebuilds bounds from the old positions; each
        // element then moves by element 0's shift, keeping relative offsets. For example, element
        // 0 moved from (1,2,3) to (4,2,3) gives shift (3,0,0), so an element at (5,0,0) goes to
        // (8,0,0).
        final SpherePolyhedrion result = new SpherePolyhedrion(Arrays.copyOf(elements, n));
        final double shiftX = newCenterX - elements[0].centerX();
        final double shiftY = newCenterY - elements[0].centerY();
        final double shiftZ = newCenterZ - elements[0].centerZ();
        result.elements[0] = result.elements[0].moveTo(newCenterX, newCenterY, newCenterZ);
        for (int k = 1; k < n; k++) {
            result.elements[k] = result.elements[k].moveTo(
                    elements[k].centerX() + shiftX,
                    elements[k].centerY() + shiftY,
                    elements[k].centerZ() + shiftZ);
        }
        // The bounds are shifted rather than rebuilt, since a translation moves them by the same
        // amount.
        result.minX += shiftX;
        result.maxX += shiftX;
        result.minY += shiftY;
        result.maxY += shiftY;
        result.minZ += shiftZ;
        result.maxZ += shiftZ;
        result.containingParallelepiped = null;
        return result;
    }

    @Override
    public String toString() {
        return "union of " + numberOfElements() + " sphere-polyhedra: " + Arrays.toString(Arrays.copyOf(elements, n));
    }

    /**
     * In-place counterpart of moveTo: changes the element objects themselves and shifts the cached
     * bounds by element 0's displacement.
     */
    void setCenter(double centerX, double centerY, double centerZ) {
        final double shiftX = centerX - elements[0].centerX();
        final double shiftY = centerY - elements[0].centerY();
        final double shiftZ = centerZ - elements[0].centerZ();
        elements[0].setCenter(centerX, centerY, centerZ);
        for (int k = 1; k < n; k++) {
            elements[k].setCenter(
                    elements[k].centerX() + shiftX,
                    elements[k].centerY() + shiftY,
                    elements[k].centerZ() + shiftZ);
        }
        minX += shiftX;
        maxX += shiftX;
        minY += shiftY;
        maxY += shiftY;
        minZ += shiftZ;
        maxZ += shiftZ;
        containingParallelepiped = null;
    }

    void setZeroCenter() {
        setCenter(0.0, 0.0, 0.0);
    }

    /**
     * Grows capacity if needed and creates objects for empty slots below the new count; shrinking
     * keeps extra objects as spares. The bounds are not updated here, so setTo or rebuild must
     * follow.
     */
    void setNumberOfElements(int numberOfElements) {
        if (numberOfElements <= 0) {
            throw new IllegalArgumentException("Zero or negative number of elements: " + numberOfElements);
        }
        ensureCapacity(numberOfElements);
        for (int k = 0; k < numberOfElements; k++) {
            if (elements[k] == null) {
                elements[k] = new SpherePolyhedron();
            }
        }
        n = numberOfElements;
    }

    /**
     * Copies element contents into this union's own element objects, not references, together with
     * the bounds and the cached parallelepiped.
     */
    void setTo(SpherePolyhedrion other) {
        Objects.requireNonNull(other, "Null other");
        setNumberOfElements(other.n);
        for (int k = 0; k < n; k++) {
            elements[k].setTo(other.elements[k]);
        }
        this.minX = other.minX;
        this.maxX = other.maxX;
        this.minY = other.minY;
        this.maxY = other.maxY;
        this.minZ = other.minZ;
        this.maxZ = other.maxZ;
        this.containingParallelepiped = other.containingParallelepiped;
    }

    void setToSymmetry() {
        for (int k = 0; k < n; k++) {
            elements[k].setToSymmetry();
        }
        // Mirroring swaps and negates each pair of bounds: an x range 1..3 becomes -3..-1.
        double t = minX;
        this.minX = -maxX;
        this.maxX = -t;
        t = minY;
        this.minY = -maxY;
        this.maxY = -t;
        t = minZ;
        this.minZ = -maxZ;
        this.maxZ = -t;
        this.containingParallelepiped = null;
    }

    void minkowskiAdd(SpherePolyhedron added) {
        for (int k = 0; k < n; k++) {
            elements[k].minkowskiAdd(added);
        }
        // The bounds of a Minkowski sum are the sums of bounds: minX 1 plus an added minX of -2
        // gives -1.
        minX += added.minX();
        maxX += added.maxX();
        minY += added.minY();
        maxY += added.maxY();
        minZ += added.minZ();
        maxZ += added.maxZ();
        containingParallelepiped = null;
    }

    /**
     * Fills n*n elements: the off-diagonal pair sums are computed here, and the diagonal ones come
     * from each element's own minkowskiAddSymmetric.
     */
    void minkowskiAddSymmetric() {
        final int n = this.n;
        // The product is taken in long so a large n cannot overflow before the check; the limit
        // allows n up to 1024.
        if ((long) n * n > WEAKENED_MAX_NUMBER_OF_ELEMENTS) {
            throw new AssertionError("Number of elements of the result union is too large (>"
                    + WEAKENED_MAX_NUMBER_OF_ELEMENTS + ")");
        }
        // After this, this.n is n*n while the local n keeps the old count; slots 0..n-1 hold the
        // originals and slots n..n*n-1 receive the pair sums.
        setNumberOfElements(n * n);
        int resultIndex = n;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Each pair i<j fills two slots: (-Ej)+Ei and its mirror. For n=3, the pairs
                // (0,1), (0,2) and (1,2) fill slots 3..8, and 3+6=9=n*n.
                if (i < j) {
                    assert resultIndex <= this.n;
                    final SpherePolyhedron sumEiEj = elements[resultIndex];
                    final SpherePolyhedron sumEjEi = elements[resultIndex + 1];
                    assert sumEiEj != null && sumEjEi != null : "All elements after setNumberOfElements must be non-null";
                    sumEiEj.setTo(elements[j]);
                    sumEiEj.setToSymmetry();
                    sumEiEj.minkowskiAdd(elements[i]);
                    sumEjEi.setTo(sumEiEj);
                    sumEjEi.setToSymmetry();
                    resultIndex += 2;
                }
            }
        }
        assert resultIndex == this.n;

        // Runs after the pair loop because the pair sums read the original elements i and j;
        // transforming those elements first would change that input.
        for (int k = 0; k < n; k++) {
            elements[k].minkowskiAddSymmetric();
        }
        rebuild();
    }

    /**
     * Recomputes the bounds over elements 0..n-1; needs n>=1, since element 0 seeds them.
     */
    void rebuild() {
        this.minX = elements[0].minX();
        this.maxX = elements[0].maxX();
        this.minY = elements[0].minY();
        this.maxY = elements[0].maxY();
        this.minZ = elements[0].minZ();
        this.maxZ = elements[0].maxZ();
        for (int k = 1; k < n; k++) {
            double v;
            if ((v = elements[k].minX()) < minX) {
                this.minX = v;
            }
            if ((v = elements[k].maxX()) > maxX) {
                this.maxX = v;
            }
            if ((v = elements[k].minY()) < minY) {
                this.minY = v;
            }
            if ((v = elements[k].maxY()) > maxY) {
                this.maxY = v;
            }
            if ((v = elements[k].minZ()) < minZ) {
                this.minZ = v;
            }
            if ((v = elements[k].maxZ()) > maxZ) {
                this.maxZ = v;
            }
        }
        this.containingParallelepiped = null;
    }

    /**
     * Grows the array to exactly the value returned by SpherePolyhedraIntersectionsList.unsigned,
     * with no headroom; the new slots stay null until setNumberOfElements fills them.
     */
    private void ensureCapacity(int newUnsignedNumberOfElements) {
        if (SpherePolyhedraIntersectionsList.unsigned(newUnsignedNumberOfElements) > elements.length) {
            final long newLength = SpherePolyhedraIntersectionsList.unsigned(newUnsignedNumberOfElements);
            if (newLength > Integer.MAX_VALUE) {
                throw new AssertionError("Should be never called for lengths, "
                        + "greater than number of elements of already existing sphere-polyhedrions");
            }
            elements = Arrays.copyOf(elements, (int) newLength);
        }
    }

    private void checkElementIndex(int k) {
        // Checks against n, not the array length, so spare slots cannot be reached.
        if (k < 0 || k >= n) {
            throw new IndexOutOfBoundsException("Index of sphere-polyhedron " + k
                    + " in the union is out of range 0.." + (n - 1));
        }
    }
}
