/*
 * Builds one random parallelepiped-like sphere polyhedron from a sphere and the three segments
 * returned by the inherited make3Segments.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Random;

import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSphere;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;

public final class SphereOneSizeParallelepipedKind extends KindWithDirectionsAndSizeAndRadius {

    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        final GeneratrixSphere s = GeneratrixSphere.newSphere(nextPositive(random, r, dr));
        // Only the first three entries of the returned array are used.
        final GeneratrixSegment[] sxyz = make3Segments(random);
        // All four generatrices go into one set, which produces a single polyhedron rather than a
        // union.
        final GeneratrixSet generatrixSet = GeneratrixSet.newInstance(s, sxyz[0], sxyz[1], sxyz[2]);
        final SpherePolyhedron ph = generatrixSet.toSpherePolyhedron(getId());
        return SpherePolyhedrion.valueOfSingle(ph);
    }
}
