package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Random;

/**
 * <p>Modifier, allowing rotations and other modifications of sphere polyhedrions.</p>
 */
public interface SpherePolyhedrionModifier {
    /**
     * Modifier that changes nothing, and the packer's default. modify returns the passed object
     * itself, not a copy, so the result may be the caller's own instance.
     */
    AbstractSpherePolyhedrionModifier EMPTY = new AbstractSpherePolyhedrionModifier() {
        @Override
        void modifyInPlace(SpherePolyhedrion spherePolyhedrion, Random random) {
        }

        @Override
        public SpherePolyhedrion modify(SpherePolyhedrion spherePolyhedrion, Random random) {
            return spherePolyhedrion;
        }
    };

    /**
     * Returns a modified version of the passed {@code spherePolyhedrion}
     * (or this same object, if no changes are required).
     *
     * @param spherePolyhedrion the polyhedrion to be modified.
     * @param random            the source of random numbers.
     * @return                  modified polyhedrion.
     */
    SpherePolyhedrion modify(SpherePolyhedrion spherePolyhedrion, Random random);
}
