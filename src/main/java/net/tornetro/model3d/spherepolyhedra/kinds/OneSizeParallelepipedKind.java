/*
 * Builds a parallelepiped from the three segments of make3Segments, each with its own length drawn
 * from a and da. With two or more preferred directions, the edges need not be perpendicular.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Random;

import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class OneSizeParallelepipedKind extends KindWithDirectionsAndSize {

    public OneSizeParallelepipedKind() {
    }

    @Override
    public SpherePolyhedrion newSpherePolyhedrion(Random random) {
        final GeneratrixSegment[] segments = make3Segments(random);
        return SpherePolyhedrion.valueOfSingle(
                GeneratrixSet.newInstance(segments).toSpherePolyhedron(getId()));
    }

}
