/*
 * Rotates a sphere polyhedrion in place with one random orthonormal basis drawn from the given
 * Random. Each element's generatrix set is rotated, and every other element's center is rotated
 * about the first element's center, which stays fixed, so the whole shape turns rigidly.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Random;

import net.tornetro.math.geometry.Orthonormal3DBasis;

/**
 * <p>Modifier that provides random rotation of the polyhedrion.</p>
 *
 */
public final class SpherePolyhedrionRandomRotator
        extends AbstractSpherePolyhedrionModifier
        implements SpherePolyhedrionModifier {
    @Override
    void modifyInPlace(SpherePolyhedrion spherePolyhedrion, Random random) {
        if (spherePolyhedrion.isSphere()) {
            return;  // no sense to rotate a sphere
        }
        Orthonormal3DBasis basis = Orthonormal3DBasis.newRandomBasis(random);
        SpherePolyhedron firstElement = spherePolyhedrion.elements[0];
        firstElement.setGeneratrixSet(firstElement.generatrixSet().rotate(basis));
        double centerX = firstElement.centerX();
        double centerY = firstElement.centerY();
        double centerZ = firstElement.centerZ();
        for (int k = 1; k < spherePolyhedrion.n; k++) {
            SpherePolyhedron element = spherePolyhedrion.elements[k];
            // The offset from the first center is read before the element is changed; the new
            // center is that first center plus the basis applied to the offset, so an element at
            // offset (1, 0, 0) lands at the first center plus (basis.x, basis.y, basis.z) of (1,
            // 0, 0).
            double x = element.centerX() - centerX;
            double y = element.centerY() - centerY;
            double z = element.centerZ() - centerZ;
            element.setGeneratrixSet(element.generatrixSet().rotate(basis));
            element.setCenter(
                    centerX + basis.x(x, y, z),
                    centerY + basis.y(x, y, z),
                    centerZ + basis.z(x, y, z));
        }
    }
}
