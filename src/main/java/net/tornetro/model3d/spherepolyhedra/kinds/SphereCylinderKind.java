package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Objects;
import java.util.Random;

import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;

/**
 * A capsule: a segment along direction 0, rounded by a sphere; a zero length gives a plain sphere.
 */
public final class SphereCylinderKind extends KindWithDirectionsAndSizeAndRadius {
    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        Objects.requireNonNull(random, "Null random generator");
        final Orthonormal3DBasis basis = directions.newRandomBasisAlongDirection(0, random);
        GeneratrixSphere g = GeneratrixSphere.newSphere(nextPositive(random, r, dr));
        GeneratrixSegment s = GeneratrixSegment.newSegmentAlongI(basis, nextNonNegative(random, a, da));
        GeneratrixSet genSet = GeneratrixSet.newInstance(g, s);
        SpherePolyhedron ph = genSet.toSpherePolyhedron(getId());
        return SpherePolyhedrion.valueOfSingle(ph);
    }

    @Override
    public double newSpherePolyhedrionSummaryVolume(Random random) {
        double r = nextPositive(random, this.r, dr);
        double a = nextNonNegative(random, this.a, da);
        // Volume is sphere plus cylinder, (4/3)πr³ + πr²a; r = 1, a = 2 gives about 10.47. The
        // values are new draws, not those of any shape made earlier.
        return (4.0 / 3.0 * r + a) * Math.PI * r * r;
    }

}
