/*
 * Reads a sphere-polyhedra file and publishes its contents on output ports. The numeric data goes
 * to the "xyzr", "generatrix_sets" and "kinds" outputs through SpherePolyhedraTools. The kind-set
 * and packing-geometry JSON come back from SerializedSpherePolyhedra.read through out-parameters
 * and are placed on two scalar outputs only when present. The file path is taken from the
 * inherited file-operation settings.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.io;

import java.io.FileNotFoundException;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.tornetro.executors.api.ExecutionVisibleResultsInformation;
import net.tornetro.executors.api.Port;
import net.tornetro.executors.api.ReadOnlyExecutionInput;
import net.tornetro.executors.modules.core.common.io.FileOperation;
import net.tornetro.executors.modules.model3d.spherepolyhedra.SpherePolyhedraTools;
import net.tornetro.model3d.spherepolyhedra.objects.SerializedSpherePolyhedra;

public final class ReadSpherePolyhedra extends FileOperation implements ReadOnlyExecutionInput {
    /**
     * When false, a missing file makes process return without touching any output instead of
     * failing.
     */
    private boolean fileExistenceRequired = true;

    public ReadSpherePolyhedra() {
        addFileOperationPorts();
        setDefaultOutputNumbers("xyzr");
        addOutputNumbers("generatrix_sets");
        addOutputNumbers("kinds");
        addOutputScalar("kind_set");
        addOutputScalar("packing_geometry");
    }

    @Override
    public ReadSpherePolyhedra setFile(String file) {
        super.setFile(file);
        return this;
    }

    public boolean isFileExistenceRequired() {
        return fileExistenceRequired;
    }

    public void setFileExistenceRequired(boolean fileExistenceRequired) {
        this.fileExistenceRequired = fileExistenceRequired;
    }

    @Override
    public void process() {
        final Path file = completeFilePath().toAbsolutePath();
        try {
            // The existence check runs before reading, so a missing file either throws
            // FileNotFoundException, which is wrapped as IOError below, or silently ends
            // processing.
            if (!Files.exists(file)) {
                if (fileExistenceRequired) {
                    throw new FileNotFoundException("File not found: " + file);
                }
                return;
            }
            // The references act as out-parameters for read: each stays null unless the file
            // supplies that JSON section.
            AtomicReference<String> kindSetJson = new AtomicReference<>(null);
            AtomicReference<String> packingGeometryJson = new AtomicReference<>(null);
            final SerializedSpherePolyhedra serializedSpherePolyhedra = SerializedSpherePolyhedra.read(
                    file, kindSetJson, packingGeometryJson);
            SpherePolyhedraTools.uploadSpherePolyhedra(this, serializedSpherePolyhedra,
                    "xyzr", "generatrix_sets", "kinds");
            // A null section leaves the scalar output unset rather than setting it to null or
            // empty text.
            if (kindSetJson.get() != null) {
                getScalar("kind_set").setTo(kindSetJson.get());
            }
            if (packingGeometryJson.get() != null) {
                getScalar("packing_geometry").setTo(packingGeometryJson.get());
            }

        } catch (IOException e) {
            // Checked I/O failures, including the missing-file case, are rethrown as the unchecked
            // IOError, so process keeps its no-throws signature.
            throw new IOError(e);
        }
    }

    @Override
    public ExecutionVisibleResultsInformation visibleResultsInformation() {
        if (isVisibleResultDisabled()) {
            return new ExecutionVisibleResultsInformation();
        }
        // The packing_geometry output is left out of the visible result, and isVisiblePort below
        // checks the same four port names, so the two lists must change together.
        return new ExecutionVisibleResultsInformation()
                .setModel("spherepolyhedra")
                .setPorts(getOutputPort("xyzr"),
                        getOutputPort("generatrix_sets"),
                        getOutputPort("kinds"),
                        getOutputPort("kind_set"));
    }

    public boolean isVisiblePort(Port port) {
        return port.isOutput() && (
                port.getName().equals("xyzr")
                || port.getName().equals("generatrix_sets")
                || port.getName().equals("kinds")
                || port.getName().equals("kind_set"));
    }
}
