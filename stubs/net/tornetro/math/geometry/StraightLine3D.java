// Stand-in for the maker's class net.tornetro.math.geometry.StraightLine3D: only the members this project calls.
package net.tornetro.math.geometry;

import java.util.Random;

/**
 * Mutable straight line: the points (x0 + t * dx, y0 + t * dy, z0 + t * dz). The direction
 * (dx, dy, dz) is always a unit vector, so t is the signed distance from the start (x0, y0, z0).
 */
public final class StraightLine3D {
    private double x0 = 0.0;
    private double y0 = 0.0;
    private double z0 = 0.0;
    private double dx = 1.0;
    private double dy = 0.0;
    private double dz = 0.0;

    private StraightLine3D() {
    }

    /**
     * The x axis: start (0, 0, 0), direction (1, 0, 0).
     */
    public static StraightLine3D newLine() {
        return new StraightLine3D();
    }

    /**
     * The line through (x0, y0, z0) along the i vector of basis.
     */
    public static StraightLine3D newLineAlongI(double x0, double y0, double z0, Orthonormal3DBasis basis) {
        return new StraightLine3D().setStart(x0, y0, z0).setDirectionAlongI(basis);
    }

    public double x0() {
        return x0;
    }

    public double y0() {
        return y0;
    }

    public double z0() {
        return z0;
    }

    public double dx() {
        return dx;
    }

    public double dy() {
        return dy;
    }

    public double dz() {
        return dz;
    }

    public double x(double t) {
        return x0 + t * dx;
    }

    public double y(double t) {
        return y0 + t * dy;
    }

    public double z(double t) {
        return z0 + t * dz;
    }

    public StraightLine3D setStart(double x0, double y0, double z0) {
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        return this;
    }

    /**
     * Sets the direction to (dx, dy, dz) normalized; for example, (0, 3, 4) gives (0, 0.6, 0.8).
     * The vector must not be zero.
     */
    public StraightLine3D setDirection(double dx, double dy, double dz) {
        final double length = Orthonormal3DBasis.length(dx, dy, dz);
        this.dx = dx / length;
        this.dy = dy / length;
        this.dz = dz / length;
        return this;
    }

    /**
     * Sets the direction to the i vector of basis, which is already a unit vector.
     */
    public StraightLine3D setDirectionAlongI(Orthonormal3DBasis basis) {
        this.dx = basis.ix();
        this.dy = basis.iy();
        this.dz = basis.iz();
        return this;
    }

    /**
     * Sets a direction uniformly distributed on the unit sphere; the start is unchanged.
     */
    public StraightLine3D setRandomDirection(Random random) {
        // Archimedes: z uniform in -1..1 and a uniform longitude give a uniform point on the sphere.
        final double z = 2.0 * random.nextDouble() - 1.0;
        final double longitude = 2.0 * Math.PI * random.nextDouble();
        final double r = Math.sqrt(1.0 - z * z);
        this.dx = r * Math.cos(longitude);
        this.dy = r * Math.sin(longitude);
        this.dz = z;
        return this;
    }

    /**
     * The t of the point of this line nearest to (x, y, z), its orthogonal projection:
     * ((x, y, z) - start) &middot; direction.
     */
    public double pointProjection(double x, double y, double z) {
        return (x - x0) * dx + (y - y0) * dy + (z - z0) * dz;
    }

    /**
     * The signed length of the projection of the vector (vx, vy, vz) onto this line:
     * (vx, vy, vz) &middot; direction. The start plays no part.
     */
    public double vectorProjection(double vx, double vy, double vz) {
        return vx * dx + vy * dy + vz * dz;
    }

    /**
     * For example, "straight line (1.0, 2.0, 3.0) + t * (0.0, 0.0, 1.0)".
     */
    @Override
    public String toString() {
        return "straight line (" + x0 + ", " + y0 + ", " + z0 + ") + t * (" + dx + ", " + dy + ", " + dz + ")";
    }
}
