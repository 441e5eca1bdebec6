/*
 * Copies a sphere-polyhedra set from input to output by exchanging each of its four ports (xyzr,
 * generatrix_sets, kinds and kind_set) with the matching input. Nothing is deserialized. The
 * output ports for derived index data are removed, because nothing here fills them.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraFilter;

public final class CopySpherePolyhedra extends SpherePolyhedraFilter {

    public CopySpherePolyhedra() {
        removeOutputPort("containing_object_indexes");
        removeOutputPort("first_sphere_polyhedron_indexes");
        removeOutputPort("number_of_objects");
    }

    @Override
    public void process() {
        getNumbers("xyzr").exchange(getInputNumbers("xyzr", true));
        getNumbers("generatrix_sets").exchange(getInputNumbers("generatrix_sets", true));
        getNumbers("kinds").exchange(getInputNumbers("kinds", true));
        getScalar("kind_set").exchange(
                getInputScalar("kind_set", true));
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }
}
