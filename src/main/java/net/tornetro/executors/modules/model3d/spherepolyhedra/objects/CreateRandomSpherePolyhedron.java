/*
 * Draws one random kind from the input kind set and builds one random object of that kind. It then
 * splits that object's single shape into separate outputs: the segment coordinates, the generatrix
 * sphere radius, and the kind's color as JSON. The kind set is written back to the kind_set
 * output.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import java.util.Random;

import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraExecutor;
import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKindSet;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class CreateRandomSpherePolyhedron extends SpherePolyhedraExecutor {
    public static final String OUTPUT_SEGMENTS = "segments";
    public static final String OUTPUT_RADIUS = "radius";
    public static final String OUTPUT_COLOR = "color";

    /**
     * Null means an unseeded Random on each run. A fixed value repeats the same kind and shape for
     * the same kind set.
     */
    private Long randSeed = null;

    public Long getRandSeed() {
        return randSeed;
    }

    public void setRandSeed(Long randSeed) {
        this.randSeed = randSeed;
    }

    /**
     * Parses the text with longOrNull, so a null result leaves the seed unset.
     */
    public void setRandSeed(String randSeed) {
        setRandSeed(longOrNull(randSeed));
    }

    public CreateRandomSpherePolyhedron() {
        setDefaultInputScalar("kind_set");
        setDefaultOutputScalar("kind_set");
        addOutputNumbers(OUTPUT_SEGMENTS);
        addOutputScalar(OUTPUT_RADIUS);
        addOutputScalar(OUTPUT_COLOR);
    }

    @Override
    public void process() {
        final SpherePolyhedronKindSet kindSet = deserializeKindSetAndProbabilities();
        logDebug(() -> "Loading sphere-polyhedron kind set: " + kindSet);
        final Random random = randSeed == null ? new Random() : new Random(randSeed);
        final SpherePolyhedronKind kind = kindSet.nextKind(random);
        final SpherePolyhedrion spherePolyhedrion = kind.newSpherePolyhedrion(random);
        // Only element 0 is read below, so an object built as a union of several elements is
        // rejected rather than partly output.
        if (spherePolyhedrion.numberOfElements() > 1) {
            throw new IllegalArgumentException("Cannot create union of several sphere-polyhedra");
        }
        final GeneratrixSet generatrixSet = spherePolyhedrion.element(0).generatrixSet();
        // Coordinates are written in blocks of 3 (x, y, z), the same layout CreateGeneratrixSet
        // reads from its segments input.
        getNumbers(OUTPUT_SEGMENTS).setTo(generatrixSet.allGeneratrixSegmentsXYZ(), 3);
        getScalar(OUTPUT_RADIUS).setTo(generatrixSet.generatrixSphereRadius());
        getScalar(OUTPUT_COLOR).setTo(Jsons.toString(kind.getColor()));
        serializeKindSet(kindSet);
    }
}
