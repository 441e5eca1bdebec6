/*
 * Finds where a straight line enters and leaves sphere-polyhedra, optionally Minkowski-summed with
 * the elements of an added object or dilated by a sphere. findAllIntersections stores the t
 * values, entry flags and object indexes in three parallel arrays that the sort methods reorder
 * together through a shared exchanger. The other queries scan all objects for the last exit or the
 * first positive entry. Each object is first tested against its bounding sphere, and the exact
 * polyhedron is built only when that sphere is hit. Instances keep mutable work objects, so the
 * voxel builders use one instance per thread.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

import net.tornetro.arrays.ArrayExchanger;
import net.tornetro.arrays.ArraySorter;
import net.tornetro.arrays.JArrays;
import net.tornetro.arrays.TooLargeArrayException;
import net.tornetro.math.geometry.StraightLine3D;

public final class SpherePolyhedraStraightIntersectionsFinder {
    private SpherePolyhedra spherePolyhedra;

    /**
     * The returned value becomes the radius of the sphere used as the added element during
     * findAllIntersections.
     */
    @FunctionalInterface
    public interface ObjectsDilator {
        // Returns the radius of the dilation sphere for the given generatrix sphere radius
        double necessaryRadiusIncrement(double generatrixSphereRadius);
    }

    @FunctionalInterface
    public interface ObjectsFilter {
        /**
         * Accepts every index.
         */
        ObjectsFilter ALWAYS = spherePolyhedronIndex -> true;

        boolean accept(int spherePolyhedronIndex);
    }

    /**
     * Number of valid entries; the arrays may be longer than this.
     */
    private int numberOfPoints = 0;
    /**
     * Read directly by the voxel builders; only indexes below numberOfPoints are meaningful.
     */
    double[] t = JArrays.EMPTY_DOUBLES;
    boolean[] entryFlags = JArrays.EMPTY_BOOLEANS; // true for entry points, false for exit points
    int[] spherePolyhedronIndexes = JArrays.EMPTY_INTS;

    /**
     * Each element of this object is Minkowski-added to every sphere-polyhedron in the queries.
     */
    private SpherePolyhedrion addedObject = SpherePolyhedrion.valueOfSingle(new SpherePolyhedron());
    /**
     * Null disables dilation in findAllIntersections.
     */
    private ObjectsDilator dilator = null;
    /**
     * Used only by findFirstPositiveIntersection: entries with t at or below this value are
     * ignored.
     */
    private double minimalAlmostZeroPositiveT = 0.0;

    /**
     * Reused by every query and overwritten on each call.
     */
    private final SpherePolyhedraIntersectionsList workPoints = new SpherePolyhedraIntersectionsList();
    private final SpherePolyhedron workSpherePolyhedron = new SpherePolyhedron();

    /**
     * Swaps all three arrays together so that the t, flag and object index of a point stay aligned
     * while sorting.
     */
    private final ArrayExchanger exchanger = (firstIndex, secondIndex) -> {
        final int i1 = (int) firstIndex;
        final int i2 = (int) secondIndex;
        double temp = t[i1];
        t[i1] = t[i2];
        t[i2] = temp;
        boolean temp1 = entryFlags[i1];
        entryFlags[i1] = entryFlags[i2];
        entryFlags[i2] = temp1;
        int temp2 = spherePolyhedronIndexes[i1];
        spherePolyhedronIndexes[i1] = spherePolyhedronIndexes[i2];
        spherePolyhedronIndexes[i2] = temp2;
    };

    public SpherePolyhedraStraightIntersectionsFinder(SpherePolyhedra spherePolyhedra) {
        this.spherePolyhedra = Objects.requireNonNull(spherePolyhedra, "Null sphere-polyhedra array");
    }

    public SpherePolyhedraStraightIntersectionsFinder setSpherePolyhedra(SpherePolyhedra spherePolyhedra) {
        this.spherePolyhedra = Objects.requireNonNull(spherePolyhedra, "Null sphere-polyhedra array");
        return this;
    }

    public SpherePolyhedraStraightIntersectionsFinder setAddedForDilation(SpherePolyhedrion addedObject) {
        this.addedObject = Objects.requireNonNull(addedObject, "Null addedObject");
        return this;
    }

    public SpherePolyhedraStraightIntersectionsFinder setDilator(ObjectsDilator dilator) {
        this.dilator = dilator;
        return this;
    }

    public SpherePolyhedraStraightIntersectionsFinder setMinimalAlmostZeroPositiveT(double minimalAlmostZeroPositiveT) {
        this.minimalAlmostZeroPositiveT = minimalAlmostZeroPositiveT;
        return this;
    }

    public void findAllIntersections(StraightLine3D straight) {
        findAllIntersections(straight, ObjectsFilter.ALWAYS);
    }

    /**
     * Resets the point count, then appends one entry/exit pair for each accepted object and each
     * element of addedObject that the line hits. With a dilator set, addedObject is reset to a
     * single zero-centred sphere element, replacing any object given by setAddedForDilation.
     */
    public void findAllIntersections(StraightLine3D straight, ObjectsFilter useThisSpherePolyherdon) {
        Objects.requireNonNull(straight, "Null straight");
        Objects.requireNonNull(useThisSpherePolyherdon, "Null useThisSpherePolyherdon");
        this.numberOfPoints = 0;
        SpherePolyhedron addedSpherePolyhedronByDilator;
        if (dilator != null) {
            addedObject.setNumberOfElements(1);
            addedObject.setZeroCenter();
            addedSpherePolyhedronByDilator = addedObject.element(0);
        } else {
            addedSpherePolyhedronByDilator = null;
        }
        // -1 marks that no sphere is built yet; the element is rebuilt only when the radius
        // changes, so radii 2, 2, 3 cause two rebuilds.
        double lastDilationSphereRadius = -1.0;
        final int n = spherePolyhedra.numberOfSpherePolyhedra;
        for (int k = 0; k < n; k++) {
            if (useThisSpherePolyherdon.accept(k)) {
                if (addedSpherePolyhedronByDilator != null) {
                    // xyzr holds four doubles per object, with the radius at offset 3.
                    final double generatrixSphereRadius = spherePolyhedra.xyzr[4 * k + 3];
                    final double dilationSphereRadius = dilator.necessaryRadiusIncrement(generatrixSphereRadius);
                    if (dilationSphereRadius != lastDilationSphereRadius) {
                        addedSpherePolyhedronByDilator.generatrixSet.setToSphere(dilationSphereRadius);
                        addedSpherePolyhedronByDilator.rebuild();
                        lastDilationSphereRadius = dilationSphereRadius;
                    }
                }
                for (int e = 0; e < addedObject.n; e++) {
                    final SpherePolyhedron addedElement = addedObject.elements[e];
                    if (findIntersectionsWithSingleSpherePolyhedron(workPoints, straight, k, addedElement)) {
                        // Grows the arrays before writing the pair; the long sum avoids int
                        // overflow.
                        ensureCapacity((long) numberOfPoints + 2);
                        SpherePolyhedraIntersection entry = workPoints.get(0);
                        SpherePolyhedraIntersection exit = workPoints.get(1);
                        t[numberOfPoints] = entry.t();
                        entryFlags[numberOfPoints] = true;
                        spherePolyhedronIndexes[numberOfPoints] = k;
                        numberOfPoints++;
                        t[numberOfPoints] = exit.t();
                        entryFlags[numberOfPoints] = false;
                        spherePolyhedronIndexes[numberOfPoints] = k;
                        assert entry.t() <= exit.t();
                        numberOfPoints++;
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the object whose exit point has the largest t, or -1 if the line misses
     * everything; on ties the later index wins because of >=.
     */
    public int findLastIntersection(SpherePolyhedraIntersection resultPosition, StraightLine3D straight) {
        Objects.requireNonNull(resultPosition, "Null resultPosition");
        Objects.requireNonNull(straight, "Null straight");
        // Starting at negative infinity lets the first exit found replace it.
        resultPosition.setNegativeInvinify();
        assert addedObject != null;
        int index = -1;
        final int n = spherePolyhedra.numberOfSpherePolyhedra;
        for (int k = 0; k < n; k++) {
            for (int e = 0; e < addedObject.n; e++) {
                final SpherePolyhedron addedElement = addedObject.elements[e];
                if (findIntersectionsWithSingleSpherePolyhedron(workPoints, straight, k, addedElement)) {
                    SpherePolyhedraIntersection exit = workPoints.get(1);
                    assert exit.exists();
                    if (exit.t() >= resultPosition.t()) {
                        resultPosition.setTo(exit);
                        index = k;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Returns the object with the smallest entry t above minimalAlmostZeroPositiveT, skipping
     * nonCheckedIndex, or -1 if none; on ties the later index wins because of <=.
     */
    public int findFirstPositiveIntersection(
            SpherePolyhedraIntersection resultPosition,
            StraightLine3D straight,
            int nonCheckedIndex) {
        Objects.requireNonNull(resultPosition, "Null resultPosition point");
        Objects.requireNonNull(straight, "Null straight");
        assert addedObject != null;
        resultPosition.setPositiveInvinify();
        int index = -1;
        final int n = spherePolyhedra.numberOfSpherePolyhedra;
        for (int k = 0; k < n; k++) {
            if (k != nonCheckedIndex) {
                for (int e = 0; e < addedObject.n; e++) {
                    final SpherePolyhedron addedElement = addedObject.elements[e];
                    if (findIntersectionsWithSingleSpherePolyhedron(workPoints, straight, k, addedElement)) {
                        SpherePolyhedraIntersection entry = workPoints.get(0);
                        assert entry.exists();
                        if (entry.t() > minimalAlmostZeroPositiveT && entry.t() <= resultPosition.t()) {
                            resultPosition.setTo(entry);
                            index = k;
                        }
                    }
                }
            }
        }
        return index;
    }

    /**
     * Finds the smallest entry t of one object over all added elements; returns false if no
     * element sum is hit.
     */
    public boolean findFirstIntersectionWithSingleSpherePolyhedron(
            SpherePolyhedraIntersection resultPosition,
            StraightLine3D straight,
            int selectedSpherePolyhedronIndex) {
        Objects.requireNonNull(resultPosition, "Null resultPosition point");
        Objects.requireNonNull(straight, "Null straight");
        if (selectedSpherePolyhedronIndex < 0) {
            throw new IllegalArgumentException("Negative sphere-polyhedron index");
        }
        assert addedObject != null;
        resultPosition.setPositiveInvinify();
        boolean found = false;
        for (int e = 0; e < addedObject.n; e++) {
            final SpherePolyhedron addedElement = addedObject.elements[e];
            if (findIntersectionsWithSingleSpherePolyhedron(workPoints, straight, selectedSpherePolyhedronIndex, addedElement)) {
                SpherePolyhedraIntersection entry = workPoints.get(0);
                assert entry.exists();
                if (entry.t() <= resultPosition.t()) {
                    resultPosition.setTo(entry);
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Writes the entry and exit into results[0] and results[1] and returns false when the line
     * misses. The bounding sphere is tested first; when the object (and the added element) are
     * spheres, that hit is exact, and otherwise the exact polyhedron or Minkowski sum is built in
     * workSpherePolyhedron.
     */
    public boolean findIntersectionsWithSingleSpherePolyhedron(
            SpherePolyhedraIntersectionsList results,
            StraightLine3D straight,
            int spherePolyhedronIndex,
            SpherePolyhedron addedSpherePolyhedron) {
        Objects.requireNonNull(results, "Null result list of points");
        Objects.requireNonNull(straight, "Null straight");
        results.clear();
        // Reserves both slots up front so that filling them does not allocate.
        results.allocateAfterEnd(2); // avoid allocation inside
        results.increaseSize(2);
        final SpherePolyhedraIntersection entry = results.get(0);
        final SpherePolyhedraIntersection exit = results.get(1);
        double rSum = spherePolyhedra.containingSphereRadius(spherePolyhedronIndex);
        // Null means the object alone, without any Minkowski sum.
        if (addedSpherePolyhedron == null) {
            if (!SpherePolyhedron.intersectionOfSphereWithStraight(
                    spherePolyhedra.xyzr[4 * spherePolyhedronIndex],
                    spherePolyhedra.xyzr[4 * spherePolyhedronIndex + 1],
                    spherePolyhedra.xyzr[4 * spherePolyhedronIndex + 2],
                    rSum,
                    1.0 / rSum,
                    straight,
                    entry,
                    exit)) {
                return false;
            }
            if (spherePolyhedra.isSphere(spherePolyhedronIndex)) {
                return true; // sphere is always convex, so this point is its unique intersection with the straight
            }
            spherePolyhedra.getSpherePolyhedron(workSpherePolyhedron, spherePolyhedronIndex);
        } else {
            // A Minkowski sum fits inside a sphere with summed radii and summed centres, so this
            // bounding test cannot miss a real hit.
            rSum += addedSpherePolyhedron.containingSphereRadius();
            if (!SpherePolyhedron.intersectionOfSphereWithStraight(
                    spherePolyhedra.xyzr[4 * spherePolyhedronIndex] + addedSpherePolyhedron.centerX(),
                    spherePolyhedra.xyzr[4 * spherePolyhedronIndex + 1] + addedSpherePolyhedron.centerY(),
                    spherePolyhedra.xyzr[4 * spherePolyhedronIndex + 2] + addedSpherePolyhedron.centerZ(),
                    rSum,
                    1.0 / rSum,
                    straight,
                    entry,
                    exit)) {
                return false;
            }
            if (spherePolyhedra.isSphere(spherePolyhedronIndex) && addedSpherePolyhedron.isSphere()) {
                return true; // sphere is always convex, so this point is its unique intersection with the straight
            }
            spherePolyhedra.getMinkowskiSum(workSpherePolyhedron, spherePolyhedronIndex, addedSpherePolyhedron);
        }
        return workSpherePolyhedron.intersectionWithStraight(results, straight);
    }

    /**
     * Orders by label, then by object index, and for the same object puts an entry before an exit;
     * the comparator answers whether the first point goes before the second.
     */
    public void sortByLabel(IntUnaryOperator labelValueSelector) {
        Objects.requireNonNull(labelValueSelector, "Null labelValueSelector");
        ArraySorter.getQuickSorter().sort(
                0,
                numberOfPoints,
                (firstIndex, secondIndex) -> {
                    final int i1 = (int) firstIndex;
                    final int i2 = (int) secondIndex;
                    final int spherePolyhedronIndex1 = spherePolyhedronIndexes[i1];
                    final int spherePolyhedronIndex2 = spherePolyhedronIndexes[i2];
                    if (spherePolyhedronIndex1 == spherePolyhedronIndex2) {
                        return entryFlags[i1] && !entryFlags[i2];
                    }
                    final int label1 = labelValueSelector.applyAsInt(spherePolyhedronIndex1);
                    final int label2 = labelValueSelector.applyAsInt(spherePolyhedronIndex2);
                    return label1 == label2 ? spherePolyhedronIndex1 < spherePolyhedronIndex2 : label1 < label2;
                },
                exchanger);
    }

    /**
     * For one object, an entry goes before an exit whatever their t; points of different objects
     * are ordered by t, with equal t left in either order.
     */
    public void sortByTAndEntryFlag() {
        ArraySorter.getQuickSorter().sort(
                0,
                numberOfPoints,
                (firstIndex, secondIndex) -> {
                    final int i1 = (int) firstIndex;
                    final int i2 = (int) secondIndex;
                    if (spherePolyhedronIndexes[i1] == spherePolyhedronIndexes[i2]) {
                        return entryFlags[i1] && !entryFlags[i2];
                    }
                    return t[i1] < t[i2];
                },
                exchanger);
    }

    /**
     * Orders only by t, so an entry and an exit at equal t may come in either order.
     */
    public void sortByT() {
        ArraySorter.getQuickSorter().sort(
                0,
                numberOfPoints,
                (firstIndex, secondIndex) -> {
                    final int i1 = (int) firstIndex;
                    final int i2 = (int) secondIndex;
                    return t[i1] < t[i2];
                },
                exchanger);
    }

    public int numberOfPoints() {
        return numberOfPoints;
    }

    public double t(int index) {
        if (index < 0 || index >= this.numberOfPoints) {
            throw new IndexOutOfBoundsException(
                    "Index of point " + index + " is out of range 0.." + (this.numberOfPoints - 1));
        }
        return t[index];
    }

    /**
     * Returns a copy trimmed to numberOfPoints, so callers cannot change the internal arrays.
     */
    public double[] t() {
        return Arrays.copyOfRange(t, 0, numberOfPoints);
    }

    public boolean[] entryFlags() {
        return Arrays.copyOfRange(entryFlags, 0, numberOfPoints);
    }

    public int[] spherePolyhedronIndexes() {
        return Arrays.copyOfRange(spherePolyhedronIndexes, 0, numberOfPoints);
    }

    /**
     * Throws when the count exceeds the int range. New length is the largest of 16, the required
     * count and the doubled length capped at Integer.MAX_VALUE; for example length 16 needing 18
     * becomes 32, and length 0 needing 2 becomes 16.
     */
    private void ensureCapacity(long newNumberOfPoints) {
        if (newNumberOfPoints > Integer.MAX_VALUE) {
            throw new TooLargeArrayException("Too large array required");
        }
        assert newNumberOfPoints == (int) newNumberOfPoints;
        if (newNumberOfPoints > t.length) {
            final int newLength = Math.max(16, Math.max((int) newNumberOfPoints,
                    (int) Math.min(Integer.MAX_VALUE, (long) (2.0 * t.length))));
            t = Arrays.copyOf(t, newLength);
            entryFlags = Arrays.copyOf(entryFlags, newLength);
            spherePolyhedronIndexes = Arrays.copyOf(spherePolyhedronIndexes, newLength);
        }
    }
}
