/*
 * Builds a sphere polyhedron from a sphere and only two segments, with no third axis. The two
 * segment lengths are drawn independently from the same a and da.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Random;

import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;

public final class SphereOneSizeParallelogramKind extends KindWithDirectionsAndSizeAndRadius {

    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        GeneratrixSphere s = GeneratrixSphere.newSphere(nextPositive(random, r, dr));
        double ax = nextPositive(random, this.a, da);
        double ay = nextPositive(random, this.a, da);
        final Orthonormal3DBasis basis0 = directions.newRandomBasisAlongDirection(0, random);
        final GeneratrixSegment sx = GeneratrixSegment.newSegmentAlongI(basis0, ax);
        // With two or more directions, the second segment follows direction 1 on its own basis, so
        // the angle between the segments depends on the configured directions. With only one
        // direction, the second segment uses the J axis of the first basis, perpendicular to the
        // first segment.
        final GeneratrixSegment sy = directions.numberOfDirections() >= 2 ?
                GeneratrixSegment.newSegmentAlongI(directions.newRandomBasisAlongDirection(1, random), ay) :
                GeneratrixSegment.newSegmentAlongJ(basis0, ay);
        GeneratrixSet generatrixSet = GeneratrixSet.newInstance(s, sx, sy);
        SpherePolyhedron ph = generatrixSet.toSpherePolyhedron(getId());
        return SpherePolyhedrion.valueOfSingle(ph);
    }
}
