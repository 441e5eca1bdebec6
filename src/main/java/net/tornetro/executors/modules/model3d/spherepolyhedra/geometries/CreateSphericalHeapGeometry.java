/*
 * Builds or edits a spherical-heap packing geometry held as a JSON scalar. process parses the
 * "packing_geometry" input, or starts from a new SphericalHeap when that input is uninitialized.
 * It then overrides each center coordinate whose field is non-null and writes the heap back as
 * JSON to the same-named output. Every center field starts at 0.0, so a field must be set to null
 * for the source's own coordinate to survive.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.geometries;

import net.tornetro.executors.api.data.SScalar;
import net.tornetro.executors.modules.core.common.scalars.ScalarFilter;
import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.geometries.SphericalHeap;

public final class CreateSphericalHeapGeometry extends ScalarFilter {
    private Double centerX = 0.0;
    private Double centerY = 0.0;
    private Double centerZ = 0.0;

    public CreateSphericalHeapGeometry() {
        setDefaultInputScalar("packing_geometry");
        setDefaultOutputScalar("packing_geometry");
    }

    /**
     * Returning true lets process receive an uninitialized source, which is the only route to the
     * branch that creates a fresh SphericalHeap.
     */
    @Override
    protected boolean allowUninitializedInput() {
        return true;
    }

    public Double getCenterX() {
        return centerX;
    }

    public CreateSphericalHeapGeometry setCenterX(Double centerX) {
        this.centerX = centerX;
        return this;
    }

    /**
     * The text overload goes through the inherited doubleOrNull helper; if that yields null,
     * process leaves the heap's X coordinate as parsed.
     */
    public CreateSphericalHeapGeometry setCenterX(String centerX) {
        return this.setCenterX(doubleOrNull(centerX));
    }


    public Double getCenterY() {
        return centerY;
    }

    public CreateSphericalHeapGeometry setCenterY(Double centerY) {
        this.centerY = centerY;
        return this;
    }

    public CreateSphericalHeapGeometry setCenterY(String centerY) {
        return this.setCenterY(doubleOrNull(centerY));
    }


    public Double getCenterZ() {
        return centerZ;
    }

    public CreateSphericalHeapGeometry setCenterZ(Double centerZ) {
        this.centerZ = centerZ;
        return this;
    }

    public CreateSphericalHeapGeometry setCenterZ(String centerZ) {
        return this.setCenterZ(doubleOrNull(centerZ));
    }

    @Override
    public SScalar process(SScalar source) {
        final SpherePolyhedraPackingGeometry packingGeometry;
        if (source.isInitialized()) {
            packingGeometry = SpherePolyhedraPackingGeometry.valueOf(Jsons.toJson(source.getValue()));
        } else {
            packingGeometry = new SphericalHeap();
        }
        // A parsed geometry of any other type is rejected, not converted; the pattern variable
        // supplies the typed heap used for the overrides below.
        if (!(packingGeometry instanceof SphericalHeap heap)) {
            throw new IllegalArgumentException("Source packing geometry is not a spherical heap");
        }

        if (centerX != null) {
            heap.setCenterX(centerX);
        }
        if (centerY != null) {
            heap.setCenterY(centerY);
        }
        if (centerZ != null) {
            heap.setCenterZ(centerZ);
        }

        return SScalar.valueOf(heap.toJsonString());
    }
}
