/*
 * Renders a set of sphere polyhedra into a 3D voxel matrix of configurable size, with an optional
 * distance map. Fluent setters hold the geometry (voxel dimensions, origins, per-axis scale,
 * rotation in degrees) and the choice of which kinds are drawn. process reads these settings once,
 * builds a rotation basis and a voxel builder chosen by ResultType, and wraps that type's value
 * selector in a kind filter. It then runs the build and converts the voxels to the main output.
 * For COLOR, byte labels are mapped through a palette to RGB channels.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.voxels;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import net.tornetro.arrays.Arrays;
import net.tornetro.arrays.ByteArray;
import net.tornetro.arrays.Matrix;
import net.tornetro.arrays.PArray;
import net.tornetro.arrays.TooLargeArrayException;
import net.tornetro.arrays.UpdatablePArray;
import net.tornetro.executors.api.ExecutionVisibleResultsInformation;
import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraProcessor;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKindSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedraVoxelBuilder;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedronDistanceMetric;
import net.tornetro.multimatrix.MultiMatrix;

public final class ConvertSpherePolyhedraToVoxels extends SpherePolyhedraProcessor {

    /**
     * Each constant decides four things that process uses together: the element type, the builder,
     * the value per voxel and the final conversion. LABEL and COLOR require a kind set.
     */
    public enum ResultType {
        BINARY,
        OBJECT_INDEX,
        LABEL,
        COLOR;

        /**
         * Non-COLOR voxels are passed on as one channel. COLOR starts from an all-black palette of
         * 256 entries and sets each first kind's color at its label, so labels with no kind stay
         * black.
         */
        MultiMatrix toMultiMatrix(Matrix<? extends PArray> voxels, SpherePolyhedronKindSet kindSet) {
            if (this != COLOR) {
                return MultiMatrix.valueOfMono(voxels);
            }
            final Color[] palette = new Color[256];
            java.util.Arrays.fill(palette, Color.BLACK);
            for (final var kind : kindSet.allFirstKinds()) {
                final int label = kind.getLabel();
                // - labels were checked by elementType
                assert label >= 0 && label < 256 :
                        "Min/max labels were not correctly checked in elementType()";
                palette[label] = kind.getColor();
            }
            return convertToColor(voxels, palette);
        }

        /**
         * Picks the narrowest type that holds every first label. For example, min 0 and max 200
         * give byte, and min 0 and max 300 give short. Any negative min, or a max of 65536 or
         * more, gives int.
         */
        public Class<?> elementType(SpherePolyhedronKindSet kindSet) {
            switch (this) {
                case BINARY:
                    return boolean.class;
                case OBJECT_INDEX:
                    return int.class;
                case LABEL:
                case COLOR: {
                    if (kindSet == null) {
                        throw new IllegalArgumentException("kind_set must be specified for " + this + " result type");
                    }
                    final int minLabel = kindSet.getMinFirstLabel();
                    final int maxLabel = kindSet.getMaxFirstLabel();
                    // COLOR rejects labels outside 0..255 here, so its voxels are always byte,
                    // which convertToColor asserts and the palette lookup in toMultiMatrix relies
                    // on.
                    if (this == COLOR) {
                        if (minLabel < 0) {
                            throw new IllegalArgumentException("Negative label " + minLabel
                                    + " found; it is prohibited for color results");
                        }
                        if (maxLabel >= 256) {
                            throw new IllegalArgumentException("Too large label " + maxLabel
                                    + ">255 found; it is prohibited for color results");
                        }
                    }
                    if (minLabel >= 0) {
                        if (maxLabel < 256) {
                            return byte.class;
                        } else if (maxLabel < 65536) {
                            return short.class;
                        }
                    }
                    return int.class;
                }
                default:
                    throw new AssertionError();
            }
        }

        /**
         * LABEL and COLOR look up the first label of each sphere polyhedron's kind id, passing -1
         * to getFirstLabel, the same value the kind filter in process returns for excluded kinds.
         */
        public SpherePolyhedraVoxelBuilder.VoxelValueSelector voxelValueSelector(SpherePolyhedronKindSet kindSet) {
            switch (this) {
                case BINARY:
                    return SpherePolyhedraVoxelBuilder.VoxelValueSelector.CONSTANT_1;
                case OBJECT_INDEX:
                    return SpherePolyhedraVoxelBuilder.VoxelValueSelector.INCREMENTED_OBJECT_INDEX_SELECTOR;
                case LABEL:
                case COLOR:
                    if (kindSet == null) {
                        throw new IllegalArgumentException("kind_set must be specified for " + this + " result type");
                    }
                    return (spherePolyhedra, objectIndex, spherePolyhedronIndex) ->
                            kindSet.getFirstLabel(spherePolyhedra.getKindId(spherePolyhedronIndex), -1);
                default:
                    throw new AssertionError();
            }
        }

        /**
         * With no metric, or for BINARY with distancesMode NONE, the simple builder is used.
         * Otherwise a distance map builder gets the mode, the metric and the max distance. For
         * example, LABEL with a metric set and mode NONE still takes the distance map builder.
         */
        public SpherePolyhedraVoxelBuilder newVoxelBuilder(
                SpherePolyhedra spherePolyhedra, Class<?> elementType,
                ConvertSpherePolyhedraToVoxels c)
        {
            if (c.distanceMetric == null || (this == BINARY
                    && c.distancesMode == SpherePolyhedraVoxelBuilder.BuildingDistancesMode.NONE))
            {
                return SpherePolyhedraVoxelBuilder.newSimpleBuilder(
                        spherePolyhedra,
                        elementType,
                        c.dimX, c.dimY, c.dimZ);
            } else {
                return SpherePolyhedraVoxelBuilder.newDistanceMapBuilder(
                        spherePolyhedra,
                        elementType,
                        c.dimX, c.dimY, c.dimZ,
                        c.distancesMode,
                        c.distanceMetric
                ).setMaxDistanceToObjects(c.maxDistanceToObjects);
            }
        }
    }

    public static final String OUTPUT_DISTANCES = "distance_map";

    /**
     * setDistanceMetric(String) maps this string to a null metric, so "NONE" needs no enum
     * constant.
     */
    public static final String NONE_DISTANCE_METRIC = "NONE";

    /**
     * The matrix output is the default; the distance map is set only when the builder yields
     * distances.
     */
    public ConvertSpherePolyhedraToVoxels() {
        setDefaultOutputMat(DEFAULT_OUTPUT_PORT);
        addOutputMat(OUTPUT_DISTANCES);
        addOutputScalar("number_of_objects");
    }

    private int dimX = 256;
    private int dimY = 256;
    private int dimZ = 256;
    /**
     * When true, each voxelOrigin is a percentage of dim - 1, so the default 50 centres the
     * origin: with dimX 256 it gives 127.5 before round32.
     */
    private boolean percents = false;
    private double voxelOriginX = 50.0;
    private double voxelOriginY = 50.0;
    private double voxelOriginZ = 50.0;
    private double spherePolyhedraOriginX = 0.0;
    private double spherePolyhedraOriginY = 0.0;
    private double spherePolyhedraOriginZ = 0.0;
    private double scaleX = 1.0;
    /**
     * For scaleY and scaleZ, null means reuse scaleX; this is resolved in process when the builder
     * is configured.
     */
    private Double scaleY = 1.0;
    private Double scaleZ = 1.0;
    private double rotationAroundXInDegree = 0.0;
    private double rotationAroundYInDegree = 0.0;
    private double rotationAroundZInDegree = 0.0;
    private ResultType resultType = ResultType.BINARY;
    private SpherePolyhedronDistanceMetric distanceMetric = null; // null means NONE
    private SpherePolyhedraVoxelBuilder.BuildingDistancesMode distancesMode =
            SpherePolyhedraVoxelBuilder.BuildingDistancesMode.NONE;
    /**
     * Passed only to the distance map builder in newVoxelBuilder; the simple builder never
     * receives it.
     */
    private double maxDistanceToObjects = Double.POSITIVE_INFINITY;
    /**
     * When false, sphere polyhedra whose kind id is 0 or negative get -1 from the filter in
     * process, but only if kinds exist.
     */
    private boolean processUnknownAndSystemKinds = false;
    /**
     * Blank after trimming means no kind restriction; otherwise process parses the ids with
     * splitKindIds.
     */
    private String onlyKinds = "";

    public int getDimX() {
        return dimX;
    }

    public ConvertSpherePolyhedraToVoxels setDimX(int dimX) {
        this.dimX = positive(dimX);
        return this;
    }

    public int getDimY() {
        return dimY;
    }

    public ConvertSpherePolyhedraToVoxels setDimY(int dimY) {
        this.dimY = positive(dimY);
        return this;
    }

    public int getDimZ() {
        return dimZ;
    }

    public ConvertSpherePolyhedraToVoxels setDimZ(int dimZ) {
        this.dimZ = positive(dimZ);
        return this;
    }

    public boolean isPercents() {
        return percents;
    }

    public ConvertSpherePolyhedraToVoxels setPercents(boolean percents) {
        this.percents = percents;
        return this;
    }

    public double getVoxelOriginX() {
        return voxelOriginX;
    }

    public ConvertSpherePolyhedraToVoxels setVoxelOriginX(double voxelOriginX) {
        this.voxelOriginX = voxelOriginX;
        return this;
    }

    public double getVoxelOriginY() {
        return voxelOriginY;
    }

    public ConvertSpherePolyhedraToVoxels setVoxelOriginY(double voxelOriginY) {
        this.voxelOriginY = voxelOriginY;
        return this;
    }

    public double getVoxelOriginZ() {
        return voxelOriginZ;
    }

    public ConvertSpherePolyhedraToVoxels setVoxelOriginZ(double voxelOriginZ) {
        this.voxelOriginZ = voxelOriginZ;
        return this;
    }

    public double getSpherePolyhedraOriginX() {
        return spherePolyhedraOriginX;
    }

    public ConvertSpherePolyhedraToVoxels setSpherePolyhedraOriginX(double spherePolyhedraOriginX) {
        this.spherePolyhedraOriginX = spherePolyhedraOriginX;
        return this;
    }

    public double getSpherePolyhedraOriginY() {
        return spherePolyhedraOriginY;
    }

    public ConvertSpherePolyhedraToVoxels setSpherePolyhedraOriginY(double spherePolyhedraOriginY) {
        this.spherePolyhedraOriginY = spherePolyhedraOriginY;
        return this;
    }

    public double getSpherePolyhedraOriginZ() {
        return spherePolyhedraOriginZ;
    }

    public ConvertSpherePolyhedraToVoxels setSpherePolyhedraOriginZ(double spherePolyhedraOriginZ) {
        this.spherePolyhedraOriginZ = spherePolyhedraOriginZ;
        return this;
    }

    public double getScaleX() {
        return scaleX;
    }

    public ConvertSpherePolyhedraToVoxels setScaleX(double scaleX) {
        this.scaleX = positive(scaleX);
        return this;
    }

    public Double getScaleY() {
        return scaleY;
    }

    public ConvertSpherePolyhedraToVoxels setScaleY(Double scaleY) {
        // Null is stored as is and means "same as scaleX" at build time.
        this.scaleY = scaleY == null ? null : positive(scaleY);
        return this;
    }

    public Double getScaleZ() {
        return scaleZ;
    }

    public ConvertSpherePolyhedraToVoxels setScaleZ(Double scaleZ) {
        this.scaleZ = scaleZ == null ? null : positive(scaleZ);
        return this;
    }

    public double getRotationAroundXInDegree() {
        return rotationAroundXInDegree;
    }

    public ConvertSpherePolyhedraToVoxels setRotationAroundXInDegree(double rotationAroundXInDegree) {
        this.rotationAroundXInDegree = rotationAroundXInDegree;
        return this;
    }

    public double getRotationAroundYInDegree() {
        return rotationAroundYInDegree;
    }

    public ConvertSpherePolyhedraToVoxels setRotationAroundYInDegree(double rotationAroundYInDegree) {
        this.rotationAroundYInDegree = rotationAroundYInDegree;
        return this;
    }

    public double getRotationAroundZInDegree() {
        return rotationAroundZInDegree;
    }

    public ConvertSpherePolyhedraToVoxels setRotationAroundZInDegree(double rotationAroundZInDegree) {
        this.rotationAroundZInDegree = rotationAroundZInDegree;
        return this;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public ConvertSpherePolyhedraToVoxels setResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    public SpherePolyhedronDistanceMetric getDistanceMetric() {
        return distanceMetric;
    }

    public ConvertSpherePolyhedraToVoxels setDistanceMetric(SpherePolyhedronDistanceMetric distanceMetric) {
        this.distanceMetric = distanceMetric;
        return this;
    }

    /**
     * "NONE" becomes a null metric; any other string goes to the enum's valueOf, which throws
     * IllegalArgumentException for a name that is not a constant.
     */
    public ConvertSpherePolyhedraToVoxels setDistanceMetric(String distanceMetric) {
        nonNull(distanceMetric);
        return setDistanceMetric(
                NONE_DISTANCE_METRIC.equals(distanceMetric) ?
                        null :
                        SpherePolyhedronDistanceMetric.valueOf(distanceMetric));
    }

    public SpherePolyhedraVoxelBuilder.BuildingDistancesMode getDistancesMode() {
        return distancesMode;
    }

    public ConvertSpherePolyhedraToVoxels setDistancesMode(SpherePolyhedraVoxelBuilder.BuildingDistancesMode distancesMode) {
        this.distancesMode = Objects.requireNonNull(distancesMode);
        return this;
    }

    public double getMaxDistanceToObjects() {
        return maxDistanceToObjects;
    }

    public ConvertSpherePolyhedraToVoxels setMaxDistanceToObjects(double maxDistanceToObjects) {
        this.maxDistanceToObjects = nonNegative(maxDistanceToObjects);
        return this;
    }

    /**
     * Goes through the double setter, so the non-negative check also applies to the parsed value.
     */
    public ConvertSpherePolyhedraToVoxels setMaxDistanceToObjects(String maxDistanceToObjects) {
        return setMaxDistanceToObjects(doubleOrPositiveInfinity(maxDistanceToObjects));
    }

    public boolean isProcessUnknownAndSystemKinds() {
        return processUnknownAndSystemKinds;
    }

    public ConvertSpherePolyhedraToVoxels setProcessUnknownAndSystemKinds(boolean processUnknownAndSystemKinds) {
        this.processUnknownAndSystemKinds = processUnknownAndSystemKinds;
        return this;
    }

    public String getOnlyKinds() {
        return onlyKinds;
    }

    public ConvertSpherePolyhedraToVoxels setOnlyKinds(String onlyKinds) {
        this.onlyKinds = nonNull(onlyKinds);
        return this;
    }

    @Override
    public ExecutionVisibleResultsInformation visibleResultsInformation() {
        // Keeps the parent's information and only sets the model to voxel.
        var info = super.visibleResultsInformation();
        info.setModel("voxel");
        return info;
    }

    @Override
    public void process() {
        final var kindSet = deserializeKindSetWithoutProbabilities(true);
        final var spherePolyhedra = deserializeSpherePolyhedra(this);
        // The processing time stamp starts after deserializing, so reading the inputs is not
        // counted.
        setStartProcessingTimeStamp();

        final boolean kindsExist = kindsExist();
        // onlyKindIds is parsed even when onlyKinds is blank, but it is consulted only if
        // useOnlyKinds.
        final boolean useOnlyKinds = !onlyKinds.trim().isEmpty();
        final Set<Long> onlyKindIds = SpherePolyhedronKind.splitKindIds(onlyKinds);

        final int originX = Arrays.round32(percents ? voxelOriginX / 100.0 * Math.max(0, dimX - 1) : voxelOriginX);
        final int originY = Arrays.round32(percents ? voxelOriginY / 100.0 * Math.max(0, dimY - 1) : voxelOriginY);
        final int originZ = Arrays.round32(percents ? voxelOriginZ / 100.0 * Math.max(0, dimZ - 1) : voxelOriginZ);

        // Rotations apply in a fixed order: X (the JK plane), then Y, then Z. Because rotations do
        // not commute, reordering these steps changes the result when more than one angle is
        // non-zero.
        Orthonormal3DBasis basis = Orthonormal3DBasis.DEFAULT;
        basis = basis.rotateJK(Math.toRadians(rotationAroundXInDegree));
        basis = basis.rotateKI(Math.toRadians(rotationAroundYInDegree));
        basis = basis.rotateIJ(Math.toRadians(rotationAroundZInDegree));

        final long t1 = System.nanoTime();
        // elementType runs before the builder is made, so a missing kind set or an out-of-range
        // COLOR label throws here, before building starts.
        final SpherePolyhedraVoxelBuilder builder = resultType.newVoxelBuilder(
                        spherePolyhedra, resultType.elementType(kindSet), this)
                .setVoxelOrigin(originX, originY, originZ)
                .setSpherePolyhedraOrigin(spherePolyhedraOriginX, spherePolyhedraOriginY, spherePolyhedraOriginZ)
                .setRotationBasis(basis)
                .setScaleX(scaleX)
                .setScaleY(scaleY == null ? scaleX : scaleY)
                .setScaleZ(scaleZ == null ? scaleX : scaleZ);
        final var voxelValueSelector = resultType.voxelValueSelector(kindSet);
        // The filter runs only when kinds exist. A kind id of 0 or less gives -1 unless
        // processUnknownAndSystemKinds is set. Then a non-blank onlyKinds gives -1 for any id not
        // listed. For example, kind 0 is excluded without the flag even if onlyKinds lists 0.
        builder.setVoxelValueSelector((sp, objectIndex, spherePolyhedronIndex) -> {
            if (kindsExist) {
                final long kindId = sp.getKindId(spherePolyhedronIndex);
                if (kindId <= 0 && !processUnknownAndSystemKinds) {
                    return -1;
                }
                if (useOnlyKinds && !onlyKindIds.contains(kindId)) {
                    return -1;
                }
            }
            return voxelValueSelector.value(sp, objectIndex, spherePolyhedronIndex);
        });
        final long t2 = System.nanoTime();
        builder.build();

        final long t3 = System.nanoTime();
        // Timings: t1–t2 builder creation and setup, t2–t3 build, t3–t4 fetching the voxels and
        // converting them.
        final Matrix<? extends PArray> voxels = builder.voxels();
        final MultiMatrix resultIndexes = resultType.toMultiMatrix(voxels, kindSet);
        final Matrix<? extends UpdatablePArray> resultDistances = builder.voxelDistances();
        final long t4 = System.nanoTime();
        logDebug(() -> String.format(Locale.US,
                "Building voxels for %s: %.3f ms = %.3f allocating, %.3f building, %.3f returning image",
                spherePolyhedra,
                (t4 - t1) * 1e-6,
                (t2 - t1) * 1e-6,
                (t3 - t2) * 1e-6,
                (t4 - t3) * 1e-6));
        setEndProcessingTimeStamp();

        getScalar("number_of_objects").setTo(spherePolyhedra.numberOfObjects());
        getMat().setTo(resultIndexes);
        // A null result leaves the distance_map output unset.
        if (resultDistances != null) {
            getMat(OUTPUT_DISTANCES).setTo(MultiMatrix.valueOfMono(resultDistances));
        }
    }

    /**
     * Looks up each voxel's byte in three 256-entry tables built from the palette. This gives
     * separate red, green and blue byte channels with the voxels' dimensions.
     */
    private static MultiMatrix convertToColor(
            Matrix<? extends PArray> voxels,
            Color[] palette)
    {
        // The byte[] channels are indexed by int, so matrices over Integer.MAX_VALUE elements are
        // rejected before any allocation.
        if (voxels.size() > Integer.MAX_VALUE) {
            throw new TooLargeArrayException("Too large voxel matrix to convert to color: " + voxels);
        }
        assert voxels.elementType() == byte.class;
        assert palette.length == 256;
        final ByteArray voxelArray = (ByteArray) voxels.array();
        final int size = (int) voxels.size();
        final byte[][] rgbTables = new byte[3][256];
        for (int k = 0; k < 256; k++) {
            rgbTables[0][k] = (byte) palette[k].getRed();
            rgbTables[1][k] = (byte) palette[k].getGreen();
            rgbTables[2][k] = (byte) palette[k].getBlue();
        }
        final List<Matrix<? extends PArray>> channels = new ArrayList<>();
        for (byte[] table : rgbTables) {
            final byte[] result = new byte[size];
            // Parallel processing by blocks of 256 elements
            IntStream.range(0, (result.length + 255) >>> 8).parallel().forEach(block -> {
                // The block count rounds up: 1000 voxels give (1000+255)>>>8 = 4 blocks, and the
                // last covers 768..999. Blocks write disjoint ranges, so parallel writes never
                // overlap. i + 256L is computed in long so the end cannot overflow near
                // Integer.MAX_VALUE.
                int i = block << 8;
                final int to = (int) Math.min(i + 256L, result.length);
                for (; i < to; i++) {
                    result[i] = table[voxelArray.getByte(i)];
                }
            });
            // voxels.matrix gives the flat channel the same dimensions as the voxel matrix.
            channels.add(voxels.matrix(ByteArray.as(result)));
        }
        return MultiMatrix.valueOfRGBA(channels);
    }
}
