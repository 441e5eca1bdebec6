/*
 * Fills a voxel row by row when sphere-polyhedra may overlap, optionally also writing distances.
 * For each row along X, a per-thread intersections finder collects every accepted object's entry
 * and exit points on the row's straight line and sorts them by t. The sweep then walks these
 * points in order and keeps the set of objects covering the current interval in a per-thread
 * DistanceMetricFinder. Before each point changes that set, the voxels since the previous point
 * are filled. preprocess must run before any processStraight call, because it builds the shuffled
 * object order and hands it to every finder.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Objects;
import java.util.Random;

import net.tornetro.arrays.JArrays;
import net.tornetro.math.geometry.StraightLine3D;

public final class SpherePolyhedraOverlappingVoxelBuilder extends SpherePolyhedraVoxelBuilder {
    /**
     * Used both to compute the dilation radius increment in processStraight and by each
     * DistanceMetricFinder created in the constructor.
     */
    private final SpherePolyhedronDistanceMetric metric;
    /**
     * One finder per thread, indexed by threadIndex, so concurrent rows never share sweep state;
     * each finder is bound to the superclass voxel and distance arrays at construction.
     */
    private final DistanceMetricFinder[] threadDistanceMetricFinders;

    /**
     * Infinity means no limit; both infinity and 0 turn dilation off in processStraight.
     */
    private double maxDistanceToObjects = Double.POSITIVE_INFINITY;

    /**
     * Null until preprocess; the same permutation array is then given to every thread's finder.
     */
    private int[] randomSpherePolyhedraIndexes = null;

    SpherePolyhedraOverlappingVoxelBuilder(
            SpherePolyhedra spherePolyhedra,
            Class<?> elementType,
            int dimX, int dimY, int dimZ,
            BuildingDistancesMode distanceMode,
            SpherePolyhedronDistanceMetric metric)
    {
        super(spherePolyhedra, elementType, dimX, dimY, dimZ, distanceMode);
        this.metric = Objects.requireNonNull(metric, "Mull distance metric");
        this.threadDistanceMetricFinders = new DistanceMetricFinder[numberOfThreads];
        for (int t = 0; t < numberOfThreads; t++) {
            threadDistanceMetricFinders[t] = DistanceMetricFinder.newInstance(
                    metric,
                    voxelArray,
                    voxelDistancesArray);
        }
    }

    public double getMaxDistanceToObjects() {
        return maxDistanceToObjects;
    }

    /**
     * Zero is accepted; negative values are rejected; returns this for call chaining.
     */
    public SpherePolyhedraOverlappingVoxelBuilder setMaxDistanceToObjects(double maxDistanceToObjects) {
        if (maxDistanceToObjects < 0.0) {
            throw new IllegalArgumentException("Negative maxDistanceToObjects = " + maxDistanceToObjects);
        }
        this.maxDistanceToObjects = maxDistanceToObjects;
        return this;
    }

    // Arranging sphere-polyhedra in a pseudo-random order with a fixed seed
    @Override
    void preprocess() {
        this.randomSpherePolyhedraIndexes = new int[spherePolyhedra.numberOfSpherePolyhedra()];
        // = {0, 1, 2,... spherePolyhedra.numberOfSpherePolyhedra-1}
        JArrays.fillIntProgression(randomSpherePolyhedraIndexes, 0, 1);
        // A fixed seed makes the object order, and so the result, identical on every build.
        final Random random = new Random(157);
        shuffle(randomSpherePolyhedraIndexes, random);

        // Every finder receives the same objects, order and voxel values; this must finish before
        // rows are processed.
        for (int t = 0; t < numberOfThreads; t++) {
            final DistanceMetricFinder metricFinder = threadDistanceMetricFinders[t];
            metricFinder.setSpherePolyhedra(spherePolyhedra);
            metricFinder.setRandomSpherePolyhedraIndexes(randomSpherePolyhedraIndexes);
            metricFinder.setVoxelValues(spherePolyhedraVoxelValues);
        }
    }

    @Override
    void processStraight(int straightIndex, int threadIndex) {
        // Stays NaN until the first point is reached, so the assertion message shows whether the
        // sweep had started.
        double x = Double.NaN;
        double lastX = 0.0;
        try {
            final SpherePolyhedraStraightIntersectionsFinder intersectionsFinder = threadIntersectionsFinders[
                    threadIndex];
            final DistanceMetricFinder metricFinder = threadDistanceMetricFinders[threadIndex];
            // Rows are stored consecutively, dimX voxels each, so row straightIndex starts at
            // straightIndex * dimX.
            final long startPosition = (long) straightIndex * (long) dimX;
            assert startPosition <= Integer.MAX_VALUE;
            // straightIndex = z * dimY + y; for example dimY = 10 and straightIndex = 23 give z =
            // 2, y = 3.
            final int voxelZ = straightIndex / dimY;
            final int voxelY = straightIndex % dimY;
            final StraightLine3D straight = getSraightAlongVoxelX(0, voxelY, voxelZ);
            // Dilation is used only for analysis outside objects with a finite, non-zero limit, so
            // that enlarged intervals also reach voxels within that distance.
            final boolean dilateObjects = distancesMode.analyzeOutsideObjects()
                    && maxDistanceToObjects != 0.0
                    && maxDistanceToObjects != Double.POSITIVE_INFINITY;
            final SpherePolyhedraStraightIntersectionsFinder.ObjectsDilator dilatingGeneratrixRadius = dilateObjects ?
                    generatrixSphereRadius -> metric.radiusIncrementToReduceDistance(
                            generatrixSphereRadius, maxDistanceToObjects) :
                    null;
            // Passing null clears any dilator left on this reused finder from an earlier row.
            intersectionsFinder.setDilator(dilatingGeneratrixRadius);
            // Objects with a negative voxel value are skipped entirely.
            intersectionsFinder.findAllIntersections(
                    straight,
                    spherePolyhedronIndex -> spherePolyhedraVoxelValues[spherePolyhedronIndex] >= 0);
            // After sorting, points run in t order and each object's entry precedes its exit, so
            // the active set never removes an object before adding it.
            intersectionsFinder.sortByTAndEntryFlag();
            // A voxel x equals t * scaleX, so one voxel step corresponds to 1 / scaleX in t.
            final double stepT = 1.0 / scaleX; // conversion coefficient for straight
            double lastT = 0.0;
            metricFinder.setStraight(straight);
            // The active set is reset because the finder is reused across rows.
            metricFinder.clear();
            int n = intersectionsFinder.numberOfPoints();
            for (int k = 0; k < n; k++) {
                final boolean openingBracket = intersectionsFinder.entryFlags[k];
                final double t = intersectionsFinder.t[k];
                final int spherePolyhedronIndex = intersectionsFinder.spherePolyhedronIndexes[k];
                x = t * scaleX;
                // Fills the interval from the previous point to this one using the active set as
                // it was before this point changes it.
                fillOverlapped(startPosition, lastX, x, lastT, stepT, metricFinder);
                if (openingBracket) {
                    metricFinder.addIndex(spherePolyhedronIndex);
                } else {
                    metricFinder.removeIndex(spherePolyhedronIndex);
                }
                assert metricFinder.indexes.size >= 0 : "Entry and exit points are not balanced";
                assert k == 0 || t >= lastT : "Entry and exit points are not correctly sorted";
                lastT = t;
                lastX = x;
                // Points past the row end cannot affect any voxel; the 0.001 margin absorbs
                // rounding of x.
                if (x >= dimX + 0.001) { // additional area for rounding errors
                    break;
                }
            }
            // Voxels after the last exit point lie outside all objects and are filled only when
            // outside analysis is on.
            if (distancesMode.analyzeOutsideObjects()) {
                fillOverlapped(startPosition, lastX, dimX - 1.0, lastT, stepT, metricFinder);
            }
        } catch (AssertionError e) {
            // Rethrows with the row coordinates, thread and sweep positions to locate the failing
            // row.
            throw new AssertionError("Assertion error while processing straight #" + straightIndex +
                    " (y=" + straightIndex % dimY + ", z=" + straightIndex / dimY + ")" +
                    " in thread #" + threadIndex + ", x = " + x + ", lastX = " + lastX, e);
        }
    }

    /**
     * Fills voxel indices ceil(x1)..floor(x2) inclusive; for example x1 = 2.3 and x2 = 5.0 cover
     * voxels 3, 4 and 5.
     */
    private void fillOverlapped(
            long startPosition,
            double x1,
            double x2, // including
            double t1,
            double stepT,
            DistanceMetricFinder metricFinder)
    {
        int i1 = (int) Math.ceil(x1);
        int i2 = (int) Math.floor(x2);
        if (i2 < 0 || i1 >= dimX) {
            return; // outside the voxel array
        }
        // Outside all objects with no need to analyze outside, the voxels are left untouched.
        if (metricFinder.indexes.size == 0 && !this.needToAnalyzeOutside()) {
            return;
        }
        // With one covering object and no distance array, the voxels simply take that object's
        // value; i1 and i2 are passed here before clamping.
        if (metricFinder.indexes.size == 1 && voxelDistancesArray == null) {
            // fast special case: finding plain labels when voxel distances are not required
            final int spherePolyhedronIndex = metricFinder.indexes.values[0];
            final int voxelValue = spherePolyhedraVoxelValues[spherePolyhedronIndex];
            fill(startPosition, i1, i2, voxelValue);
            return;
        }
        // Clamps the range to 0..dimX-1 before the metric finder touches the arrays.
        if (i1 < 0) {
            i1 = 0;
        }
        if (i2 > dimX - 1) {
            i2 = dimX - 1;
        }
        if (i1 <= i2) {
            // simple checking for rounding errors
            metricFinder.findNearestForVoxelSegment(startPosition + i1, i2 - i1 + 1, t1 + (i1 - x1) * stepT, stepT);
        }
    }

    /**
     * True for ALL_MATRIX, or for ALL_MATRIX_UNTIL_MAX_DISTANCE with an unlimited distance; &&
     * binds tighter than ||.
     */
    private boolean needToAnalyzeOutside() {
        return this.distancesMode == BuildingDistancesMode.ALL_MATRIX
                || this.distancesMode == BuildingDistancesMode.ALL_MATRIX_UNTIL_MAX_DISTANCE
                && this.maxDistanceToObjects == Double.POSITIVE_INFINITY;
    }

    /**
     * Fisher–Yates shuffle: each position i-1 from the end is swapped with a random index in
     * 0..i-1.
     */
    private static void shuffle(int[] array, Random random) {
        for (int i = array.length; i > 1; i--) {
            swap(array, i - 1, random.nextInt(i));
        }
    }

    private static void swap(int[] array, int i, int j) {
        final int temp = array[i];
        array[i] = array[j];
        array[j] = temp;
    }
}
