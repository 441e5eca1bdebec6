/*
 * Static helpers that move sphere-polyhedra data between an executor's numeric ports and the
 * model's serialized and object forms. Reading goes from port arrays to SerializedSpherePolyhedra
 * in retrieveSpherePolyhedra, then to SpherePolyhedra in deserializeSpherePolyhedra. Writing goes
 * the other way: serializeSpherePolyhedra serializes first and then calls uploadSpherePolyhedra. A
 * null port name means that part is left unwritten on output, or null (empty for xyzr) on input.
 * No state is kept, and each method works only through the executor passed to it.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra;

import net.tornetro.executors.api.Executor;
import net.tornetro.executors.api.data.SNumbers;
import net.tornetro.math.RectangularArea;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.SerializedSpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;

public final class SpherePolyhedraTools {
    /**
     * The class has only static methods, so this private constructor prevents instances.
     */
    private SpherePolyhedraTools() {
    }

    /**
     * The input is tested with isInitialized, so an empty port gives null rather than a generatrix
     * set built from no data.
     */
    public static GeneratrixSet deserializeGeneratrixSetOrNull(Executor executor, String inputGeneratrixSetPort) {
        final SNumbers inputGeneratrixSet = executor.getInputNumbers(inputGeneratrixSetPort, true);
        return inputGeneratrixSet.isInitialized() ?
                GeneratrixSet.deserialize(new GeneratrixSet.SerializedForm().setData(inputGeneratrixSet.toIntArray())) :
                null;
    }

    public static SerializedSpherePolyhedra retrieveSpherePolyhedra(
            Executor executor,
            String inputXyzrPort,
            String inputGeneratrixSetsPort,
            String inputKindsPort) {
        // A null xyzr port gives an empty numbers object instead of null, so the setCoordinates
        // call below still has an array and block length to read.
        final SNumbers xyzr = inputXyzrPort == null ? SNumbers.zeros(double.class, 0, 3) :
                executor.getInputNumbers(inputXyzrPort, true);
        // A null port name leaves the generatrix sets, and below the kinds, as null, and these
        // nulls go into the serialized form unchanged.
        final int[] generatrixSets = inputGeneratrixSetsPort == null ? null :
                executor.getInputNumbers(inputGeneratrixSetsPort, true).toIntArray();
        final long[] kinds = inputKindsPort == null ? null :
                executor.getInputNumbers(inputKindsPort, true).toLongArray();
        return new SerializedSpherePolyhedra()
                .setCoordinates(xyzr.toDoubleArray(), xyzr.getBlockLength())
                .setSerializedGeneratrixSets(generatrixSets)
                .setKindIds(kinds);
    }

    /**
     * Each part is written only when both its port name and its serialized array are non-null;
     * otherwise that port is not touched. Coordinates are written with the fixed
     * XYZR_BLOCK_LENGTH, not the block length they may have been read with. Kind ids go one value
     * per block.
     */
    public static void uploadSpherePolyhedra(
            Executor executor,
            SerializedSpherePolyhedra serializedSpherePolyhedra,
            String outputXyzrPort,
            String outputGeneratrixSetsPort,
            String outputKindsPort) {
        if (outputXyzrPort != null) {
            final double[] xyzr = serializedSpherePolyhedra.getXyzr();
            if (xyzr != null) {
                executor.getNumbers(outputXyzrPort).setTo(xyzr, SerializedSpherePolyhedra.XYZR_BLOCK_LENGTH);
            }
        }
        if (outputGeneratrixSetsPort != null) {
            final int[] generatrixSets = serializedSpherePolyhedra.getSerializedGeneratrixSets();
            if (generatrixSets != null) {
                executor.getNumbers(outputGeneratrixSetsPort).setTo(
                        generatrixSets,
                        serializedSpherePolyhedra.serializedGeneratrixSetsBlockLength());
            }
        }
        if (outputKindsPort != null) {
            final long[] kindIds = serializedSpherePolyhedra.getKindIds();
            if (kindIds != null) {
                executor.getNumbers(outputKindsPort).setTo(kindIds, 1);
            }
        }
    }

    /**
     * Combines retrieveSpherePolyhedra and SpherePolyhedra.deserialize, so the same null-port
     * rules apply.
     */
    public static SpherePolyhedra deserializeSpherePolyhedra(
            Executor executor,
            String inputXyzrPort,
            String inputGeneratrixSetsPort,
            String inputKindsPort) {
        return SpherePolyhedra.deserialize(retrieveSpherePolyhedra(
                executor, inputXyzrPort, inputGeneratrixSetsPort, inputKindsPort));
    }

    /**
     * There is no null check here, so generatrixSet must be non-null. The data is written with
     * GeneratrixSet.SerializedForm.DATA_BLOCK_LENGTH values per block.
     */
    public static void serializeGeneratrixSet(
            Executor executor,
            GeneratrixSet generatrixSet,
            String outputGeneratrixSetPort) {
        executor.getNumbers(outputGeneratrixSetPort).setTo(
                generatrixSet.serialize().getData(), GeneratrixSet.SerializedForm.DATA_BLOCK_LENGTH);
    }

    /**
     * Passes null as the kinds port, so kind ids are not written by this overload.
     */
    public static void serializeSpherePolyhedra(
            Executor executor,
            SpherePolyhedra spherePolyhedra,
            String outputXyzrPort,
            String outputGeneratrixSetsPort) {
        serializeSpherePolyhedra(
                executor,
                spherePolyhedra,
                outputXyzrPort,
                outputGeneratrixSetsPort,
                null);
    }

    public static void serializeSpherePolyhedra(
            Executor executor,
            SpherePolyhedra spherePolyhedra,
            String outputXyzrPort,
            String outputGeneratrixSetsPort,
            String outputKindsPort) {
        final SerializedSpherePolyhedra serialized = spherePolyhedra.serialize();
        uploadSpherePolyhedra(executor, serialized, outputXyzrPort, outputGeneratrixSetsPort, outputKindsPort);
    }

    /**
     * When parallelepiped is null, the output port keeps whatever it held before.
     */
    public static void serializeParallelepiped(
            Executor executor,
            RectangularArea parallelepiped,
            String outputParallelepipedPort) {
        if (parallelepiped != null) {
            executor.getNumbers(outputParallelepipedPort).setTo(parallelepiped);
        }
    }
}
