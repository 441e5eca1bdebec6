package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Random;

import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;

public final class SphereBarKind extends KindWithDirectionsAndTwoSizesAndRadius {

    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        GeneratrixSphere s = GeneratrixSphere.newSphere(nextPositive(random, r, dr));
        double a = nextPositive(random, this.a, da);
        double b = nextPositive(random, this.b, db);
        final Orthonormal3DBasis basis = directions.newRandomBasisForTwoDirections(random);
        GeneratrixSegment sx = GeneratrixSegment.newSegmentAlongI(basis, a);
        GeneratrixSegment sy = GeneratrixSegment.newSegmentAlongJ(basis, b);
        // K reuses b rather than drawing a new length, which keeps the J and K extents equal.
        GeneratrixSegment sz = GeneratrixSegment.newSegmentAlongK(basis, b);
        GeneratrixSet generatrixSet = GeneratrixSet.newInstance(s, sx, sy, sz);
        SpherePolyhedron ph = generatrixSet.toSpherePolyhedron(getId());
        return SpherePolyhedrion.valueOfSingle(ph);
    }
}
