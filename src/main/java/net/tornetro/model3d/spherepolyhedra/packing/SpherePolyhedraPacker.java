/*
 * Base for packers that place one sphere polyhedrion at a time into a shared SpherePolyhedra
 * collection under a packing geometry. Callers configure the line chooser, modifier, restriction
 * factory, number of checked positions and finder settings through chainable setters before
 * packing. Each pack call first lets the geometry place the object when the collection is empty,
 * otherwise asks the subclass for a position, then checks the result against the geometry and, if
 * asked, appends it to the collection. The collection is mutated by pack, so packers sharing it
 * see each other's additions.
 */
package net.tornetro.model3d.spherepolyhedra.packing;

import java.util.Objects;
import java.util.Random;

import net.tornetro.math.geometry.StraightLine3D;
import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.PackingRestrictionFactory;
import net.tornetro.model3d.spherepolyhedra.objects.BestTouchingPositionFinder;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrionModifier;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrionStraightChooser;

public abstract class SpherePolyhedraPacker implements SpherePolyhedrionStraightChooser {
    final SpherePolyhedra spherePolyhedra;
    final SpherePolyhedraPackingGeometry geometry;
    final Random random;

    /**
     * By default the packer is its own line chooser, so lines come from the geometry's random
     * packing direction unless setStraightChooser replaces it.
     */
    SpherePolyhedrionStraightChooser straightChooser = this;
    SpherePolyhedrionModifier modifier = SpherePolyhedrionModifier.EMPTY;
    PackingRestrictionFactory  restrictionFactory = PackingRestrictionFactory.EMPTY;
    /**
     * Stays at least 1, since setNumberOfCheckedPositions rejects zero and negative values.
     */
    int numberOfCheckedPositions = 1;
    BestTouchingPositionFinder.Settings positionFinderSettings = new BestTouchingPositionFinder.Settings();

    protected SpherePolyhedraPacker(
            SpherePolyhedra spherePolyhedra,
            SpherePolyhedraPackingGeometry geometry,
            long randSeed)
    {
        this.spherePolyhedra = Objects.requireNonNull(spherePolyhedra, "Null sphere-polyhedra array");
        this.geometry = Objects.requireNonNull(geometry, "Null packing geometry");
        // Seeded from randSeed, so the same seed gives the same random sequence and a reproducible
        // packing.
        random = new Random(randSeed ^ 0x9DL);
    }

    public SpherePolyhedra spherePolyhedra() {
        return spherePolyhedra;
    }

    public SpherePolyhedraPackingGeometry geometry() {
        return geometry;
    }

    public SpherePolyhedrionStraightChooser getStraightChooser() {
        return straightChooser;
    }

    /**
     * Like the other setters, rejects null and returns this packer so calls can be chained.
     */
    public SpherePolyhedraPacker setStraightChooser(SpherePolyhedrionStraightChooser straightChooser) {
        this.straightChooser = Objects.requireNonNull(straightChooser);
        return this;
    }

    public SpherePolyhedrionModifier getModifier() {
        return modifier;
    }

    public SpherePolyhedraPacker setModifier(SpherePolyhedrionModifier modifier) {
        this.modifier = Objects.requireNonNull(modifier, "Null modifier");
        return this;
    }

    public PackingRestrictionFactory getRestrictionFactory() {
        return restrictionFactory;
    }

    public SpherePolyhedraPacker setRestrictionFactory(PackingRestrictionFactory restrictionFactory) {
        this.restrictionFactory = Objects.requireNonNull(restrictionFactory, "Null restriction factory");
        return this;
    }

    public int getNumberOfCheckedPositions() {
        return numberOfCheckedPositions;
    }

    public SpherePolyhedraPacker setNumberOfCheckedPositions(int numberOfCheckedPositions) {
        if (numberOfCheckedPositions <= 0) {
            throw new IllegalArgumentException("Zero or negative numberOfCheckedPositions=" + numberOfCheckedPositions);
        }
        this.numberOfCheckedPositions = numberOfCheckedPositions;
        return this;
    }

    public BestTouchingPositionFinder.Settings getPositionFinderSettings() {
        return positionFinderSettings;
    }

    public SpherePolyhedraPacker setPositionFinderSettings(BestTouchingPositionFinder.Settings positionFinderSettings) {
        this.positionFinderSettings = Objects.requireNonNull(positionFinderSettings, "Null turning settings");
        return this;
    }

    public Random getRandom() {
        return random;
    }

    @Override
    public boolean chooseStraight(StraightLine3D result, SpherePolyhedrion objectToPack, Random random) {
        return geometry.randomPackingDirection(result, objectToPack, random);
    }

    /**
     * Packs and appends the result to the shared collection.
     */
    public final SpherePolyhedrion pack(SpherePolyhedrion objectToPack, SpherePolyhedronKind kind)
            throws ImpossibleToPackException
    {
        return pack(objectToPack, kind, true);
    }

    public final SpherePolyhedrion pack(
            SpherePolyhedrion objectToPack,
            SpherePolyhedronKind kind,
            boolean actuallyAddToSpherePolyhedra)
            throws ImpossibleToPackException
    {
        // A null result means neither the first-object placement nor the subclass search found a
        // position.
        SpherePolyhedrion newPacked = tryFind(objectToPack, kind);
        if (newPacked == null) {
            throw new ImpossibleToPackException("Cannot find suitable position among "
                    + numberOfCheckedPositions + " packing directions", objectToPack);
        }
        // Rechecks the final position against the geometry, whichever path produced it, before
        // anything is stored.
        if (!geometry.isPositionAllowed(newPacked)) {
            throw new ImpossibleToPackException("Newly packed object violates geometry packing requirements",
                    newPacked);
        }
        // With false the caller gets the position without changing the collection, e.g. to test a
        // candidate.
        if (actuallyAddToSpherePolyhedra) {
            spherePolyhedra.add(newPacked);
        }
        return newPacked;
    }

    public SpherePolyhedrion tryFind(SpherePolyhedrion objectToPack, SpherePolyhedronKind kind) {
        SpherePolyhedrion newPacked = null;
        // On an empty collection the geometry gets the first chance; if packFirst returns null,
        // the subclass search below still runs.
        if (spherePolyhedra.numberOfSpherePolyhedra() == 0) {
            newPacked = geometry.packFirst(objectToPack);
            // - the geometry places the first object only while nothing is packed yet
        }
        if (newPacked == null) {
            newPacked = tryFindNewObjectPosition(objectToPack, kind);
        }
        return newPacked;
    }

    /**
     * Returns the placed object, or null when no position is found; pack turns null into
     * ImpossibleToPackException.
     */
    protected abstract SpherePolyhedrion tryFindNewObjectPosition(
            SpherePolyhedrion objectToPack,
            SpherePolyhedronKind kind);
}
