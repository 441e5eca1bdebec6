/*
 * Packer whose constructor hands the shared SpherePolyhedra, geometry and seed to
 * SpherePolyhedraPacker, inheriting all its settings; its own position search, reached whenever
 * packFirst does not place the object, throws UnsupportedOperationException instead of returning a
 * position.
 */
package net.tornetro.model3d.spherepolyhedra.packing;

import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class MostDenseSpherePolyhedraPacker extends SpherePolyhedraPacker {
    public MostDenseSpherePolyhedraPacker(
            SpherePolyhedra spherePolyhedra,
            SpherePolyhedraPackingGeometry geometry,
            long randSeed)
    {
        super(spherePolyhedra, geometry, randSeed);
    }

    @Override
    protected SpherePolyhedrion tryFindNewObjectPosition(SpherePolyhedrion objectToPack, SpherePolyhedronKind kind) {
        throw new UnsupportedOperationException();
    }
}
