/*
 * Tests the geometric core directly: volumes of a sphere and a capsule, the distinct real roots of
 * a polynomial multiplied out from factors, the plane intersection points of LibCylinders for two
 * normal lengths, and a SpherePolyhedrion that is reset to one element and then moved. product and
 * work build the polynomials and the scratch polynomials that findRoots needs.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ModelRulesTest {
    @Test
    void volumeOfSphereAndCapsule() {
        final double r = 1.5;
        // With r = 1.5 the expected volume is 4/3*pi*3.375, about 14.14.
        assertEquals(4.0 / 3.0 * Math.PI * r * r * r,
                SpherePolyhedron.newInstance(GeneratrixSet.newSphere(r)).volume(), 1e-9);
        // the segment runs from -(0, 3, 4) to (0, 3, 4): length 10
        final SpherePolyhedron capsule = SpherePolyhedron.newInstance(GeneratrixSet.newInstance(
                GeneratrixSphere.newSphere(r), GeneratrixSegment.newSegment(0, 3, 4)));
        // A capsule is the sphere plus a cylinder of length 10: pi*2.25*10, about 70.69, is added.
        assertEquals(4.0 / 3.0 * Math.PI * r * r * r + Math.PI * r * r * 10.0, capsule.volume(), 1e-6);
    }

    @Test
    void polynomFindsDistinctRealRoots() {
        // (t - 1)^2 (t + 3) (t - 2.5) (t^2 + 1): roots -3, 1 (double), 2.5
        final Polynom p = product(new double[]{-1, 1}, new double[]{-1, 1}, new double[]{3, 1},
                new double[]{-2.5, 1}, new double[]{1, 0, 1});
        final double[] roots = new double[12];
        // The degree is 6, and the double root 1 must be reported once, so the expected count is
        // 3.
        final int n = p.findRoots(work(), roots);
        final double[] found = Arrays.copyOf(roots, n);
        Arrays.sort(found);
        assertArrayEquals(new double[]{-3, 1, 2.5}, found, 1e-6);
        assertEquals(0.0, p.value(2.5), 1e-9);
        final Polynom noRoots = product(new double[]{1, 0, 1}, new double[]{4, 0, 1});
        // (t^2+1)(t^2+4) has no real roots.
        assertEquals(0, noRoots.findRoots(work(), roots));
    }

    @Test
    void planeIntersectionsDoNotDependOnNormalLength() {
        final double s = Math.sqrt(3);
        // n is the z component of the plane normal; normals 1 and 2 must give the same points.
        for (double n : new double[]{1, 2}) {
            // plane z = 0, cylinders along x and y with radius 1: points (+-1, +-1, 0)
            final LibCylinders lib = new LibCylinders();
            lib.p1nz = n;
            // Cylinder 1 starts at x=-5 with an axis of length 10 along x; cylinder 2 runs the
            // same way along y.
            lib.c1x = -5;
            lib.c1gx = 10;
            lib.c1r = 1;
            lib.c2y = -5;
            lib.c2gy = 10;
            lib.c2r = 1;
            lib.intersection_cylinder_cylinder_plane();
            assertArrayEquals(new double[]{-1, -1, 0, -1, 1, 0, 1, -1, 0, 1, 1, 0}, sortedPoints(lib), 1e-6);
            // plane z = 0, sphere of radius 2 at the origin, cylinder along x: points (+-sqrt 3, +-1, 0)
            lib.s1r = 2;
            // The cylinder fields set above stay; on z=0 the sphere x^2+y^2=4 meets y=+-1 at
            // x=+-sqrt 3.
            lib.intersection_cylinder_sphere_plane();
            assertArrayEquals(new double[]{-s, -1, 0, -s, 1, 0, s, -1, 0, s, 1, 0}, sortedPoints(lib), 1e-6);
        }
    }

    private static double[] sortedPoints(LibCylinders lib) {
        final double[][] points = new double[lib.iCount][];
        for (int i = 0; i < lib.iCount; i++) {
            // Intersection points are stored as consecutive x, y, z triples in iXYZ, and iCount of
            // them are taken.
            points[i] = Arrays.copyOfRange(lib.iXYZ, 3 * i, 3 * i + 3);
        }
        // Sorts by x, then by y; z is 0 for every point here.
        Arrays.sort(points, (a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
        return Arrays.stream(points).flatMapToDouble(Arrays::stream).toArray();
    }

    @Test
    void unionMovedAfterShrinkingHoldsOnlyItsOwnElements() {
        final SpherePolyhedrion union = new SpherePolyhedrion();
        union.setTo(SpherePolyhedrion.unionOf(sphere(0), sphere(50)));
        // The union is replaced by a single sphere, so no element of the earlier two-sphere union
        // may remain.
        union.setTo(SpherePolyhedrion.valueOfSingle(sphere(0)));
        final SpherePolyhedrion moved = union.moveTo(10, 0, 0);
        assertEquals(1, moved.numberOfElements());
        // The unit sphere moved to x=10 reaches 10 + 1.
        assertEquals(11.0, moved.maxX());
    }

    private static SpherePolyhedron sphere(double x) {
        return SpherePolyhedron.newInstance(x, 0, 0, GeneratrixSet.newSphere(1));
    }

    private static Polynom product(double[]... factors) {
        Polynom result = new Polynom();
        // Starts the product from the constant 1; factor arrays list coefficients from the
        // constant term up, so {-1, 1} is t-1 and {1, 0, 1} is t^2+1.
        result.poly1(1, 0);
        result.N = 0;
        for (double[] factor : factors) {
            final Polynom f = new Polynom();
            if (factor.length == 2) {
                f.poly1(factor[0], factor[1]);
            } else {
                f.poly2(factor[0], factor[1], factor[2]);
            }
            final Polynom next = new Polynom();
            next.prod(result, f);
            result = next;
        }
        result.polynomInit();
        return result;
    }

    private static Polynom[] work() {
        // Twelve scratch polynomials for findRoots.
        final Polynom[] work = new Polynom[12];
        for (int k = 0; k < work.length; k++) {
            work[k] = new Polynom();
        }
        return work;
    }
}
