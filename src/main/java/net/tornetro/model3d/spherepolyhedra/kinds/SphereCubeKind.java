/*
 * Builds one random cube-like sphere polyhedron: a sphere combined with three segments along the
 * I, J and K axes of one random orthonormal basis, all with one drawn length a.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Random;

import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;

public final class SphereCubeKind extends KindWithDirectionsAndSizeAndRadius {
    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        GeneratrixSphere s = GeneratrixSphere.newSphere(nextPositive(random, r, dr));
        // One length is drawn and reused for all three axes, so the three segments always have
        // equal length.
        double a = nextPositive(random, this.a, da);
        final Orthonormal3DBasis basis = directions.newRandomBasisForTwoDirections(random);
        GeneratrixSegment sx = GeneratrixSegment.newSegmentAlongI(basis, a);
        GeneratrixSegment sy = GeneratrixSegment.newSegmentAlongJ(basis, a);
        GeneratrixSegment sz = GeneratrixSegment.newSegmentAlongK(basis, a);
        GeneratrixSet generatrixSet = GeneratrixSet.newInstance(s, sx, sy, sz);
        SpherePolyhedron ph = generatrixSet.toSpherePolyhedron(getId());
        return SpherePolyhedrion.valueOfSingle(ph);
    }
}
