/*
 * Base for executors that produce sphere polyhedra. The constructor declares the output ports,
 * with XYZR as the default and KIND_SET added only on request. The class also gives a short text
 * preview and marks the coordinate, generatrix, kinds and kind-set outputs as the visible result
 * for the spherepolyhedra model.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.common;

import net.tornetro.executors.api.ExecutionVisibleResultsInformation;
import net.tornetro.executors.api.Port;
import net.tornetro.executors.api.Previewable;
import net.tornetro.executors.api.ReadOnlyExecutionInput;
import net.tornetro.executors.api.data.Data;
import net.tornetro.executors.api.data.SNumbers;
import net.tornetro.executors.api.data.SScalar;

public abstract class SpherePolyhedraGenerator extends SpherePolyhedraExecutor
        implements ReadOnlyExecutionInput, Previewable {
    protected SpherePolyhedraGenerator() {
        this(true);
    }

    protected SpherePolyhedraGenerator(boolean addKindSet) {
        setDefaultOutputNumbers(XYZR);
        addOutputNumbers(GENERATRIX_SETS);
        addOutputNumbers(KINDS);
        addOutputNumbers(CONTAINING_OBJECT_INDEXES);
        addOutputNumbers(FIRST_SPHERE_POLYHEDRON_INDEXES);
        // NUMBER_OF_OBJECTS is always declared, since serializeSpherePolyhedra sets it without
        // checking isOutputNecessary.
        addOutputScalar(NUMBER_OF_OBJECTS);
        if (addKindSet) {
            addOutputScalar(KIND_SET);
        }
    }

    @Override
    public Data createPreview() {
        final SNumbers xyzr = getNumbers(XYZR);
        // For example, an XYZR output with n() of 12 previews as "12 sphere-polyhedra"; with no
        // output yet, the preview is null.
        return xyzr.isInitialized() ?
                new SScalar(xyzr.n() + " sphere-polyhedra") :
                null;
    }

    @Override
    public ExecutionVisibleResultsInformation visibleResultsInformation() {
        // When visible results are disabled, an empty information object is returned rather than
        // null.
        if (isVisibleResultDisabled()) {
            return new ExecutionVisibleResultsInformation();
        }

        return new ExecutionVisibleResultsInformation()
                .setModel("spherepolyhedra")
                .setPorts(new Port[]{
                        getOutputPort(XYZR),
                        getOutputPort(GENERATRIX_SETS),
                        getOutputPort(KINDS),
                        getOutputPort(KIND_SET)});
    }

    @Override
    public boolean isVisiblePort(Port port) {
        // A port is visible only if it is an output and its name is one of the four ports listed
        // in visibleResultsInformation.
        return port.isOutput()
                && (port.getName().equals(XYZR)
                || port.getName().equals(GENERATRIX_SETS)
                || port.getName().equals(KINDS)
        || port.getName().equals(KIND_SET));
    }
}
