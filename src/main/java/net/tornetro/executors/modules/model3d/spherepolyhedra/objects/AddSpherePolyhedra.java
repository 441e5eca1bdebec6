/*
 * Appends a range of objects from a second sphere-polyhedra set to the main set, then writes the
 * combined set back out. The main set comes from the filter base's standard inputs, and the added
 * set comes from the three numbers inputs declared here. The range is set before process runs,
 * through fromIndex and an optional toIndex. The kind set is not rebuilt; its input scalar is
 * exchanged into the kind_set output.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import net.tornetro.executors.modules.model3d.spherepolyhedra.SpherePolyhedraTools;
import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraFilter;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;

public final class AddSpherePolyhedra extends SpherePolyhedraFilter {
    /**
     * These three port names together describe the added set. They are passed to
     * SpherePolyhedraTools.deserializeSpherePolyhedra in this order: coordinates with radii,
     * generatrix sets, kinds.
     */
    public static final String ADDED_XYZR = "added_xyzr";
    public static final String ADDED_GENERATRIX_SETS = "added_generatrix_sets";
    public static final String ADDED_KINDS = "added_kinds";

    /**
     * Start index of the range taken from the added set; its setter keeps it non-negative.
     */
    private int fromIndex = 0;
    /**
     * End index of that range. Null means the range runs to the added set's object count, which
     * process resolves at run time.
     */
    private Integer toIndex = null;

    public AddSpherePolyhedra() {
        addInputNumbers(ADDED_XYZR);
        addInputNumbers(ADDED_GENERATRIX_SETS);
        addInputNumbers(ADDED_KINDS);
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public AddSpherePolyhedra setFromIndex(final int fromIndex) {
        this.fromIndex = nonNegative(fromIndex);
        return this;
    }

    public Integer getToIndex() {
        return toIndex;
    }

    public AddSpherePolyhedra setToIndex(final Integer toIndex) {
        this.toIndex = toIndex == null ? null : nonNegative(toIndex);
        return this;
    }

    /**
     * Parses the text with intOrNull, so a null result clears the end index.
     */
    public AddSpherePolyhedra setToIndex(final String toIndex) {
        return setToIndex(intOrNull(toIndex));
    }

    @Override
    public void process() {
        // The main set and the added set are read from different ports, so the two never share
        // storage here.
        final SpherePolyhedra spherePolyhedra = deserializeSpherePolyhedra();
        final SpherePolyhedra addedSpherePolyhedra = SpherePolyhedraTools.deserializeSpherePolyhedra(
                this,
                ADDED_XYZR,
                ADDED_GENERATRIX_SETS,
                ADDED_KINDS);
        // when toIndex is not specified, objects are added up to the end of the added set
        spherePolyhedra.addObjects(
                addedSpherePolyhedra,
                fromIndex,
                toIndex == null ? addedSpherePolyhedra.numberOfObjects() : toIndex);
        // The combined set is written first, and then the kind set is handed through unchanged.
        serializeSpherePolyhedra(spherePolyhedra);
        getScalar("kind_set").
                exchange(getInputScalar("kind_set", true));
    }
}
