/*
 * Stores a Minkowski sum of one centred sphere and up to 1024 centred segments, each segment given
 * by its half-vector, as integer coordinates sharing one power-of-two scale. Builder collects
 * double generatrices, picks the scale, merges collinear segments, drops tiny ones and then fills
 * an instance through the private setTo. Mutable instances are changed only inside the package, by
 * the setTo family and the minkowskiAdd methods; public factories and sums mark their results
 * immutable. The integer form is also what serializeData writes and deserialize reads back, as a
 * three-int header followed by the x, y, z triples. Containing-sphere radius and bounding box are
 * derived from the integers and cached in fields.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import net.tornetro.arrays.JArrays;
import net.tornetro.arrays.MutableDoubleArray;
import net.tornetro.math.MutableInt128;
import net.tornetro.math.geometry.Collinearity;
import net.tornetro.math.geometry.CollinearityException;
import net.tornetro.math.geometry.Orthonormal3DBasis;

/**
 * <p>Represents a set of generatrices: a {@link GeneratrixSphere sphere} and
 * {@link GeneratrixSegment segments}, created via {@link #newInstance(Generatrix...) newInstance}
 * or via {@link #minkowskiSum(GeneratrixSet) Minkowski addition}.</p>
 *
 * <p>Instances returned by public methods are immutable.</p>
 */
public final class GeneratrixSet {
    /**
     * Upper limit on the segment count, enforced by Builder.addSegment and checkNumberOfSegments;
     * the header mask below can hold this value.
     */
    public static final int MAX_NUMBER_OF_GENERATRIX_SEGMENTS = 1024;

    /**
     * Number of bits used for the integer representation of the segment coordinates.
     */
    public static final int MANTISSA_PRECISION = 25;

    /**
     * Maximal allowed relation between the largest generatrix size and the smallest one;
     * smaller segments and spheres are removed while building the set.
     */
    public static final double MAX_ALLOWED_GENERATRIX_SIZE_RELATION = 524288.0;


    /**
     * Number of header ints in serialized data (count with flag, scaleFactor, intRadius) before
     * the first segment's x, y, z.
     */
    private static final int SERIALIZED_XYZ_OFFSET = 3;
    /**
     * Keeps the low 12 bits of the first header int as the segment count, so the sign-bit flag
     * below does not change the count.
     */
    private static final int SERIALIZED_NUMBER_OF_SEGMENTS_MASK = 0xFFF;
    /**
     * The sign bit of the first header int; deserializeContinuationFlag tests it, and
     * serializeData sets it only when asked to.
     */
    private static final int SERIALIZED_NUMBER_OF_SEGMENTS_CONTINUATION_FLAG = Integer.MIN_VALUE;
    /**
     * The largest half-length is multiplied by this before the power-of-two exponent is taken, so
     * the largest coordinate stays below 2^MANTISSA_PRECISION with room to spare. For half-length
     * 10: 10 * 1.2 = 12, the next power of two is 16 = 2^4, scaleFactor = 4 - 25 = -21, and 10 *
     * 2^21 = 20971520 stays below 2^25 = 33554432.
     */
    private static final double MIN_RELATION_OF_MAX_INTEGER_AND_MAX_SEGMENT_LENGTH = 1.2;
    /**
     * Lowest and highest scaleFactor that checkScaleFactor lets through, taken from the exponents
     * of Generatrix.MIN_SIZE and Generatrix.MAX_SIZE widened by fixed margins.
     */
    private static final int MIN_ALLOWED_SCALE_FACTOR =
            minNotLessPowerOfTwoExponent(Generatrix.MIN_SIZE) - 40;
    private static final int MAX_ALLOWED_SCALE_FACTOR =
            minNotLessPowerOfTwoExponent(Generatrix.MAX_SIZE) + 10;
    /**
     * Up to this many segments, the containing radius is found by trying every sign combination of
     * the segments (2^(n-1) sums, 2048 for 12); larger sets go through SpherePolyhedron.
     */
    private static final int MAX_NUMBER_OF_GENERATRIX_SEGMENTS_TO_CALCULATE_CONTAINING_RADIUS_SIMPLY = 12;
    /**
     * Reciprocal used to get the smallest size that survives: any segment or sphere smaller than
     * the largest size times this value is discarded. For a largest size of 1.0 that limit is
     * about 1.907e-6.
     */
    private static final double MAX_ALLOWED_GENERATRIX_SIZE_RELATION_INV =
            1.0 / MAX_ALLOWED_GENERATRIX_SIZE_RELATION;
    /**
     * A threshold 1.5 times higher than the discard limit. In the fast Minkowski paths, a segment
     * below it sends the sum through the full Builder, so the Builder makes the final decision
     * about near-limit sizes (about 2.861e-6 for a largest size of 1.0).
     */
    private static final double MAX_ALLOWED_GENERATRIX_SIZE_RELATION_FOR_SWITCHING_TO_DEFAULT_ADDING_INV =
            1.5 * MAX_ALLOWED_GENERATRIX_SIZE_RELATION_INV;
    /**
     * Shared empty set: radius 0, no segments, scaleFactor 0, so scale stays 1.0. minkowskiSum
     * returns the other operand when either one is zero.
     */
    public static final GeneratrixSet ZERO = new GeneratrixSet().immutable();

    // The following variables are changed only by the setTo family of methods
    // and by the Minkowski addition methods
    private double radius = 0.0;
    int scaleFactor = 0; // used to store minNotLessPowerOfTwoExponent(...)-MANTISSA_PRECISION)
    double scale = 1.0; // power of 2 with the exponent scaleFactor: scale = Math.pow(2.0, scaleFactor)
    int numberOfGeneratrixSegments = 0; // >= 0, maximum: MAX_NUMBER_OF_GENERATRIX_SEGMENTS
    /**
     * Segment k occupies intXYZ[3k..3k+2]; real coordinates are these ints times scale, and each
     * component fits in MANTISSA_PRECISION bits. The array may be longer than needed: minkowskiAdd
     * uses the space after xyzLength as scratch.
     */
    int[] intXYZ = JArrays.EMPTY_INTS;
    /**
     * Always 3 * numberOfGeneratrixSegments; the arrays themselves may be longer.
     */
    int xyzLength = 0;
    /**
     * Cached real half-length of each segment, computed from the integer triple times scale, so it
     * matches the stored (rounded) coordinates rather than the original doubles.
     */
    double[] segmentHalfLengths = JArrays.EMPTY_DOUBLES;
    // - its length must be >= numberOfGeneratrixSegments
    private double maxSegmentHalfLength = 0.0;
    /**
     * Sums of absolute integer components with sign, in integer units. The sum of centred segments
     * reaches at most the sum of |x| along X, so minX..maxZ multiply these by scale and widen them
     * by the radius.
     */
    private long minVertexX = 0, maxVertexX = 0, minVertexY = 0, maxVertexY = 0, minVertexZ = 0, maxVertexZ = 0;
    /**
     * Set once by immutable(); every mutating method checks it and throws AssertionError, so
     * shared instances such as ZERO cannot change.
     */
    private boolean immutable = false; // do not change this value in setTo function!
    /**
     * NaN until computed. Reads and writes go through containingSphereRadius(SpherePolyhedron),
     * which computes it lazily and caches the result; it is only trusted while
     * containingSphereRadiusCalculated is true.
     */
    private volatile double containingSphereRadius = Double.NaN;
    boolean containingSphereRadiusCalculated = false; // versus containingSphereRadius = Double.NaN: not the same!


    /**
     * Creates an empty, still mutable set equal to ZERO in content; package code fills it through
     * the setTo family before marking it immutable.
     */
    GeneratrixSet() {
    }

    /**
     * The scale factor is derived from the radius alone by setToSphere; the result has no
     * segments.
     */
    public static GeneratrixSet newSphere(double radius) {
        GeneratrixSet result = new GeneratrixSet();
        result.setToSphere(radius);
        return result.immutable();
    }

    public static GeneratrixSet newInstance(Generatrix... generatrices) {
        return newInstance(Arrays.asList(generatrices));
    }

    /**
     * Each generatrix adds itself to a Builder, so collinear segments are merged and tiny ones
     * dropped before the result is fixed. A null collection or a null element throws
     * NullPointerException.
     */
    public static GeneratrixSet newInstance(Collection<? extends Generatrix> generatrices) {
        GeneratrixSet result = new GeneratrixSet();
        result.setTo(generatrices);
        return result.immutable();
    }

    /**
     * Uses the exact double radius stored in the form; a form whose radius is still NaN (its
     * default) falls back to the rounded intRadius from the data.
     */
    public static GeneratrixSet deserialize(SerializedForm serialized) {
        Objects.requireNonNull(serialized, "Null serialized form");
        return deserialize(null, serialized.radius, serialized.data, 0).immutable();
    }

    /**
     * Fills result, or a new set when result is null, from the block at offset, after
     * checkSerializedData has validated bounds, scale factor, radius sign, bit widths and
     * non-collinearity. The instance is left mutable, so callers decide on immutability. Because
     * the data was checked first, setTo runs without its own assertion pass.
     */
    static GeneratrixSet deserialize(
            GeneratrixSet result,
            double radius,
            int[] serialized,
            int offset)
    {
        Objects.requireNonNull(serialized, "Null serialized array");
        checkSerializedData(serialized, offset, false);
        final int numberOfSegments = deserializeNumberOfSegmens(serialized, offset);
        final int scaleFactor = serialized[offset + 1];
        final int intRadius = serialized[offset + 2];
        // NaN means the caller has no exact radius, so the value rebuilt from the header is used:
        // scaleFactor -2 with intRadius 10 gives 10 * 0.25 = 2.5.
        if (Double.isNaN(radius)) { // - not so fast
            radius = radius(scaleFactor, intRadius);
        }
        GeneratrixSphere.checkRadius(radius, false);

        if (result == null) {
            result = new GeneratrixSet();
        }
        // A count of zero takes the sphere-only path, which still records the serialized
        // scaleFactor unless the radius is also zero.
        if (numberOfSegments == 0) {
            result.setToSphereOnly(radius, scaleFactor);
        } else {
            result.setTo(radius, scaleFactor, serialized, offset + SERIALIZED_XYZ_OFFSET, numberOfSegments, false);
        }
        return result;
    }

    /**
     * Reads the count without the continuation flag, so a first header int with the sign bit set
     * and 5 in the low bits gives 5.
     */
    static int deserializeNumberOfSegmens(int[] serialized, int offset) {
        return serialized[offset] & SERIALIZED_NUMBER_OF_SEGMENTS_MASK;
    }

    static boolean deserializeContinuationFlag(int[] serialized, int offset) {
        return (serialized[offset] & SERIALIZED_NUMBER_OF_SEGMENTS_CONTINUATION_FLAG) != 0;
    }

    /**
     * Gives the radius rounded to the integer grid, which may differ from the exact radius kept in
     * a SerializedForm.
     */
    static double deserializeRadius(int[] serialized, int offset) {
        final int scaleFactor = serialized[offset + 1];
        final int intRadius = serialized[offset + 2];
        return radius(scaleFactor, intRadius);
    }

    public SerializedForm serialize() {
        return serialize(null);
    }

    /**
     * Reuses the given form or creates one, stores the exact double radius and always attaches a
     * newly allocated data array; the form's previous array is not reused.
     */
    public SerializedForm serialize(SerializedForm serialized) {
        if (serialized == null) {
            serialized = new SerializedForm();
        }
        return serialized.setRadius(radius).setData(serializeData(null, 0, false));
    }

    /**
     * Saves this instance in a format, suitable for further <i>deserialization</i>.
     * Result includes <tt>{@link SerializedForm#dataLength(GeneratrixSet)}</tt> array elements,
     * starting from the element with index <tt>offset</tt>,
     * and has the following structure: 3 integer fields,<br>
     * 1) the first field contain the number of segments (up to 1024) plus possible flag
     * {@link #SERIALIZED_NUMBER_OF_SEGMENTS_CONTINUATION_FLAG};<br>
     * 2) the second field is {@link #scaleFactor};<br>
     * 3) the third field is rounded value of radius (corresponding to {@link #intRadius});<br>
     * after this, {@link #xyzLength} integer elements,
     * containing the coordinates of {@link #numberOfGeneratrixSegments}
     * generatrix segments <i>a</i><sub>i</sub>.
     *
     * @param result the array for storing result; if <tt>null</tt>, the method will allocate new array.
     * @param offset the first array element of result that should be stored.
     * @param continuationFlag whether the flag {@link #SERIALIZED_NUMBER_OF_SEGMENTS_CONTINUATION_FLAG}
     *                         is put into the first element.
     */
    int[] serializeData(int[] result, int offset, boolean continuationFlag) {
        // When no array is given, a new one of exactly dataLength ints is made and the offset is
        // forced to 0, whatever was passed.
        if (result == null) {
            result = new int[SerializedForm.dataLength(this)];
            offset = 0;
        }
        // Counts never exceed 1024, so OR-ing in the sign bit leaves the count intact for
        // deserializeNumberOfSegmens.
        result[offset] = numberOfGeneratrixSegments | (continuationFlag ? SERIALIZED_NUMBER_OF_SEGMENTS_CONTINUATION_FLAG : 0);
        result[offset + 1] = scaleFactor;
        result[offset + 2] = intRadius();
        // Only the used 3n ints are copied; the scratch tail of intXYZ never reaches the
        // serialized data.
        System.arraycopy(intXYZ, 0, result, offset + SERIALIZED_XYZ_OFFSET, 3 * numberOfGeneratrixSegments);
        return result;
    }

    /**
     * Zero means no sphere and no segments; a set with only segments, or only a sphere, is not
     * zero.
     */
    public boolean isZero() {
        return radius == 0.0 && numberOfGeneratrixSegments == 0;
    }

    public boolean isSphere() {
        return numberOfGeneratrixSegments == 0;
    }

    /**
     * Returns the radius of the sphere-component of this set.
     *
     * @return the radius, which is a non-negative double number (0.0 for zero-set).
     */
    public double generatrixSphereRadius() {
        return radius;
    }

    /**
     * Returns the number of generatrix segments, contained in this set
     *
     * @return the number of segments (from 0 to {@link #MAX_NUMBER_OF_GENERATRIX_SEGMENTS})
     */
    public int numberOfGeneratrixSegments() {
        return numberOfGeneratrixSegments;
    }

    /**
     * Returns the X coordinate of the <i>K</i>-th generating segment.
     *
     * @param k index of the required segment, >=0, &lt;{@link #numberOfGeneratrixSegments()}
     * @return <i>X</i> coordinate of the <i>K</i>-th segment
     */
    public double generatrixSegmentX(int k) {
        checkSegmentIndex(k);
        // Real coordinate = stored integer times 2^scaleFactor; for example 20971520 at
        // scaleFactor -21 gives 10.0.
        return intXYZ[3 * k] * scale;
    }

    /**
     * Returns the Y coordinate of the <i>K</i>-th generating segment.

     * @param k index of the required segment, >=0, &lt;{@link #numberOfGeneratrixSegments()}
     * @return <i>Y</i> coordinate of the <i>K</i>-th segment
     */
    public double generatrixSegmentY(int k) {
        checkSegmentIndex(k);
        return intXYZ[3 * k + 1] * scale;
    }

    /**
     * Returns the Z coordinate of the <i>K</i>-th generating segment.
     *
     * @param k index of the required segment, >=0, &lt;{@link #numberOfGeneratrixSegments()}
     * @return <i>Z</i> coordinate of the <i>K</i>-th segment
     */
    public double generatrixSegmentZ(int k) {
        checkSegmentIndex(k);
        return intXYZ[3 * k + 2] * scale;
    }

    /**
     * Returns the half-length of the <i>K</i>-th generating segment.
     * This method does not depend on the direction of the segment.
     *
     * @param k index of the required segment, >=0, &lt;{@link #numberOfGeneratrixSegments()}
     * @return value, which is equal to Math.sqrt(x*x+y*y+z*z), where x,y,z are coordinates of the segment
     *         corresponding to the {@link #generatrixSegmentX(int) generatrixSegmentX(k)},
     *         {@link #generatrixSegmentY(int) generatrixSegmentY(k)} and
     *         {@link #generatrixSegmentZ(int) generatrixSegmentZ(k)}
     */
    public double generatrixSegmentHalfLength(int k) {
        checkSegmentIndex(k);
        return segmentHalfLengths[k];
    }

    /**
     * Returns a new array of exactly 3n doubles with the same x, y, z order as intXYZ; it has no
     * scratch tail.
     */
    public double[] allGeneratrixSegmentsXYZ() {
        final double[] result = new double[xyzLength];
        for (int k = 0, disp = 0; k < numberOfGeneratrixSegments; k++, disp += 3) {
            result[disp] = generatrixSegmentX(k);
            result[disp + 1] = generatrixSegmentY(k);
            result[disp + 2] = generatrixSegmentZ(k);
        }
        return result;
    }

    public double maxGeneratrixSegmentHalfLength() {
        return maxSegmentHalfLength;
    }

    public double minX() {
        // Lower X bound: the most negative corner of the segment sum, minus the sphere radius.
        return minVertexX * scale - radius; // not strict! But it is pure painting problem.
    }

    public double maxX() {
        return maxVertexX * scale + radius;
    }

    public double minY() {
        return minVertexY * scale - radius;
    }

    public double maxY() {
        return maxVertexY * scale + radius;
    }

    public double minZ() {
        return minVertexZ * scale - radius;
    }

    public double maxZ() {
        return maxVertexZ * scale + radius;
    }

    public double containingSphereRadius() {
        return containingSphereRadius(null);
    }

    /**
     * Returns the result of the Minkowski addition of this set and the specified <tt>added</tt> set.
     *
     * @param added generatrix set to addition.
     * @return the Minkowski sum {@code A+B}
     * @throws NullPointerException if <tt>added</tt> argument is {@code null}.
     */
    public GeneratrixSet minkowskiSum(GeneratrixSet added) {
        // Each zero operand returns the other operand itself, so no new instance is created.
        // Otherwise a Builder receives both sets, which can merge collinear segments across them
        // and drop segments that have become too small relative to the sum.
        Objects.requireNonNull(added, "Null added generatrix set");
        if (added.isZero()) {
            return this;
        }
        if (isZero()) {
            return added;
        }
        return new Builder().addGeneratrixSet(this).addGeneratrixSet(added).build(null).immutable();
    }

    /**
     * Works on a mutable copy, so this instance stays unchanged; minkowskiAddSymmetric then
     * doubles the copy, usually in place by incrementing the scale factor.
     */
    public GeneratrixSet minkowskiSumWithSymmetric() {
        final GeneratrixSet result = new GeneratrixSet();
        result.setTo(this);
        result.minkowskiAddSymmetric();
        return result;
    }

    /**
     * Rotated coordinates are real doubles, so everything is rebuilt through Builder: they are
     * rounded again to a new grid, and segments that become collinear after rotation are merged.
     */
    public GeneratrixSet rotate(Orthonormal3DBasis rotationBasis) {
        Objects.requireNonNull(rotationBasis, "Null basis");
        final Builder builder = new Builder();
        builder.addSphere(generatrixSphereRadius(), true);
        for (int l = 0; l < numberOfGeneratrixSegments; l++) {
            final double x = generatrixSegmentX(l);
            final double y = generatrixSegmentY(l);
            final double z = generatrixSegmentZ(l);
            builder.addSegment(rotationBasis.x(x, y, z), rotationBasis.y(x, y, z), rotationBasis.z(x, y, z), true);
        }
        return builder.build(null).immutable();
    }

    /**
     * The sphere radius and every rotated segment are multiplied by scale before building; Builder
     * then picks a scale factor for the new sizes and drops any part that falls below the allowed
     * size relation.
     */
    public GeneratrixSet rotateAndScale(Orthonormal3DBasis rotationBasis, double scale) {
        Objects.requireNonNull(rotationBasis, "Null basis");
        final Builder builder = new Builder();
        builder.addSphere(generatrixSphereRadius() * scale, true);
        for (int l = 0; l < numberOfGeneratrixSegments; l++) {
            final double x = generatrixSegmentX(l);
            final double y = generatrixSegmentY(l);
            final double z = generatrixSegmentZ(l);
            builder.addSegment(
                    scale * rotationBasis.x(x, y, z),
                    scale * rotationBasis.y(x, y, z),
                    scale * rotationBasis.z(x, y, z), true);
        }
        return builder.build(null).immutable();
    }

    /**
     * Every part is centred, so the reflected set equals this one and no copy is needed.
     */
    public GeneratrixSet symmetry() {
        // A generatrix set is always centrally symmetric
        return this;
    }


    public SpherePolyhedron toSpherePolyhedron() {
        return SpherePolyhedron.newInstance(this);
    }

    public SpherePolyhedron toSpherePolyhedron(long kindId) {
        return SpherePolyhedron.newInstance(this, kindId);
    }

    public SpherePolyhedron toSpherePolyhedron(double centerX, double centerY, double centerZ) {
        return SpherePolyhedron.newInstance(centerX, centerY, centerZ, this);
    }

    public SpherePolyhedron toSpherePolyhedron(double centerX, double centerY, double centerZ, long kindId) {
        return SpherePolyhedron.newInstance(centerX, centerY, centerZ, this, kindId);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(numberOfGeneratrixSegments + " segments ");
        for (int k = 0; k < numberOfGeneratrixSegments; k++) {
            sb.append("(").append(generatrixSegmentX(k)).append(", ").append(generatrixSegmentY(k))
                    .append(", ").append(generatrixSegmentZ(k)).append(") + ");
        }
        return sb.append("sphere r=").append(generatrixSphereRadius())
                .append(" (scale ").append(scale).append(", max segment half-length ").append(maxSegmentHalfLength)
                .append(")").toString();
    }

    /**
     * Compares real values, so the same geometry at different scale factors still matches: integer
     * 4 at scaleFactor -2 and integer 2 at scaleFactor -1 both give 1.0. Segments are compared by
     * index, so the same segments in another order, or with opposite sign, do not match.
     */
    public boolean equalsGeometrically(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final GeneratrixSet that = (GeneratrixSet) o;
        if (numberOfGeneratrixSegments != that.numberOfGeneratrixSegments || radius != that.radius) return false;
        for (int k = 0; k < xyzLength; k++) {
            if (intXYZ[k] * scale != that.intXYZ[k] * that.scale) return false;
        }
        return true;
    }

    /**
     * Compares the exact stored form: radius bits, scaleFactor, count and integer triples. Two
     * sets that equalsGeometrically reports equal can therefore differ here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final GeneratrixSet that = (GeneratrixSet) o;
        if (Double.compare(that.radius, radius) != 0
                || scaleFactor != that.scaleFactor
                || numberOfGeneratrixSegments != that.numberOfGeneratrixSegments) return false;
        for (int k = 0; k < xyzLength; k++) {
            if (intXYZ[k] != that.intXYZ[k]) return false;
        }
        return true;
    }

    /**
     * Hashes the same fields as equals, ending with the 3n used coordinates, so the scratch tail
     * does not affect the result.
     */
    @Override
    public int hashCode() {
        int result = Objects.hash(radius, scaleFactor, numberOfGeneratrixSegments);
        for (int k = 0, max = 3 * numberOfGeneratrixSegments; k < max; k++) {
            result = 31 * result + intXYZ[k];
        }
        return result;
    }

    /**
     * Returns the radius of the sphere with the center at the origin, containing this set
     * (segments and the central sphere).
     *
     * <p><i><b>Warning!</b> This calculation, if performed concurrently by multiple threads for the same
     * {@link GeneratrixSet} instance, can lead to repeated recalculation of the containing sphere by each
     * thread. It can be relatively slow operation.</i></p>
     *
     * @param workMemory if specified (non-{@code null}) and the number of segments is large
     *                   ((&gt;{@link #MAX_NUMBER_OF_GENERATRIX_SEGMENTS_TO_CALCULATE_CONTAINING_RADIUS_SIMPLY}),
     *                   and the radius was not calculated yet (tracked by {@link #containingSphereRadiusCalculated}),
     *                   it is used for the calculation.
     * @return the radius of the containing sphere of this set.
     */
    double containingSphereRadius(SpherePolyhedron workMemory) {
        // A set with no segments is just its sphere, so the radius is returned without caching.
        if (isSphere()) { // simple case
            return radius;
        }
        // The flag, not a NaN test on the volatile field, decides when to recompute, since
        // setTo(other) copies both and minkowskiAddSymmetric doubles a value that may still be
        // NaN. The segment part is computed at the current scale and the sphere radius is then
        // added.
        if (!containingSphereRadiusCalculated) {
            containingSphereRadius = containingSphereRadius(intXYZ, 0, numberOfGeneratrixSegments, scale, workMemory)
                    + radius;
            containingSphereRadiusCalculated = true;
        }
        return containingSphereRadius;
    }

    /**
     * Picks the scale factor from the radius as Builder does, so the serialized intRadius keeps
     * MANTISSA_PRECISION bits: radius 10 gives scaleFactor -21. A zero radius is later forced to
     * scaleFactor 0.
     */
    void setToSphere(double radius) {
        GeneratrixSphere.checkRadius(radius, false);
        if (immutable) {
            throw new AssertionError("This object is immutable! setToSphere() must not be called!");
        }
        final int scaleFactor = minNotLessPowerOfTwoExponent(radius * MIN_RELATION_OF_MAX_INTEGER_AND_MAX_SEGMENT_LENGTH)
                - MANTISSA_PRECISION;
        setToSphereOnly(radius, scaleFactor);
    }

    /**
     * Copies all data from the specified source set into this instance,
     * including the cached {@link #containingSphereRadius} and
     * the {@link #containingSphereRadiusCalculated} flag.
     *
     * @param other some set which contents should be copied into this instance.
     */
    void setTo(GeneratrixSet other) {
        // Makes an exact copy of other, including the cached containing radius and its flag; only
        // this instance's immutable flag is left as it was.
        Objects.requireNonNull(other, "Null other");
        if (immutable) {
            throw new AssertionError("This object is immutable! setTo(other) must not be called!");
        }
        // Must run before the fields are overwritten, because ensureCapacity asserts that
        // xyzLength matches the current count.
        ensureCapacity(other.numberOfGeneratrixSegments);
        radius = other.radius;
        scaleFactor = other.scaleFactor;
        scale = other.scale;
        numberOfGeneratrixSegments = other.numberOfGeneratrixSegments;
        xyzLength = other.xyzLength;
        System.arraycopy(other.intXYZ, 0, this.intXYZ, 0, xyzLength);
        System.arraycopy(other.segmentHalfLengths, 0, this.segmentHalfLengths, 0, numberOfGeneratrixSegments);
        maxSegmentHalfLength = other.maxSegmentHalfLength;
        minVertexX = other.minVertexX;
        maxVertexX = other.maxVertexX;
        minVertexY = other.minVertexY;
        maxVertexY = other.maxVertexY;
        minVertexZ = other.minVertexZ;
        maxVertexZ = other.maxVertexZ;
        containingSphereRadius = other.containingSphereRadius;
        containingSphereRadiusCalculated = other.containingSphereRadiusCalculated;
    }

    /**
     * Each generatrix adds itself to the Builder; build(this) then writes the result into this
     * instance, which must still be mutable.
     */
    void setTo(Collection<? extends Generatrix> generatrices) {
        Objects.requireNonNull(generatrices, "Null generatrices");
        final Builder builder = new Builder();
        for (Generatrix generatrix : generatrices) {
            Objects.requireNonNull(generatrix, "Null element among generatrices");
            generatrix.add(builder);
        }
        builder.build(this);
    }

    /**
     * Trims both arrays to the exact count, dropping the scratch space that minkowskiAdd or
     * ensureCapacity may have left, then freezes the instance.
     */
    void compactForExternalUsage() {
        assert xyzLength == 3 * numberOfGeneratrixSegments;
        assert intXYZ.length == 3 * segmentHalfLengths.length;
        if (segmentHalfLengths.length > numberOfGeneratrixSegments) { // arrays have unused space
            intXYZ = Arrays.copyOf(intXYZ, 3 * numberOfGeneratrixSegments);
            segmentHalfLengths = Arrays.copyOf(segmentHalfLengths, numberOfGeneratrixSegments);
        }
        immutable();
    }

    void setToSymmetry() {
        // Nothing to do: the set is always centrally symmetric
    }

    /**
     * Adds added into this set in place. It tries to keep the integer coordinates as they are,
     * rescaling only the finer set, and falls back to a full Builder rebuild when the rescaled
     * segments are collinear or when a segment is near the discard limit.
     */
    void minkowskiAdd(GeneratrixSet added) {
        Objects.requireNonNull(added, "Null added generatrix set");
        if (immutable) {
            throw new AssertionError("This object is immutable! minkowskiAdd(other) must not be called!");
        }
        if (added.isZero()) {
            return;
        }
        if (isZero()) {
            setTo(added);
            return;
        }
        // The operand with the larger scaleFactor sets the common grid, because its coordinates
        // can be kept as they are, while the finer operand is shifted right to match. On equal
        // factors this set counts as coarser.
        final GeneratrixSet coarser = scaleFactor >= added.scaleFactor ? this : added;
        final GeneratrixSet finer = scaleFactor >= added.scaleFactor ? added : this;
        // Room is needed for this set's n segments plus a scratch area after them. When this set
        // is finer, the scratch holds its own rescaled copies (n) and later added's segments;
        // otherwise it holds added's rescaled segments. The larger of the two counts covers both
        // cases.
        ensureCapacity(numberOfGeneratrixSegments
                + Math.max(added.numberOfGeneratrixSegments, finer.numberOfGeneratrixSegments));
        // Difference of the two exponents; 0 means both sets already share a grid and nothing is
        // rounded.
        final int shift = coarser.scaleFactor - finer.scaleFactor; // >= 0

        double newMaxSegmentHalfLength = coarser.maxGeneratrixSegmentHalfLength();
        for (int k = 0, dispK = 0; k < finer.numberOfGeneratrixSegments; k++, dispK += 3) {
            // Divides by 2^shift with rounding, so a segment may shrink to zero or change
            // direction slightly; such cases are caught by the collinearity and size checks that
            // follow.
            final int x = (int) MutableInt128.shiftRightRounding(finer.intXYZ[dispK], shift);
            final int y = (int) MutableInt128.shiftRightRounding(finer.intXYZ[dispK + 1], shift);
            final int z = (int) MutableInt128.shiftRightRounding(finer.intXYZ[dispK + 2], shift);
            intXYZ[xyzLength + dispK] = x;
            intXYZ[xyzLength + dispK + 1] = y;
            intXYZ[xyzLength + dispK + 2] = z;
            // The half-length is measured at the rounded coordinates and the common scale, so it
            // matches what will be stored after the merge.
            final double segmentHalfLength = Math.sqrt(Orthonormal3DBasis.lengthSquareInteger(x, y, z)) * coarser.scale;
            segmentHalfLengths[numberOfGeneratrixSegments + k] = segmentHalfLength;
            if (segmentHalfLength > newMaxSegmentHalfLength) {
                newMaxSegmentHalfLength = segmentHalfLength;
            }
            // Any rescaled finer segment parallel to a coarser segment must be merged, which only
            // Builder does, so the fast path is abandoned. The scratch writes made so far lie past
            // the current count and are overwritten by the rebuild.
            for (int dispI = 0; dispI < coarser.xyzLength; dispI += 3) {
                final int otherX = coarser.intXYZ[dispI];
                final int otherY = coarser.intXYZ[dispI + 1];
                final int otherZ = coarser.intXYZ[dispI + 2];
                if (Collinearity.collinear(x, y, z, otherX, otherY, otherZ)) {
                    minkowskiAddSimple(added);
                    return;
                }
            }
        } // no collinearity found

        // With shift 0 the finer set's own segments were already checked against each other when
        // it was built; rounding can break that, so the check is repeated for the rescaled copies
        // only when shift is positive.
        if (shift > 0) { // check collinear vectors in the addition
            for (int dispK = xyzLength, maxDisp = xyzLength + finer.xyzLength; dispK < maxDisp; dispK += 3) {
                final int x = intXYZ[dispK];
                final int y = intXYZ[dispK + 1];
                final int z = intXYZ[dispK + 2];
                for (int dispI = xyzLength; dispI < maxDisp; dispI += 3) {
                    final int otherX = intXYZ[dispI];
                    final int otherY = intXYZ[dispI + 1];
                    final int otherZ = intXYZ[dispI + 2];
                    if (Collinearity.collinear(x, y, z, otherX, otherY, otherZ)) {
                        minkowskiAddSimple(added);
                        return;
                    }
                }
            }
        }
        // maximum relative length after addition, used for quick checks
        final double newMaxHalfLengthOrRadius = StrictMath.max(radius + added.radius, newMaxSegmentHalfLength);
        // on a base of this quantity, we can easily find the necessary minimal length

        final double newMinAllowedForSwitchingToDefaultAdding =
                newMaxHalfLengthOrRadius * MAX_ALLOWED_GENERATRIX_SIZE_RELATION_FOR_SWITCHING_TO_DEFAULT_ADDING_INV;
        // A segment just above the discard limit could fall below it in a full rebuild, so
        // anything under the 1.5x threshold sends the sum to Builder. A segment that rounding
        // turned into zero is caught here too, since its half-length is 0.
        for (int k = 0; k < coarser.numberOfGeneratrixSegments; k++) {
            if (coarser.segmentHalfLengths[k] < newMinAllowedForSwitchingToDefaultAdding) {
                minkowskiAddSimple(added);
                return;
            }
        }
        // The finer operand's rescaled half-lengths were stored in the scratch area, starting at
        // index numberOfGeneratrixSegments.
        for (int k = 0; k < finer.numberOfGeneratrixSegments; k++) {
            if (segmentHalfLengths[numberOfGeneratrixSegments + k] < newMinAllowedForSwitchingToDefaultAdding) {
                minkowskiAddSimple(added);
                return;
            }
        }
        // Final discard limit for the summed radius; segments passed the stricter test above, so
        // none of them needs removing.
        final double newMinAllowed = newMaxHalfLengthOrRadius * MAX_ALLOWED_GENERATRIX_SIZE_RELATION_INV;

        radius += added.radius;
        // A radius below the limit is dropped, as Builder would do: with a largest size of 1.0, a
        // summed radius of 1e-6 becomes 0.
        if (radius < newMinAllowed) {
            radius = 0.0;
        }
        // When this set is finer, its rescaled copies in the scratch area replace the originals at
        // the front and added's segments, already on the coarser grid, follow them. When this set
        // is coarser, added's rescaled segments already sit right after this set's own and nothing
        // moves.
        if (scaleFactor < added.scaleFactor) {
            // - replacing own segments by their rescaled copies and appending the segments of the added set
            System.arraycopy(intXYZ, xyzLength, intXYZ, 0, xyzLength);
            System.arraycopy(segmentHalfLengths, numberOfGeneratrixSegments, segmentHalfLengths, 0,
                    numberOfGeneratrixSegments);
            System.arraycopy(added.intXYZ, 0, intXYZ, xyzLength, added.xyzLength);
            System.arraycopy(added.segmentHalfLengths, 0, segmentHalfLengths, numberOfGeneratrixSegments,
                    added.numberOfGeneratrixSegments);
        }
        // All fields now describe the coarser grid; the cached containing radius is invalidated
        // because the segment set has changed.
        maxSegmentHalfLength = newMaxSegmentHalfLength;
        scaleFactor = coarser.scaleFactor;
        scale = coarser.scale;
        numberOfGeneratrixSegments += added.numberOfGeneratrixSegments;
        xyzLength += added.xyzLength;
        containingSphereRadiusCalculated = false;
        // Rescaling changed this set's integers or added's, so the bounds are summed again from
        // intXYZ.
        if (shift > 0) {
            calculateMinMaxVertex();
        } else {
            // On a shared grid, the sums of absolute components simply add: sums 5 and 3 on X give
            // bounds -8..8.
            minVertexX += added.minVertexX;
            maxVertexX += added.maxVertexX;
            minVertexY += added.minVertexY;
            maxVertexY += added.maxVertexY;
            minVertexZ += added.minVertexZ;
            maxVertexZ += added.maxVertexZ;
        }
    }


    /**
     * Functionally equivalent to the slow {@code minkowskiAdd(thisCopy)},
     * but much faster (time is proportional to the number of segments N instead of N^2).
     */
    void minkowskiAddSymmetric() {
        // Uses A + A = 2A, which holds because the set is centrally symmetric; the fast path keeps
        // the integers and only doubles the scale.
        if (immutable) {
            throw new AssertionError("This object is immutable! minkowskiDouble() must not be called!");
        }
        // Makes sure the doubled radius and the incremented scale factor stay in range before
        // anything changes.
        GeneratrixSphere.checkRadius(2.0 * radius, true);
        checkScaleFactor(scaleFactor + 1);

        // maximum relative length after addition, used for quick checks
        final double newMaxHalfLengthOrRadius = StrictMath.max(2.0 * radius, 2.0 * maxSegmentHalfLength);
        // on a base of this quantity, we can easily find the necessary minimal length
        final double newMinAllowedForSwitchingToDefaultAdding =
                newMaxHalfLengthOrRadius * MAX_ALLOWED_GENERATRIX_SIZE_RELATION_FOR_SWITCHING_TO_DEFAULT_ADDING_INV;

        // A segment near the discard limit, relative to the doubled size, makes Builder do the
        // sum, where each segment meets its own copy and is merged with it.
        for (int k = 0; k < numberOfGeneratrixSegments; k++) {
            if (segmentHalfLengths[k] < newMinAllowedForSwitchingToDefaultAdding) {
                minkowskiAddSimple(this);
                return;
            }
        }
        // Very fast adding itself!
        radius *= 2.0;
        // Incrementing the exponent doubles every real coordinate while intXYZ and the integer
        // bounds stay unchanged.
        scaleFactor++;
        scale *= 2.0;
        // Restores the rule that an empty set has scaleFactor 0.
        if (isZero()) { // zero set always has zero scale factor
            scaleFactor = 0;
        }
        for (int k = 0; k < numberOfGeneratrixSegments; k++) {
            segmentHalfLengths[k] *= 2.0;
        }
        maxSegmentHalfLength *= 2.0;
        // Doubling keeps the cached value correct when it was computed and leaves NaN as NaN; the
        // calculated flag is left unchanged.
        containingSphereRadius *= 2.0;
    }

    /**
     * Fallback path: both operands go through a fresh Builder and the result replaces this
     * instance's content. Both sets are read before build writes, so other may be this.
     */
    private void minkowskiAddSimple(GeneratrixSet other) {
        new Builder().addGeneratrixSet(this).addGeneratrixSet(other).build(this);
    }

    /**
     * Irreversible; returns this so factories can freeze their result in one expression.
     */
    GeneratrixSet immutable() {
        this.immutable = true;
        return this;
    }

    void checkSegmentIndex(int k) {
        if (k < 0 || k >= numberOfGeneratrixSegments) {
            throw new IndexOutOfBoundsException("Segment index " + k + " is out of range 0.."
                    + (numberOfGeneratrixSegments - 1));
        }
    }

    /**
     * The analog of <tt>newInstance(serialized).containingSphereRadius()</tt>, but with an attempt
     * to avoid creation of a new heavyweight object {@link GeneratrixSet} -
     * this method merely extracts <tt>scaleFactor</tt> and the array of segments
     * from the specified serialized array and calculates the containing sphere.
     *
     * @param radius the radius of the sphere-component, assumed to be already checked.
     */
    static double containingSphereRadiusForSerialized(
            double radius,
            int[] serialized,
            int offset,
            SpherePolyhedron workMemory)
    {
        // Computes the radius directly from the serialized ints, with no new GeneratrixSet for
        // sets of up to 12 segments. The count is range-checked, while bounds and scale factor are
        // assumed to have been checked by the caller.
        final int numberOfSegments = deserializeNumberOfSegmens(serialized, offset);
        checkNumberOfSegments(numberOfSegments);
        if (numberOfSegments == 0) {
            return radius;
        }
        // The scale factor is read as it stands; scalb turns it into the same 2^scaleFactor scale
        // that an instance would hold.
        final int scaleFactor = serialized[offset + 1];
        // scaleFactor is not checked here
        return radius + containingSphereRadius(
                serialized,
                offset + SERIALIZED_XYZ_OFFSET,
                numberOfSegments,
                StrictMath.scalb(1.0, scaleFactor),
                workMemory);
    }

    /**
     * Validates one serialized block at offset and returns the index just past it, so blocks
     * stored one after another can be walked. With quickCheck only the bounds and the count are
     * checked; otherwise the scale factor, the radius sign and every segment are checked too.
     */
    static int checkSerializedData(int[] serialized, int offset, boolean quickCheck) {
        if (offset + SERIALIZED_XYZ_OFFSET > serialized.length) {
            throw new IndexOutOfBoundsException("Index out of bounds in serialized segments: "
                    + offset + " + " + SERIALIZED_XYZ_OFFSET + " > " + serialized.length
                    + " (it must contain at least " + SERIALIZED_XYZ_OFFSET + " elements after the offset)");
        }
        final int numberOfSegments = deserializeNumberOfSegmens(serialized, offset);
        checkNumberOfSegments(numberOfSegments);
        // Note: long cannot overflow: it is sum of int (positive),
        // and long numberOfSegments possibly multiplied by 3, that cannot overflow
        final long newOffset = offset + (long) SERIALIZED_XYZ_OFFSET + 3L * numberOfSegments;
        // The end index is computed in long, so a large offset plus 3 * 1024 cannot wrap to a
        // negative int and pass the bounds check.
        if (newOffset > serialized.length) {
            throw new IndexOutOfBoundsException("Index out of bounds in serialized segments: "
                    + offset + " + " + SERIALIZED_XYZ_OFFSET + " + 3 * "
                    + numberOfSegments + " > " + serialized.length + " (it must contain "
                    + SERIALIZED_XYZ_OFFSET + " numbers and also the components of "
                    + numberOfSegments + " segments after the offest)");
        }
        // Bounds have already been verified, so the end index fits in int.
        if (quickCheck) {
            return (int) newOffset;
        }

        // Only the sign of intRadius is checked; its consistency with an exact radius is not.
        checkScaleFactor(serialized[offset + 1]);
        checkIntRadius(serialized[offset + 2]);

        if (numberOfSegments == 0) {
            return offset + SERIALIZED_XYZ_OFFSET;
        }
        offset += SERIALIZED_XYZ_OFFSET;
        for (int k = 0; k < numberOfSegments; k++, offset += 3) {
            final int x = serialized[offset];
            final int y = serialized[offset + 1];
            final int z = serialized[offset + 2];
            if (x == 0 && y == 0 && z == 0) {
                throw new IllegalArgumentException("Segment #" + k + " is zero (it's prohibited) "
                        + "in the serialized array of segments starting from the offset " + offset);
            }
            // Each component must fit in MANTISSA_PRECISION bits, as the Builder produces them.
            // The unsigned shift also rejects Integer.MIN_VALUE, whose Math.abs stays negative.
            if (Math.abs(x) >>> MANTISSA_PRECISION != 0
                    || Math.abs(y) >>> MANTISSA_PRECISION != 0
                    || Math.abs(z) >>> MANTISSA_PRECISION != 0)
            {
                throw new IllegalArgumentException("Segment #" + k + " is represented as integer with >"
                        + MANTISSA_PRECISION + " bits: " + x + ", " + y + ", " + z + " (it's prohibited) "
                        + "in the serialized array of segments starting from the offset " + offset);
            }
            // Compares the new segment with all earlier segments of the same block, which start 3k
            // ints before offset; a parallel pair throws CollinearityException.
            for (int dispI = offset - 3 * k; dispI < offset; dispI += 3) {
                final int otherX = serialized[dispI];
                final int otherY = serialized[dispI + 1];
                final int otherZ = serialized[dispI + 2];
                if (Collinearity.collinear(x, y, z, otherX, otherY, otherZ)) {
                    throw new CollinearityException("Segments #" + k + " and #" + (k - (offset - dispI) / 3)
                            + " are collinear in the serialized array of segments starting from the offset " + offset);
                }
            }
        }
        return offset;
    }

    /**
     * A sphere-only set, with no segments copied.
     */
    private GeneratrixSet setToSphereOnly(double radius, int scaleFactor) {
        return setTo(radius, scaleFactor, JArrays.EMPTY_INTS, 0, 0, false);
    }

    /**
     * Central writer for all states: it resets the cache, copies 3n ints from intXYZ at offset,
     * then rebuilds half-lengths, their maximum and the bounds. checkAssertion re-verifies the
     * 25-bit and non-collinearity rules, which Builder output and the temporary set in
     * containingSphereRadius request.
     */
    private GeneratrixSet setTo(
            double radius,
            int scaleFactor,
            int[] intXYZ,
            int offset,
            int numberOfGeneratrixSegments,
            boolean checkAssertion)
    {
        if (immutable) {
            throw new AssertionError("This object is immutable! setTo() must not be called!");
        }
        checkNumberOfSegments(numberOfGeneratrixSegments);
        ensureCapacity(numberOfGeneratrixSegments);
        GeneratrixSphere.checkRadius(radius, true);

        // The cached radius belonged to the previous content, so it is cleared before the new data
        // arrives.
        containingSphereRadius = Double.NaN; // volatile variable initialization
        containingSphereRadiusCalculated = false;

        this.radius = radius;
        this.numberOfGeneratrixSegments = numberOfGeneratrixSegments;
        this.xyzLength = 3 * numberOfGeneratrixSegments;
        // Zero radius with zero segments always gets scaleFactor 0, whatever the caller passed, so
        // equals and hashCode treat every empty set alike.
        if (isZero()) { // zero set always has zero scale factor
            scaleFactor = 0;
        }
        this.scaleFactor = scaleFactor;
        this.scale = StrictMath.scalb(1.0, this.scaleFactor);

        System.arraycopy(intXYZ, offset, this.intXYZ, 0, xyzLength);
        // Failures here are AssertionErrors because the data comes from internal code, unlike the
        // IllegalArgumentException thrown by checkSerializedData.
        if (checkAssertion)
            for (int dispK = 0; dispK < xyzLength; dispK += 3) {
                final int x = this.intXYZ[dispK];
                final int y = this.intXYZ[dispK + 1];
                final int z = this.intXYZ[dispK + 2];
                if (Math.abs(x) >>> MANTISSA_PRECISION != 0
                        || Math.abs(y) >>> MANTISSA_PRECISION != 0
                        || Math.abs(z) >>> MANTISSA_PRECISION != 0)
                {
                    throw new AssertionError("Segment #" + (dispK / 3)
                            + " is represented as integer with >" + MANTISSA_PRECISION + " bits: "
                            + x + ", " + y + ", " + z + " (it's prohibited)");
                }
                for (int dispI = 0; dispI < dispK; dispI += 3) {
                    final int otherX = this.intXYZ[dispI];
                    final int otherY = this.intXYZ[dispI + 1];
                    final int otherZ = this.intXYZ[dispI + 2];
                    if (Collinearity.collinear(x, y, z, otherX, otherY, otherZ)) {
                        throw new AssertionError("Segments #" + (dispK / 3) + " and #" +
                                (dispI / 3) + " are collinear");
                    }
                }
            }

        // Half-lengths come from the stored integers, not from the caller's doubles, so they match
        // the coordinates that the getters report.
        double maxSegmentHalfLength = 0.0;
        for (int k = 0, disp = 0; k < numberOfGeneratrixSegments; k++, disp += 3) {
            final int x = this.intXYZ[disp];
            final int y = this.intXYZ[disp + 1];
            final int z = this.intXYZ[disp + 2];
            final double segmentHalfLength =
                    Math.sqrt(Orthonormal3DBasis.lengthSquareInteger(x, y, z)) * scale;
            segmentHalfLengths[k] = segmentHalfLength;
            if (segmentHalfLength > maxSegmentHalfLength) {
                maxSegmentHalfLength = segmentHalfLength;
            }
        }
        this.maxSegmentHalfLength = maxSegmentHalfLength;

        // Always recomputed from the integers, since the new content may not relate to the old
        // one.
        calculateMinMaxVertex();
        return this;
    }

    /**
     * Sums are kept in long: 1024 segments with components below 2^25 sum below 2^35, so they
     * cannot overflow.
     */
    private void calculateMinMaxVertex() {
        long sumAbsX = 0, sumAbsY = 0, sumAbsZ = 0; // painting problem: no necessity to use Math.*Exact
        for (int disp = 0; disp < xyzLength; disp += 3) {
            final int x = intXYZ[disp];
            final int y = intXYZ[disp + 1];
            final int z = intXYZ[disp + 2];
            sumAbsX += Math.abs((long) x);
            sumAbsY += Math.abs((long) y);
            sumAbsZ += Math.abs((long) z);
        }
        minVertexX = -sumAbsX;
        maxVertexX = sumAbsX;
        minVertexY = -sumAbsY;
        maxVertexY = sumAbsY;
        minVertexZ = -sumAbsZ;
        maxVertexZ = sumAbsZ;
    }


    /**
     * Grows both arrays together, keeping intXYZ exactly three times segmentHalfLengths; it never
     * shrinks them, and Arrays.copyOf keeps the existing contents.
     */
    private void ensureCapacity(int newNumberOfGeneratrixSegments) {
        assert xyzLength == 3 * numberOfGeneratrixSegments;
        assert intXYZ.length == 3 * segmentHalfLengths.length;
        if (segmentHalfLengths.length < newNumberOfGeneratrixSegments) {
            intXYZ = Arrays.copyOf(intXYZ, 3 * newNumberOfGeneratrixSegments);
            segmentHalfLengths = Arrays.copyOf(segmentHalfLengths, newNumberOfGeneratrixSegments);
        }
    }

    /**
     * Radius in grid units, rounded to nearest: radius 2.5 at scaleFactor -2 gives 10.
     */
    private int intRadius() {
        return (int) StrictMath.rint(StrictMath.scalb(radius, -scaleFactor));
    }

    /**
     * Checks that rounding the radius with scalb gives the same integer as Builder's
     * multiplication by the inverse scale; returns this so it can be chained after setTo.
     */
    private GeneratrixSet checkIntRadiusAssertion(int intRadius) {
        if (intRadius() != intRadius) {
            throw new AssertionError("intRadius() = " + intRadius() +
                    " != " + intRadius + " (radius=" + radius + ", scaleFactor=" + scaleFactor + ")");
        }
        return this;
    }

    /**
     * Inverse of intRadius(): intRadius 10 at scaleFactor -2 gives 2.5.
     */
    private static double radius(int scaleFactor, int intRadius) {
        return StrictMath.scalb((double) intRadius, scaleFactor);
    }

    /**
     * Zero is allowed and means a sphere-only set.
     */
    private static void checkNumberOfSegments(int numberOfSegments) {
        if (numberOfSegments < 0) {
            throw new IllegalArgumentException("Negative number of segments " + numberOfSegments);
        }
        if (numberOfSegments > MAX_NUMBER_OF_GENERATRIX_SEGMENTS) {
            throw new IllegalArgumentException("Number of segments "
                    + numberOfSegments + " if too large");
        }
    }

    private static void checkScaleFactor(int scaleFactor) {
        if (scaleFactor < MIN_ALLOWED_SCALE_FACTOR) {
            throw new IllegalArgumentException("Too low scale factor: < " + MIN_ALLOWED_SCALE_FACTOR);
        }
        if (scaleFactor > MAX_ALLOWED_SCALE_FACTOR) {
            throw new IllegalArgumentException("Too high scale factor: > " + MAX_ALLOWED_SCALE_FACTOR);
        }
    }

    private static void checkIntRadius(int intRadius) {
        if (intRadius < 0) {
            throw new IllegalArgumentException("Negative integer-coded radius in serialized form: " +
                    intRadius);
        }
    }

    /**
     * A header of 3 ints plus 3 per segment: 2 segments need 9 ints.
     */
    private static int dataLength(int numberOfSegments) {
        return SERIALIZED_XYZ_OFFSET + 3 * numberOfSegments;
    }

    /**
     * Largest distance from the origin of the segment part, i.e. the maximum of |±a1±…±an| over
     * all sign choices, computed from integer coordinates and multiplied by scale. Fixing the sign
     * of a1 halves the work, since each sum has an opposite that is equally long.
     */
    private static double containingSphereRadius(
            int[] xyz,
            int offset,
            int numberOfSegments,
            double scale,
            SpherePolyhedron workMemory)
    {
        if (numberOfSegments < 0) {
            throw new IllegalArgumentException("Negative number of segment");
        }
        if (offset + 3 * numberOfSegments > xyz.length) {
            throw new IndexOutOfBoundsException("Index out of bounds in xyz array of segments: "
                    + offset + " + 3 * " + numberOfSegments + " > " + xyz.length);
        }
        // Counts up to 3 are written out by hand: n segments need 2^(n-1) sums, giving 1, 2 and 4
        // sums.
        switch (numberOfSegments) {
            case 0:
                return 0.0;
            case 1: {
                return scale * Math.sqrt(Orthonormal3DBasis.lengthSquareInteger(
                        xyz[offset], xyz[offset + 1], xyz[offset + 2]));
            }
            // With a1=(3,0,0) and a2=(0,4,0), both sums have length 5, so the result is 5 * scale.
            case 2: {
                final double x1 = xyz[offset];
                final double y1 = xyz[offset + 1];
                final double z1 = xyz[offset + 2];
                final double x2 = xyz[offset + 3];
                final double y2 = xyz[offset + 4];
                final double z2 = xyz[offset + 5];
                return scale * Math.sqrt(Math.max(
                        Orthonormal3DBasis.lengthSquare(x1 + x2, y1 + y2, z1 + z2),
                        Orthonormal3DBasis.lengthSquare(x1 - x2, y1 - y2, z1 - z2)));
            }
            case 3: {
                final double x1 = xyz[offset];
                final double y1 = xyz[offset + 1];
                final double z1 = xyz[offset + 2];
                final double x2 = xyz[offset + 3];
                final double y2 = xyz[offset + 4];
                final double z2 = xyz[offset + 5];
                final double x3 = xyz[offset + 6];
                final double y3 = xyz[offset + 7];
                final double z3 = xyz[offset + 8];
                return scale * Math.sqrt(Math.max(
                        Math.max(
                                Orthonormal3DBasis.lengthSquare(x1 + x2 + x3, y1 + y2 + y3, z1 + z2 + z3),
                                Orthonormal3DBasis.lengthSquare(x1 - x2 + x3, y1 - y2 + y3, z1 - z2 + z3)),
                        Math.max(
                                Orthonormal3DBasis.lengthSquare(x1 + x2 - x3, y1 + y2 - y3, z1 + z2 - z3),
                                Orthonormal3DBasis.lengthSquare(x1 - x2 - x3, y1 - y2 - y3, z1 - z2 - z3))));
            }
            default: {
                // Recursion over the remaining n-1 segments, starting from a1, tries all 2^(n-1)
                // sums.
                if (numberOfSegments <= MAX_NUMBER_OF_GENERATRIX_SEGMENTS_TO_CALCULATE_CONTAINING_RADIUS_SIMPLY) {
                    final double x1 = xyz[offset];
                    final double y1 = xyz[offset + 1];
                    final double z1 = xyz[offset + 2];
                    return scale *
                            Math.sqrt(maxDistanceSqr(x1, y1, z1, xyz, offset + 3, numberOfSegments - 1));
                } else {
                    // Larger sets are handled by SpherePolyhedron on a temporary set with scale 1
                    // and no sphere, so the result is in grid units and scale converts it back.
                    // The temporary set re-checks bit widths and collinearity.
                    final GeneratrixSet generatrixSet = new GeneratrixSet().setTo(0.0, 0,
                            xyz, offset, numberOfSegments, true);
                    if (workMemory == null) {
                        // generatrixSet.containingSphereRadiusCalculated cannot be true => calculation may be slow
                        workMemory = new SpherePolyhedron();
                    }
                    // The work object is locked while it is in use, so concurrent callers sharing
                    // one workMemory compute one after the other.
                    synchronized (workMemory) {
                        workMemory.setGeneratrixSet(generatrixSet);
                        return scale * workMemory.containingSphereRadius();
                    }
                }
            }
        }
    }

    /**
     * Depth-first over sign choices: each level adds or subtracts one segment from the running sum
     * and keeps the larger squared length; an empty remainder returns the length of the sum
     * itself.
     */
    private static double maxDistanceSqr(double sumX, double sumY, double sumZ, int[] xyz, int offset, int numberOfSegments) {
        if (numberOfSegments == 0) {
            return Orthonormal3DBasis.lengthSquare(sumX,  sumY, sumZ);
        }
        final double x = xyz[offset];
        final double y = xyz[offset + 1];
        final double z = xyz[offset + 2];
        final double maxDistanceSqr1 = maxDistanceSqr(sumX + x, sumY + y, sumZ + z, xyz, offset + 3, numberOfSegments - 1);
        final double maxDistanceSqr2 = maxDistanceSqr(sumX - x, sumY - y, sumZ - z, xyz, offset + 3, numberOfSegments - 1);
        return maxDistanceSqr1 > maxDistanceSqr2 ? maxDistanceSqr1 : maxDistanceSqr2;
    }

    /**
     * Smallest e with 2^e >= value, found by halving then doubling, so scalb(1, e) equals the
     * tracked power exactly. For 0.3 it returns -1 (0.5); for 5 it returns 3 (8); for 0 it returns
     * 0.
     */
    private static int minNotLessPowerOfTwoExponent(double nonNegativeValue) {
        if (nonNegativeValue < 0.0) {
            throw new AssertionError("Argument must be non-negative");
        }
        if (nonNegativeValue == 0.0) {
            return 0;
        }
        assert !Double.isNaN(nonNegativeValue);
        assert !Double.isInfinite(nonNegativeValue);
        int result = 0;
        double x = 1.0;
        // Halves while half is still at least the value: 0.3 stops at x = 0.5 because 0.25 < 0.3.
        while (x * 0.5 >= nonNegativeValue) {
            x *= 0.5;
            result--;
        }
        // Doubles until x reaches the value: 5 goes 1, 2, 4, 8 and ends with result 3.
        while (x < nonNegativeValue) {
            x *= 2.0;
            result++;
        }
        assert StrictMath.scalb(1.0, result) == x;
        return result;
    }

    /**
     * Public carrier for a serialized set: the exact double radius plus the int data in the format
     * written by serializeData.
     */
    public static final class SerializedForm {
        public static int dataLength(GeneratrixSet generatrixSet) {
            return GeneratrixSet.dataLength(generatrixSet.numberOfGeneratrixSegments);
        }

        /**
         * Block length of the data: the header and then each segment's x, y, z take one block.
         */
        public static final int DATA_BLOCK_LENGTH = SERIALIZED_XYZ_OFFSET;
        /**
         * NaN until set, which makes deserialize take the radius from the data's intRadius.
         */
        private double radius = Double.NaN;
        private int[] data = JArrays.EMPTY_INTS;

        public double getRadius() {
            return radius;
        }

        public SerializedForm setRadius(double radius) {
            this.radius = radius;
            return this;
        }

        public int[] getData() {
            return data;
        }

        /**
         * The given array is stored, not copied; null is refused.
         */
        public SerializedForm setData(int[] data) {
            this.data = Objects.requireNonNull(data);
            return this;
        }

        @Override
        public String toString() {
            return "serialized generatrix set: " + radius + ", " + Arrays.toString(data);
        }
    }

    /**
     * Collects a sphere radius and raw segments as doubles until build turns them into a
     * consistent set. After build, any further add call throws AssertionError.
     */
    static class Builder {
        /**
         * Sum of all added sphere radii, since the Minkowski sum of centred spheres is a sphere
         * with the summed radius.
         */
        private double sphereRadius = 0.0;
        private boolean closed = false;
        /**
         * x, y and z are kept in three parallel arrays; index k across them forms segment k.
         */
        private final MutableDoubleArray segmentsX = net.tornetro.arrays.Arrays.SMM.newEmptyDoubleArray();
        private final MutableDoubleArray segmentsY = net.tornetro.arrays.Arrays.SMM.newEmptyDoubleArray();
        private final MutableDoubleArray segmentsZ = net.tornetro.arrays.Arrays.SMM.newEmptyDoubleArray();

        /**
         * Adds a set's sphere and its segments in real coordinates, using weakened checks, so
         * values that once passed validation are accepted again.
         */
        public Builder addGeneratrixSet(GeneratrixSet generatrixSet) {
            addSphere(generatrixSet.generatrixSphereRadius(), true);
            for (int k = 0; k < generatrixSet.numberOfGeneratrixSegments; k++) {
                addSegment(generatrixSet.generatrixSegmentX(k), generatrixSet.generatrixSegmentY(k),
                        generatrixSet.generatrixSegmentZ(k), true);
            }
            return this;
        }

        /**
         * Writes the final set into result, or into a new set, and returns it still mutable. It
         * repeats rounding, merging and small-segment removal until a pass changes nothing,
         * because each merge or removal can change the largest size and therefore the grid.
         */
        public GeneratrixSet build(GeneratrixSet result) {
            if (result == null) {
                result = new GeneratrixSet();
            }
            closed = true;
            assert segmentsX.length() < Integer.MAX_VALUE / 3L :
                    "Check for MAX_NUMBER_OF_GENERATRIX_SEGMENTS was not performed!";
            // Works on plain copies, whose length is reduced in place through n as segments are
            // merged or removed.
            double[] doubleX = segmentsX.toJavaArray();
            double[] doubleY = segmentsY.toJavaArray();
            double[] doubleZ = segmentsZ.toJavaArray();
            int n = doubleX.length;
            int[] intXYZ = new int[3 * n];
            boolean[] removed = new boolean[n];
            for (; ; ) {
                // this loop is repeated until no collinear or too small segments are removed
                double maxHalfLengthOrRadius = StrictMath.max(sphereRadius, maxHalfLength(doubleX, doubleY, doubleZ, n));
                // on a base of this quantity, we can easily find the necessary minimal length
                int scaleFactor = minNotLessPowerOfTwoExponent(
                        maxHalfLengthOrRadius * MIN_RELATION_OF_MAX_INTEGER_AND_MAX_SEGMENT_LENGTH)
                        - MANTISSA_PRECISION;
                // Grid step for this pass: a largest size of 10 gives scaleFactor -21 and scale
                // 2^-21.
                double scale = StrictMath.scalb(1.0, scaleFactor);
                double scaleInv = 1.0 / scale;
                // With no segments left, only the sphere remains; checkIntRadiusAssertion then
                // checks that its integer form is consistent.
                if (n == 0) {
                    final int intRadius = (int) StrictMath.rint(sphereRadius * scaleInv);
                    return result.setToSphereOnly(sphereRadius, scaleFactor).checkIntRadiusAssertion(intRadius);
                }

                // Also replaces the doubles by their rounded values, so later merges add exactly
                // what is stored on the grid.
                roundDoubles(intXYZ, doubleX, doubleY, doubleZ, scaleFactor, n);

                JArrays.fillBooleanArray(removed, 0, n, false);
                for (int k = 0, dispK = 0; k < n; k++, dispK += 3) {
                    final int x = intXYZ[dispK];
                    final int y = intXYZ[dispK + 1];
                    final int z = intXYZ[dispK + 2];
                    // A segment that rounds to zero has no direction and is dropped from this
                    // pass.
                    if (x == 0 && y == 0 && z == 0) {
                        removed[k] = true;
                        continue;
                    }
                    for (int i = 0, dispI = 0; i < k; i++, dispI += 3) {
                        if (!removed[i]) {
                            final int otherX = intXYZ[dispI];
                            final int otherY = intXYZ[dispI + 1];
                            final int otherZ = intXYZ[dispI + 2];
                            // Only segments that have not yet been merged away are compared; the
                            // surviving earlier segment i absorbs k.
                            if (Collinearity.collinear(x, y, z, otherX, otherY, otherZ)) {
                                if (Collinearity.alsoCodirectional(x, y, z, otherX, otherY, otherZ)) {
                                    doubleX[i] += doubleX[k];
                                    doubleY[i] += doubleY[k];
                                    doubleZ[i] += doubleZ[k];
                                } else {
                                    // An opposite segment describes the same generatrix, so its
                                    // lengths add along i's direction: i=(1,0,0) with k=(-2,0,0)
                                    // gives (3,0,0).
                                    doubleX[i] -= doubleX[k];
                                    doubleY[i] -= doubleY[k];
                                    doubleZ[i] -= doubleZ[k];
                                }
                                removed[k] = true;
                                break;
                                // - We MUST break after any addition: if there is more than one collinear generatrix,
                                // the first will be added into the previous one;
                                // then if we continue in the loop, the second will NOT be added to the first
                                // (already added) vector, but will be added to the second one!
                            }
                        }
                    }
                }
                // Moves the surviving segments to the front in their original order.
                int count = 0;
                for (int k = 0; k < n; k++) {
                    if (!removed[k]) {
                        doubleX[count] = doubleX[k];
                        doubleY[count] = doubleY[k];
                        doubleZ[count] = doubleZ[k];
                        count++;
                    }
                }
                // After a merge the largest size, and with it the grid, may change, so the whole
                // pass restarts from rounding.
                boolean collinearFound = count < n;
                n = count;
                if (collinearFound) {
                    continue;
                }

                // Now no collinear vectors are found (probably due to rounding errors, we can leave some very small
                // segments), but we need to remove them to avoid future algorithmic problems
                maxHalfLengthOrRadius = StrictMath.max(sphereRadius, maxHalfLength(doubleX, doubleY, doubleZ, n));
                // Same discard limit as minkowskiAdd uses: with a largest size of 1.0, parts below
                // about 1.907e-6 go.
                final double minAllowed = maxHalfLengthOrRadius * MAX_ALLOWED_GENERATRIX_SIZE_RELATION_INV;
                // Dropping the radius here does not restart the loop; it only affects the stored
                // radius.
                if (sphereRadius < minAllowed) { // fast check
                    sphereRadius = 0.0;
                }
                count = 0;
                // Keeps segments at or above the limit, again in order; lengths are measured on
                // the rounded doubles.
                for (int k = 0; k < n; k++) {
                    if (Orthonormal3DBasis.length(doubleX[k], doubleY[k], doubleZ[k]) >= minAllowed) {
                        doubleX[count] = doubleX[k];
                        doubleY[count] = doubleY[k];
                        doubleZ[count] = doubleZ[k];
                        count++;
                    }
                }
                // Nothing was removed in either pass, so intXYZ still matches the doubles index
                // for index and can be stored directly.
                if (count == n) {
                    final int intRadius = (int) StrictMath.rint(sphereRadius * scaleInv);
                    return result.setTo(sphereRadius, scaleFactor, intXYZ, 0, n, true)
                            .checkIntRadiusAssertion(intRadius);
                }
                // Removal left intXYZ out of step with the compacted doubles, so the loop rounds
                // again.
                n = count;
                // We need to repeat the loop again, because the input generatrices were rounded earlier
            }
        }

        /**
         * Radii below Generatrix.MIN_SIZE are ignored after validation, so they add nothing.
         */
        void addSphere(double radius, boolean weakenedCheck) {
            checkClosed();
            GeneratrixSphere.checkRadius(radius, weakenedCheck);
            if (radius < Generatrix.MIN_SIZE) {
                return;
            }
            this.sphereRadius += radius;
        }

        /**
         * Validates and appends one segment; segments with squared length below
         * Generatrix.MIN_SIZE_SQR are ignored.
         */
        void addSegment(double x, double y, double z, boolean weakenedCheck) {
            checkClosed();
            // The limit counts raw additions before merging, so 1024 segments that would merge
            // into a few still prevent a 1025th add.
            if (segmentsX.length() >= MAX_NUMBER_OF_GENERATRIX_SEGMENTS) {
                throw new IllegalStateException("Cannot add more than "
                        + MAX_NUMBER_OF_GENERATRIX_SEGMENTS + " generatrix segments");
            }
            GeneratrixSegment.checkSegment(x, y, z, weakenedCheck);
            if (x * x + y * y + z * z < Generatrix.MIN_SIZE_SQR) {
                return;
            }
            segmentsX.pushDouble(x);
            segmentsY.pushDouble(y);
            segmentsZ.pushDouble(z);
        }

        private void checkClosed() {
            if (closed) {
                throw new AssertionError("Builder cannot be used after build");
            }
        }

        /**
         * Largest Euclidean length among the first n segments; 0.0 when n is 0.
         */
        private static double maxHalfLength(double[] x, double[] y, double[] z, int n) {
            double maxHalfLength = 0.0;
            for (int k = 0; k < n; k++) {
                double halfLength = Orthonormal3DBasis.length(x[k], y[k], z[k]);
                if (halfLength > maxHalfLength) {
                    maxHalfLength = halfLength;
                }
            }
            return maxHalfLength;
        }

        /**
         * Converts each component to grid integers with round-to-nearest: 10.0 at scaleFactor -21
         * becomes 20971520.
         */
        private static void roundDoubles(int[] resultXYZ, double[] valuesX, double[] valuesY, double[] valuesZ, int scaleFactor, int n) {
            for (int k = 0, disp = 0; k < n; k++, disp += 3) {
                resultXYZ[disp] = (int) StrictMath.rint(StrictMath.scalb(valuesX[k], -scaleFactor));
                resultXYZ[disp + 1] = (int) StrictMath.rint(StrictMath.scalb(valuesY[k], -scaleFactor));
                resultXYZ[disp + 2] = (int) StrictMath.rint(StrictMath.scalb(valuesZ[k], -scaleFactor));
                // Writes the rounded values back, so the doubles now lie exactly on the grid and
                // equal intXYZ times scale.
                valuesX[k] = StrictMath.scalb((double) resultXYZ[disp], scaleFactor);
                valuesY[k] = StrictMath.scalb((double) resultXYZ[disp + 1], scaleFactor);
                valuesZ[k] = StrictMath.scalb((double) resultXYZ[disp + 2], scaleFactor);
            }
        }
    }
}
