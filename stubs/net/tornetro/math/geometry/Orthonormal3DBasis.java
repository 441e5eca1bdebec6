// Stand-in for the maker's class net.tornetro.math.geometry.Orthonormal3DBasis: only the members this project calls.
package net.tornetro.math.geometry;

import java.util.Random;

/**
 * Immutable right-handed orthonormal basis: unit vectors i, j and k = i &times; j, each stored as
 * x, y, z components. As a matrix with i, j, k as its columns, it is a proper rotation: x(), y()
 * and z() apply it, and inverse() is its transpose.
 */
public final class Orthonormal3DBasis {
    public static final Orthonormal3DBasis DEFAULT = new Orthonormal3DBasis(
            1, 0, 0,
            0, 1, 0,
            0, 0, 1);

    /**
     * newBasis treats i and j as collinear when the sine of the angle between them is at most
     * this. Below it, the j left after removing its i part would be mostly rounding noise.
     */
    private static final double COLLINEARITY_SINE = 1e-12;

    private final double ix, iy, iz;
    private final double jx, jy, jz;
    private final double kx, ky, kz;

    private Orthonormal3DBasis(
            double ix, double iy, double iz,
            double jx, double jy, double jz,
            double kx, double ky, double kz) {
        this.ix = ix;
        this.iy = iy;
        this.iz = iz;
        this.jx = jx;
        this.jy = jy;
        this.jz = jz;
        this.kx = kx;
        this.ky = ky;
        this.kz = kz;
    }

    /**
     * i is (ix, iy, iz) normalized. j is the unit vector in the plane of i and (jx, jy, jz),
     * perpendicular to i, on the side of (jx, jy, jz) (Gram-Schmidt), so j need not be
     * perpendicular to i nor of unit length. k = i &times; j. For example, i = (2, 0, 0) and
     * j = (1, 1, 0) give i = (1, 0, 0), j = (0, 1, 0), k = (0, 0, 1).
     *
     * <p>A zero i throws IllegalArgumentException. If j is zero or collinear with i (the sine of
     * their angle at most 1e-12), exceptionIfCollinear = true throws CollinearityException, and
     * false takes some unit j perpendicular to i instead, the same each time for a given i. (The
     * project passes true for an orientation read from parameters, where collinear input is an
     * error to report, and false while building random shapes, which must not fail.)
     */
    public static Orthonormal3DBasis newBasis(
            double ix, double iy, double iz,
            double jx, double jy, double jz,
            boolean exceptionIfCollinear) {
        final double lengthI = length(ix, iy, iz);
        if (lengthI == 0.0) {
            throw new IllegalArgumentException("Zero or too short i vector (" + ix + ", " + iy + ", " + iz + ")");
        }
        final double unitIx = ix / lengthI;
        final double unitIy = iy / lengthI;
        final double unitIz = iz / lengthI;
        // k = i x j is perpendicular to both; then j = k x i is the Gram-Schmidt j.
        double kx = unitIy * jz - unitIz * jy;
        double ky = unitIz * jx - unitIx * jz;
        double kz = unitIx * jy - unitIy * jx;
        final double lengthK = length(kx, ky, kz); // |j| * sine of the angle between i and j
        if (lengthK <= COLLINEARITY_SINE * length(jx, jy, jz)) {
            if (exceptionIfCollinear) {
                throw new CollinearityException("Collinear i (" + ix + ", " + iy + ", " + iz
                        + ") and j (" + jx + ", " + jy + ", " + jz + "): cannot build a basis");
            }
            return newBasisAlongUnitI(unitIx, unitIy, unitIz);
        }
        kx /= lengthK;
        ky /= lengthK;
        kz /= lengthK;
        return new Orthonormal3DBasis(
                unitIx, unitIy, unitIz,
                ky * unitIz - kz * unitIy, kz * unitIx - kx * unitIz, kx * unitIy - ky * unitIx,
                kx, ky, kz);
    }

    /**
     * A uniformly distributed random rotation: i is uniform on the unit sphere, and j and k are
     * turned around it by a uniform random angle.
     */
    public static Orthonormal3DBasis newRandomBasis(Random random) {
        // Archimedes: z uniform in -1..1 and a uniform longitude give a uniform point on the sphere.
        final double z = 2.0 * random.nextDouble() - 1.0;
        final double longitude = 2.0 * Math.PI * random.nextDouble();
        final double r = Math.sqrt(1.0 - z * z);
        return newRandomBasis(random, r * Math.cos(longitude), r * Math.sin(longitude), z);
    }

    /**
     * i is (x, y, z) normalized; j and k are turned around i by a uniform random angle. A zero
     * vector throws IllegalArgumentException.
     */
    public static Orthonormal3DBasis newRandomBasis(Random random, double x, double y, double z) {
        final double length = length(x, y, z);
        if (length == 0.0) {
            throw new IllegalArgumentException("Zero or too short i vector (" + x + ", " + y + ", " + z + ")");
        }
        return newBasisAlongUnitI(x / length, y / length, z / length).rotateJK(2.0 * Math.PI * random.nextDouble());
    }

    public double ix() {
        return ix;
    }

    public double iy() {
        return iy;
    }

    public double iz() {
        return iz;
    }

    public double jx() {
        return jx;
    }

    public double jy() {
        return jy;
    }

    public double jz() {
        return jz;
    }

    public double kx() {
        return kx;
    }

    public double ky() {
        return ky;
    }

    public double kz() {
        return kz;
    }

    /**
     * x(), y() and z() give the world components of the vector with coordinates (i, j, k) in this
     * basis, that is, of i times the vector i plus j times j plus k times k; for example,
     * x(1, 0, 0) = ix.
     */
    public double x(double i, double j, double k) {
        return i * ix + j * jx + k * kx;
    }

    public double y(double i, double j, double k) {
        return i * iy + j * jy + k * ky;
    }

    public double z(double i, double j, double k) {
        return i * iz + j * jz + k * kz;
    }

    /**
     * Rotates i toward j by angle (radians) in their plane; k is unchanged. On DEFAULT this is a
     * rotation by angle around the z axis: i = (cos, sin, 0), j = (-sin, cos, 0).
     */
    public Orthonormal3DBasis rotateIJ(double angle) {
        if (angle == 0.0) {
            return this;
        }
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Orthonormal3DBasis(
                cos * ix + sin * jx, cos * iy + sin * jy, cos * iz + sin * jz,
                cos * jx - sin * ix, cos * jy - sin * iy, cos * jz - sin * iz,
                kx, ky, kz);
    }

    /**
     * Rotates j toward k; i is unchanged. On DEFAULT this is a rotation around the x axis.
     */
    public Orthonormal3DBasis rotateJK(double angle) {
        if (angle == 0.0) {
            return this;
        }
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Orthonormal3DBasis(
                ix, iy, iz,
                cos * jx + sin * kx, cos * jy + sin * ky, cos * jz + sin * kz,
                cos * kx - sin * jx, cos * ky - sin * jy, cos * kz - sin * jz);
    }

    /**
     * Rotates k toward i; j is unchanged. On DEFAULT this is a rotation around the y axis.
     */
    public Orthonormal3DBasis rotateKI(double angle) {
        if (angle == 0.0) {
            return this;
        }
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        return new Orthonormal3DBasis(
                cos * ix - sin * kx, cos * iy - sin * ky, cos * iz - sin * kz,
                jx, jy, jz,
                cos * kx + sin * ix, cos * ky + sin * iy, cos * kz + sin * iz);
    }

    /**
     * The inverse rotation, that is, the transpose: its i is (ix, jx, kx), and inverse().x(x(v),
     * y(v), z(v)) gives back the first coordinate of v.
     */
    public Orthonormal3DBasis inverse() {
        return new Orthonormal3DBasis(
                ix, jx, kx,
                iy, jy, ky,
                iz, jz, kz);
    }

    public static double length(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public static double lengthSquare(double x, double y, double z) {
        return x * x + y * y + z * z;
    }

    /**
     * x^2 + y^2 + z^2 in long arithmetic: exact whenever it is below 2^63, for example when no
     * component exceeds 1753413056 in magnitude.
     */
    public static long lengthSquareInteger(int x, int y, int z) {
        return (long) x * x + (long) y * y + (long) z * z;
    }

    /**
     * Some basis with the given unit i: j is made from i by zeroing its smallest component and
     * swapping the other two with a sign change, so it is never short.
     */
    private static Orthonormal3DBasis newBasisAlongUnitI(double ix, double iy, double iz) {
        final double absX = Math.abs(ix), absY = Math.abs(iy), absZ = Math.abs(iz);
        double jx, jy, jz;
        if (absX <= absY && absX <= absZ) {
            jx = 0.0;
            jy = -iz;
            jz = iy;
        } else if (absY <= absZ) {
            jx = iz;
            jy = 0.0;
            jz = -ix;
        } else {
            jx = -iy;
            jy = ix;
            jz = 0.0;
        }
        // The two larger components of a unit vector hold at least 2/3 of its squared length.
        final double lengthJ = length(jx, jy, jz);
        jx /= lengthJ;
        jy /= lengthJ;
        jz /= lengthJ;
        return new Orthonormal3DBasis(
                ix, iy, iz,
                jx, jy, jz,
                iy * jz - iz * jy, iz * jx - ix * jz, ix * jy - iy * jx);
    }
}
