/*
 * Packer that delegates the search for a new object's position to a BestTouchingPositionFinder
 * built on the same collection, geometry and seed. Before every search it copies the packer's
 * current settings into the finder, then runs the finder with the packer's line chooser and
 * returns the finder's touching result, or null when nothing is found.
 */
package net.tornetro.model3d.spherepolyhedra.packing;

import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.objects.BestTouchingPositionFinder;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

/**
 * <p>Packer that finds a touching position for the newly packed sphere polyhedrion
 * with help of {@link BestTouchingPositionFinder} class.</p>
 *
 */
public final class TouchingSpherePolyhedraPacker extends SpherePolyhedraPacker {
    private final BestTouchingPositionFinder bestTouchingPositionFinder;

    public TouchingSpherePolyhedraPacker(
            SpherePolyhedra spherePolyhedra,
            SpherePolyhedraPackingGeometry geometry,
            long randSeed)
    {
        super(spherePolyhedra, geometry, randSeed);
        bestTouchingPositionFinder = new BestTouchingPositionFinder(spherePolyhedra, geometry, randSeed);
    }

    @Override
    protected SpherePolyhedrion tryFindNewObjectPosition(
            SpherePolyhedrion objectToPack,
            SpherePolyhedronKind kind)
    {
        // Settings are pushed on every call rather than once in the constructor, so setter calls
        // made on this packer after construction take effect on the next pack.
        bestTouchingPositionFinder
                .setModifier(modifier)
                .setGeometry(geometry)
                .setRestrictionFactory(restrictionFactory)
                .setNumberOfCheckedPositions(numberOfCheckedPositions)
                .setSettings(positionFinderSettings);
        // A failed search yields null, which pack reports as ImpossibleToPackException.
        if (!bestTouchingPositionFinder.findPosition(objectToPack, straightChooser)) {
            return null;
        }
        return bestTouchingPositionFinder.getTouching();
    }

    @Override
    public String toString() {
        return "touching packer";
    }
}
