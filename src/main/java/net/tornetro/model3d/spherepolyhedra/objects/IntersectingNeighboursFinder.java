/*
 * Finds which other sphere-polyhedra, or which other objects (runs of consecutive
 * sphere-polyhedra), intersect a given one. Each hit's index is stored in a growing array that
 * numberOfNeighbours and neighbour read back. Both public find methods build
 * workAddedSpherePolyhedrion as the reflected query shape, dilated in the first case. The shared
 * scan then rejects candidates by bounding box and tests the rest exactly, by checking whether the
 * origin lies in the Minkowski sum of the reflected shape and the candidate. Each find call
 * replaces the previous results, and the work buffers are reused across calls.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Arrays;
import java.util.Objects;

import net.tornetro.arrays.JArrays;
import net.tornetro.arrays.TooLargeArrayException;

public final class IntersectingNeighboursFinder {
    private final SpherePolyhedra spherePolyhedra;

    /**
     * Only the first numberOfNeighbours entries are valid; the array grows but never shrinks.
     */
    private int[] neighbours = JArrays.EMPTY_INTS;
    private int numberOfNeighbours = 0;
    private boolean essentialIntersectionsOnly = false;

    /**
     * These reusable buffers avoid allocating memory for every candidate test.
     */
    private final SpherePolyhedrion workSum = new SpherePolyhedrion();
    private final SpherePolyhedrion workAddedSpherePolyhedrion = new SpherePolyhedrion();
    private final SpherePolyhedron workSpherePolyhedron = new SpherePolyhedron();

    public IntersectingNeighboursFinder(SpherePolyhedra spherePolyhedra, boolean essentialIntersectionsOnly) {
        this.spherePolyhedra = Objects.requireNonNull(spherePolyhedra, "Null sphere-polyhedra array");
        this.essentialIntersectionsOnly = essentialIntersectionsOnly;
    }

    public boolean isEssentialIntersectionsOnly() {
        return essentialIntersectionsOnly;
    }

    public IntersectingNeighboursFinder setEssentialIntersectionsOnly(boolean essentialIntersectionsOnly) {
        this.essentialIntersectionsOnly = essentialIntersectionsOnly;
        return this;
    }

    public int numberOfNeighbours() {
        return numberOfNeighbours;
    }

    /**
     * Valid only after a find call, for 0 <= k < numberOfNeighbours().
     */
    public int neighbour(int k) {
        if (k < 0 || k >= numberOfNeighbours) {
            throw new IndexOutOfBoundsException("Index of neighbour " + k + " is out of range 0.."
                + (numberOfNeighbours - 1));
        }
        return neighbours[k];
    }

    /**
     * The added shape is made symmetric, then the reflected element is Minkowski-added to it. A
     * later candidate q is counted when the origin lies in q plus this sum, that is, when q meets
     * the element enlarged by the symmetrized added shape.
     */
    public void findNeighboursOfDilatedSpherePolyhedron(int packedSpherePolyhedronIndex, SpherePolyhedrion added) {
        workAddedSpherePolyhedrion.setTo(added);
        workAddedSpherePolyhedrion.minkowskiAddSymmetric();
        spherePolyhedra.getSpherePolyhedron(workSpherePolyhedron, packedSpherePolyhedronIndex);
        workSpherePolyhedron.setToSymmetry();
        workAddedSpherePolyhedrion.minkowskiAdd(workSpherePolyhedron);
        findSpherePolyhedronOrObjectCenters(packedSpherePolyhedronIndex, false);
    }


    /**
     * The whole object is reflected, so each candidate object is tested element by element against
     * it.
     */
    public void findNeighboursOfObject(int packedObjectIndex) {
        spherePolyhedra.getObject(workAddedSpherePolyhedrion, packedObjectIndex);
        workAddedSpherePolyhedrion.setToSymmetry();
        findSpherePolyhedronOrObjectCenters(packedObjectIndex, true);
    }

    private void findSpherePolyhedronOrObjectCenters(int index, boolean findObjectIndexes) {
        final double characteristicSize = workAddedSpherePolyhedrion.maxContainingSphereRadius();
        // - we try to use some stable variant of automatical tolerance
        final double delta = 1e-7 * characteristicSize;
        // The sum can contain the origin only if p.minX <= -workMinX and p.maxX >= -workMaxX, and
        // likewise for y and z. For example, a reflected x-range of [-3, 1] accepts only
        // candidates with minX <= 3 and maxX >= -1, before delta is applied.
        final double minusAddedMinX = -(workAddedSpherePolyhedrion.minX() - delta);
        final double minusAddedMaxX = -(workAddedSpherePolyhedrion.maxX() + delta);
        final double minusAddedMinY = -(workAddedSpherePolyhedrion.minY() - delta);
        final double minusAddedMaxY = -(workAddedSpherePolyhedrion.maxY() + delta);
        final double minusAddedMinZ = -(workAddedSpherePolyhedrion.minZ() - delta);
        final double minusAddedMaxZ = -(workAddedSpherePolyhedrion.maxZ() + delta);
        numberOfNeighbours = 0;
        // Here, n counts objects or single elements, depending on the mode.
        final int n = findObjectIndexes ? spherePolyhedra.numberOfObjects : spherePolyhedra.numberOfSpherePolyhedra;
        for (int k = 0; k < n; k++) {
            // index and k are in the same index space, so the query never lists itself.
            if (index == k) {
                continue;
            }
            boolean intersects = false;
            // Object k covers elements from through to - 1; in element mode the range is just k.
            final int from = findObjectIndexes ? spherePolyhedra.firstSpherePolyhedronIndexInObject(k) : k;
            final int to = findObjectIndexes ? from + spherePolyhedra.numberOfElementsInObject(k) : k + 1;
            for (int p = from; p < to; p++) {
                // quick rejection by bounding boxes
                if (spherePolyhedra.minX(p) > minusAddedMinX) {
                    continue;
                }
                if (spherePolyhedra.maxX(p) < minusAddedMaxX) {
                    continue;
                }
                if (spherePolyhedra.minY(p) > minusAddedMinY) {
                    continue;
                }
                if (spherePolyhedra.maxY(p) < minusAddedMaxY) {
                    continue;
                }
                if (spherePolyhedra.minZ(p) > minusAddedMinZ) {
                    continue;
                }
                if (spherePolyhedra.maxZ(p) < minusAddedMaxZ) {
                    continue;
                }
                workSum.setTo(workAddedSpherePolyhedrion);
                spherePolyhedra.getSpherePolyhedron(workSpherePolyhedron, p);
                workSum.minkowskiAdd(workSpherePolyhedron);
                // One intersecting element is enough for the whole object, so the inner loop stops
                // at the first one.
                if (workSum.containsPoint(0.0, 0.0, 0.0, essentialIntersectionsOnly, characteristicSize)) {
                    intersects = true;
                    break;
                }
            }
            if (intersects) {
                ensureCapacity(numberOfNeighbours + 1);
                neighbours[numberOfNeighbours] = k;
                numberOfNeighbours++;
            }
        }
    }

    /**
     * The new length is the largest of 16, the required count and double the current length, with
     * doubling capped at Integer.MAX_VALUE. For example, a length of 16 needing 17 grows to 32.
     * Only a required count above Integer.MAX_VALUE can pass that cap and reach the exception.
     */
    private void ensureCapacity(int newUnsignedNumberOfNeighbours) {
        if (SpherePolyhedraIntersectionsList.unsigned(newUnsignedNumberOfNeighbours) > neighbours.length) {
            long newLength = Math.max(
                    16L,
                    Math.max(
                            SpherePolyhedraIntersectionsList.unsigned(newUnsignedNumberOfNeighbours),
                            Math.min(Integer.MAX_VALUE, 2L * neighbours.length)));
            if (newLength > Integer.MAX_VALUE) {
                throw new TooLargeArrayException("Too large array required for building neighbours list: cannot " +
                        "allocate " + newLength + " >= 2147483647 elements");
            }
            neighbours = Arrays.copyOf(neighbours, (int) newLength);
        }
    }

}
