/*
 * Generates numberOfSpherePolyhedra random objects into an empty set. Each iteration draws a kind
 * from the kind set, optionally narrowed by onlyKinds, and asks that kind to build a random
 * object. One Random drives both steps, so a fixed seed makes the output repeatable for the same
 * kind set. The full kind set, not the narrowed one, is serialized back out alongside the objects.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import java.util.Random;

import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraGenerator;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKindSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class CreateRandomSpherePolyhedra extends SpherePolyhedraGenerator {
    public static final String INPUT_KIND_SET = "kind_set";

    /**
     * Null means a fresh unseeded Random on each process call.
     */
    private Long randSeed = null;
    /**
     * Number of objects to create; 0 yields an empty set.
     */
    private int numberOfSpherePolyhedra = 10;
    /**
     * Selection text passed to selectKinds; empty by default.
     */
    private String onlyKinds = "";


    public CreateRandomSpherePolyhedra() {
        setDefaultInputScalar(INPUT_KIND_SET);
    }

    public Long getRandSeed() {
        return randSeed;
    }

    public CreateRandomSpherePolyhedra setRandSeed(Long randSeed) {
        this.randSeed = randSeed;
        return this;
    }

    /**
     * Parses the text with longOrNull, so a null result leaves the seed unset.
     */
    public CreateRandomSpherePolyhedra setRandSeed(String randSeed) {
        return setRandSeed(longOrNull(randSeed));
    }

    public int getNumberOfSpherePolyhedra() {
        return numberOfSpherePolyhedra;
    }

    public CreateRandomSpherePolyhedra setNumberOfSpherePolyhedra(int numberOfSpherePolyhedra) {
        this.numberOfSpherePolyhedra = nonNegative(numberOfSpherePolyhedra);
        return this;
    }

    public String getOnlyKinds() {
        return onlyKinds;
    }

    public CreateRandomSpherePolyhedra setOnlyKinds(String onlyKinds) {
        this.onlyKinds = nonNull(onlyKinds);
        return this;
    }

    @Override
    public void process() {
        final SpherePolyhedronKindSet allKinds = deserializeKindSetAndProbabilities();
        // Only the drawing uses the narrowed set; allKinds is kept for the log message and the
        // output.
        final SpherePolyhedronKindSet kindSet = allKinds.selectKinds(onlyKinds);
        final Random random = randSeed == null ? new Random() : new Random(randSeed);
        logDebug(() -> "Building "
                + numberOfSpherePolyhedra
                + " sphere-polyhedron (or unions), basing on  " + allKinds);
        final SpherePolyhedra spherePolyhedra = SpherePolyhedra.newEmpty();
        // The kind draw and the object build take turns using the same Random. For a fixed seed,
        // reordering these calls changes the sequence produced.
        for (int k = 0; k < numberOfSpherePolyhedra; k++) {
            final SpherePolyhedronKind kind = kindSet.nextKind(random);
            final SpherePolyhedrion spherePolyhedrion = kind.newSpherePolyhedrion(random);
            spherePolyhedra.add(spherePolyhedrion);
        }
        serializeSpherePolyhedra(spherePolyhedra);
        serializeKindSet(allKinds);
    }
}
