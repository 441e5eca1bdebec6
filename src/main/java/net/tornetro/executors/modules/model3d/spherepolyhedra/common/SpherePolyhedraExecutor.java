/*
 * Base executor for sphere-polyhedra modules: it holds the shared port names and instance helpers
 * that bind SpherePolyhedraTools to those names. On output, serializeSpherePolyhedra writes
 * coordinates, generatrix sets, kinds and the object count. Index arrays and bounding boxes are
 * added only when isOutputNecessary asks for them. The kind set, the friendly kinds list and the
 * packing geometry travel as JSON or text in scalar ports. Subclasses declare which of these ports
 * exist. The static retrieve and deserialize variants let any Executor read polyhedra through the
 * same port names.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.common;

import java.util.Locale;

import net.tornetro.executors.api.Executor;
import net.tornetro.executors.api.data.SScalar;
import net.tornetro.executors.modules.model3d.spherepolyhedra.SpherePolyhedraTools;
import net.tornetro.json.Jsons;
import net.tornetro.math.RectangularArea;
import net.tornetro.model3d.spherepolyhedra.geometries.SpherePolyhedraPackingGeometry;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKindSet;
import net.tornetro.model3d.spherepolyhedra.objects.SerializedSpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;

public abstract class SpherePolyhedraExecutor extends Executor {
    /**
     * One name serves both as an input and as an output port, so a processor's XYZR input can
     * connect to a generator's XYZR output.
     */
    public static final String XYZR = "xyzr";
    public static final String GENERATRIX_SETS = "generatrix_sets";
    public static final String KINDS = "kinds";
    public static final String KIND_SET = "kind_set";
    public static final String FRIENDLY_KINDS_LIST = "friendly_kinds_list";

    public static final String NUMBERS_OF_GENERATRIX_SEGMENTS = "numbers_of_generatrix_segments";
    public static final String CONTAINING_OBJECT_INDEXES = "containing_object_indexes";
    public static final String FIRST_SPHERE_POLYHEDRON_INDEXES = "first_sphere_polyhedron_indexes";
    public static final String SINGLE_GENERATRIX_SET = "generatrix_set";
    public static final String PACKING_GEOMETRY = "packing_geometry";
    public static final String PARALLELEPIPED = "parallelepiped";
    public static final String PARALLELEPIPED_WITHOUT_SYSTEM = "parallelepiped_without_system";
    public static final String NUMBER_OF_OBJECTS = "number_of_objects";


    /**
     * Coordinates, generatrix sets and kinds go through uploadSpherePolyhedra without any
     * isOutputNecessary check. The other arrays and the boxes are computed only when their output
     * is needed.
     */
    public void serializeSpherePolyhedra(SpherePolyhedra spherePolyhedra) {
        SpherePolyhedraTools.serializeSpherePolyhedra(this, spherePolyhedra, XYZR, GENERATRIX_SETS, KINDS);
        if (isOutputNecessary(NUMBERS_OF_GENERATRIX_SEGMENTS)) {
            getNumbers(NUMBERS_OF_GENERATRIX_SEGMENTS).setTo(spherePolyhedra.getAllNumbersOfGeneratrixSegments(), 1);
        }
        if (isOutputNecessary(CONTAINING_OBJECT_INDEXES)) {
            getNumbers(CONTAINING_OBJECT_INDEXES).setTo(spherePolyhedra.getAllContainingObjectIndexes(), 1);
        }
        if (isOutputNecessary(FIRST_SPHERE_POLYHEDRON_INDEXES)) {
            getNumbers(FIRST_SPHERE_POLYHEDRON_INDEXES).setTo(
                    spherePolyhedra.getAllFirstSpherePolyhedronIndexesInObjects(), 1);
        }
        // The object count is set with no isOutputNecessary check, unlike the outputs around it.
        setOutputScalar(NUMBER_OF_OBJECTS, spherePolyhedra.numberOfObjects());
        if (isOutputNecessary(PARALLELEPIPED)) {
            final RectangularArea parallelepiped = spherePolyhedra.containingAllParallelepiped();
            SpherePolyhedraTools.serializeParallelepiped(this, parallelepiped, PARALLELEPIPED);
        }
        // This box leaves out objects whose kind id is zero or negative. Removal is applied to the
        // clone, not to spherePolyhedra, so the object written to the main ports is not changed
        // here.
        if (isOutputNecessary(PARALLELEPIPED_WITHOUT_SYSTEM)) {
            // The tN differences are multiplied by 1e-6 and printed as milliseconds. For example,
            // t2 - t1 = 2,500,000 prints as 2.500.
            long t1 = debugTime();
            SpherePolyhedra clone = spherePolyhedra.clone();
            long t2 = debugTime();
            // removing objects with non-positive kind IDs
            clone.removeObjects(objectIndex -> spherePolyhedra.getObjectKindId(objectIndex) <= 0L);
            long t3 = debugTime();
            RectangularArea parallelepiped = clone.containingAllParallelepiped();
            long t4 = debugTime();
            SpherePolyhedraTools.serializeParallelepiped(this, parallelepiped,
                    PARALLELEPIPED_WITHOUT_SYSTEM);
            long t5 = debugTime();
            logDebug(() ->
                    String.format(Locale.US,
                            "Saving containing parallelepiped without system objects:"
                                    + " %.3f ms = %.3f clone + %.3f removing + %.3f parallelepiped + %.3f ms serializing",
                            (t5 - t1) * 1e-6,
                            (t2 - t1) * 1e-6,
                            (t3 - t2) * 1e-6,
                            (t4 - t3) * 1e-6,
                            (t5 - t4) * 1e-6));
        }
    }

    public SerializedSpherePolyhedra retrieveSpherePolyhedra() {
        return retrieveSpherePolyhedra(this);
    }

    public SpherePolyhedra deserializeSpherePolyhedra() {
        return deserializeSpherePolyhedra(this);
    }

    /**
     * True only when the KINDS input holds data; the true argument lets the port be empty without
     * failing here.
     */
    public boolean kindsExist() {
        return getInputNumbers(KINDS, true).isInitialized();
    }

    /**
     * Does nothing when kindSet is null or the KIND_SET output is not needed.
     */
    public void serializeKindSet(SpherePolyhedronKindSet kindSet) {
        if (kindSet != null && isOutputNecessary(KIND_SET)) {
            getScalar(KIND_SET).setTo(kindSet.toJsonString());
        }
    }

    /**
     * Does not allow an uninitialized KIND_SET input; fractional probabilities are supported.
     */
    public SpherePolyhedronKindSet deserializeKindSetAndProbabilities() {
        return deserializeKindSetAndProbabilities(false);
    }

    public SpherePolyhedronKindSet deserializeKindSetAndProbabilities(boolean allowUninitialized) {
        return deserializeKindSet(allowUninitialized, null, true);
    }

    public SpherePolyhedronKindSet deserializeKindSetWithoutProbabilities() {
        return deserializeKindSetWithoutProbabilities(false);
    }

    /**
     * Same as the probabilities variant except that supportFractionProbabilities is false; both
     * keep all kinds, because onlyKinds is null.
     */
    public SpherePolyhedronKindSet deserializeKindSetWithoutProbabilities(boolean allowUninitialized) {
        return deserializeKindSet(allowUninitialized, null, false);
    }

    /**
     * Parses the KIND_SET scalar as JSON and returns null when it holds no value. A non-null
     * onlyKinds narrows the result through selectKinds; null keeps every kind.
     */
    public SpherePolyhedronKindSet deserializeKindSet(
            boolean allowUninitialized,
            String onlyKinds,
            boolean supportFractionProbabilities) {
        final SScalar kindSetScalar = getInputScalar(KIND_SET, allowUninitialized);
        if (kindSetScalar.isInitialized()) {
            final SpherePolyhedronKindSet result = SpherePolyhedronKindSet.valueOf(
                    Jsons.toJson(kindSetScalar.getValue()), supportFractionProbabilities);
            return onlyKinds != null ? result.selectKinds(onlyKinds) : result;
        } else {
            return null;
        }
    }

    /**
     * kindSet must be non-null whenever this output is needed. Each object's kind id becomes one
     * friendly string, and the strings are joined by newlines, one line per object.
     */
    public void serializeFriendlyKinds(SpherePolyhedra spherePolyhedra, SpherePolyhedronKindSet kindSet) {
        if (isOutputNecessary(FRIENDLY_KINDS_LIST)) {
            final String[] friendlyKinds = kindSet.idsToFriendlyStrings(spherePolyhedra.getAllKindIds());
            getScalar(FRIENDLY_KINDS_LIST).setTo(String.join("\n", friendlyKinds));
        }
    }

    public void serializePackingGeometry(SpherePolyhedraPackingGeometry packingGeometry) {
        if (isOutputNecessary(PACKING_GEOMETRY)) {
            getScalar(PACKING_GEOMETRY).setTo(packingGeometry.toJsonString());
        }
    }

    /**
     * Uses getInputScalar without an allowUninitialized flag, unlike deserializeKindSet.
     */
    public SpherePolyhedraPackingGeometry deserializePackingGeometry() {
        return SpherePolyhedraPackingGeometry.valueOf(Jsons.toJson(getInputScalar(PACKING_GEOMETRY).getValue()));
    }

    /**
     * Static form for any executor that uses the standard XYZR, GENERATRIX_SETS and KINDS port
     * names.
     */
    public static SerializedSpherePolyhedra retrieveSpherePolyhedra(Executor executor) {
        return SpherePolyhedraTools.retrieveSpherePolyhedra(
                executor, XYZR, GENERATRIX_SETS, KINDS);
    }

    public static SpherePolyhedra deserializeSpherePolyhedra(Executor executor) {
        return SpherePolyhedraTools.deserializeSpherePolyhedra(
                executor, XYZR, GENERATRIX_SETS, KINDS);
    }
}
