/*
 * Stores many sphere-polyhedra in flat parallel arrays and groups consecutive runs of them into
 * objects (unions). Each element has four doubles in xyzr (center x, y, z and generatrix sphere
 * radius), a kind ID, a segment count, and a variable-length block of ints in generatrixSets
 * located by generatrixSetsOffsets; that block carries a flag telling whether the element
 * continues the previous object. Elements are appended by add or addObjects, dropped by
 * removeObjects with in-place compaction, and converted to and from SerializedSpherePolyhedra.
 * Derived values are cached lazily: per-element bounds, containing sphere radius and volume sit in
 * NaN-initialised arrays, and three global totals use NaN or null to mark them as stale. Getters
 * rebuild a SpherePolyhedron or GeneratrixSet from the packed data on demand and refresh the
 * caches as a side effect.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import net.tornetro.arrays.JArrays;
import net.tornetro.arrays.TooLargeArrayException;
import net.tornetro.math.RectangularArea;
import net.tornetro.math.geometry.Orthonormal3DBasis;

/**
 * An array of {@link SpherePolyhedron} objects, grouped into objects ({@link SpherePolyhedrion} unions),
 * packed inside into a compact form.
 *
 * @see SpherePolyhedron
 * @see SpherePolyhedrion
 */
public final class SpherePolyhedra implements Cloneable {
    /**
     * Written at index 0 of the int array produced by serialize, ahead of the generatrix data.
     */
    public static final int SERIALIZED_MAGIC_WORD = 1397961008;
    /**
     * Number of header ints before the first generatrix block in the serialized int array;
     * serialize reserves them and deserialize skips them with copyOfRange.
     */
    public static final int SERIALIZED_STARTING_DATA_OFFSET = 3;
    /**
     * Capacity ceiling for the per-element arrays; xyzr holds four doubles per element, and 4 ×
     * 536870655 = 2147482620 still fits in an int array length.
     */
    public static final int MAX_NUMBER_OF_SPHERE_POLYHEDRA = 536870655;

    /**
     * Capacity ceiling for spherePolyhedrionFirstIndexes, passed to increaseCapacity when that
     * table grows.
     */
    private static final int MAX_NUMBER_OF_OBJECTS = 536870655;

    /**
     * Logical sizes: the arrays below are usually longer, because their length is capacity, and
     * only indexes below these counts hold live data.
     */
    int numberOfObjects = 0;
    int numberOfSpherePolyhedra = 0;
    /**
     * Number of ints of generatrixSets in use; it is the end offset of the last element's block,
     * returned by generatrixSetsOffset(numberOfSpherePolyhedra).
     */
    private int generatrixSetsLength = 0;
    /**
     * Four doubles per element: element k occupies indexes 4k..4k+3 as center x, y, z and
     * generatrix sphere radius, so element 2 uses indexes 8, 9, 10 and 11.
     */
    double[] xyzr = JArrays.EMPTY_DOUBLES;
    /**
     * Element k's block in generatrixSets starts here and ends where element k + 1 begins, or at
     * generatrixSetsLength for the last element; blocks are contiguous and in element order, which
     * addObjects and removeObjects rely on when copying ranges.
     */
    private int[] generatrixSetsOffsets = JArrays.EMPTY_INTS;
    /**
     * A zero count marks a plain sphere, which isSphere and containingSphereRadius test.
     */
    private int[] numberOfGeneratrixSegments = JArrays.EMPTY_INTS;
    private int[] generatrixSets = JArrays.EMPTY_INTS;
    /**
     * One kind ID per element; an object's kind ID is the one of its first element.
     */
    private long[] kindIds = JArrays.EMPTY_LONGS;
    /**
     * Per-element entry naming a containing object, read by containingObjectIndex and
     * isFirstIndexInObject and shifted whenever objects are copied or compacted.
     */
    private int[] containingSpherePolyhedrionIndexes = JArrays.EMPTY_INTS;
    /**
     * Objects are contiguous runs of elements, so this ascending array alone delimits them: with
     * first indexes [0, 2] and 5 elements, object 0 holds elements 0–1 and object 1 holds elements
     * 2–4.
     */
    private int[] spherePolyhedrionFirstIndexes = JArrays.EMPTY_INTS;
    // [Object#index] contains index of FIRST sphere polyhedron in the object

    private double[] minX;
    /**
     * In these per-element caches, from minX above down to volume, NaN means the value for that
     * element is not computed yet; the six bounds are written together by renewSimple and all
     * eight arrays by renew, so minX and volume serve as the markers the lazy getters check.
     */
    private double[] maxX;
    private double[] minY;
    private double[] maxY;
    private double[] minZ;
    private double[] maxZ;
    private double[] containingSphereRadius;
    private double[] volume;
    // The arrays above must ALWAYS have the length [xyzr.length] / 4.

    private double maxContainingSphereRadius;
    /**
     * Together with maxContainingSphereRadius above, these are global totals over all elements;
     * NaN, or null for the box, means stale, and the getters of the same name recompute them on
     * demand.
     */
    private double summaryVolume;
    private RectangularArea containingAllParallelepiped = null;

    /**
     * Scratch object passed to GeneratrixSet.containingSphereRadiusForSerialized, reused by every
     * containingSphereRadius call on this instance instead of allocating one per call.
     */
    private final SpherePolyhedron workMemoryForContainingSphereRadius
            = new SpherePolyhedron();

    /**
     * Leaves the global totals NaN and every cache array empty, matching an element capacity of
     * zero.
     */
    private SpherePolyhedra() {
        reinitializeGlobalCaches();
    }

    public static SpherePolyhedra newEmpty() {
        return new SpherePolyhedra();
    }

    /**
     * Rebuilds the packed arrays from a serialized form in two passes over the generatrix data:
     * the first finds each element's offset and segment count and counts objects, the second fills
     * radii and the object tables. The input arrays are copied into new arrays, so the result does
     * not share them with the serialized form.
     */
    public static SpherePolyhedra deserialize(SerializedSpherePolyhedra serialized) {
        Objects.requireNonNull(serialized, "Null serialized form");
        serialized.checkIntegrity();
        SpherePolyhedra r = new SpherePolyhedra();
        final int n = serialized.numberOfSpherePolyhedra();
        r.numberOfSpherePolyhedra = n;
        // xyzr takes precedence when both forms are present; with only xyz, the radius slot is set
        // to NaN and is filled from the generatrix data in the second loop.
        if (serialized.xyzr != null) {
            r.xyzr = serialized.xyzr.clone();
        } else if (serialized.xyz != null) {
            r.xyzr = new double[4 * n];
            for (int k = 0, dispXyzr = 0, dispXyz = 0; k < n; k++, dispXyzr += 4, dispXyz += 3) {
                r.xyzr[dispXyzr] = serialized.xyz[dispXyz];
                r.xyzr[dispXyzr + 1] = serialized.xyz[dispXyz + 1];
                r.xyzr[dispXyzr + 2] = serialized.xyz[dispXyz + 2];
                r.xyzr[dispXyzr + 3] = Double.NaN;
            }
        }
        r.generatrixSetsOffsets = new int[n];
        r.numberOfGeneratrixSegments = new int[n];
        // Drops the header ints so that offsets inside generatrixSets start at 0 for the first
        // element.
        if (serialized.serializedGeneratrixSets != null && serialized.serializedGeneratrixSets.length > 0) {
            r.generatrixSets = Arrays.copyOfRange(
                    serialized.serializedGeneratrixSets,
                    SERIALIZED_STARTING_DATA_OFFSET,
                    serialized.serializedGeneratrixSets.length);
        }
        int offset = 0;
        int numberOfObjects = 0;
        // Each call to checkSerializedData returns the offset just past element k's block, which
        // becomes the start of element k + 1; an element whose continuation flag is clear opens a
        // new object.
        for (int k = 0; k < n; k++) {
            assert offset <= r.generatrixSets.length : "GeneratrixSet.checkSerializedData did not check " +
                    "returned offset correctly";
            if (offset != r.generatrixSets.length) {
                r.generatrixSetsOffsets[k] = offset;
                final int newOffset = GeneratrixSet.checkSerializedData(r.generatrixSets, offset, false);
                r.numberOfGeneratrixSegments[k] = GeneratrixSet.deserializeNumberOfSegmens(r.generatrixSets, offset);
                if (!GeneratrixSet.deserializeContinuationFlag(r.generatrixSets, offset)) {
                    numberOfObjects++;
                }
                offset = newOffset;
            } else {
                // The serialized data ended before all n elements were read. Every remaining
                // element gets zero segments, its own object and its own three ints, so that
                // element k still occupies [offset(k), offset(k + 1)) when ranges are copied or
                // removed: Arrays.copyOf below appends them as zeros, and the second loop reads
                // the radius and continuation flag of these elements from there.
                for (int j = k; j < n; j++, offset += SERIALIZED_STARTING_DATA_OFFSET) {
                    r.generatrixSetsOffsets[j] = offset;
                }
                Arrays.fill(r.numberOfGeneratrixSegments, k, n, 0);
                numberOfObjects += n - k;
                break;
            }
        }
        // Cuts off any ints past the last element's block, or extends the array with zeros when
        // the remaining elements were given header-sized blocks above.
        if (offset != r.generatrixSets.length) {
            r.generatrixSets = Arrays.copyOf(r.generatrixSets, offset);
        }
        r.generatrixSetsLength = offset;
        r.spherePolyhedrionFirstIndexes =
                new int[numberOfObjects];
        r.containingSpherePolyhedrionIndexes =
                new int[n];
        int objectsCount = 0;
        // Second pass: radii and object tables need the final offsets, which are complete only
        // after the first pass.
        for (int k = 0; k < n; k++) {
            // NaN here comes only from the xyz branch above, so the radius is read from the
            // element's generatrix block; a radius given in xyzr is validated by checkRadius
            // instead.
            if (Double.isNaN(r.xyzr[4 * k + 3])) {
                r.xyzr[4 * k + 3] = GeneratrixSet.deserializeRadius(
                        r.generatrixSets, r.generatrixSetsOffsets[k]);
            } else {
                GeneratrixSphere.checkRadius(r.xyzr[4 * k + 3]);
            }
            r.containingSpherePolyhedrionIndexes[k] = objectsCount;
            if (!GeneratrixSet.deserializeContinuationFlag(r.generatrixSets, r.generatrixSetsOffsets[k])) {
                r.spherePolyhedrionFirstIndexes[objectsCount] = k;
                objectsCount++;
            }
        }
        // Both passes count the elements whose continuation flag is clear, so the totals must
        // match.
        assert objectsCount == numberOfObjects;
        r.numberOfObjects = numberOfObjects;
        r.kindIds = new long[n];
        // Kind IDs that are missing or too short leave the remaining entries zero; extra entries
        // are ignored.
        if (serialized.kindIds != null) {
            System.arraycopy(serialized.kindIds, 0, r.kindIds, 0, Math.min(serialized.kindIds.length, n));
        }
        // Sizes every cache to the capacity of xyzr and fills it with NaN, so all derived values
        // are computed lazily on first access.
        r.expandGlobalCaches();
        return r;
    }

    public SerializedSpherePolyhedra serialize() {
        return serialize(null);
    }

    /**
     * Writes trimmed copies of the live parts of xyzr and kindIds, plus the generatrix data behind
     * a header; a given target object is filled through its setters and returned, otherwise a new
     * one is created.
     */
    public SerializedSpherePolyhedra serialize(SerializedSpherePolyhedra serialized) {
        if (serialized == null) {
            serialized = new SerializedSpherePolyhedra();
        }
        // The first SERIALIZED_STARTING_DATA_OFFSET ints form the header, with the magic word at
        // index 0; deserialize skips the same number of ints.
        int[] serializedGeneratrixSets = new int[generatrixSetsLength + SERIALIZED_STARTING_DATA_OFFSET];
        serializedGeneratrixSets[0] = SERIALIZED_MAGIC_WORD;
        System.arraycopy(generatrixSets, 0, serializedGeneratrixSets, SERIALIZED_STARTING_DATA_OFFSET, generatrixSetsLength);
        return serialized.setXyzr(Arrays.copyOf(xyzr, 4 * numberOfSpherePolyhedra))
                .setSerializedGeneratrixSets(serializedGeneratrixSets)
                .setKindIds(Arrays.copyOf(kindIds, numberOfSpherePolyhedra));
    }

    /**
     * Resets only the counts and the global values; arrays keep their capacity and old contents
     * for reuse. The totals become 0.0 rather than NaN and the box becomes null, so add() can
     * maintain them incrementally from an empty start.
     */
    public void clear() {
        this.numberOfObjects = 0;
        this.numberOfSpherePolyhedra = 0;
        this.generatrixSetsLength = 0;
        this.maxContainingSphereRadius = 0.0;
        this.summaryVolume = 0.0;
        this.containingAllParallelepiped = null;
    }

    public boolean isEmpty() {
        return numberOfSpherePolyhedra == 0;
    }

    public int numberOfObjects() {
        return numberOfObjects;
    }

    public int numberOfSpherePolyhedra() {
        // Each object holds at least one element, so objects can never outnumber elements.
        assert numberOfObjects <= numberOfSpherePolyhedra;
        return numberOfSpherePolyhedra;
    }

    public double getCenterX(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        return xyzr[4 * spherePolyhedronIndex];
    }

    public double getCenterY(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        return xyzr[4 * spherePolyhedronIndex + 1];
    }

    public double getCenterZ(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        return xyzr[4 * spherePolyhedronIndex + 2];
    }

    public double getGeneratrixSphereRadius(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        return xyzr[4 * spherePolyhedronIndex + 3];
    }

    public GeneratrixSet getGeneratrixSet(int spherePolyhedronIndex) {
        return getGeneratrixSet(spherePolyhedronIndex, false);
        // Note: we need always create a new copy (not "this" object or something like this)
    }

    public GeneratrixSet getGeneratrixSet(
            int spherePolyhedronIndex,
            boolean skipGeneratrixSphere) {
        // Deserializes into a new GeneratrixSet, so callers never receive internal state; as a
        // side effect the element's cached bounds are refreshed.
        return getGeneratrixSet(null, spherePolyhedronIndex, skipGeneratrixSphere).immutable();
    }

    public long getKindId(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        return kindIds[spherePolyhedronIndex];
    }

    /**
     * Returns the kind-ID of sphere-polyhedrion #{@code objectIndex}.
     * This is the ID of its first element.
     *
     * @param objectIndex index of sphere-polyhedrion.
     * @return            ID of kind of this sphere-polyhedrion.
     */
    public long getObjectKindId(int objectIndex) {
        checkSpherePolyhedrionIndex(objectIndex);
        return kindIds[spherePolyhedrionFirstIndexes[objectIndex]];
    }

    public SpherePolyhedron getSpherePolyhedron(int spherePolyhedronIndex) {
        return getSpherePolyhedron(null, spherePolyhedronIndex);
        // Note: we need always create a new copy (not "this" object or something like this)
    }

    /**
     * These getters return trimmed copies of the live prefix, so changing the returned arrays does
     * not touch this instance.
     */
    public long[] getAllKindIds() {
        return Arrays.copyOfRange(this.kindIds, 0, numberOfSpherePolyhedra);
    }

    public int[] getAllNumbersOfGeneratrixSegments() {
        return Arrays.copyOfRange(this.numberOfGeneratrixSegments, 0, numberOfSpherePolyhedra);
    }

    public int[] getAllContainingObjectIndexes() {
        return Arrays.copyOfRange(this.containingSpherePolyhedrionIndexes, 0, numberOfSpherePolyhedra);
    }

    public int[] getAllFirstSpherePolyhedronIndexesInObjects() {
        return Arrays.copyOfRange(this.spherePolyhedrionFirstIndexes, 0, numberOfObjects);
    }

    public int numberOfGeneratrixSegments(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        return numberOfGeneratrixSegments[spherePolyhedronIndex];
    }

    /**
     * Index numberOfSpherePolyhedra is accepted as an end sentinel and maps to numberOfObjects,
     * mirroring firstSpherePolyhedronIndexInObject.
     */
    public int containingObjectIndex(int spherePolyhedronIndex) {
        if (spherePolyhedronIndex == numberOfSpherePolyhedra) {
            return numberOfObjects;
        }
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        return containingSpherePolyhedrionIndexes[spherePolyhedronIndex];
    }

    /**
     * Index numberOfObjects is accepted as an end sentinel and maps to numberOfSpherePolyhedra, so
     * the elements of object i always span [first(i), first(i + 1)).
     */
    public int firstSpherePolyhedronIndexInObject(int objectIndex) {
        if (objectIndex == numberOfObjects) {
            return numberOfSpherePolyhedra;
        }
        checkSpherePolyhedrionIndex(objectIndex);
        return spherePolyhedrionFirstIndexes[objectIndex];
    }

    public int numberOfElementsInObject(int objectIndex) {
        checkSpherePolyhedrionIndex(objectIndex);
        // With first indexes [0, 2] and 5 elements, object 1 gets 5 − 2 = 3 elements.
        int lastIndex = firstSpherePolyhedronIndexInObject(objectIndex + 1);
        return lastIndex - spherePolyhedrionFirstIndexes[objectIndex];
        // if objectIndex == numberOfObjects - 1, firstSpherePolyhedronIndexInObject(objectIndex + 1) returns numberOfSpherePolyhedra
    }

    /**
     * Checks whether the given sphere-polyhedron is the first element of its object.
     *
     * @param spherePolyhedronIndex index of sphere-polyhedron;
     * @return                      whether this sphere-polyhedron is the first one in some containing object.
     */
    public boolean isFirstIndexInObject(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        int containingSpherePolyhedrionIndex = containingSpherePolyhedrionIndexes[spherePolyhedronIndex];
        return spherePolyhedrionFirstIndexes[containingSpherePolyhedrionIndex] == spherePolyhedronIndex;
    }

    public SpherePolyhedrion getObject(int objectIndex) {
        return getObject(null, objectIndex);
    }

    public boolean isSphere(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        return numberOfGeneratrixSegments[spherePolyhedronIndex] == 0;
    }

    /**
     * Bounds come from the per-element cache; when minX is NaN, renewSimple deserializes just the
     * generatrix set, which costs less than rebuilding the whole sphere-polyhedron. maxX through
     * maxZ follow the same path.
     */
    public double minX(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        renewSimple(spherePolyhedronIndex);
        return minX[spherePolyhedronIndex];
    }

    public double maxX(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        renewSimple(spherePolyhedronIndex);
        return maxX[spherePolyhedronIndex];
    }

    public double minY(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        renewSimple(spherePolyhedronIndex);
        return minY[spherePolyhedronIndex];
    }

    public double maxY(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        renewSimple(spherePolyhedronIndex);
        return maxY[spherePolyhedronIndex];
    }

    public double minZ(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        renewSimple(spherePolyhedronIndex);
        return minZ[spherePolyhedronIndex];
    }

    public double maxZ(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        renewSimple(spherePolyhedronIndex);
        return maxZ[spherePolyhedronIndex];
    }

    /**
     * A plain sphere's containing radius is its generatrix radius, so no cache is needed.
     * Otherwise the value is computed once from the packed block and kept in
     * containingSphereRadius until the slot is reset to NaN.
     */
    public double containingSphereRadius(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        final double r = xyzr[4 * spherePolyhedronIndex + 3];
        if (numberOfGeneratrixSegments[spherePolyhedronIndex] == 0) {
            return r; // a sphere
        }
        if (Double.isNaN(containingSphereRadius[spherePolyhedronIndex])) {
            final int offset = generatrixSetsOffsets[spherePolyhedronIndex];
            containingSphereRadius[spherePolyhedronIndex] = GeneratrixSet.containingSphereRadiusForSerialized(
                    r, generatrixSets, offset, workMemoryForContainingSphereRadius);
        }
        return containingSphereRadius[spherePolyhedronIndex];
    }

    /**
     * @param objectIndex index of sphere-polyhedrion;
     * @return            the maximum of containing sphere radius among all its sphere-polyhedrion elements.
     */
    public double maxContainingSphereRadiusForObject(int objectIndex) {
        checkSpherePolyhedrionIndex(objectIndex);
        // Starts at negative infinity so that the first element's radius always replaces it.
        double result = Double.NEGATIVE_INFINITY;
        int from = firstSpherePolyhedronIndexInObject(objectIndex);
        int to = firstSpherePolyhedronIndexInObject(objectIndex + 1);
        for (int k = from; k < to; k++) {
            double r = containingSphereRadius(k);
            if (r > result) {
                result = r;
            }
        }
        return result;
    }

    /**
     * Volume needs the fully built sphere-polyhedron, so a NaN slot triggers renew, which rebuilds
     * it and fills all eight caches of the element.
     */
    public double volume(int spherePolyhedronIndex) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        renew(spherePolyhedronIndex);
        return volume[spherePolyhedronIndex];
    }

    public double maxContainingSphereRadius() {
        // Starts from 0.0, so an empty array yields 0.0; the loop also fills each element's radius
        // cache.
        if (Double.isNaN(maxContainingSphereRadius)) {
            double result = 0.0;
            for (int k = 0; k < numberOfSpherePolyhedra; k++) {
                result = Math.max(result, containingSphereRadius(k));
            }
            this.maxContainingSphereRadius = result;
        }
        return maxContainingSphereRadius;
    }

    /**
     * Returns the simple sum of volumes of all sphere-polyhedra in the array: {@code sum(volume(k)), k == 0..n-1}.
     * As soon as each sphere-polyhedron is any subset of the 3D space, this sum is an upper bound for the volume
     * of the set
     * <pre>
     *     Union(sphere-polyhedron_k), k = 0..n-1
     * </pre>
     * All objects in the same union can overlap each other, therefore <tt>summaryVolume</tt> is generally greater
     * than the corresponding total volume of the union of all objects.
     *
     * @return the simple sum of volumes of these sphere-polyhedra.
     */
    public double summaryVolume() {
        // NaN only after reinitializeGlobal; after clear() the total is 0.0 and add() keeps adding
        // to it, so the loop runs only when the total was invalidated.
        if (Double.isNaN(summaryVolume)) {
            double result = 0.0;
            for (int k = 0; k < numberOfSpherePolyhedra; k++) {
                result += volume(k);
            }
            this.summaryVolume = result;
        }
        return summaryVolume;
    }

    /**
     * Returns null for an empty array. The box is built from per-element bounds, each computed on
     * demand by minX(k) and its siblings, and is then kept until removeObjects or addObjects
     * invalidates it.
     */
    public RectangularArea containingAllParallelepiped() {
        if (numberOfSpherePolyhedra == 0) {
            return null;
        }
        if (this.containingAllParallelepiped == null) {
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            for (int k = 0; k < numberOfSpherePolyhedra; k++) {
                minX = Math.min(minX, minX(k));
                maxX = Math.max(maxX, maxX(k));
                minY = Math.min(minY, minY(k));
                maxY = Math.max(maxY, maxY(k));
                minZ = Math.min(minZ, minZ(k));
                maxZ = Math.max(maxZ, maxZ(k));
            }
            this.containingAllParallelepiped = RectangularArea.valueOf(minX, minY, minZ, maxX, maxY, maxZ);
        }
        return containingAllParallelepiped;
    }

    /**
     * Computes a new box in the rotated frame on each call, without reading or updating
     * containingAllParallelepiped. On each axis an element spans its rotated center plus or minus
     * the sum of absolute rotated segment components and the generatrix radius: with the identity
     * basis, center at the origin, one segment (1, 0, 0) and radius 0.5, the x range is −1.5..1.5.
     * All six limits are multiplied by scale at the end.
     */
    public RectangularArea containingAllParallelepiped(Orthonormal3DBasis rotationBasis, double scale) {
        Objects.requireNonNull(rotationBasis, "Null rotation basis");
        if (numberOfSpherePolyhedra == 0) {
            return null;
        }
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        GeneratrixSet generatrixSet = new GeneratrixSet();
        for (int p = 0; p < numberOfSpherePolyhedra; p++) {
            // One GeneratrixSet is reused for all elements; each call also refreshes that
            // element's axis-aligned bounds cache.
            getGeneratrixSet(generatrixSet, p, false);
            final double centerX = xyzr[4 * p];
            final double centerY = xyzr[4 * p + 1];
            final double centerZ = xyzr[4 * p + 2];
            double rotatedX = rotationBasis.x(centerX, centerY, centerZ);
            double rotatedY = rotationBasis.y(centerX, centerY, centerZ);
            double rotatedZ = rotationBasis.z(centerX, centerY, centerZ);
            double sumAbsX = 0.0;
            double sumAbsY = 0.0;
            double sumAbsZ = 0.0;
            for (int l = 0; l < generatrixSet.numberOfGeneratrixSegments; l++) {
                double i = generatrixSet.generatrixSegmentX(l); // NOT minkowskiFirstX: we need only generatrices
                double j = generatrixSet.generatrixSegmentY(l);
                double k = generatrixSet.generatrixSegmentZ(l);
                sumAbsX += Math.abs(rotationBasis.x(i, j, k));
                sumAbsY += Math.abs(rotationBasis.y(i, j, k));
                sumAbsZ += Math.abs(rotationBasis.z(i, j, k));
            }
            final double r = generatrixSet.generatrixSphereRadius();
            final double minRotatedX = rotatedX - sumAbsX - r;
            final double maxRotatedX = rotatedX + sumAbsX + r;
            final double minRotatedY = rotatedY - sumAbsY - r;
            final double maxRotatedY = rotatedY + sumAbsY + r;
            final double minRotatedZ = rotatedZ - sumAbsZ - r;
            final double maxRotatedZ = rotatedZ + sumAbsZ + r;
            if (minRotatedX < minX) {
                minX = minRotatedX;
            }
            if (maxRotatedX > maxX) {
                maxX = maxRotatedX;
            }
            if (minRotatedY < minY) {
                minY = minRotatedY;
            }
            if (maxRotatedY > maxY) {
                maxY = maxRotatedY;
            }
            if (minRotatedZ < minZ) {
                minZ = minRotatedZ;
            }
            if (maxRotatedZ > maxZ) {
                maxZ = maxRotatedZ;
            }
        }
        return RectangularArea.valueOf(
                scale * minX, scale * minY, scale * minZ,
                scale * maxX, scale * maxY, scale * maxZ);
    }

    /**
     * Opens a new object that holds only this element.
     */
    public void add(SpherePolyhedron spherePolyhedron) {
        add(spherePolyhedron, false);
    }

    /**
     * Appends one element; with continuationOfUnion true it joins the last object, otherwise it
     * opens a new one. Its generatrix block is written at generatrixSetsLength, and every cache of
     * the new slot plus the global totals are filled from the given object.
     */
    public void add(SpherePolyhedron spherePolyhedron, boolean continuationOfUnion) {
        Objects.requireNonNull(spherePolyhedron, "Null sphere-polyhedron");
        final GeneratrixSet generatrixSet = spherePolyhedron.generatrixSet();
        final int serializedLength = GeneratrixSet.SerializedForm.dataLength(generatrixSet);
        // Capacity is secured before any write; the object count grows only when a new object
        // starts.
        ensureCapacityIncrement(continuationOfUnion ? 0 : 1, 1, serializedLength);
        xyzr[4 * numberOfSpherePolyhedra] = spherePolyhedron.centerX();
        xyzr[4 * numberOfSpherePolyhedra + 1] = spherePolyhedron.centerY();
        xyzr[4 * numberOfSpherePolyhedra + 2] = spherePolyhedron.centerZ();
        xyzr[4 * numberOfSpherePolyhedra + 3] = generatrixSet.generatrixSphereRadius();
        kindIds[numberOfSpherePolyhedra] = spherePolyhedron.kindId();
        // The offset is read before generatrixSetsLength grows at the end, so the block starts
        // right after the previous element's block.
        generatrixSetsOffsets[numberOfSpherePolyhedra] = generatrixSetsLength;
        numberOfGeneratrixSegments[numberOfSpherePolyhedra] = generatrixSet.numberOfGeneratrixSegments();
        generatrixSet.serializeData(generatrixSets, generatrixSetsLength, continuationOfUnion);
        // The new slot's caches are filled from the added object while it is at hand, so nothing
        // has to be deserialized later. The slot may still hold the caches of an element freed by
        // clear() or removeObjects(), so it is marked empty first.
        volume[numberOfSpherePolyhedra] = Double.NaN;
        renew(numberOfSpherePolyhedra, spherePolyhedron);
        // updateGlobal runs while numberOfSpherePolyhedra still excludes the new element, which
        // its empty-array test relies on; likewise the lines below read numberOfObjects and the
        // element count before either counter is increased.
        updateGlobal(spherePolyhedron);
        containingSpherePolyhedrionIndexes[numberOfSpherePolyhedra] = numberOfObjects;
        if (!continuationOfUnion) {
            spherePolyhedrionFirstIndexes[numberOfObjects] = numberOfSpherePolyhedra;
            this.numberOfObjects++;
        }
        // Note: the order of commands is totally important here!
        this.numberOfSpherePolyhedra++;
        this.generatrixSetsLength += serializedLength;
    }

    /**
     * Element 0 opens a new object and each later element is added as a continuation, so a
     * three-element union is stored with flags false, true, true as one new object.
     */
    public void add(SpherePolyhedrion spherePolyhedrion) {
        Objects.requireNonNull(spherePolyhedrion, "Null sphere-polyhedrion");
        for (int k = 0; k < spherePolyhedrion.n; k++) {
            add(spherePolyhedrion.elements[k], k > 0);
        }
    }

    /**
     * Adds all objects from other {@link SpherePolyhedra} array.
     *
     * @param spherePolyhedra added array of sphere-polyhedra.
     */
    public void addObjects(SpherePolyhedra spherePolyhedra) {
        Objects.requireNonNull(spherePolyhedra, "Null added sphere-polyhedra");
        addObjects(spherePolyhedra, 0, spherePolyhedra.numberOfObjects());
    }

    /**
     * Adds several objects from other {@link SpherePolyhedra} array.
     *
     * @param spherePolyhedra added array of sphere-polyhedra.
     * @param objectFrom the first added object in {@code spherePolyhedra} array (inclusive).
     * @param objectTo the index of the last added object in {@code spherePolyhedra} array (EXCLUSIVE).
     */
    public void addObjects(SpherePolyhedra spherePolyhedra, int objectFrom, int objectTo) {
        Objects.requireNonNull(spherePolyhedra, "Null added sphere-polyhedra");
        spherePolyhedra.checkSpherePolyhedrionIndexRange(objectFrom, objectTo);
        if (objectFrom == objectTo) {
            return;
            // note that we must not try to create a new "generatrixSets" array inside "ensureCapacityIncrement"
        }

        // Objects are contiguous, so the requested objects map to one element range and one block
        // range of the source, each copied with a single arraycopy.
        final int spherePolyhedraFrom = spherePolyhedra.firstSpherePolyhedronIndexInObject(objectFrom);
        final int spherePolyhedraTo = spherePolyhedra.firstSpherePolyhedronIndexInObject(objectTo);
        assert spherePolyhedraFrom < spherePolyhedraTo : "sphere-polyhedrions cannot be empty";

        // generatrixSetsOffset accepts the end index, so spherePolyhedraTo may equal the source's
        // element count.
        final int generatrixSetsOffsetFrom = spherePolyhedra.generatrixSetsOffset(spherePolyhedraFrom);
        final int generatrixSetsOffsetTo = spherePolyhedra.generatrixSetsOffset(spherePolyhedraTo);

        final int spherePolyhedrionCount = objectTo - objectFrom;
        final int spherePolyhedraCount = spherePolyhedraTo - spherePolyhedraFrom;
        final int generatrixSetsLengthIncrement = generatrixSetsOffsetTo - generatrixSetsOffsetFrom;

        // This also drops the cached values of every element already in this array, not just the
        // new ones, and marks the global totals stale.
        reinitializeGlobalCaches();
        // Note: these method must be ALWAYS called only BEFORE ensureCapacityIncrement,
        // otherwise reinitializeGlobalCaches will destroy cache arrays allocated there!

        ensureCapacityIncrement(spherePolyhedrionCount, spherePolyhedraCount, generatrixSetsLengthIncrement);
        // - also follows the assumption of ensureCapacityIncrement method

        System.arraycopy(
                spherePolyhedra.xyzr, 4 * spherePolyhedraFrom,
                this.xyzr, 4 * numberOfSpherePolyhedra,
                4 * spherePolyhedraCount);

        System.arraycopy(
                spherePolyhedra.kindIds, spherePolyhedraFrom,
                this.kindIds, numberOfSpherePolyhedra,
                spherePolyhedraCount);

        System.arraycopy(
                spherePolyhedra.generatrixSets, generatrixSetsOffsetFrom,
                this.generatrixSets, generatrixSetsLength,
                generatrixSetsLengthIncrement);
        // Copied offsets are rebased from the source's block start to this array's end: source
        // offsets 5 and 9 for the first two copied elements, with generatrixSetsLength 20 here,
        // become 20 and 24.
        for (int k = 0; k < spherePolyhedraCount; k++) {
            this.generatrixSetsOffsets[numberOfSpherePolyhedra + k] =
                    generatrixSetsLength + spherePolyhedra.generatrixSetsOffsets[spherePolyhedraFrom + k]
                            - generatrixSetsOffsetFrom;
        }

        System.arraycopy(
                spherePolyhedra.numberOfGeneratrixSegments, spherePolyhedraFrom,
                this.numberOfGeneratrixSegments, numberOfSpherePolyhedra,
                spherePolyhedraCount);

        System.arraycopy(
                spherePolyhedra.containingSpherePolyhedrionIndexes, spherePolyhedraFrom,
                this.containingSpherePolyhedrionIndexes, numberOfSpherePolyhedra,
                spherePolyhedraCount);
        // Shifts object indexes so that the first copied object, objectFrom in the source, becomes
        // object numberOfObjects here.
        for (int k = 0; k < spherePolyhedraCount; k++) {
            this.containingSpherePolyhedrionIndexes[numberOfSpherePolyhedra + k] += numberOfObjects - objectFrom;
        }

        System.arraycopy(
                spherePolyhedra.spherePolyhedrionFirstIndexes, objectFrom,
                this.spherePolyhedrionFirstIndexes, numberOfObjects,
                spherePolyhedrionCount);
        // Shifts first indexes by the distance the elements moved, from spherePolyhedraFrom in the
        // source to numberOfSpherePolyhedra here. Continuation flags need no change because they
        // travel inside whole objects.
        for (int k = 0; k < spherePolyhedrionCount; k++) {
            this.spherePolyhedrionFirstIndexes[numberOfObjects + k] += numberOfSpherePolyhedra - spherePolyhedraFrom;
        }
        // Cache arrays remain filled with NaN

        this.numberOfObjects += spherePolyhedrionCount;
        // Like numberOfObjects above, the counts change only after every write, since all writes
        // use the old counts as their destination start.
        this.numberOfSpherePolyhedra += spherePolyhedraCount;
        this.generatrixSetsLength += generatrixSetsLengthIncrement;
    }

    /**
     * The predicate sees only object indexes; because requiresObjectForDecision is false, it is
     * called from a parallel stream, so it may run on several threads at once and in any order.
     */
    public void removeObjects(IntPredicate conditionForRemoving) {
        this.removeObjects(new RemovingCondition() {
            @Override
            public boolean acceptRemoving(int objectIndex, SpherePolyhedrion objectToRemove) {
                return conditionForRemoving.test(objectIndex);
            }

            @Override
            public boolean requiresObjectForDecision() {
                return false;
            }
        });
    }

    public void removeObjects(RemovingCondition conditionForRemoving) {
        Objects.requireNonNull(conditionForRemoving, "Null condition");
        // Decisions for all objects are made before anything moves, so each condition sees the
        // pre-removal indexes and contents.
        boolean[] needToRetain = new boolean[numberOfObjects];
        if (conditionForRemoving.requiresObjectForDecision()) {
            // One SpherePolyhedrion instance is refilled for each object in turn and passed to the
            // condition; its contents change on the next call.
            SpherePolyhedrion workObject = new SpherePolyhedrion();
            for (int objectIndex = 0; objectIndex < numberOfObjects; objectIndex++) {
                getObject(workObject, objectIndex);
                needToRetain[objectIndex] = !conditionForRemoving.acceptRemoving(objectIndex, workObject);
            }
        } else {
            // Each task writes only its own slot of needToRetain, and the condition receives null
            // instead of an object.
            IntStream.range(0, numberOfObjects)
                    .parallel()
                    .forEach(objectIndex -> needToRetain[objectIndex] =
                            !conditionForRemoving.acceptRemoving(objectIndex, null));
        }
        boolean needToRetainAll = true;
        for (int objectIndex = 0; objectIndex < numberOfObjects; objectIndex++) {
            needToRetainAll &= needToRetain[objectIndex];
        }
        // When nothing is removed the method returns before touching anything, so caches and
        // global totals stay valid.
        if (needToRetainAll) {
            return;
        }

        int newGeneratrixSetsLength = 0;
        int newNumberOfObjects = 0;
        int newNumberOfSpherePolyhedra = 0;
        int newXyzrIndex = 0;

        // Per-element caches survive and move with their elements below; only the global totals
        // are marked stale.
        reinitializeGlobal(); // global values are not valid after removal
        // Compacts in place in one forward pass: retained data only moves to equal or lower
        // positions, so every read still sees unmoved data. Removing the middle one of three
        // objects with 2, 1 and 3 elements moves elements 3–5 to 2–4 and leaves first indexes [0,
        // 2].
        for (int objectIndex = 0; objectIndex < numberOfObjects; objectIndex++) {
            if (needToRetain[objectIndex]) {
                final int from = firstSpherePolyhedronIndexInObject(objectIndex);
                // firstSpherePolyhedronIndexInObject(objectIndex + 1) reads an entry not yet
                // overwritten, since newNumberOfObjects never exceeds objectIndex; the counts
                // change only after the loop, so the end sentinel still means the old size.
                final int to = firstSpherePolyhedronIndexInObject(objectIndex + 1);
                final int newFrom = newNumberOfSpherePolyhedra;
                for (int k = from, xyzrIndex = 4 * from; k < to; k++) {
                    xyzr[newXyzrIndex++] = xyzr[xyzrIndex++];
                    xyzr[newXyzrIndex++] = xyzr[xyzrIndex++];
                    xyzr[newXyzrIndex++] = xyzr[xyzrIndex++];
                    xyzr[newXyzrIndex++] = xyzr[xyzrIndex++];

                    kindIds[newNumberOfSpherePolyhedra] = kindIds[k];

                    final int newOffset = newGeneratrixSetsLength;
                    // generatrixSetsOffset(k + 1) reads element k + 1's old offset, which is
                    // intact because slot newNumberOfSpherePolyhedra ≤ k is written only
                    // afterwards; for the last element it returns the old generatrixSetsLength.
                    for (int offset = generatrixSetsOffsets[k], offsetTo = generatrixSetsOffset(k + 1);
                         offset < offsetTo; ) {
                        this.generatrixSets[newGeneratrixSetsLength++] = this.generatrixSets[offset++];
                    }
                    generatrixSetsOffsets[newNumberOfSpherePolyhedra] = newOffset;
                    numberOfGeneratrixSegments[newNumberOfSpherePolyhedra] = numberOfGeneratrixSegments[k];
                    // The object index of a retained element is the number of objects kept before
                    // it, so all elements of one object share it.
                    containingSpherePolyhedrionIndexes[newNumberOfSpherePolyhedra] = newNumberOfObjects;

                    copySpherePolyhedronCache(this, k, newNumberOfSpherePolyhedra);
                    // - this operator does not access the compressed arrays above,
                    // so is situated after them

                    newNumberOfSpherePolyhedra++;
                }

                spherePolyhedrionFirstIndexes[newNumberOfObjects] = newFrom;
                newNumberOfObjects++;
            }
        }

        this.numberOfObjects = newNumberOfObjects;
        this.numberOfSpherePolyhedra = newNumberOfSpherePolyhedra;
        this.generatrixSetsLength = newGeneratrixSetsLength;
    }

    /**
     * Returns a copy of this array; the internal arrays of the copy are trimmed to the actual number of elements.
     *
     * @return a copy of this array.
     */
    @Override
    public SpherePolyhedra clone() {
        // super.clone copies every field, and then each array is replaced by a copy cut to the
        // live size, so the copy shares none of these arrays and keeps the cached values and
        // totals. With trimmed arrays, the next add grows capacity through increaseCapacity.
        SpherePolyhedra result;
        try {
            result = (SpherePolyhedra) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
        result.xyzr = Arrays.copyOf(xyzr, 4 * numberOfSpherePolyhedra);
        result.generatrixSetsOffsets = Arrays.copyOf(generatrixSetsOffsets, numberOfSpherePolyhedra);
        result.numberOfGeneratrixSegments = Arrays.copyOf(numberOfGeneratrixSegments, numberOfSpherePolyhedra);
        result.generatrixSets = Arrays.copyOf(generatrixSets, generatrixSetsLength);
        result.kindIds = Arrays.copyOf(kindIds, numberOfSpherePolyhedra);
        result.containingSpherePolyhedrionIndexes = Arrays.copyOf(
                containingSpherePolyhedrionIndexes, numberOfSpherePolyhedra);
        result.spherePolyhedrionFirstIndexes = Arrays.copyOf(spherePolyhedrionFirstIndexes, numberOfObjects);

        result.minX = Arrays.copyOf(this.minX, numberOfSpherePolyhedra);
        result.maxX = Arrays.copyOf(this.maxX, numberOfSpherePolyhedra);
        result.minY = Arrays.copyOf(this.minY, numberOfSpherePolyhedra);
        result.maxY = Arrays.copyOf(this.maxY, numberOfSpherePolyhedra);
        result.minZ = Arrays.copyOf(this.minZ, numberOfSpherePolyhedra);
        result.maxZ = Arrays.copyOf(this.maxZ, numberOfSpherePolyhedra);
        result.containingSphereRadius = Arrays.copyOf(this.containingSphereRadius, numberOfSpherePolyhedra);
        result.volume = Arrays.copyOf(this.volume, numberOfSpherePolyhedra);

        return result;
    }

    @Override
    public String toString() {
        // Reads the cached totals directly without computing them, so they print as n/a until a
        // getter has computed them; three single-element objects print as "array of 3
        // sphere-polyhedra" followed by these cache parts.
        return "array of "
                + (numberOfObjects == numberOfSpherePolyhedra ?
                numberOfObjects + " sphere-polyhedra" :
                numberOfObjects + " unions of " + numberOfSpherePolyhedra + " sphere-polyhedra")
                + " (containing parallelepiped "
                + (containingAllParallelepiped == null ? "n/a" : containingAllParallelepiped)
                + ", summary volume "
                + (Double.isNaN(summaryVolume) ? "n/a" : Double.valueOf(summaryVolume))
                + ")";
    }

    /**
     * Accepts the end index numberOfSpherePolyhedra and returns generatrixSetsLength, so element
     * k's block always spans [offset(k), offset(k + 1)).
     */
    int generatrixSetsOffset(int spherePolyhedronIndex) {
        if (spherePolyhedronIndex == numberOfSpherePolyhedra) {
            return generatrixSetsLength;
        }
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        return this.generatrixSetsOffsets[spherePolyhedronIndex];
    }

    /**
     * Deserializes element k's block into result, or into a new set when result is null, using
     * radius 0 when skipGeneratrixSphere is set. Only the full set refreshes the bounds cache,
     * since bounds without the sphere radius would not describe the element.
     */
    GeneratrixSet getGeneratrixSet(
            GeneratrixSet result,
            int k,
            boolean skipGeneratrixSphere) {
        checkSpherePolyhedronIndex(k);
        final int offset = generatrixSetsOffsets[k];
        final double radius = skipGeneratrixSphere ? 0.0 : xyzr[4 * k + 3];
        result = GeneratrixSet.deserialize(result, radius, generatrixSets, offset);
        if (!skipGeneratrixSphere) {
            renewSimple(k, result);
        }
        return result;
    }

    SpherePolyhedron getSpherePolyhedron(SpherePolyhedron result, int spherePolyhedronIndex) {
        return getMinkowskiSum(result, spherePolyhedronIndex, SpherePolyhedron.ZERO);
    }

    /**
     * numberOfElementsInObject validates objectIndex; each element is then filled in place from
     * the packed arrays before the union is rebuilt.
     */
    SpherePolyhedrion getObject(SpherePolyhedrion result, int objectIndex) {
        int numberOfElements = numberOfElementsInObject(objectIndex);
        if (result == null) {
            result = new SpherePolyhedrion();
        }
        result.setNumberOfElements(numberOfElements);
        for (int j = 0, i = firstSpherePolyhedronIndexInObject(objectIndex); j < numberOfElements; j++, i++) {
            getSpherePolyhedron(result.elements[j], i);
        }
        result.rebuild();
        return result;
    }

    /**
     * Builds the stored element into result and then adds the given term. Caches are written only
     * when the added term is zero, since otherwise the result no longer describes the stored
     * element.
     */
    SpherePolyhedron getMinkowskiSum(
            SpherePolyhedron result,
            int spherePolyhedronIndex,
            SpherePolyhedron added) {
        checkSpherePolyhedronIndex(spherePolyhedronIndex);
        if (result == null) {
            result = new SpherePolyhedron();
        }
        getGeneratrixSet(result.generatrixSet, spherePolyhedronIndex, false);

        result.setCenter(
                xyzr[4 * spherePolyhedronIndex],
                xyzr[4 * spherePolyhedronIndex + 1],
                xyzr[4 * spherePolyhedronIndex + 2]);
        result.setKindId(kindIds[spherePolyhedronIndex]);
        result.minkowskiAdd(added);
        if (added.isZero()) {
            result.rebuild();
            renew(spherePolyhedronIndex, result);
        }
        return result;
    }

    /**
     * Turns increments into absolute targets; the parameters are long, so the sums cannot overflow
     * int before increaseCapacity checks them against the limits.
     */
    private void ensureCapacityIncrement(
            long addedNumberOfObjects,
            long addedNumberOfSpherePolyhedra,
            long addedSerializedGeneratrixSetsLength) {
        // note: we must not reinitialize global caches here because of elements != NaN in copied arrays
        ensureCapacity(
                numberOfObjects + addedNumberOfObjects,
                numberOfSpherePolyhedra + addedNumberOfSpherePolyhedra,
                generatrixSetsLength + addedSerializedGeneratrixSetsLength);
    }

    /**
     * Grows the object table, the element arrays and the generatrix data independently, each only
     * when its target exceeds the current length.
     */
    private void ensureCapacity(
            long newNumberOfObjects,
            long newNumberOfSpherePolyhedra,
            long newSerializedGeneratrixSetsLength) {
        // note: we must not reinitialize global caches here because of elements != NaN in copied arrays

        if (newNumberOfObjects > spherePolyhedrionFirstIndexes.length) {
            final int newLength = increaseCapacity(
                    newNumberOfObjects,
                    generatrixSetsOffsets.length,
                    MAX_NUMBER_OF_OBJECTS,
                    "sphere-polyhedrions");
            this.spherePolyhedrionFirstIndexes = Arrays.copyOf(spherePolyhedrionFirstIndexes, newLength);
        }
        if (newNumberOfSpherePolyhedra > generatrixSetsOffsets.length) {
            final int newLength = increaseCapacity(
                    newNumberOfSpherePolyhedra,
                    generatrixSetsOffsets.length,
                    MAX_NUMBER_OF_SPHERE_POLYHEDRA,
                    "sphere-polyhedra");
            // All element arrays share one capacity, and xyzr is four times as long;
            // expandGlobalCaches then extends the caches to xyzr.length / 4, keeping existing
            // values and filling new slots with NaN.
            this.xyzr = Arrays.copyOf(this.xyzr, 4 * newLength);
            this.generatrixSetsOffsets = Arrays.copyOf(this.generatrixSetsOffsets, newLength);
            this.numberOfGeneratrixSegments = Arrays.copyOf(this.numberOfGeneratrixSegments, newLength);
            this.kindIds = Arrays.copyOf(this.kindIds, newLength);
            this.containingSpherePolyhedrionIndexes = Arrays.copyOf(this.containingSpherePolyhedrionIndexes, newLength);
            expandGlobalCaches();
        }

        // The generatrix data grows on its own, because blocks differ in size from element to
        // element.
        if (newSerializedGeneratrixSetsLength > generatrixSets.length) {
            final int newLength = increaseCapacity(
                    newSerializedGeneratrixSetsLength,
                    generatrixSets.length,
                    2147483388,
                    "integers for storing generatrices");
            this.generatrixSets = Arrays.copyOf(this.generatrixSets, newLength);
        }
    }

    /**
     * expandWithNaN never shrinks an array, so caches only grow to the current element capacity.
     */
    private void expandGlobalCaches() {
        final int newLength = this.xyzr.length / 4;
        this.minX = expandWithNaN(this.minX, newLength);
        this.maxX = expandWithNaN(this.maxX, newLength);
        this.minY = expandWithNaN(this.minY, newLength);
        this.maxY = expandWithNaN(this.maxY, newLength);
        this.minZ = expandWithNaN(this.minZ, newLength);
        this.maxZ = expandWithNaN(this.maxZ, newLength);
        this.containingSphereRadius = expandWithNaN(this.containingSphereRadius, newLength);
        this.volume = expandWithNaN(this.volume, newLength);
    }

    /**
     * minX stands for all six bounds, because renewSimple(k, set) writes them together;
     * getGeneratrixSet(k) triggers that write.
     */
    private void renewSimple(int k) {
        if (Double.isNaN(minX[k])) {
            getGeneratrixSet(k);
        }
    }

    /**
     * volume stands for every cache of the element; getSpherePolyhedron(k) ends in renew(k,
     * result), which fills them all.
     */
    private void renew(int k) {
        if (Double.isNaN(volume[k])) {
            getSpherePolyhedron(k);
        }
    }

    private void updateGlobal(SpherePolyhedron spherePolyhedron) {
        updateGlobal(
                spherePolyhedron.containingSphereRadius(),
                spherePolyhedron.volume(),
                spherePolyhedron.containingParallelepiped());
    }

    /**
     * Math.max with NaN yields NaN and NaN plus a volume stays NaN, so stale totals stay stale
     * here and are later recomputed by their getters; valid totals grow by the new element's
     * values.
     */
    private void updateGlobal(
            double containingSphereRadius,
            double volume,
            RectangularArea containingParallelepiped) {
        this.maxContainingSphereRadius = Math.max(this.maxContainingSphereRadius, containingSphereRadius);
        this.summaryVolume += volume;
        // Likewise a null box stays null unless the array is still empty (the new element is not
        // counted yet): then the new element's box is the whole box.
        if (this.containingAllParallelepiped != null) {
            this.containingAllParallelepiped = this.containingAllParallelepiped.expand(containingParallelepiped);
        } else if (numberOfSpherePolyhedra == 0) {
            this.containingAllParallelepiped = containingParallelepiped;
        }
    }

    /**
     * Drops every per-element cache and marks the totals stale, then reallocates the caches at the
     * current element capacity, filled with NaN.
     */
    private void reinitializeGlobalCaches() {
        reinitializeGlobal();
        minX = JArrays.EMPTY_DOUBLES;
        maxX = JArrays.EMPTY_DOUBLES;
        minY = JArrays.EMPTY_DOUBLES;
        maxY = JArrays.EMPTY_DOUBLES;
        minZ = JArrays.EMPTY_DOUBLES;
        maxZ = JArrays.EMPTY_DOUBLES;
        containingSphereRadius = JArrays.EMPTY_DOUBLES;
        volume = JArrays.EMPTY_DOUBLES;
        expandGlobalCaches();
    }

    private void reinitializeGlobal() {
        maxContainingSphereRadius = Double.NaN;
        summaryVolume = Double.NaN;
        containingAllParallelepiped = null;
    }

    /**
     * Each cached bound is the center coordinate plus the set's bound: center x 10 with a set minX
     * of −2 gives minX 8.
     */
    private void renewSimple(int k, GeneratrixSet generatrixSet) {
        double x = xyzr[4 * k];
        double y = xyzr[4 * k + 1];
        double z = xyzr[4 * k + 2];
        this.minX[k] = x + generatrixSet.minX();
        this.maxX[k] = x + generatrixSet.maxX();
        this.minY[k] = y + generatrixSet.minY();
        this.maxY[k] = y + generatrixSet.maxY();
        this.minZ[k] = z + generatrixSet.minZ();
        this.maxZ[k] = z + generatrixSet.maxZ();
    }

    /**
     * Writes nothing when volume is already set, so a filled slot keeps its values; all eight
     * caches are written together, which keeps minX and volume valid as markers.
     */
    private void renew(int k, SpherePolyhedron spherePolyhedron) {
        if (Double.isNaN(volume[k])) {
            this.minX[k] = spherePolyhedron.minX();
            this.maxX[k] = spherePolyhedron.maxX();
            this.minY[k] = spherePolyhedron.minY();
            this.maxY[k] = spherePolyhedron.maxY();
            this.minZ[k] = spherePolyhedron.minZ();
            this.maxZ[k] = spherePolyhedron.maxZ();
            this.containingSphereRadius[k] = spherePolyhedron.containingSphereRadius();
            // - must be here, not in updateGlobal: there is a strict correspondence between elements of the array
            // and result of individual methods 'containingSphereRadius()' - see containingSphereRadius(int)

            this.volume[k] = spherePolyhedron.volume();
        }
    }

    /**
     * Copies the eight cache slots of one element between arrays whose lengths may differ, leaving
     * the bounds checks to copyCacheValue.
     */
    private void copySpherePolyhedronCache(SpherePolyhedra source, int sourceIndex, int destinationIndex) {
        int length = source.minX.length;
        assert length == source.maxX.length;
        assert length == source.minY.length;
        assert length == source.maxY.length;
        assert length == source.minZ.length;
        assert length == source.maxZ.length;
        assert length == source.containingSphereRadius.length;
        assert length == source.volume.length;
        // These lengths can be unequal to each other only while executing the method expandGlobalCaches;
        // so, they are valid while executing this method

        copyCacheValue(source.minX, sourceIndex, this.minX, destinationIndex);
        copyCacheValue(source.maxX, sourceIndex, this.maxX, destinationIndex);
        copyCacheValue(source.minY, sourceIndex, this.minY, destinationIndex);
        copyCacheValue(source.maxY, sourceIndex, this.maxY, destinationIndex);
        copyCacheValue(source.minZ, sourceIndex, this.minZ, destinationIndex);
        copyCacheValue(source.maxZ, sourceIndex, this.maxZ, destinationIndex);
        copyCacheValue(source.containingSphereRadius, sourceIndex, this.containingSphereRadius, destinationIndex);
        copyCacheValue(source.volume, sourceIndex, this.volume, destinationIndex);
    }


    private void checkSpherePolyhedronIndex(int k) {
        if (k < 0 || k >= this.numberOfSpherePolyhedra) {
            throw new IndexOutOfBoundsException("Index of sphere-polyhedron " + k +
                    " is out of range 0.." + (this.numberOfSpherePolyhedra - 1));
        }
    }

    private void checkSpherePolyhedrionIndex(int spherePolyhedrionIndex) {
        if (spherePolyhedrionIndex < 0 || spherePolyhedrionIndex >= this.numberOfObjects) {
            throw new IndexOutOfBoundsException("Index of sphere-polyhedrion " + spherePolyhedrionIndex +
                    " is out of range 0.." + (this.numberOfObjects - 1));
        }
    }

    /**
     * An empty range from == to is allowed, including to == numberOfObjects.
     */
    private void checkSpherePolyhedrionIndexRange(int from, int to) {
        if (from < 0) {
            throw new IndexOutOfBoundsException("Sphere-polyhedrion \"from\" index "
                    + from + " < 0");
        }
        if (to > this.numberOfObjects) {
            throw new IndexOutOfBoundsException("Sphere-polyhedrion \"to\" index "
                    + to + " > " + this.numberOfObjects + " = number of sphere-polyhedrions");
        }
        if (from > to) {
            throw new IndexOutOfBoundsException("Negative number of sphere-polyhedrions: \"from\" = "
                    + from + " > \"to\" = " + to);
        }
    }

    /**
     * Skips the write when the destination has no such slot, and writes NaN (not computed) when
     * the source has none.
     */
    private static void copyCacheValue(
            double[] source,
            int sourceIndex,
            double[] destination,
            int destinationIndex) {
        if (destinationIndex < destination.length) {
            destination[destinationIndex] = sourceIndex < source.length ? source[sourceIndex] : Double.NaN;
        }
    }

    /**
     * Grows to half again the existing length, but to at least 16 and at least the required
     * amount: existing 16 and required 17 give max(16, max(17, 24)) = 24, and existing 0 with
     * required 1 gives 16. Throws TooLargeArrayException only when the required amount itself
     * exceeds maxAllowed.
     */
    private static int increaseCapacity(
            long required,
            long existing,
            int maxAllowed,
            String objectsName) {
        long result = Math.max(16,
                Math.max(required,
                        Math.min(maxAllowed, (long) (existing * 1.5))));
        // - cannot be overflow but for safety

        if (result > maxAllowed) {
            throw new TooLargeArrayException("Too large array required for building array of sphere-polyhedra: "
                    + "cannot allocate " + result + " >= " + maxAllowed + " " + objectsName);
        }
        return (int) result;
    }

    /**
     * Returns the same array when it is already long enough; otherwise returns a longer copy whose
     * new tail is NaN, meaning not computed.
     */
    private static double[] expandWithNaN(double[] original, int newLength) {
        if (newLength <= original.length) {
            return original;
        }
        double[] copy = new double[newLength];
        System.arraycopy(original, 0, copy, 0, original.length);
        Arrays.fill(copy, original.length, copy.length, Double.NaN);
        return copy;
    }

    /**
     * Decides for each object whether removeObjects drops it, with acceptRemoving returning true
     * to remove. When requiresObjectForDecision is false the object argument is null and calls may
     * run in parallel; when true, calls run one after another and receive one shared
     * SpherePolyhedrion refilled with each object.
     */
    public interface RemovingCondition {
        boolean acceptRemoving(int objectIndex, SpherePolyhedrion objectToRemove);

        boolean requiresObjectForDecision();
    }
}
