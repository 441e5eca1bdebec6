/*
 * Builds a new SpherePolyhedrion, sets it from the given one through setTo, then passes that new
 * object and the same Random to the subclass's modifyInPlace and returns it.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Random;

abstract class AbstractSpherePolyhedrionModifier implements SpherePolyhedrionModifier {

    @Override
    public SpherePolyhedrion modify(SpherePolyhedrion spherePolyhedrion, Random random) {
        final SpherePolyhedrion result = new SpherePolyhedrion();
        result.setTo(spherePolyhedrion);
        modifyInPlace(result, random);
        return result;
    }

    abstract void modifyInPlace(SpherePolyhedrion spherePolyhedrion, Random random);
}
