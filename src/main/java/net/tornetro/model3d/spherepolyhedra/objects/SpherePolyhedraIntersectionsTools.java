package net.tornetro.model3d.spherepolyhedra.objects;

import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.math.geometry.StraightLine3D;

class SpherePolyhedraIntersectionsTools {
    private SpherePolyhedraIntersectionsTools() {
    }

    static int intersectionsOf3SpherePolyhedra(
            SpherePolyhedraIntersectionsList result,
            SpherePolyhedron spherePolyhedronA,
            SpherePolyhedron spherePolyhedronB,
            SpherePolyhedron spherePolyhedronC) {
        result.clear();
        addIntersectionsOf3SpherePolyhedra(result, spherePolyhedronA, spherePolyhedronB, spherePolyhedronC);
        return result.size();
    }

    /**
     * Intended to add all points, common for 3 given sphere-polyhedra, to the <tt>result</tt> list;
     * currently always throws {@link UnsupportedOperationException}.
     */
    static void addIntersectionsOf3SpherePolyhedra(
            SpherePolyhedraIntersectionsList result,
            SpherePolyhedron spherePolyhedronA,
            SpherePolyhedron spherePolyhedronB,
            SpherePolyhedron spherePolyhedronC) {
        throw new UnsupportedOperationException();
    }

    /**
     * The parameter t is measured from centerAtStraight, whose x, y, z must already be set. The
     * roots are p ± sqrt(p² − (m² − r²)). Example: with p = 3, m = 5 and r = 5, t = 0 and t = 6.
     * Coordinates of the results are not set here.
     */
    static boolean intersectionOfSphereWithStraight(
            // vertexIndex param is used only as result.setAll argument
            int vertexIndex,
            double x,
            double y,
            double z,
            double r,
            double rInv, // 1/r (should be precomputed for better performance)
            StraightLine3D straight,
            SpherePolyhedraIntersection centerAtStraight,
            SpherePolyhedraIntersection result1,
            SpherePolyhedraIntersection result2) {
        x -= centerAtStraight.x();
        y -= centerAtStraight.y();
        z -= centerAtStraight.z();
        // vector from centerAtStraight to the sphere center C
        final double p = straight.vectorProjection(x, y, z);
        // projection of this vector onto the straight direction
        final double m = Orthonormal3DBasis.length(x, y, z);
        // distance from C to centerAtStraight
        final double q = (m + r) * (m - r);
        final double discriminant = p * p - q;
        // A tangent straight gives a zero discriminant: two coincident points and true.
        if (discriminant < 0) {
            result1.remove();
            result2.remove();
            // - the straight does not intersect the sphere
            return false;
        }
        double sqrt = Math.sqrt(discriminant);
        // result1 always has the smaller t. Its cosine is negative (entry), result2's is positive
        // (exit), and a tangent gives 0.
        result1.setAll(SpherePolyhedraIntersection.SurfaceType.STRAIGHT_SPHERE, p - sqrt, -sqrt * rInv, vertexIndex);
        result2.setAll(SpherePolyhedraIntersection.SurfaceType.STRAIGHT_SPHERE, p + sqrt, sqrt * rInv, vertexIndex);
        return true;
    }

    /**
     * Finds 2 points, common for 3 vertex spheres with the generatrix radii of the given sphere-polyhedra,
     * and stores them in <tt>result1</tt> and <tt>result2</tt>.
     *
     * <p>The resulting points are symmetric relative the plane containing all 3 centers A, B, C.
     * We find the point M in this plane (relative to A, in the basis of vectors <i>i</i> = AB and <i>j</i> = AC),
     * and then shift it in both directions along the cross product <i>i</i>&times;<i>j</i>.
     *
     * <p>Returns <tt>false</tt> (and does not change the results) if some generatrix radius is zero,
     * if the centers coincide or lie (almost) at one straight line, or if the points do not exist.
     */
    static boolean intersectionsOf3Spheres(
            SpherePolyhedron spherePolyhedronA,
            SpherePolyhedron spherePolyhedronB,
            SpherePolyhedron spherePolyhedronC,
            int vertexA,
            int vertexB,
            int vertexC,
            SpherePolyhedraIntersection result1,
            SpherePolyhedraIntersection result2) {
        final double x = spherePolyhedronA.vertexX(vertexA);
        final double y = spherePolyhedronA.vertexY(vertexA);
        final double z = spherePolyhedronA.vertexZ(vertexA);
        // A zero radius would make the common points undefined, so the method returns early.
        if (spherePolyhedronA.generatrixRadius == 0.0
                || spherePolyhedronB.generatrixRadius == 0.0
                || spherePolyhedronC.generatrixRadius == 0.0) {
            return false;
        }

        // vector i, directed from center A to center B:
        final double ix = spherePolyhedronB.vertexX(vertexB) - x;
        final double iy = spherePolyhedronB.vertexY(vertexB) - y;
        final double iz = spherePolyhedronB.vertexZ(vertexB) - z;
        final double iSqr = ix * ix + iy * iy + iz * iz;

        final double jx = spherePolyhedronC.vertexX(vertexC) - x;
        final double jy = spherePolyhedronC.vertexY(vertexC) - y;
        final double jz = spherePolyhedronC.vertexZ(vertexC) - z;
        final double jSqr = jx * jx + jy * jy + jz * jz;

        if (iSqr < 1.e-40 || jSqr < 1.e-40) {
            // coinciding (or almost coinciding) centers
            return false;
        }

        final double ij = ix * jx + iy * jy + iz * jz;
        // By Lagrange's identity d = |i×j|², which the formula for w relies on.
        final double d = iSqr * jSqr - ij * ij;
        // - sin^2 of the angle between vectors AB and AC, multiplied by |AB|^2*|AC|^2
        if (d <= 9.999999999999998e-15 * iSqr * jSqr) {
            // the centers A, B, C lie at the one straight line (or close to it)
            return false;
        }

        final double dInv = 1.0 / d;

        // From |M|² = rA² and |M − i|² = rB² it follows that p = 2 M·i; likewise q = 2 M·j.
        // Solving M = a·i + b·j by Cramer's rule gives a and b.
        final double p = spherePolyhedronA.generatrixRadiusSquare - spherePolyhedronB.generatrixRadiusSquare + iSqr;
        final double q = spherePolyhedronA.generatrixRadiusSquare - spherePolyhedronC.generatrixRadiusSquare + jSqr;
        final double dInvHalf = 0.5 * dInv;
        final double a = (p * jSqr - q * ij) * dInvHalf;
        final double b = (q * iSqr - p * ij) * dInvHalf;

        final double xM = a * ix + b * jx;
        final double yM = a * iy + b * jy;
        final double zM = a * iz + b * jz;
        // - the point M in the plane of A, B, C, equal distant from all 3 centers (relative to A)
        final double w = (spherePolyhedronA.generatrixRadiusSquare - (xM * xM + yM * yM + zM * zM)) * dInv;
        // - square of the multiplier for the cross product i x j
        if (w < 0.0) {
            return false;
        }
        final double c = Math.sqrt(w);
        final double kxMutilpliedByC = (iy * jz - iz * jy) * c;
        final double kyMultipliedByC = (iz * jx - ix * jz) * c;
        final double kzMultipliedByC = (ix * jy - iy * jx) * c;

        final double xMFinal = x + xM;
        final double yMFinal = y + yM;
        final double zMFinal = z + zM;
        result1.setCommonXYZ(
                xMFinal - kxMutilpliedByC,
                yMFinal - kyMultipliedByC,
                zMFinal - kzMultipliedByC);
        result2.setCommonXYZ(
                xMFinal + kxMutilpliedByC,
                yMFinal + kyMultipliedByC,
                zMFinal + kzMultipliedByC);
        return true;
    }

}
