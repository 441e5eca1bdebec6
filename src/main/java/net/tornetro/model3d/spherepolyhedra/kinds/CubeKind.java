/*
 * Builds a cube-like SpherePolyhedrion from one length, drawn from a and da, used for all three
 * segments along the I, J and K axes of one random basis, so the edges are equal and mutually
 * perpendicular.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Random;

import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class CubeKind extends KindWithDirectionsAndSize {

    public CubeKind() {
    }

    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        // The length is drawn before the basis, so the random generator is consumed in that order.
        final double length = nextPositive(random, a, da);
        final Orthonormal3DBasis basis = directions.newRandomBasisForTwoDirections(random);
        final GeneratrixSegment segX = GeneratrixSegment.newSegmentAlongI(basis, length);
        final GeneratrixSegment segY = GeneratrixSegment.newSegmentAlongJ(basis, length);
        final GeneratrixSegment segZ = GeneratrixSegment.newSegmentAlongK(basis, length);
        return SpherePolyhedrion.valueOfSingle(
                GeneratrixSet.newInstance(segX, segY, segZ).toSpherePolyhedron(getId()));
    }

}
