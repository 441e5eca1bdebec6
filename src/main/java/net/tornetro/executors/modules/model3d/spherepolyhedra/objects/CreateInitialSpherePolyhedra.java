/*
 * Builds the starting sphere-polyhedra set from the packing geometry read from its input. It then
 * writes both the set and the geometry, re-serialized as JSON, to the outputs. The geometry is
 * serialized after buildInitialSpherePolyhedra runs, so any change that call makes to it reaches
 * the output.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraGenerator;
import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;

public final class CreateInitialSpherePolyhedra extends SpherePolyhedraGenerator {

    public CreateInitialSpherePolyhedra() {
        super(false);
        setDefaultInputScalar("packing_geometry");
        addOutputScalar("packing_geometry");
    }

    @Override
    public void process() {
        final SpherePolyhedraPackingGeometry packingGeometry = deserializePackingGeometry();
        final SpherePolyhedra spherePolyhedra = SpherePolyhedra.newEmpty();

        packingGeometry.buildInitialSpherePolyhedra(spherePolyhedra);

        serializeSpherePolyhedra(spherePolyhedra);
        getScalar("packing_geometry").setTo(packingGeometry.toJsonString());
    }
}
