/*
 * Represents an immutable generating segment as the half-vector (x, y, z) from the center to one
 * end, so the opposite end is at -(x, y, z). Every constructor call validates the components,
 * rejecting NaN and over-long vectors. The axis factories turn a full length along a basis vector
 * into this half-vector, and add hands the components to a GeneratrixSet builder.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Objects;

import net.tornetro.math.geometry.Orthonormal3DBasis;

/**
 * <p>A single generating segment (two opposite points relative the center) for {@link SpherePolyhedron}.</p>
 *
 * <p>See some requirements for all coordinates of a generating segment in {@link Generatrix} class.</p>
 *
 * <p>In addition, if a segment is too large, {@link TooLargeSpherePolyhedronException} will be thrown.</p>
 */
public final class GeneratrixSegment extends Generatrix {
    /**
     * These are the components of the half-vector, so the full segment length is twice
     * halfLength().
     */
    final double x;
    final double y;
    final double z;

    private GeneratrixSegment(double x, double y, double z) {
        // The check runs before any field is assigned, so an invalid segment object is never
        // created.
        checkSegment(x, y, z, false);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static GeneratrixSegment newSegment(double x, double y, double z)
        throws TooLargeSpherePolyhedronException
    {
        return new GeneratrixSegment(x, y, z);
    }

    /**
     * The length is halved because the stored vector reaches only from the center to one end. For
     * example, length 4 along i = (1, 0, 0) stores (2, 0, 0). A negative length gives the reversed
     * vector, which describes the same symmetric segment.
     */
    public static GeneratrixSegment newSegmentAlongI(Orthonormal3DBasis basis, double length) {
        Objects.requireNonNull(basis, "Null basis");
        return newSegment(0.5 * length * basis.ix(), 0.5 * length * basis.iy(), 0.5 * length * basis.iz());
    }

    public static GeneratrixSegment newSegmentAlongJ(Orthonormal3DBasis basis, double length) {
        Objects.requireNonNull(basis, "Null basis");
        return newSegment(0.5 * length * basis.jx(), 0.5 * length * basis.jy(), 0.5 * length * basis.jz());
    }

    public static GeneratrixSegment newSegmentAlongK(Orthonormal3DBasis basis, double length) {
        Objects.requireNonNull(basis, "Null basis");
        return newSegment(0.5 * length * basis.kx(), 0.5 * length * basis.ky(), 0.5 * length * basis.kz());
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public double halfLength() {
        return Orthonormal3DBasis.length(x, y, z);
    }

    @Override
    public String toString() {
        return "generatrix segment (" + x + ", " + y + ", " + z + ")";
    }

    @Override
    void add(GeneratrixSet.Builder builder) {
        builder.addSegment(x, y, z, false);
    }

    /**
     * The squared length is compared with a squared limit, which avoids a square root. For
     * example, (2e20, 0, 0) gives 4e40 > 1e40 and throws. A component so large that its square
     * overflows to infinity, or an infinite component, also fails this test. The weakened check
     * allows lengths up to 1e40.
     */
    static void checkSegment(double x, double y, double z, boolean weakenedCheck) {
        if (Double.isNaN(x)) {
            throw new IllegalArgumentException("NaN x segment component");
        }
        if (Double.isNaN(y)) {
            throw new IllegalArgumentException("NaN y segment component");
        }
        if (Double.isNaN(z)) {
            throw new IllegalArgumentException("NaN z segment component");
        }
        final double lengthSqr = x * x + y * y + z * z;
        if (lengthSqr > (weakenedCheck ? WEAKENED_MAX_SIZE_SQR : MAX_SIZE_SQR)) {
            throw new TooLargeSpherePolyhedronException("Too large segment (" + x + ", " + y + ", " + z + "): "
                + "its length " + Math.sqrt(lengthSqr) + " > " + MAX_SIZE
                + " (allowed maximum" + (weakenedCheck ? " for internal needs)" : ")"));
        }
    }
}
