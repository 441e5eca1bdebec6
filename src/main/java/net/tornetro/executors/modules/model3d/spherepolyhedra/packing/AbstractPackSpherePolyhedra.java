/*
 * Adds randomly chosen sphere-polyhedra to an existing set inside a packing geometry, one object
 * at a time, and reports how many creation attempts it took. process() deserializes kinds,
 * geometry and existing objects, then packs them with process(SpherePolyhedra, ...). It then
 * serializes all of them together with attempt, success and failure counts. Packing drives a
 * SpherePolyhedraPacker that the subclass supplies through createPacker. Each attempt draws a
 * kind, creates an object, lets modifyPacker adjust the packer and asks it for a position. The
 * position-finder settings in pfs are shared with subclasses, which change them through accessors
 * and modifyPacker.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.packing;

import java.util.Locale;
import java.util.Random;

import net.tornetro.contexts.InterruptionException;
import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraFilter;
import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKindSet;
import net.tornetro.model3d.spherepolyhedra.objects.BestTouchingPositionFinder;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrionModifier;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrionRandomRotator;
import net.tornetro.model3d.spherepolyhedra.packing.ImpossibleToPackException;
import net.tornetro.model3d.spherepolyhedra.packing.SpherePolyhedraPacker;

public abstract class AbstractPackSpherePolyhedra extends SpherePolyhedraFilter {
    /**
     * Names of the output scalars that receive the counts computed in process().
     */
    public static final String NUMBER_OF_ATTEMPTS = "number_of_attempts";
    public static final String NUMBER_OF_SUCCESSES = "number_of_successes";
    public static final String NUMBER_OF_FAILURES = "number_of_failures";

    /**
     * One settings object for the whole lifetime of the filter. The accessors here and in
     * subclasses write straight into it.
     */
    final BestTouchingPositionFinder.Settings pfs = new BestTouchingPositionFinder.Settings();
    /**
     * Null means a fresh seed is drawn for each packing run.
     */
    private Long randSeed = null;
    private int numberOfObjects = 10;
    private int numberOfCheckedPositions = 1;
    private boolean randomRotation = false;
    private String onlyKinds = "";

    private boolean usePackingRestrictions = true;
    /**
     * When false, each attempt installs the drawn kind as restriction factory instead of the whole
     * kind set.
     */
    private boolean samePackingRestrictionsForOneKindId = true;

    /**
     * When true, new objects are collected in a separate set and appended to the existing ones
     * only after the loop.
     */
    private boolean newPackedObjectsMayOverlap = false;
    /**
     * Failed attempts allowed per object before packing stops. Zero means an object that fails
     * once is skipped without an exception.
     */
    private int numberOfCreationsBeforeFailure = 10;

    /**
     * When true, an interruption ends packing quietly and the outputs are still written. Otherwise
     * an exception ends process().
     */
    private boolean silentInterrupting = false;

    protected AbstractPackSpherePolyhedra() {
        addInputScalar("packing_geometry");
        addOutputScalar("packing_geometry");
        addOutputNumbers("parallelepiped");
        addOutputNumbers("parallelepiped_without_system");
        addOutputScalar("friendly_kinds_list");
        addOutputScalar(NUMBER_OF_ATTEMPTS);
        addOutputScalar(NUMBER_OF_SUCCESSES);
        addOutputScalar(NUMBER_OF_FAILURES);
    }

    public Long getRandSeed() {
        return randSeed;
    }

    public AbstractPackSpherePolyhedra setRandSeed(Long randSeed) {
        this.randSeed = randSeed;
        return this;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }

    public AbstractPackSpherePolyhedra setNumberOfObjects(int numberOfObjects) {
        this.numberOfObjects = nonNegative(numberOfObjects);
        return this;
    }

    public int getNumberOfCheckedPositions() {
        return numberOfCheckedPositions;
    }

    public AbstractPackSpherePolyhedra setNumberOfCheckedPositions(int numberOfCheckedPositions) {
        this.numberOfCheckedPositions = positive(numberOfCheckedPositions);
        return this;
    }

    public boolean isRandomRotation() {
        return randomRotation;
    }

    public AbstractPackSpherePolyhedra setRandomRotation(boolean randomRotation) {
        this.randomRotation = randomRotation;
        return this;
    }

    public BestTouchingPositionFinder.Settings.FirstPositionStrategy getFirstPositionStrategy() {
        return pfs.getFirstPositionStrategy();
    }

    public AbstractPackSpherePolyhedra setFirstPositionStrategy(
            BestTouchingPositionFinder.Settings.FirstPositionStrategy firstPositionStrategy) {
        this.pfs.setFirstPositionStrategy(firstPositionStrategy);
        return this;
    }

    public boolean isUseGeometryForFirstPosition() {
        return pfs.isUseGeometry();
    }

    public AbstractPackSpherePolyhedra setUseGeometryForFirstPosition(boolean useGeometry) {
        this.pfs.setUseGeometry(useGeometry);
        return this;
    }

    public String getOnlyKinds() {
        return onlyKinds;
    }

    public AbstractPackSpherePolyhedra setOnlyKinds(String onlyKinds) {
        this.onlyKinds = nonNull(onlyKinds);
        return this;
    }

    public boolean isUsePackingRestrictions() {
        return usePackingRestrictions;
    }

    public AbstractPackSpherePolyhedra setUsePackingRestrictions(boolean usePackingRestrictions) {
        this.usePackingRestrictions = usePackingRestrictions;
        return this;
    }

    public boolean isSamePackingRestrictionsForOneKindId() {
        return samePackingRestrictionsForOneKindId;
    }

    public AbstractPackSpherePolyhedra setSamePackingRestrictionsForOneKindId(boolean samePackingRestrictionsForOneKindId) {
        this.samePackingRestrictionsForOneKindId = samePackingRestrictionsForOneKindId;
        return this;
    }

    public boolean isNewPackedObjectsMayOverlap() {
        return newPackedObjectsMayOverlap;
    }

    public AbstractPackSpherePolyhedra setNewPackedObjectsMayOverlap(boolean newPackedObjectsMayOverlap) {
        this.newPackedObjectsMayOverlap = newPackedObjectsMayOverlap;
        return this;
    }

    public int getNumberOfCreationsBeforeFailure() {
        return numberOfCreationsBeforeFailure;
    }

    public AbstractPackSpherePolyhedra setNumberOfCreationsBeforeFailure(int numberOfCreationsBeforeFailure) {
        this.numberOfCreationsBeforeFailure = nonNegative(numberOfCreationsBeforeFailure);
        return this;
    }

    public boolean isSilentInterrupting() {
        return silentInterrupting;
    }

    public AbstractPackSpherePolyhedra setSilentInterrupting(boolean silentInterrupting) {
        this.silentInterrupting = silentInterrupting;
        return this;
    }

    @Override
    public void process() {
        long t1 = debugTime();
        final SpherePolyhedronKindSet allKinds = deserializeKindSetAndProbabilities();
        // All kinds are kept for serialization, while only the selected ones are drawn during
        // packing.
        final SpherePolyhedronKindSet kindSet = allKinds.selectKinds(onlyKinds);
        long t2 = debugTime();
        final SpherePolyhedraPackingGeometry packingGeometry = deserializePackingGeometry();

        long t3 = debugTime();
        final SpherePolyhedra spherePolyhedra = deserializeSpherePolyhedra();
        setStartProcessingTimeStamp();
        logDebug(() -> "Packing " + numberOfObjects
                + " sphere-polyhedra (or unions) by " + this + ", basing on " + kindSet + ", starting from " + spherePolyhedra);
        // Note: process() method will create spherePolyhedra, if it is empty
        long t4 = debugTime();
        // process() builds the geometry's initial objects into an empty set; they are not successes
        final int initial = spherePolyhedra.isEmpty() ?
                packingGeometry.numberOfInitialSpherePolyhedrions() : spherePolyhedra.numberOfObjects();
        // Example: the set is empty, its geometry gives 2 initial objects and 10 objects are
        // packed. The set then ends with 12 objects, so successes are 12 - 2 = 10.
        final int attempts = process(spherePolyhedra, packingGeometry, kindSet);
        final int successes = spherePolyhedra.numberOfObjects() - initial;
        long t5 = debugTime();
        setEndProcessingTimeStamp();
        getScalar(NUMBER_OF_ATTEMPTS).setTo(attempts);
        getScalar(NUMBER_OF_SUCCESSES).setTo(successes);
        // Every attempt that placed no object is a failure. For example, 14 attempts with 10
        // successes give 4.
        getScalar(NUMBER_OF_FAILURES).setTo(attempts - successes);
        // The full kind set is written back, so kinds excluded by onlyKinds are kept in the
        // output.
        serializeKindSet(allKinds);

        long t6 = debugTime();
        serializePackingGeometry(packingGeometry);

        long t7 = debugTime();
        serializeSpherePolyhedra(spherePolyhedra);

        long t8 = debugTime();
        serializeFriendlyKinds(spherePolyhedra, allKinds);

        long t9 = debugTime();
        // The per-attempt figure divides a double by attempts, so zero attempts prints Infinity or
        // NaN rather than throwing.
        if (LOGGABLE_DEBUG) {
            logDebug(String.format(
                    Locale.US,
                    "Packed %d/%d sphere-polyhedra (or unions) by %d attempts in %.3f ms (%.3f mcs/attempt)"
                            + "; also loading configuration %.3f ms kind set + %.3f ms geometry + %.3f ms objects"
                            + " and saving %.3f ms kind set + %.3f ms geometry + %.3f ms objects + %.3f ms friendly",
                    successes, numberOfObjects, attempts,
                    (t5 - t4) * 1e-6, (t5 - t4) * 1e-3 / attempts,
                    (t2 - t1) * 1e-6, (t3 - t2) * 1e-6, (t4 - t3) * 1e-6,
                    (t6 - t5) * 1e-6, (t7 - t6) * 1e-6, (t8 - t7) * 1e-6, (t9 - t8) * 1e-6));
        }
    }

    /**
     * Packs up to numberOfObjects new objects into spherePolyhedra and returns the total number of
     * creation attempts. An empty set is first seeded by the geometry.
     */
    public int process(
            SpherePolyhedra spherePolyhedra,
            SpherePolyhedraPackingGeometry packingGeometry,
            SpherePolyhedronKindSet kindSet) {
        if (spherePolyhedra.isEmpty()) {
            packingGeometry.buildInitialSpherePolyhedra(spherePolyhedra);
        }
        final SpherePolyhedraPacker packer = createPacker(
                spherePolyhedra,
                packingGeometry,
                randSeed == null ? new Random().nextLong() : randSeed);
        packer.setModifier(randomRotation ? new SpherePolyhedrionRandomRotator() : SpherePolyhedrionModifier.EMPTY);
        packer.setNumberOfCheckedPositions(numberOfCheckedPositions);
        // When samePackingRestrictionsForOneKindId is false, tryToCreateAndPack replaces this
        // factory on every attempt.
        if (usePackingRestrictions) {
            packer.setRestrictionFactory(kindSet);
        }
        int attempts = 0;
        // The packer was created over spherePolyhedra. With overlap allowed the new objects go
        // into a separate set, which is merged after the loop.
        final SpherePolyhedra resultSpherePolyhedra = newPackedObjectsMayOverlap ?
                SpherePolyhedra.newEmpty() :
                spherePolyhedra;
        for (int i = 0; i < numberOfObjects; i++) {
            try {
                attempts += tryToCreateAndPack(packer, resultSpherePolyhedra, kindSet, i + 1);
                final int index = i + 1;
                showStatus(() -> "Packed " + index + "/" + numberOfObjects + " objects");
                // Interruption is checked only after an object has been packed, so the object in
                // progress is always finished.
                if (isInterrupted()) {
                    if (silentInterrupting) {
                        break;
                    }
                    // The exception leaves process() before any output is serialized.
                    throw new InterruptionException("Packing sphere-polyhedra was interrupted after the object #"
                            + i + "/" + numberOfObjects);
                }
            } catch (ImpossibleToPackException e) {
                // The exception is thrown only after numberOfCreationsBeforeFailure failed
                // attempts, so all of them are counted. Packing then stops, keeping the objects
                // already placed.
                attempts += numberOfCreationsBeforeFailure;
                LOG.log(System.Logger.Level.INFO, "Cannot create and pack sphere-polyhedron #"
                        + (i + 1) + " after " + numberOfCreationsBeforeFailure + " attempts: "
                        + e.getMessage() + "; last of them was " + e.spherePolyhedron());
                break;
            }
        }
        // This merge also runs after a failure or a silent interruption, so partial results are
        // kept.
        if (newPackedObjectsMayOverlap) {
            spherePolyhedra.addObjects(resultSpherePolyhedra);
        }
        return attempts;
    }

    /**
     * Repeats kind draw, object creation and positioning until an object is placed or the attempt
     * limit is reached. It returns the 1-based number of the attempt that ended the loop.
     */
    public int tryToCreateAndPack(
            SpherePolyhedraPacker packer,
            SpherePolyhedra resultSpherePolyhedra,
            SpherePolyhedronKindSet kindSet,
            int indexForLogging) throws ImpossibleToPackException {
        for (int attempt = 1; ; attempt++) {
            // Kind and object both draw from the packer's random source, so a fixed seed repeats
            // the same sequence.
            final SpherePolyhedronKind kind = kindSet.nextKind(packer.getRandom());
            final SpherePolyhedrion spherePolyhedrion = kind.newSpherePolyhedrion(packer.getRandom());
            if (usePackingRestrictions && !samePackingRestrictionsForOneKindId) {
                packer.setRestrictionFactory(kind);
            }
            // The hook runs on every attempt before tryFind, so the finder settings can depend on
            // the object just created.
            modifyPacker(packer, spherePolyhedrion);
            final SpherePolyhedrion newPacked = packer.tryFind(spherePolyhedrion, kind);
            String error = null;
            if (newPacked == null) {
                error = "Cannot find suitable position";
            } else if (!packer.geometry().isPositionAllowed(newPacked)) {
                error = "Newly packed object violates geometry packing requirements";
            }
            if (error == null) {
                resultSpherePolyhedra.add(newPacked);
                return attempt;
            }
            // With a limit of zero, one failed attempt returns 1 without adding an object. The
            // caller then moves on to the next object, and the attempt counts as a failure.
            if (numberOfCreationsBeforeFailure == 0) {
                return attempt;
            }
            // Example with a limit of 3: attempts 1 and 2 fail and are traced, and attempt 3
            // throws. The exception carries the positioned object when there is one, otherwise the
            // unplaced one.
            if (attempt >= numberOfCreationsBeforeFailure) {
                throw new ImpossibleToPackException(error, newPacked == null ? spherePolyhedrion : newPacked);
            }
            if (LOGGABLE_TRACE) {
                logTrace("Problem with packing object #" + indexForLogging + " (" + attempt + " attempts): " + error);
            }
        }
    }

    /**
     * Called once per packing run, with the set being packed, the geometry and the seed resolved
     * in process().
     */
    protected abstract SpherePolyhedraPacker createPacker(SpherePolyhedra spherePolyhedra,
                                                          SpherePolyhedraPackingGeometry packingGeometry,
                                                          long randSeed);

    /**
     * Does nothing by default. Subclasses override it to adjust the packer before each positioning
     * attempt.
     */
    protected void modifyPacker(SpherePolyhedraPacker packer, SpherePolyhedrion spherePolyhedrion) {
    }
}
