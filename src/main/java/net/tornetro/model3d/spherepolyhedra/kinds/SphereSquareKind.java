/*
 * Builds a single sphere-polyhedrion from a sphere and two segments of equal length lying along
 * the first two axes of a random basis. The segments are combined into one generatrix set tagged
 * with this kind's ID.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Random;

import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class SphereSquareKind extends KindWithDirectionsAndSizeAndRadius {
    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        final GeneratrixSphere sphere = GeneratrixSphere.newSphere(nextPositive(random, r, dr));
        final double side = nextPositive(random, a, da);
        // Both segments use this basis and the same side value, so they are orthogonal and equally
        // long.
        final Orthonormal3DBasis basis = directions.newRandomBasisForTwoDirections(random);
        final GeneratrixSegment segment1 = GeneratrixSegment.newSegmentAlongI(basis, side);
        final GeneratrixSegment segment2 = GeneratrixSegment.newSegmentAlongJ(basis, side);
        return SpherePolyhedrion.valueOfSingle(
                GeneratrixSet.newInstance(sphere, segment1, segment2).toSpherePolyhedron(getId()));
    }
}
