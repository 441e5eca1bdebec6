package net.tornetro.model3d.spherepolyhedra.objects;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ModelRulesTest {
    @Test
    void volumeOfSphereAndCapsule() {
        final double r = 1.5;
        assertEquals(4.0 / 3.0 * Math.PI * r * r * r,
                SpherePolyhedron.newInstance(GeneratrixSet.newSphere(r)).volume(), 1e-9);
        // the segment runs from -(0, 3, 4) to (0, 3, 4): length 10
        final SpherePolyhedron capsule = SpherePolyhedron.newInstance(GeneratrixSet.newInstance(
                GeneratrixSphere.newSphere(r), GeneratrixSegment.newSegment(0, 3, 4)));
        assertEquals(4.0 / 3.0 * Math.PI * r * r * r + Math.PI * r * r * 10.0, capsule.volume(), 1e-6);
    }

    @Test
    void polynomFindsDistinctRealRoots() {
        // (t - 1)^2 (t + 3) (t - 2.5) (t^2 + 1): roots -3, 1 (double), 2.5
        final Polynom p = product(new double[]{-1, 1}, new double[]{-1, 1}, new double[]{3, 1},
                new double[]{-2.5, 1}, new double[]{1, 0, 1});
        final double[] roots = new double[12];
        final int n = p.findRoots(work(), roots);
        final double[] found = Arrays.copyOf(roots, n);
        Arrays.sort(found);
        assertArrayEquals(new double[]{-3, 1, 2.5}, found, 1e-6);
        assertEquals(0.0, p.value(2.5), 1e-9);
        final Polynom noRoots = product(new double[]{1, 0, 1}, new double[]{4, 0, 1});
        assertEquals(0, noRoots.findRoots(work(), roots));
    }

    @Test
    void unionMovedAfterShrinkingHoldsOnlyItsOwnElements() {
        final SpherePolyhedrion union = new SpherePolyhedrion();
        union.setTo(SpherePolyhedrion.unionOf(sphere(0), sphere(50)));
        union.setTo(SpherePolyhedrion.valueOfSingle(sphere(0)));
        final SpherePolyhedrion moved = union.moveTo(10, 0, 0);
        assertEquals(1, moved.numberOfElements());
        assertEquals(11.0, moved.maxX());
    }

    private static SpherePolyhedron sphere(double x) {
        return SpherePolyhedron.newInstance(x, 0, 0, GeneratrixSet.newSphere(1));
    }

    private static Polynom product(double[]... factors) {
        Polynom result = new Polynom();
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
        final Polynom[] work = new Polynom[12];
        for (int k = 0; k < work.length; k++) {
            work[k] = new Polynom();
        }
        return work;
    }
}
