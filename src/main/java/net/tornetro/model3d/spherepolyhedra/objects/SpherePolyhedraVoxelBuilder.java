/*
 * Rasterizes a set of sphere-polyhedra into a 3D voxel matrix, and optionally into a float matrix
 * of distances. Callers set the mapping from voxel indices to sphere-polyhedra space (voxel
 * origin, scales, rotation basis, sphere-polyhedra origin) and a selector of voxel values through
 * chained setters, and then call build. build first computes one voxel value per sphere-polyhedron
 * and runs the subclass preprocess hook. It then splits the dimY*dimZ straights along X into
 * blocks of 512 and processes them on parallel threads, calling the subclass processStraight with
 * a thread index for each straight. Subclasses turn a voxel row into a 3D line with
 * getSraightAlongVoxelX and write clipped x ranges with fill, using a per-thread intersections
 * finder.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Objects;

import net.tornetro.arrays.Array;
import net.tornetro.arrays.Arrays;
import net.tornetro.arrays.Matrix;
import net.tornetro.arrays.PFixedArray;
import net.tornetro.arrays.UpdatablePArray;
import net.tornetro.arrays.UpdatablePFixedArray;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.math.geometry.StraightLine3D;

public abstract class SpherePolyhedraVoxelBuilder {
    private static final boolean MULTITHREADING_OPTIMIZATION = true;
    /**
     * Number of consecutive yz straights that build hands to a thread as one block.
     */
    private static final int MULTITHREADING_YZ_BLOCK_LENGTH = 512;

    /**
     * Chooses, for each sphere-polyhedron, the integer that build writes into voxels inside it;
     * build calls value once per sphere-polyhedron before any straight is processed and stores the
     * results in spherePolyhedraVoxelValues.
     */
    public interface VoxelValueSelector {
        /**
         * Object 0 maps to 1, object 1 to 2, and so on, so different objects get distinct nonzero
         * values.
         */
        VoxelValueSelector INCREMENTED_OBJECT_INDEX_SELECTOR = (sphs, objectIndex, sphIndex) -> objectIndex + 1;
        /**
         * Every sphere-polyhedron yields 1; this is the selector of a newly created builder.
         */
        VoxelValueSelector CONSTANT_1 = (sphs, objectIndex, sphIndex) -> 1;
        int SKIP = -1;

        /**
         * Returns the value that should be written to voxels lying inside the sphere-polyhedron
         * #{@code sphIndex}, which belongs to the object #{@code objectIndex}:
         * <pre>
         * objectIndex==spherePolyhedra.containingObjectIndex(sphIndex)
         * </pre>
         *
         * @param spherePolyhedra the set of sphere-polyhedra this builder works with.
         * @param objectIndex     index of the object, containing the sphere-polyhedron #{@code sphIndex}.
         * @param sphIndex        index of the sphere-polyhedron
         *                        between 0 and {@code spherePolyhedra.numberOfSpherePolyhedra()-1}.
         * @return the value for voxels inside this sphere-polyhedron.
         */
        int value(SpherePolyhedra spherePolyhedra, int objectIndex, int sphIndex);
    }

    /**
     * Any mode other than NONE makes the constructor allocate a float voxelDistances matrix of the
     * same size as voxels.
     */
    public enum BuildingDistancesMode {
        NONE(false),
        ONLY_INSIDE_OBJECTS(false),
        ALL_MATRIX_UNTIL_MAX_DISTANCE(true),
        ALL_MATRIX(true);

        /**
         * True only for ALL_MATRIX_UNTIL_MAX_DISTANCE and ALL_MATRIX.
         */
        final private boolean analyzeOutsideObjects;

        BuildingDistancesMode(boolean analyzeOutsideObjects) {
            this.analyzeOutsideObjects = analyzeOutsideObjects;
        }

        public boolean analyzeOutsideObjects() {
            return analyzeOutsideObjects;
        }
    }

    final SpherePolyhedra spherePolyhedra;
    /**
     * dimYZ is the number of straights along X, one per (y,z) pair; build visits every yz from 0
     * to dimYZ-1.
     */
    final int dimX, dimY, dimZ, dimYZ;
    final Matrix<? extends UpdatablePFixedArray> voxels;
    final Matrix<? extends UpdatablePArray> voxelDistances;
    final BuildingDistancesMode distancesMode;
    /**
     * Flat arrays behind the matrices; fill writes voxelArray at linear indices, with the x cells
     * of one straight lying contiguously.
     */
    final UpdatablePFixedArray voxelArray;
    /**
     * Null, like voxelDistances, when the mode is NONE.
     */
    final UpdatablePArray voxelDistancesArray;

    private int voxelOriginX = 0, voxelOriginY = 0, voxelOriginZ = 0;
    private double spherePolyhedraOriginX = 0.0, spherePolyhedraOriginY = 0.0, spherePolyhedraOriginZ = 0.0;
    /**
     * inverseBasis is derived from rotationBasis and is only reassigned together with it in
     * setRotationBasis; getSraightAlongVoxelX reads only inverseBasis.
     */
    private Orthonormal3DBasis rotationBasis = Orthonormal3DBasis.DEFAULT;
    private Orthonormal3DBasis inverseBasis = rotationBasis.inverse();
    /**
     * Voxels per sphere-polyhedra unit: a voxel offset is divided by these, and the setters keep
     * them positive.
     */
    double scaleX = 1.0, scaleY = 1.0, scaleZ = 1.0;
    private VoxelValueSelector voxelValueSelector = VoxelValueSelector.CONSTANT_1;

    final int numberOfThreads;
    /**
     * One finder per thread, all built over the same sphere-polyhedra, so each thread index given
     * to processStraight has its own finder.
     */
    final SpherePolyhedraStraightIntersectionsFinder[] threadIntersectionsFinders;
    /**
     * Indexed by sphere-polyhedron index; null until the first build, and replaced by a new array
     * on each build.
     */
    int[] spherePolyhedraVoxelValues = null;

    SpherePolyhedraVoxelBuilder(
            SpherePolyhedra spherePolyhedra,
            Class<?> elementType,
            int dimX, int dimY, int dimZ,
            BuildingDistancesMode distancesMode)
    {
        this.spherePolyhedra = Objects.requireNonNull(spherePolyhedra, "Null sphere-polyhedra array");
        Objects.requireNonNull(elementType, "Null elementType");
        // Arrays.type maps the element type to its array class; only types whose array class is a
        // PFixedArray are accepted.
        if (!PFixedArray.class.isAssignableFrom(Arrays.type(Array.class, elementType))) {
            throw new IllegalArgumentException("Illegal element type " + elementType
                    + ": it should be one of fixed-point primitive numeric, character or boolean types");
        }
        Objects.requireNonNull(distancesMode, "Null distancesMode");
        if (dimX <= 0) {
            throw new IllegalArgumentException("Zero or negative dimX = " + dimX);
        }
        if (dimY <= 0) {
            throw new IllegalArgumentException("Zero or negative dimY = " + dimY);
        }
        if (dimZ <= 0) {
            throw new IllegalArgumentException("Zero or negative dimZ = " + dimZ);
        }
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.distancesMode = distancesMode;
        this.voxels = Arrays.SMM.newMatrix(
                UpdatablePFixedArray.class, elementType, dimX, dimY, dimZ);
        this.voxelArray = this.voxels.array();
        if (distancesMode != BuildingDistancesMode.NONE) {
            this.voxelDistances = Arrays.SMM.newMatrix(
                    UpdatablePArray.class, float.class, dimX, dimY, dimZ);
            this.voxelDistancesArray = this.voxelDistances.array();
        } else {
            this.voxelDistances = null;
            this.voxelDistancesArray = null;
        }

        // The same thread count sizes the finder array and is passed to the executor in build, so
        // thread indices match finder slots.
        this.numberOfThreads = Arrays.SystemSettings.cpuCount();
        this.threadIntersectionsFinders = new SpherePolyhedraStraightIntersectionsFinder[numberOfThreads];
        for (int t = 0; t < numberOfThreads; t++) {
            threadIntersectionsFinders[t] = new SpherePolyhedraStraightIntersectionsFinder(spherePolyhedra);
        }
        this.dimYZ = dimY * dimZ;
    }

    public static SpherePolyhedraSimpleVoxelBuilder newSimpleBuilder(
            SpherePolyhedra spherePolyhedra,
            Class<?> elementType,
            int dimX, int dimY, int dimZ)
    {
        return new SpherePolyhedraSimpleVoxelBuilder(spherePolyhedra, elementType, dimX, dimY, dimZ);
    }

    public static SpherePolyhedraOverlappingVoxelBuilder newDistanceMapBuilder(
            SpherePolyhedra spherePolyhedra,
            Class<?> elementType,
            int dimX, int dimY, int dimZ,
            BuildingDistancesMode distancesMode,
            SpherePolyhedronDistanceMetric distanceMetric)
    {
        return new SpherePolyhedraOverlappingVoxelBuilder(spherePolyhedra,
                elementType, dimX, dimY, dimZ, distancesMode, distanceMetric);
    }

    public int dimX() {
        return dimX;
    }

    public int dimY() {
        return dimY;
    }

    public int dimZ() {
        return dimZ;
    }

    public Matrix<? extends UpdatablePArray> voxels() {
        return voxels;
    }

    public Matrix<? extends UpdatablePArray> voxelDistances() {
        return voxelDistances;
    }

    public int getVoxelOriginX() {
        return voxelOriginX;
    }

    /**
     * Setters only store values and return this for chaining; they take effect on the next build
     * or getSraightAlongVoxelX call.
     */
    public SpherePolyhedraVoxelBuilder setVoxelOriginX(int voxelOriginX) {
        this.voxelOriginX = voxelOriginX;
        return this;
    }

    public int getVoxelOriginY() {
        return voxelOriginY;
    }

    public SpherePolyhedraVoxelBuilder setVoxelOriginY(int voxelOriginY) {
        this.voxelOriginY = voxelOriginY;
        return this;
    }

    public int getVoxelOriginZ() {
        return voxelOriginZ;
    }

    public SpherePolyhedraVoxelBuilder setVoxelOriginZ(int voxelOriginZ) {
        this.voxelOriginZ = voxelOriginZ;
        return this;
    }

    public SpherePolyhedraVoxelBuilder setVoxelOrigin(int originX, int originY, int originZ) {
        this.voxelOriginX = originX;
        this.voxelOriginY = originY;
        this.voxelOriginZ = originZ;
        return this;
    }

    public double getSpherePolyhedraOriginX() {
        return spherePolyhedraOriginX;
    }

    public SpherePolyhedraVoxelBuilder setSpherePolyhedraOriginX(double spherePolyhedraOriginX) {
        this.spherePolyhedraOriginX = spherePolyhedraOriginX;
        return this;
    }

    public double getSpherePolyhedraOriginY() {
        return spherePolyhedraOriginY;
    }

    public SpherePolyhedraVoxelBuilder setSpherePolyhedraOriginY(double spherePolyhedraOriginY) {
        this.spherePolyhedraOriginY = spherePolyhedraOriginY;
        return this;
    }

    public double getSpherePolyhedraOriginZ() {
        return spherePolyhedraOriginZ;
    }

    public SpherePolyhedraVoxelBuilder setSpherePolyhedraOriginZ(double spherePolyhedraOriginZ) {
        this.spherePolyhedraOriginZ = spherePolyhedraOriginZ;
        return this;
    }

    public SpherePolyhedraVoxelBuilder setSpherePolyhedraOrigin(
            double spherePolyhedraOriginX,
            double spherePolyhedraOriginY,
            double spherePolyhedraOriginZ)
    {
        this.spherePolyhedraOriginX = spherePolyhedraOriginX;
        this.spherePolyhedraOriginY = spherePolyhedraOriginY;
        this.spherePolyhedraOriginZ = spherePolyhedraOriginZ;
        return this;
    }

    public Orthonormal3DBasis getRotationBasis() {
        return rotationBasis;
    }

    /**
     * Recomputes inverseBasis at once, so the two bases never get out of step.
     */
    public SpherePolyhedraVoxelBuilder setRotationBasis(Orthonormal3DBasis rotationBasis) {
        this.rotationBasis = Objects.requireNonNull(rotationBasis, "Null rotationBasis");
        this.inverseBasis = rotationBasis.inverse();
        return this;
    }

    public double getScaleX() {
        return scaleX;
    }

    public SpherePolyhedraVoxelBuilder setScaleX(double scaleX) {
        if (scaleX <= 0.0) {
            throw new IllegalArgumentException("Zero or negative scaleX");
        }
        this.scaleX = scaleX;
        return this;
    }

    public double getScaleY() {
        return scaleY;
    }

    public SpherePolyhedraVoxelBuilder setScaleY(double scaleY) {
        if (scaleY <= 0.0) {
            throw new IllegalArgumentException("Zero or negative scaleY");
        }
        this.scaleY = scaleY;
        return this;
    }

    public double getScaleZ() {
        return scaleZ;
    }

    public SpherePolyhedraVoxelBuilder setScaleZ(double scaleZ) {
        if (scaleZ <= 0.0) {
            throw new IllegalArgumentException("Zero or negative scaleZ");
        }
        this.scaleZ = scaleZ;
        return this;
    }

    public SpherePolyhedraVoxelBuilder setScales(double scaleX, double scaleY, double scaleZ) {
        // Each scale is checked by its own setter in order, so an invalid scaleY throws after
        // scaleX has already been stored.
        return setScaleX(scaleX).setScaleY(scaleY).setScaleZ(scaleZ);

    }

    public SpherePolyhedraVoxelBuilder setScale(double scale) {
        // Validates once and then sets all three, so an invalid value changes nothing.
        if (scale <= 0.0) {
            throw new IllegalArgumentException("Zero or negative scale");
        }
        this.scaleX = scale;
        this.scaleY = scale;
        this.scaleZ = scale;
        return this;
    }

    public VoxelValueSelector getVoxelValueSelector() {
        return voxelValueSelector;
    }

    public SpherePolyhedraVoxelBuilder setVoxelValueSelector(VoxelValueSelector voxelValueSelector) {
        this.voxelValueSelector = Objects.requireNonNull(voxelValueSelector, "Null voxelValueSelector");
        return this;
    }

    public void build() {
        // Values are computed before preprocess and the parallel pass, so both can read
        // spherePolyhedraVoxelValues; the selector is called with each sphere-polyhedron's
        // containing object.
        spherePolyhedraVoxelValues = new int[spherePolyhedra.numberOfSpherePolyhedra()];
        for (int i = 0; i < spherePolyhedraVoxelValues.length; i++) {
            final int objectIndex = spherePolyhedra.containingObjectIndex(i);
            spherePolyhedraVoxelValues[i] = voxelValueSelector.value(spherePolyhedra, objectIndex, i);
        }

        // Subclass hook run on the calling thread before any straight is processed.
        preprocess();

        // - every yz-straight along X is processed independently, in blocks distributed between threads
        new Arrays.ParallelExecutor(null, null, Arrays.nIntCopies(dimYZ, 0),
                MULTITHREADING_YZ_BLOCK_LENGTH,
                numberOfThreads,
                dimYZ == 0 ? 0 : ((dimYZ - 1) / MULTITHREADING_YZ_BLOCK_LENGTH + 1)) {

            // The block count passed above is the ceiling of dimYZ/512: for dimYZ=1000 it is
            // 999/512+1 = 2. position and count delimit one block of yz indices, and that thread
            // processes them in order.
            @Override
            protected void processSubArr(long position, int count, int threadIndex) {
                final int from = (int) position;
                final int to = from + count;
                for (int yz = from; yz < to; yz++) {
                    processStraight(yz, threadIndex);
                }
            }
        }.process();
    }

    /**
     * Called once per build, after voxel values are ready and before any processStraight.
     */
    abstract void preprocess();

    /**
     * Handles all x of the single straight yz; it is called concurrently for different yz values,
     * with threadIndex selecting per-thread state.
     */
    abstract void processStraight(int yz, int threadIndex);

    /**
     * Fills the inclusive x range analyzedFromX..analyzedToX of the straight whose x=0 voxel has
     * linear index position, clipped to 0..dimX-1. For example, with dimX=100 a range -5..10 gives
     * thisFromX=0 and thisToX=11, so 11 cells are filled; a range 120..130 returns at once.
     */
    void fill(long position, int analyzedFromX, int analyzedToX, long value) {
        if (analyzedToX < 0 || analyzedFromX >= dimX) {
            return;
        }
        final int thisFromX = Math.max(analyzedFromX, 0);
        final int thisToX = Math.min(analyzedToX + 1, dimX);
        if (thisFromX < thisToX) {
            voxelArray.fill(position + thisFromX, thisToX - thisFromX, value);
        }
    }

    /**
     * Maps voxel (x,y,z) into sphere-polyhedra space: subtract the voxel origin, divide by the
     * scale, apply inverseBasis, then add the sphere-polyhedra origin. For example,
     * voxelOriginX=10, scaleX=2 and x=14 give xShifted=2. The line passes through the mapped
     * point, with its direction taken from inverseBasis by newLineAlongI.
     */
    StraightLine3D getSraightAlongVoxelX(int xVoxel, int yVoxel, int zVoxel) {
        final double xShifted = shiftAndScaleVoxelX(xVoxel);
        final double yShifted = shiftAndScaleVoxelY(yVoxel);
        final double zShifted = shiftAndScaleVoxelZ(zVoxel);
        // - conversion from voxel coordinates into rotated spherePolyhedra coordinates
        final double p0X = spherePolyhedraOriginX + inverseBasis.x(xShifted, yShifted, zShifted);
        final double p0Y = spherePolyhedraOriginY + inverseBasis.y(xShifted, yShifted, zShifted);
        final double p0Z = spherePolyhedraOriginZ + inverseBasis.z(xShifted, yShifted, zShifted);

        return StraightLine3D.newLineAlongI(p0X, p0Y, p0Z, inverseBasis);
    }

    private double shiftAndScaleVoxelX(int x) {
        return (x - voxelOriginX) / scaleX;
    }

    private double shiftAndScaleVoxelY(int y) {
        return (y - voxelOriginY) / scaleY;
    }

    private double shiftAndScaleVoxelZ(int z) {
        return (z - voxelOriginZ) / scaleZ;
    }
}
