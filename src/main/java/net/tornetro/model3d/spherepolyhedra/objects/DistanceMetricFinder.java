/*
 * Assigns each voxel along one straight-line run of a 3D grid to the nearest sphere-polyhedron
 * under a configurable distance metric. It writes that element's voxel value into the index array
 * and, if a distances array was given, the distance into it. Callers first set the
 * sphere-polyhedra, an order of their indexes, the per-element voxel values and the line, then
 * call findNearestForVoxelSegment once per run. The candidate list kept by addIndex/removeIndex
 * limits the search; with a distances array and an empty list, every element is scanned instead.
 * Both searches report through the shared fields voxelNearestIndex and voxelMinDistance, which are
 * read right after each call.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Objects;

import net.tornetro.arrays.UpdatablePArray;
import net.tornetro.arrays.UpdatablePFixedArray;
import net.tornetro.math.geometry.StraightLine3D;

class DistanceMetricFinder {
    /**
     * The default is false, so this is enabled only when the system property is set to "true",
     * ignoring case. When enabled, every list search is cross-checked against a full scan.
     */
    private static final boolean SELF_CHECK_LIST_AND_ALL = getBooleanProperty(
        "net.tornetro.model3d.spherepolyhedra.objects.DistanceMetricFinder.SELF_CHECK", false);

    // Set of parameters:
    private final SpherePolyhedronDistanceMetric metric;
    /**
     * The candidate list for findNearestFromList. Its size and values fields are read directly
     * rather than through methods.
     */
    final SimpleIntSet indexes = new SimpleIntSet();
    /**
     * Receives voxelValues[nearest] for each voxel where some element was found.
     */
    private final UpdatablePFixedArray voxelArray;
    /**
     * May be null. Null turns off distance output and also the full scan, even when the candidate
     * list is empty.
     */
    private final UpdatablePArray voxelDistancesArray;
    /**
     * A buffer filled by getSpherePolyhedron for each non-sphere candidate and shared by both
     * searches, so one instance must not be used from several threads at once.
     */
    private final SpherePolyhedron workSpherePolyhedron = new SpherePolyhedron();

    // Parameters below can be temporarily changed/allocated during the work:
    private SpherePolyhedra spherePolyhedra = null;
    /**
     * The order in which the full scan visits elements. Its length must be at least
     * numberOfSpherePolyhedra().
     */
    private int[] randomSpherePolyhedraIndexes = null;
    /**
     * Indexed by element. A negative entry removes that element from the full scan, but not from
     * the list scan.
     */
    private int[] voxelValues = null;
    /**
     * Voxel j of a run is sampled at parameter startT + j * stepT on this line.
     */
    private StraightLine3D straight = null;
    /**
     * The value -1 means that no element was chosen for the current voxel.
     */
    private int voxelNearestIndex;
    private double voxelMinDistance;
    // This is the minimal distance from the current voxel to the checked spherePolyhedra;
    // when several spherePolyhedra have the same minimal distance, the one with the greatest index is chosen.
    // This convention guarantees the determined separation of all voxels onto spherePolyhedra domains.

    private DistanceMetricFinder(
        SpherePolyhedronDistanceMetric metric,
        UpdatablePFixedArray voxelArray,
        UpdatablePArray voxelDistancesArray)
    {
        // The metric and index array are required; the distances array is checked separately,
        // because null is a valid value for it.
        this.metric = Objects.requireNonNull(metric);
        this.voxelArray = Objects.requireNonNull(voxelArray);
        this.voxelDistancesArray = voxelDistancesArray;
    }

    public static DistanceMetricFinder newInstance(
        SpherePolyhedronDistanceMetric metric,
        UpdatablePFixedArray resultIndexesArray,
        UpdatablePArray resultDistancesArray)
    {
        return new DistanceMetricFinder(metric, resultIndexesArray, resultDistancesArray);
    }

    public void setSpherePolyhedra(SpherePolyhedra spherePolyhedra) {
        this.spherePolyhedra = Objects.requireNonNull(spherePolyhedra);
    }

    public void setRandomSpherePolyhedraIndexes(int[] randomSpherePolyhedraIndexes) {
        this.randomSpherePolyhedraIndexes = Objects.requireNonNull(randomSpherePolyhedraIndexes);
    }

    public void setVoxelValues(int[] voxelValues) {
        this.voxelValues = Objects.requireNonNull(voxelValues);
    }

    public void setStraight(StraightLine3D straight) {
        this.straight = Objects.requireNonNull(straight);
    }

    public void clear() {
        indexes.clear();
    }

    public void addIndex(int value) {
        indexes.add(value);
    }

    public void removeIndex(int value) {
        indexes.remove(value);
    }

    /**
     * Fills numberOfVoxels consecutive output elements starting at p. For example, with startT =
     * 10, stepT = 0.5 and j = 2, the point at t = 11 is written to position p + 2.
     */
    public void findNearestForVoxelSegment(
        long p,
        int numberOfVoxels,
        double startT,
        double stepT)
    {
        assert numberOfVoxels >= 0;
        final boolean useDistance = voxelDistancesArray != null;
        // Without a distances array, an empty list still goes through findNearestFromList, which
        // returns -1, so the whole run leaves voxelArray untouched.
        final boolean checkAll = useDistance && indexes.size == 0;
        for (int j = 0; j < numberOfVoxels; j++, p++) {
            // t is recomputed from j instead of being accumulated, so rounding errors do not build
            // up along long runs.
            double t = startT + j * stepT;
            final double x = straight.x(t), y = straight.y(t), z = straight.z(t);
            if (checkAll) {
                findNearestIndexFromAll(x, y, z);
            } else {
                findNearestFromList(x, y, z);
                if (SELF_CHECK_LIST_AND_ALL) {
                    final int listNearestIndex = voxelNearestIndex;
                    final double listMinDistance = voxelMinDistance;
                    findNearestIndexFromAll(x, y, z);
                    // The tolerance is an absolute 0.001, in whatever units the metric returns.
                    if (Math.abs(voxelMinDistance - listMinDistance) > 0.001) {
                        // Both searches are run again before throwing, leaving the shared fields
                        // at the full-scan result that the message reports.
                        findNearestFromList(x, y, z);
                        findNearestIndexFromAll(x, y, z);
                        throw new AssertionError("Probably the list does not contain all necessary objects: " +
                            "in the list min distance = " + listMinDistance + " for index " + listNearestIndex + ", " +
                        "but among all objects min distance = " + voxelMinDistance +
                            " for index " + voxelNearestIndex +
                        "\n  straight: " + straight + "\n  list: " + indexes +
                        "\n  startT = " + startT + ", t = " + t + ", (x,y,z) = (" + x + "," + y + "," + z + ")"  +
                            ", point #" + j + "/" + numberOfVoxels);
                    }
                }
            }
            // When no element was found, voxelArray keeps its previous value at p; only the
            // distance is overwritten, with NaN.
            if (voxelNearestIndex >= 0) {
                voxelArray.setInt(p, voxelValues[voxelNearestIndex]);
                if (useDistance) {
                    voxelDistancesArray.setDouble(p, voxelMinDistance);
                }
            } else {
                if (useDistance) {
                    voxelDistancesArray.setDouble(p, Double.NaN);
                }
            }
        }
    }

    /**
     * Keeps the best candidate seen so far and skips the exact, costlier distance when a cheaper
     * bound proves that a candidate cannot beat it. If the metric never makes the
     * containing-sphere distance exceed the true distance, that distance is a lower bound and
     * prunes directly. Otherwise distanceLowerEstimate is used, except for the first candidate,
     * while minDistance is still infinite.
     */
    private void findNearestFromList(double x, double y, double z) {
        final boolean canBeGreater = metric.distanceToContainingSphereCanBeGreater();
        int nearestIndex = -1;
        double minDistance = Double.POSITIVE_INFINITY;
        for (int k = 0, n = indexes.size; k < n; k++) {
            final int index = indexes.values[k];

            final double r = spherePolyhedra.containingSphereRadius(index);
            // xyzr holds four doubles per element, of which the first three are the center. For
            // example, index 3 reads positions 12, 13 and 14.
            int base = 4 * index;
            final double centerX = spherePolyhedra.xyzr[base++];
            final double centerY = spherePolyhedra.xyzr[base++];
            final double centerZ = spherePolyhedra.xyzr[base];
            final double containingDistance = metric.distanceToSphere(centerX, centerY, centerZ, r, x, y, z);
            if (containingDistance > minDistance && !canBeGreater) {
                continue;
            }
            final double distance;
            // For a plain sphere, the containing sphere is the shape itself, so its distance is
            // already exact.
            if (spherePolyhedra.isSphere(index)) {
                distance = containingDistance;
            } else {
                if (canBeGreater && k > 0) {
                    final double lowerEstimate = metric.distanceLowerEstimate(
                        centerX, centerY, centerZ, r, x, y, z);
                    if (lowerEstimate > minDistance) {
                        continue;
                    }
                }
                spherePolyhedra.getSpherePolyhedron(workSpherePolyhedron, index);
                distance = metric.distance(workSpherePolyhedron, x, y, z);
            }
            // Equal distances go to the greater index. For example, if elements 5 and 9 both lie
            // at distance 2.0, element 9 wins whichever is visited first, which keeps the voxel
            // domains well defined.
            if (distance < minDistance || distance == minDistance && index > nearestIndex) {
                nearestIndex = index;
                minDistance = distance;
            }
        }
        voxelNearestIndex = nearestIndex;
        voxelMinDistance = minDistance;
    }

    /**
     * Works like findNearestFromList, but visits every element in the order of
     * randomSpherePolyhedraIndexes, skips elements with negative voxel values, and allows the
     * lower-estimate pruning only once some candidate has been accepted.
     */
    private void findNearestIndexFromAll(double x, double y, double z) {
        final boolean canBeGreater = metric.distanceToContainingSphereCanBeGreater();
        int nearestIndex = -1;
        double minDistance = Double.POSITIVE_INFINITY;
        for (int k = 0, n = spherePolyhedra.numberOfSpherePolyhedra(); k < n; k++) {
            final int index = randomSpherePolyhedraIndexes[k];
            if (voxelValues[index] < 0) {
                continue;
            }
            final double r = spherePolyhedra.containingSphereRadius(index);
            int base = 4 * index;
            final double centerX = spherePolyhedra.xyzr[base++];
            final double centerY = spherePolyhedra.xyzr[base++];
            final double centerZ = spherePolyhedra.xyzr[base];
            final double containingDistance = metric.distanceToSphere(centerX, centerY, centerZ, r, x, y, z);
            if (containingDistance > minDistance && !canBeGreater) {
                // if the metric is strict, we are sure that distance to the sphere spherePolyhedra.containingSphere(...)
                // is LESS OR EQUALS than distance to the total spherePolyhedra.getSpherePolyhedron(...),
                // so we can skip such spheres
                continue;
            }
            final double distance;
            if (spherePolyhedra.isSphere(index)) {
                distance = containingDistance;
            } else {
                if (canBeGreater && nearestIndex != -1) {
                    final double lowerEstimate = metric.distanceLowerEstimate(
                        centerX, centerY, centerZ, r, x, y, z);
                    if (lowerEstimate > minDistance) {
                        continue;
                    }
                }
                spherePolyhedra.getSpherePolyhedron(workSpherePolyhedron, index);
                distance = metric.distance(workSpherePolyhedron, x, y, z);
            }
            if (distance < minDistance || distance == minDistance && index > nearestIndex) {
                nearestIndex = index;
                minDistance = distance;
            }
        }
        voxelNearestIndex = nearestIndex;
        voxelMinDistance = minDistance;
    }

    /**
     * With a default of true, any value other than "false" yields true. With a default of false,
     * only "true" yields true. Any exception while reading the property, such as a
     * SecurityException, falls back to the default.
     */
    private static boolean getBooleanProperty(String propertyName, boolean defaultValue) {
        try {
            // We use our own version instead of Boolean.getBoolean to implement also default value
            if (defaultValue) {
                return !"false".equalsIgnoreCase(System.getProperty(propertyName));
            } else {
                return Boolean.getBoolean(propertyName);
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }
}
