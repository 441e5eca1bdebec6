/*
 * Concrete packing filter that takes all packing and turning behaviour from its superclasses and
 * uses a TouchingSpherePolyhedraPacker.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.packing;

import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.packing.SpherePolyhedraPacker;
import net.tornetro.model3d.spherepolyhedra.packing.TouchingSpherePolyhedraPacker;

public final class TouchingPackSpherePolyhedra extends AbstractTurningPackSpherePolyhedra {
    public TouchingPackSpherePolyhedra() {
    }

    @Override
    protected SpherePolyhedraPacker createPacker(SpherePolyhedra spherePolyhedra,
            SpherePolyhedraPackingGeometry packingGeometry, long randSeed) {
        // Called once per packing run, with the objects, geometry and seed chosen in process().
        return new TouchingSpherePolyhedraPacker(spherePolyhedra, packingGeometry, randSeed);
    }

    @Override
    public String toString() {
        // This text appears in the debug message logged at the start of process().
        return "touching packer";
    }
}
