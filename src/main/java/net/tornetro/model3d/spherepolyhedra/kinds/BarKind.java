/*
 * Builds a box-shaped SpherePolyhedrion from three mutually perpendicular segments along the I, J
 * and K axes of one random basis. The X length is drawn from a and da, and a second length, drawn
 * from b and db, is shared by Y and Z.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Random;

import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class BarKind extends KindWithDirectionsAndTwoSizes {

    public BarKind() {
    }

    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        final double lengthX = nextPositive(random, a, da);
        // the Y and Z sides share the same length
        final double lengthY = nextPositive(random, b, db);
        // With two or more preferred directions, this basis follows direction 0 and is completed
        // with the normal of direction 1.
        final Orthonormal3DBasis basis = directions.newRandomBasisForTwoDirections(random);
        final GeneratrixSegment segX = GeneratrixSegment.newSegmentAlongI(basis, lengthX);
        final GeneratrixSegment segY = GeneratrixSegment.newSegmentAlongJ(basis, lengthY);
        final GeneratrixSegment segZ = GeneratrixSegment.newSegmentAlongK(basis, lengthY);
        return SpherePolyhedrion.valueOfSingle(
                GeneratrixSet.newInstance(segX, segY, segZ).toSpherePolyhedron(getId()));
    }

}
