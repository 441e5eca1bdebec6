/*
 * Holds an immutable set of four basis vectors i, j, k and l, each stored as its x, y, z and t
 * components, and maps coordinates given in that basis to the four world coordinates. Starting
 * from the identity DEFAULT, new bases come only from the six plane rotations, one for each pair
 * of the four vectors. Each rotation returns a fresh instance and leaves the original unchanged.
 * Because each rotation mixes just two vectors by a cosine and sine pair, the basis stays
 * orthonormal up to rounding, and chained rotations compose in call order.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.drawing;

final class Orthonormal4DBasis {
    public static final double MIN_ALLOWED_LENGTH = 1e-100;

    /**
     * Identity: each vector lies along its own world axis, so x, y, z and t return the i, j, k and
     * l coordinates unchanged.
     */
    public static final Orthonormal4DBasis DEFAULT = new Orthonormal4DBasis(
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1);

    /**
     * Each row is one basis vector in world coordinates: ix to it is vector i, and likewise for j,
     * k and l.
     */
    private final double ix, iy, iz, it;
    private final double jx, jy, jz, jt;
    private final double kx, ky, kz, kt;
    private final double lx, ly, lz, lt;

    /**
     * Private, so every instance is DEFAULT or the result of one of the rotate methods below.
     */
    private Orthonormal4DBasis(
            double ix, double iy, double iz, double it,
            double jx, double jy, double jz, double jt,
            double kx, double ky, double kz, double kt,
            double lx, double ly, double lz, double lt) {
        this.ix = ix;
        this.iy = iy;
        this.iz = iz;
        this.it = it;
        this.jx = jx;
        this.jy = jy;
        this.jz = jz;
        this.jt = jt;
        this.kx = kx;
        this.ky = ky;
        this.kz = kz;
        this.kt = kt;
        this.lx = lx;
        this.ly = ly;
        this.lz = lz;
        this.lt = lt;
    }

    /**
     * World x is the sum of each coordinate times its vector's x component. With DEFAULT, x(2, 3,
     * 4, 5) is 2; after rotateIJ by a quarter turn, i becomes the old j and j becomes the old i
     * negated, so the result is about -3.
     */
    public double x(double i, double j, double k, double l) {
        return i * ix + j * jx + k * kx + l * lx;
    }

    public double y(double i, double j, double k, double l) {
        return i * iy + j * jy + k * ky + l * ly;
    }

    public double z(double i, double j, double k, double l) {
        return i * iz + j * jz + k * kz + l * lz;
    }

    /**
     * The fourth world coordinate is built in the same way, from the t components.
     */
    public double t(double i, double j, double k, double l) {
        return i * it + j * jt + k * kt + l * lt;
    }

    /**
     * Turns i toward j by angle radians within their plane, leaving k and l as they are: the new i
     * is cos times i plus sin times j, and the new j is minus sin times i plus cos times j. A zero
     * angle returns this same instance, which is harmless because instances never change.
     */
    public Orthonormal4DBasis rotateIJ(double angle) {
        if (angle == 0.0) {
            return this;
        }
        final double cRot = Math.cos(angle);
        final double sRot = Math.sin(angle);
        final double newIx = cRot * ix + sRot * jx;
        final double newIy = cRot * iy + sRot * jy;
        final double newIz = cRot * iz + sRot * jz;
        final double newIt = cRot * it + sRot * jt;
        final double newJx = -sRot * ix + cRot * jx;
        final double newJy = -sRot * iy + cRot * jy;
        final double newJz = -sRot * iz + cRot * jz;
        final double newJt = -sRot * it + cRot * jt;
        return new Orthonormal4DBasis(
                newIx, newIy, newIz, newIt,
                newJx, newJy, newJz, newJt,
                kx, ky, kz, kt,
                lx, ly, lz, lt);
    }

    /**
     * Same scheme in the j and k plane: j turns toward k, while i and l stay.
     */
    public Orthonormal4DBasis rotateJK(double angle) {
        if (angle == 0.0) {
            return this;
        }
        final double cRot = Math.cos(angle);
        final double sRot = Math.sin(angle);
        final double newJx = cRot * jx + sRot * kx;
        final double newJy = cRot * jy + sRot * ky;
        final double newJz = cRot * jz + sRot * kz;
        final double newJt = cRot * jt + sRot * kt;
        final double newKx = -sRot * jx + cRot * kx;
        final double newKy = -sRot * jy + cRot * ky;
        final double newKz = -sRot * jz + cRot * kz;
        final double newKt = -sRot * jt + cRot * kt;
        return new Orthonormal4DBasis(
                ix, iy, iz, it,
                newJx, newJy, newJz, newJt,
                newKx, newKy, newKz, newKt,
                lx, ly, lz, lt);
    }

    /**
     * k turns toward l, while i and j stay.
     */
    public Orthonormal4DBasis rotateKL(double angle) {
        if (angle == 0.0) {
            return this;
        }
        final double cRot = Math.cos(angle);
        final double sRot = Math.sin(angle);
        final double newKx = cRot * kx + sRot * lx;
        final double newKy = cRot * ky + sRot * ly;
        final double newKz = cRot * kz + sRot * lz;
        final double newKt = cRot * kt + sRot * lt;
        final double newLx = -sRot * kx + cRot * lx;
        final double newLy = -sRot * ky + cRot * ly;
        final double newLz = -sRot * kz + cRot * lz;
        final double newLt = -sRot * kt + cRot * lt;
        return new Orthonormal4DBasis(
                ix, iy, iz, it,
                jx, jy, jz, jt,
                newKx, newKy, newKz, newKt,
                newLx, newLy, newLz, newLt);
    }

    /**
     * The pair is ordered l then i, so l turns toward i. This equals turning i toward l by the
     * negated angle.
     */
    public Orthonormal4DBasis rotateLI(double angle) {
        if (angle == 0.0) {
            return this;
        }
        final double cRot = Math.cos(angle);
        final double sRot = Math.sin(angle);
        final double newLx = cRot * lx + sRot * ix;
        final double newLy = cRot * ly + sRot * iy;
        final double newLz = cRot * lz + sRot * iz;
        final double newLt = cRot * lt + sRot * it;
        final double newIx = -sRot * lx + cRot * ix;
        final double newIy = -sRot * ly + cRot * iy;
        final double newIz = -sRot * lz + cRot * iz;
        final double newIt = -sRot * lt + cRot * it;
        return new Orthonormal4DBasis(
                newIx, newIy, newIz, newIt,
                jx, jy, jz, jt,
                kx, ky, kz, kt,
                newLx, newLy, newLz, newLt);
    }

    /**
     * i turns toward k, which equals turning k toward i by the negated angle. j and l stay.
     */
    public Orthonormal4DBasis rotateIK(double angle) {
        if (angle == 0.0) {
            return this;
        }
        final double cRot = Math.cos(angle);
        final double sRot = Math.sin(angle);
        final double newIx = cRot * ix + sRot * kx;
        final double newIy = cRot * iy + sRot * ky;
        final double newIz = cRot * iz + sRot * kz;
        final double newIt = cRot * it + sRot * kt;
        final double newKx = -sRot * ix + cRot * kx;
        final double newKy = -sRot * iy + cRot * ky;
        final double newKz = -sRot * iz + cRot * kz;
        final double newKt = -sRot * it + cRot * kt;
        return new Orthonormal4DBasis(
                newIx, newIy, newIz, newIt,
                jx, jy, jz, jt,
                newKx, newKy, newKz, newKt,
                lx, ly, lz, lt);
    }

    /**
     * j turns toward l, while i and k stay. With the five methods above, this covers every pair of
     * the four vectors.
     */
    public Orthonormal4DBasis rotateJL(double angle) {
        if (angle == 0.0) {
            return this;
        }
        final double cRot = Math.cos(angle);
        final double sRot = Math.sin(angle);
        final double newJx = cRot * jx + sRot * lx;
        final double newJy = cRot * jy + sRot * ly;
        final double newJz = cRot * jz + sRot * lz;
        final double newJt = cRot * jt + sRot * lt;
        final double newLx = -sRot * jx + cRot * lx;
        final double newLy = -sRot * jy + cRot * ly;
        final double newLz = -sRot * jz + cRot * lz;
        final double newLt = -sRot * jt + cRot * lt;
        return new Orthonormal4DBasis(
                ix, iy, iz, it,
                newJx, newJy, newJz, newJt,
                kx, ky, kz, kt,
                newLx, newLy, newLz, newLt);
    }
}
