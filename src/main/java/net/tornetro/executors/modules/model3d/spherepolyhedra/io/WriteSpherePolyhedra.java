/*
 * Writes sphere-polyhedra data from input ports to a file, the counterpart of the reading
 * operation. process gathers the numeric inputs through SpherePolyhedraTools and the kind-set and
 * packing-geometry JSON from scalar inputs. It then hands all three to
 * SerializedSpherePolyhedra.write at the absolute file path.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.io;

import java.io.IOError;
import java.io.IOException;
import java.nio.file.Path;

import net.tornetro.executors.api.ExecutionVisibleResultsInformation;
import net.tornetro.executors.api.ReadOnlyExecutionInput;
import net.tornetro.executors.modules.core.common.io.WriteFileOperation;
import net.tornetro.executors.modules.model3d.spherepolyhedra.SpherePolyhedraTools;
import net.tornetro.model3d.spherepolyhedra.objects.SerializedSpherePolyhedra;

public final class WriteSpherePolyhedra extends WriteFileOperation implements ReadOnlyExecutionInput {
    public WriteSpherePolyhedra() {
        setDefaultInputNumbers("xyzr");
        addInputNumbers("generatrix_sets");
        addInputNumbers("kinds");
        addInputScalar("kind_set");
        addInputScalar("packing_geometry");
    }

    @Override
    public WriteSpherePolyhedra setFile(String file) {
        super.setFile(file);
        return this;
    }

    @Override
    public void process() {
        final SerializedSpherePolyhedra serializedSpherePolyhedra = SpherePolyhedraTools.retrieveSpherePolyhedra(this,
                "xyzr", "generatrix_sets", "kinds");
        // Both JSON scalars are read with the extra argument true, and their values are passed to
        // write unchanged, whatever they hold.
        final String kindSetJson = getInputScalar("kind_set", true).getValue();
        final String packingGeometryJson = getInputScalar("packing_geometry", true).getValue();
        final Path file = completeFilePath().toAbsolutePath();
        // The message is built inside a supplier, so the count and path are formatted only when
        // debug logging asks for them.
        logDebug(() -> "Writing " + serializedSpherePolyhedra.numberOfSpherePolyhedra()
                + " sphere-polyhedra to file " + file);
        try {
            serializedSpherePolyhedra.write(file, kindSetJson, packingGeometryJson);
        } catch (IOException e) {
            throw new IOError(e);
        }
    }

    @Override
    public ExecutionVisibleResultsInformation visibleResultsInformation() {
        if (isVisibleResultDisabled()) {
            return new ExecutionVisibleResultsInformation();
        }
        // The visible result shows the input ports, not outputs, and leaves out packing_geometry.
        return new ExecutionVisibleResultsInformation()
                .setModel("spherepolyhedra")
                .setPorts(getInputPort("xyzr"),
                        getInputPort("generatrix_sets"),
                        getInputPort("kinds"),
                        getInputPort("kind_set"));
    }
}
