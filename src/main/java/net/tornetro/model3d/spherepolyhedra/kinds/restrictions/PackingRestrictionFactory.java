/*
 * Supplies a packing restriction for each object to be packed; EMPTY returns
 * PackingRestriction.NONE for every object and so constrains nothing.
 */
package net.tornetro.model3d.spherepolyhedra.kinds.restrictions;

import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public interface PackingRestrictionFactory {

    static final PackingRestrictionFactory EMPTY = objectToPack -> PackingRestriction.NONE;

    PackingRestriction getRecommendedPackingRestriction(SpherePolyhedrion objectToPack);
}
