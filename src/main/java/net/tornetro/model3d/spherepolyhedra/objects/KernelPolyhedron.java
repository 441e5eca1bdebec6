/*
 * Builds a convex polyhedron as the Minkowski sum of the segments of a GeneratrixSet. Each segment
 * runs from -g to +g in integer coordinates, and the result is stored as vertices, edges and
 * four-sided facets in flat parallel arrays. setGeneratrixSet, reached also through the
 * constructor, clear and rebuild, resets the state to a single vertex at the origin. It then calls
 * minkowskiAddSegment once per segment, and then completeMinkowskiAdding, which derives edge-facet
 * adjacency, plane equations, per-segment orthonormal bases, degeneracy flags and bounding values.
 * Integer coordinates, integer normals and exact 128-bit sign tests keep the topology exact, while
 * xyzScale turns them into real lengths, areas and volume. setTo copies a finished polyhedron, and
 * compactForExternalUsage trims the arrays to their used lengths and nulls the work arrays.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Arrays;
import java.util.Objects;

import net.tornetro.arrays.JArrays;
import net.tornetro.arrays.TooLargeArrayException;
import net.tornetro.math.MutableInt128;
import net.tornetro.math.Range;
import net.tornetro.math.geometry.Collinearity;
import net.tornetro.math.geometry.Orthonormal3DBasis;

/**
 * Vertex coordinates and facet normals are long integers, multiplied by xyzScale only where real
 * values are needed; each facet lists four vertex indexes and four edge indexes, and edge k of a
 * facet joins its vertices k and (k + 1) mod 4, which calculateEdgesFacets relies on.
 */
class KernelPolyhedron {
    /**
     * Starting capacities for the first dynamic ensureCapacity call; increaseCapacity never
     * returns less than 16 anyway.
     */
    private static final int INITIAL_MAX_NUMBER_OF_VERTICES = 16;
    private static final int INITIAL_MAX_NUMBER_OF_EDGES = 32;
    private static final int INITIAL_MAX_NUMBER_OF_FACETS = 16;

    /**
     * Initial arrays with room for exactly one vertex (three coordinates) and one vertex flag, so
     * setGeneratrixSet can write the origin vertex before ensureCapacity has allocated anything.
     */
    private static final long[] SINGLE_ZERO_VERTEX = new long[]{0, 0, 0};
    private static final byte[] SINGLE_ZERO_BYTE = new byte[]{0};

    /**
     * Bit flags OR-ed together in degeneratedEdges and degeneratedVertices; one byte can carry
     * both, giving the value 3.
     */
    static final int EXACTLY_DEGENERATED_FLAG = 1;
    static final int ALMOST_DEGENERATED_FLAG = 2;

    /**
     * Per-component bound on the difference of the unit normals of the two facets of an edge, used
     * for the almost-degenerated test.
     */
    private static final double DEGENERATED_EDGES_MAXIMAL_EPSILON = 1e-5;

    /**
     * Filled with setTo from the argument of setGeneratrixSet instead of being replaced, so this
     * object keeps the same GeneratrixSet instance.
     */
    GeneratrixSet generatrixSet;
    /**
     * Multiplier from integer coordinates to real ones; its square and cube are cached because
     * facet areas scale with xyzScaleSqr and volume with xyzScaleCube.
     */
    private double xyzScale;
    private double xyzScaleSqr;
    private double xyzScaleCube;
    /**
     * Radius taken from generatrixSphereRadius(); the bounding box, the containing sphere and
     * rangeCenteredAlongDirection are all widened by it.
     */
    double generatrixRadius;
    double generatrixRadiusSquare;
    double generatrixRadiusInv;

    /**
     * Used counts; the arrays below may be longer than count times stride while building, until
     * compactForExternalUsage trims them.
     */
    int numberOfVertices;
    int numberOfEdges;
    int numberOfFacets;

    /**
     * Filled by calculateDegenerated, or left at zero by setGeneratrixSet when there are no
     * segments.
     */
    int numberOfExactlyDegeneratedEdges;
    int numberOfExactlyDegeneratedVertices;
    int numberOfAlmostDegeneratedEdges;
    int numberOfAlmostDegeneratedVertices;

    /**
     * Volume, surface area and edge length totals are accumulated segment by segment inside
     * minkowskiAddSegment.
     */
    double kernelVolume;
    double kernelSurfaceArea;
    double summaryLengthOfEdges;
    double summaryLengthOfGeneratrixSegments;

    /**
     * Three longs per vertex; real coordinates are these values times xyzScale.
     */
    long[] verticesXYZ = SINGLE_ZERO_VERTEX;
    /**
     * For each edge, the index of the generatrix segment whose doubled vector is that edge.
     */
    int[] edgesGeneratrixSegmentIndexes = JArrays.EMPTY_INTS;
    /**
     * Two vertex indexes per edge.
     */
    int[] edgesVertices = JArrays.EMPTY_INTS;
    /**
     * True when the second vertex minus the first equals +2g of the edge's segment, false when it
     * equals -2g; assertForIncorrectEdges checks exactly this.
     */
    boolean[] edgesOrderedAlongGeneratrix = JArrays.EMPTY_BOOLEANS;
    /**
     * Two facet indexes per edge, written by calculateEdgesFacets.
     */
    int[] edgesFacets = JArrays.EMPTY_INTS;
    int[] facetsVertices = JArrays.EMPTY_INTS;
    int[] facetsEdges = JArrays.EMPTY_INTS;
    /**
     * Three longs per facet: the cross product of half the facet's first edge vector with a
     * generatrix segment, not normalized; its length times 4 * xyzScaleSqr is the facet area.
     */
    long[] facetsNormals = JArrays.EMPTY_LONGS;
    double[] facetsAreas = JArrays.EMPTY_DOUBLES;

    /**
     * Four doubles per facet: the unit normal and the distance d from the origin to the facet
     * plane, so a point X lies on the plane when n·X equals d.
     */
    double[] facetsEquations = JArrays.EMPTY_DOUBLES;
    /**
     * Three doubles per facet each: the cross products p×n and q×n, where p and q are the scaled
     * vectors from facet vertex A to vertices B and D.
     */
    double[] facetsPN = JArrays.EMPTY_DOUBLES;
    double[] facetsQN = JArrays.EMPTY_DOUBLES;
    /**
     * Nine doubles per segment: unit vectors I (along the segment), J and K, written by
     * calculateGoodBases.
     */
    double[] generatrixSegmentsIJK = JArrays.EMPTY_DOUBLES;
    byte[] degeneratedEdges = JArrays.EMPTY_BYTES;
    byte[] degeneratedVertices = SINGLE_ZERO_BYTE;

    /**
     * Axis-aligned bounds of the scaled vertices and the origin, each widened outward by
     * generatrixRadius.
     */
    double minCenteredX;
    double maxCenteredX;
    double minCenteredY;
    double maxCenteredY;
    double minCenteredZ;
    double maxCenteredZ;
    double containingSphereRadius;
    double containingSphereRadiusInv;

    /**
     * -1 means nothing has been allocated, so the first ensureCapacity call allocates even for a
     * request of zero.
     */
    private int maxNumberOfVertices = -1;
    private int maxNumberOfEdges = -1;
    private int maxNumberOfFacets = -1;

    // Work memory, used only while Minkowski adding
    private byte[] vertexCodes = JArrays.EMPTY_BYTES;
    /**
     * Work codes: a vertex gets bit 1 from facets moving back and bit 2 from facets moving
     * forward, so 3 marks a vertex that is split; bit 4 of a facet code marks a facet moved
     * forward.
     */
    private byte[] facetCodes = JArrays.EMPTY_BYTES;
    /**
     * For each split vertex, the index of the new edge joining it to its +g copy; -1 for vertices
     * that are not split.
     */
    private int[] newEdgesIncidentToVertex = JArrays.EMPTY_INTS;
    /**
     * Maps each old edge to the edge that forward-moved facets use instead: itself, or the new
     * parallel edge created when it was split.
     */
    private int[] edgesCompanionIndex = JArrays.EMPTY_INTS;

    /**
     * Projects each scaled vertex onto (dx, dy, dz); min and max start at zero, so the range
     * always covers the origin's projection, and both ends are widened by generatrixRadius. The
     * direction is not normalized: for a non-unit direction the vertex part scales with its length
     * while the radius does not. Example: with only the origin vertex and radius 2 the result is
     * [-2, 2].
     */
    public Range rangeCenteredAlongDirection(double dx, double dy, double dz) {
        double min = 0.0, max = 0.0;
        for (int kV = 0, dispV = 0; kV < numberOfVertices; kV++, dispV += 3) {
            final double x = xyzScale * verticesXYZ[dispV];
            final double y = xyzScale * verticesXYZ[dispV + 1];
            final double z = xyzScale * verticesXYZ[dispV + 2];
            double t = x * dx + y * dy + z * dz;
            min = Math.min(t, min);
            max = Math.max(t, max);
        }
        return Range.valueOf(min - generatrixRadius, max + generatrixRadius);
    }

    /**
     * Builds from a freshly created GeneratrixSet via rebuild, so the polyhedron is complete as
     * soon as construction ends.
     */
    KernelPolyhedron() {
        generatrixSet = new GeneratrixSet();
        rebuild();
    }

    /**
     * Rebuilds from GeneratrixSet.ZERO through the full setGeneratrixSet path.
     */
    final void clear() {
        setGeneratrixSet(GeneratrixSet.ZERO);
    }

    /**
     * Copies the set, caches the scale and radius values, resets the polyhedron to the single
     * origin vertex, adds every segment and then runs the completion steps; returns this for
     * chaining.
     */
    KernelPolyhedron setGeneratrixSet(GeneratrixSet generatrixSet) {
        Objects.requireNonNull(generatrixSet, "Null generatrix set");
        // When called from rebuild the argument is this.generatrixSet itself, so this copies the
        // set onto itself.
        this.generatrixSet.setTo(generatrixSet);
        this.xyzScale = generatrixSet.scale;
        this.xyzScaleSqr = xyzScale * xyzScale;
        this.xyzScaleCube = xyzScaleSqr * xyzScale;
        this.generatrixRadius = generatrixSet.generatrixSphereRadius();
        this.generatrixRadiusSquare = generatrixRadius * generatrixRadius;
        // With a zero radius this is positive infinity under double arithmetic.
        this.generatrixRadiusInv = 1.0 / generatrixRadius;
        // - although it is not used in minkowskiAddGeneratrixSet()

        this.numberOfVertices = 1;
        // The build starts from one vertex at the origin; the first segment splits it into the two
        // endpoints -g and +g.
        this.verticesXYZ[0] = 0;
        this.verticesXYZ[1] = 0;
        this.verticesXYZ[2] = 0;
        this.degeneratedVertices[0] = 0;
        // numberOfExactlyDegenerated... and numberOfAlmostDegenerated... are zero for a single vertex;
        // with segments they will be filled by completeMinkowskiAdding method
        this.numberOfExactlyDegeneratedEdges = 0;
        this.numberOfExactlyDegeneratedVertices = 0;
        this.numberOfAlmostDegeneratedEdges = 0;
        this.numberOfAlmostDegeneratedVertices = 0;

        // Edges and facets start empty; the first two segments build a segment and then a flat
        // parallelogram before any solid appears.
        this.numberOfEdges = 0;
        this.numberOfFacets = 0;

        // These totals must be reset here because minkowskiAddSegment only ever adds to them.
        this.kernelVolume = 0.0;
        this.kernelSurfaceArea = 0.0;
        this.summaryLengthOfEdges = 0.0;
        this.summaryLengthOfGeneratrixSegments = 0.0;

        // With no segments the polyhedron stays a single point; the completion steps are skipped
        // and calculateMinMax alone produces a box and containing sphere of radius
        // generatrixRadius around the origin.
        if (generatrixSet.numberOfGeneratrixSegments > 0) {
            // in this case we must perform addition
            ensureCapacity(INITIAL_MAX_NUMBER_OF_VERTICES, INITIAL_MAX_NUMBER_OF_EDGES, INITIAL_MAX_NUMBER_OF_FACETS,
                true);
            // Segments are added in index order, each call reshaping the arrays in place.
            minkowskiAddGeneratrixSet();
            // here addition is complete, but we did not yet calculate edgesFacets, generatrixSegmentsIJK, equations
            completeMinkowskiAdding();
        } else {
            calculateMinMax();
        }
        return this;
    }

    /**
     * Copies every count, total, array prefix and bound of other into this object and returns
     * this.
     */
    KernelPolyhedron setTo(KernelPolyhedron other) {
        Objects.requireNonNull(other, "Null other");
        // The set is copied first because ensurePostprocessCapacity sizes generatrixSegmentsIJK
        // from its segment count.
        this.generatrixSet.setTo(other.generatrixSet);
        this.xyzScale = other.xyzScale;
        this.xyzScaleSqr = other.xyzScaleSqr;
        this.xyzScaleCube = other.xyzScaleCube;
        this.generatrixRadius = other.generatrixRadius;
        this.generatrixRadiusSquare = other.generatrixRadiusSquare;
        this.generatrixRadiusInv = other.generatrixRadiusInv;

        // Non-dynamic mode sizes the arrays exactly to the counts of other; work arrays are
        // resized along with them.
        this.ensureCapacity(other.numberOfVertices, other.numberOfEdges, other.numberOfFacets, false);

        this.numberOfVertices = other.numberOfVertices;
        this.numberOfEdges = other.numberOfEdges;
        this.numberOfFacets = other.numberOfFacets;
        this.numberOfExactlyDegeneratedEdges = other.numberOfExactlyDegeneratedEdges;
        this.numberOfExactlyDegeneratedVertices = other.numberOfExactlyDegeneratedVertices;
        this.numberOfAlmostDegeneratedEdges = other.numberOfAlmostDegeneratedEdges;
        this.numberOfAlmostDegeneratedVertices = other.numberOfAlmostDegeneratedVertices;
        this.kernelVolume = other.kernelVolume;
        this.kernelSurfaceArea = other.kernelSurfaceArea;
        this.summaryLengthOfEdges = other.summaryLengthOfEdges;
        this.summaryLengthOfGeneratrixSegments = other.summaryLengthOfGeneratrixSegments;

        // Must come after the counts are copied, since it sizes the post-processing arrays from
        // this object's own counts.
        ensurePostprocessCapacity();

        // Only the used prefix of each array is copied, with the stride of that array: 3 per
        // vertex, 2 per edge, 4 or 3 per facet, 9 per segment.
        System.arraycopy(other.verticesXYZ, 0, this.verticesXYZ, 0, 3 * numberOfVertices);
        System.arraycopy(other.edgesGeneratrixSegmentIndexes, 0, this.edgesGeneratrixSegmentIndexes, 0, numberOfEdges);
        System.arraycopy(other.edgesVertices, 0, this.edgesVertices, 0, 2 * numberOfEdges);
        System.arraycopy(other.edgesOrderedAlongGeneratrix, 0, this.edgesOrderedAlongGeneratrix, 0, numberOfEdges);
        System.arraycopy(other.facetsVertices, 0, this.facetsVertices, 0, 4 * numberOfFacets);
        System.arraycopy(other.facetsEdges, 0, this.facetsEdges, 0, 4 * numberOfFacets);
        System.arraycopy(other.facetsNormals, 0, this.facetsNormals, 0, 3 * numberOfFacets);
        System.arraycopy(other.facetsAreas, 0, this.facetsAreas, 0, numberOfFacets);
        System.arraycopy(other.degeneratedVertices, 0, this.degeneratedVertices, 0, numberOfVertices);
        System.arraycopy(other.edgesFacets, 0, this.edgesFacets, 0, 2 * numberOfEdges);
        System.arraycopy(other.degeneratedEdges, 0, this.degeneratedEdges, 0, numberOfEdges);
        System.arraycopy(other.facetsEquations, 0, this.facetsEquations, 0, 4 * numberOfFacets);
        System.arraycopy(other.facetsPN, 0, this.facetsPN, 0, 3 * numberOfFacets);
        System.arraycopy(other.facetsQN, 0, this.facetsQN, 0, 3 * numberOfFacets);
        System.arraycopy(other.generatrixSegmentsIJK, 0, this.generatrixSegmentsIJK, 0,
            9 * generatrixSet.numberOfGeneratrixSegments);

        this.minCenteredX = other.minCenteredX;
        this.maxCenteredX = other.maxCenteredX;
        this.minCenteredY = other.minCenteredY;
        this.maxCenteredY = other.maxCenteredY;
        this.minCenteredZ = other.minCenteredZ;
        this.maxCenteredZ = other.maxCenteredZ;
        this.containingSphereRadius = other.containingSphereRadius;
        this.containingSphereRadiusInv = other.containingSphereRadiusInv;

        return this;
    }

    /**
     * Recomputes everything from the current generatrixSet by passing it to setGeneratrixSet.
     */
    final void rebuild() {
        setGeneratrixSet(this.generatrixSet);
    }

    /**
     * Shrinks each array whose capacity exceeds what is used; the main arrays are compared through
     * maxNumberOf..., the post-processing ones through their lengths. It then nulls the four work
     * arrays and compacts the set.
     */
    final void compactForExternalUsage() {
        if (maxNumberOfVertices > numberOfVertices) {
            verticesXYZ = Arrays.copyOf(verticesXYZ, 3 * numberOfVertices);
        }
        if (maxNumberOfEdges > numberOfEdges) {
            edgesGeneratrixSegmentIndexes = Arrays.copyOf(edgesGeneratrixSegmentIndexes, numberOfEdges);
            edgesVertices = Arrays.copyOf(edgesVertices, 2 * numberOfEdges);
            edgesOrderedAlongGeneratrix = Arrays.copyOf(edgesOrderedAlongGeneratrix, numberOfEdges);
        }
        if (maxNumberOfFacets > numberOfFacets) {
            facetsVertices = Arrays.copyOf(facetsVertices, 4 * numberOfFacets);
            facetsEdges = Arrays.copyOf(facetsEdges, 4 * numberOfFacets);
            facetsNormals = Arrays.copyOf(facetsNormals, 3 * numberOfFacets);
            facetsAreas = Arrays.copyOf(facetsAreas, numberOfFacets);
        }
        if (degeneratedVertices.length > numberOfVertices) {
            degeneratedVertices = Arrays.copyOf(degeneratedVertices, numberOfVertices);
        }
        // edgesFacets and degeneratedEdges are always allocated together, two ints per byte, so
        // one length check covers both.
        assert edgesFacets.length == 2 * degeneratedEdges.length;
        if (degeneratedEdges.length > numberOfEdges) {
            edgesFacets = Arrays.copyOf(edgesFacets, 2 * numberOfEdges);
            degeneratedEdges = Arrays.copyOf(degeneratedEdges, numberOfEdges);
        }
        // facetsEquations, facetsPN and facetsQN share one facet capacity with strides 4, 3 and 3.
        assert facetsPN.length == 3 * (this.facetsEquations.length / 4);
        assert facetsQN.length == facetsPN.length;
        if (facetsEquations.length > 4 * numberOfFacets) {
            facetsEquations = Arrays.copyOf(facetsEquations, 4 * numberOfFacets);
            facetsPN = Arrays.copyOf(facetsPN, 3 * numberOfFacets);
            facetsQN = Arrays.copyOf(facetsQN, 3 * numberOfFacets);
        }
        if (generatrixSegmentsIJK.length > 9 * generatrixSet.numberOfGeneratrixSegments) {
            generatrixSegmentsIJK = Arrays.copyOf(generatrixSegmentsIJK, 9 * generatrixSet.numberOfGeneratrixSegments);
        }

        // After this the four work arrays are null.
        freeWorkMemoryForMinkowskiAdding();

        generatrixSet.compactForExternalUsage();
    }

    /**
     * Each call adds one segment to the result of the previous calls.
     */
    private void minkowskiAddGeneratrixSet() {
        final int n = generatrixSet.numberOfGeneratrixSegments;
        for (int k = 0; k < n; k++) {
            minkowskiAddSegment(k);
        }
    }

    /**
     * The order matters: sizes are known only after addition, so capacity comes first;
     * calculateDegenerated reads both edgesFacets and the unit normals in facetsEquations, so it
     * must follow calculateEdgesFacets and calculateFacetsEquations.
     */
    private void completeMinkowskiAdding() {
        ensurePostprocessCapacity();

        calculateEdgesFacets();
        assertForIncorrectEdges();
        calculateFacetsEquations();
        // - useful (optional) assertions inside
        calculateGoodBases();

        calculateDegenerated();
        calculateMinMax();

        // freeWorkMemoryForMinkowskiAdding() will be called by compactForExternalUsage();
        // but user can also call rebuild() without extra calling compactForExternalUsage()
    }

    /**
     * Adds the segment [-g, +g] to the current polyhedron. Facets whose integer normal has a
     * positive dot product with g are moved by +g, the others by -g. Vertices on both kinds of
     * facets are split into a -g copy (the old index) and a +g copy joined by a new edge. Each old
     * edge between two split vertices of a backward facet becomes a new parallelogram facet.
     * Forward facets are then remapped onto the copies. New counts are published at the end and
     * checked for parity and Euler's formula.
     */
    private void minkowskiAddSegment(int generatrixIndex) {
        final int generatrixX = generatrixSet.intXYZ[3 * generatrixIndex];
        final int generatrixY = generatrixSet.intXYZ[3 * generatrixIndex + 1];
        final int generatrixZ = generatrixSet.intXYZ[3 * generatrixIndex + 2];
        // Full length of the segment, from -g to +g.
        final double generatrixSegmentLength = 2.0 * generatrixSet.segmentHalfLengths[generatrixIndex];
        assert generatrixSegmentLength > 0.0;

        // Normal of the first facet found coplanar with g, kept as the reference direction for the
        // other coplanar facets.
        long firstCoplanarNormalX = 0, firstCoplanarNormalY = 0, firstCoplanarNormalZ = 0;

        // The dot product is built in 128 bits so the test against zero is exact even for large
        // long normals.
        MutableInt128 workInt128 = new MutableInt128();
        boolean coplanarToSomeFacets = false;
        Arrays.fill(vertexCodes, 0, numberOfVertices, (byte) 0);
        Arrays.fill(facetCodes, 0, numberOfFacets, (byte) 0);
        for (int kF = 0, dispF = 0, dispNormals = 0; kF < numberOfFacets; kF++, dispF += 4, dispNormals += 3) {
            long normalX = facetsNormals[dispNormals], normalY = facetsNormals[dispNormals + 1],
                normalZ = facetsNormals[dispNormals + 2];

            // exact scalar product normalX*generatrixX + normalY*generatrixY + normalZ*generatrixZ
            workInt128.setToLongIntProduct(normalX, generatrixX);
            workInt128.addLongIntProduct(normalY, generatrixY);
            workInt128.addLongIntProduct(normalZ, generatrixZ);
            final boolean facetMovedForward;
            // A positive product means the facet faces along g and moves forward; a negative one
            // means it moves back.
            if (!workInt128.isZero()) {
                facetMovedForward = workInt128.isPositive();
            } else {
                // generatrix segment is in the plane of this facet
                if (!coplanarToSomeFacets) {
                    coplanarToSomeFacets = true;
                    facetMovedForward = true;
                    firstCoplanarNormalX = normalX;
                    firstCoplanarNormalY = normalY;
                    firstCoplanarNormalZ = normalZ;
                    // this is the first facet, coplanar with this segment;
                    // we will always use it as moved forward facet
                } else {
                    // Any later coplanar facet moves forward only if its normal points the same
                    // way as the first one; for the two opposite facets of a flat kernel this
                    // sends one forward and one back.
                    facetMovedForward = Collinearity.alsoCodirectional(
                        normalX, normalY, normalZ,
                        firstCoplanarNormalX, firstCoplanarNormalY, firstCoplanarNormalZ);
                }
                facetCodes[kF] |= 8;
            }
            // Edges 0 and 2 of a facet together touch all four of its vertices, so marking their
            // endpoints marks every vertex of the facet.
            if (facetMovedForward) {
                facetCodes[kF] |= 4;
                int dispE = 2 * facetsEdges[dispF];
                vertexCodes[edgesVertices[dispE]] |= 2;
                vertexCodes[edgesVertices[dispE + 1]] |= 2;
                dispE = 2 * facetsEdges[dispF + 2];
                vertexCodes[edgesVertices[dispE]] |= 2;
                vertexCodes[edgesVertices[dispE + 1]] |= 2;
            } else {
                int dispE = 2 * facetsEdges[dispF]; // edge AB
                vertexCodes[edgesVertices[dispE]] |= 1;
                vertexCodes[edgesVertices[dispE + 1]] |= 1;
                dispE = 2 * facetsEdges[dispF + 2]; // edge CD
                vertexCodes[edgesVertices[dispE]] |= 1;
                vertexCodes[edgesVertices[dispE + 1]] |= 1;
            }
        }

        // A point or a segment has no facets to classify; every vertex is then split, which gives
        // a segment from a point and a parallelogram strip from a segment.
        if (numberOfFacets == 0) {
            // either only 1 "vertex-point" (empty polyhedron),
            // or 2 "vertex-point"-s (a segment)
            assert numberOfVertices <= 2;
            Arrays.fill(vertexCodes, 0, numberOfVertices, (byte) 3);
        }

        // Creating new vertices and new edges;
        // newNumberOfVertices and newNumberOfEdges are kept in variables, not in fields this.numberOfVertices/Edges
        int newNumberOfVertices = numberOfVertices;
        // New vertices and edges are appended after the old ones; the old counts stay in use as
        // loop bounds until the end of the method.
        int newDispVXYZ = 3 * newNumberOfVertices;
        int newNumberOfEdges = numberOfEdges;
        int newDispE = 2 * newNumberOfEdges;

        // Only the first numberOfVertices entries are reset, because only old vertices can be
        // split.
        Arrays.fill(newEdgesIncidentToVertex, 0, numberOfVertices, -1);
        // - for every bifurcated vertex (code 3): index of the new edge from it to its moved forward copy

        for (int kV = 0, dispV = 0; kV < numberOfVertices; kV++, dispV += 3) {
            // Code 1 moves the vertex by -g and code 2 by +g; code 3 keeps the old index for the
            // -g copy and appends a +g copy. Code 0 means a vertex that no facet touched, which
            // the default branch rejects.
            switch (vertexCodes[kV]) {
                case 1:
                    verticesXYZ[dispV] -= generatrixX;
                    verticesXYZ[dispV + 1] -= generatrixY;
                    verticesXYZ[dispV + 2] -= generatrixZ;
                    break;
                case 2:
                    verticesXYZ[dispV] += generatrixX;
                    verticesXYZ[dispV + 1] += generatrixY;
                    verticesXYZ[dispV + 2] += generatrixZ;
                    break;
                case 3:
                    // The facet request of 0 never grows anything here, because the facet capacity
                    // is already at least 0.
                    ensureCapacity(newNumberOfVertices + 1, newNumberOfEdges + 1, 0, true);
                    // - will be increased if necessary
                    long x = verticesXYZ[dispV], y = verticesXYZ[dispV + 1], z = verticesXYZ[dispV + 2];
                    verticesXYZ[newDispVXYZ] = x + generatrixX;
                    verticesXYZ[dispV] = x - generatrixX;
                    verticesXYZ[newDispVXYZ + 1] = y + generatrixY;
                    verticesXYZ[dispV + 1] = y - generatrixY;
                    verticesXYZ[newDispVXYZ + 2] = z + generatrixZ;
                    verticesXYZ[dispV + 2] = z - generatrixZ;

                    // The new edge runs from the -g copy to the +g copy, so its vector is +2g and
                    // it is marked as ordered along the generatrix.
                    edgesVertices[newDispE] = kV;
                    edgesVertices[newDispE + 1] = newNumberOfVertices;
                    edgesGeneratrixSegmentIndexes[newNumberOfEdges] = generatrixIndex;
                    edgesOrderedAlongGeneratrix[newNumberOfEdges] = true;

                    newEdgesIncidentToVertex[kV] = newNumberOfEdges; // - added edge between this vertex and its copy

                    newNumberOfVertices++;
                    newDispVXYZ += 3;
                    newNumberOfEdges++;
                    newDispE += 2;
                    // Each split vertex adds one edge of length 2|g| to the total.
                    summaryLengthOfEdges += generatrixSegmentLength;
                    break;
                default:
                    throw new AssertionError("Impossible");
            }
        }

        // An old edge joining a split vertex to a forward-moved one must now end at the split
        // vertex's +g copy, because the forward-moved vertex is already shifted by +g.
        for (int kE = 0, dispE = 0; kE < numberOfEdges; kE++, dispE += 2) {
            int v1 = edgesVertices[dispE], v2 = edgesVertices[dispE + 1];
            if (vertexCodes[v1] == 3 && vertexCodes[v2] == 2) {
                // v2 moved forward: connecting it with the moved forward copy of v1
                edgesVertices[dispE] = edgesVertices[2 * newEdgesIncidentToVertex[v1] + 1];
            } else if (vertexCodes[v1] == 2 && vertexCodes[v2] == 3) {
                // v1 moved forward: connecting it with the moved forward copy of v2
                edgesVertices[dispE + 1] = edgesVertices[2 * newEdgesIncidentToVertex[v2] + 1];
            }
        }

        // New side facets are appended after the old ones.
        int newNumberOfFacets = numberOfFacets;
        int newDispF = numberOfFacets * 4;
        int newDispNormals = numberOfFacets * 3;
        // Starts as the identity; entries change only for old edges that receive a parallel copy
        // below.
        for (int kE = 0; kE < numberOfEdges; kE++) {
            edgesCompanionIndex[kE] = kE;
        }
        // - mapping for "old" edges into new edges (to which replace old facetsEdges)

        for (int kF = 0, dispF = 0; kF < numberOfFacets; kF++, dispF += 4) {
            if ((facetCodes[kF] & 4) != 0) {
                continue;
            }
            // Walks the four facet edges; edge k joins facet vertices k and (k + 1) mod 4.
            for (int k = 0; k < 4; k++) {
                int v1 = facetsVertices[dispF + k], v2 = facetsVertices[dispF + ((k + 1) & 3)];
                if (v1 == v2) {
                    throw new AssertionError("v1 = v2 = " + v1 + " for facet #" + kF + "Generatrix set: " + generatrixSet);
                }
                // An edge with both ends split lies on the boundary between forward and backward
                // facets, so sweeping it along 2g creates a new parallelogram facet.
                if (vertexCodes[v1] == 3 && vertexCodes[v2] == 3) {
                    assert v1 < numberOfVertices;
                    assert v2 < numberOfVertices;
                    // The vertex request of 0 never grows anything here; only edges and facets may
                    // need room.
                    ensureCapacity(0, newNumberOfEdges + 1, newNumberOfFacets + 1, true);
                    // - will be increased if necessary
                    int oldEdge = facetsEdges[dispF + k];
                    // The +g copies of v1 and v2 are read from the second vertex of their
                    // connecting edges.
                    int newlyAddedEdge1 = newEdgesIncidentToVertex[v1];
                    assert newlyAddedEdge1 != -1;
                    assert newlyAddedEdge1 >= numberOfEdges;
                    int newlyAddedVertex1 = edgesVertices[2 * newlyAddedEdge1 + 1];
                    assert newlyAddedVertex1 >= numberOfVertices : newlyAddedVertex1 + " < " + numberOfVertices;
                    assert newlyAddedVertex1 != v1: newlyAddedEdge1 + ", " + v1;
                    assert newlyAddedVertex1 != v2 : newlyAddedEdge1 + ", " + v2;
                    int newlyAddedEdge2 = newEdgesIncidentToVertex[v2];
                    assert newlyAddedEdge2 != -1;
                    assert newlyAddedEdge2 >= numberOfEdges;
                    int newlyAddedVertex2 = edgesVertices[2 * newlyAddedEdge2 + 1];
                    assert newlyAddedVertex2 >= numberOfVertices : newlyAddedVertex2 + " < " + numberOfVertices;
                    assert newlyAddedVertex2 >= numberOfVertices;
                    assert newlyAddedVertex1 != newlyAddedVertex2 : "" + newlyAddedVertex1;

                    assert newDispE == newNumberOfEdges << 1;
                    edgesVertices[newDispE] = newlyAddedVertex1;
                    edgesVertices[newDispE + 1] = newlyAddedVertex2;
                    // - bifurcated edge, between the moved forward copies of v1 and v2
                    int bifurcatedEdgeGeneratrixSegmentIndex = edgesGeneratrixSegmentIndexes[oldEdge];
                    edgesGeneratrixSegmentIndexes[newNumberOfEdges] = bifurcatedEdgeGeneratrixSegmentIndex;
                    int firstVertexInOldEdge = edgesVertices[2 * oldEdge];
                    if (firstVertexInOldEdge == v1) {
                        assert edgesVertices[2 * oldEdge + 1] == v2;
                        edgesOrderedAlongGeneratrix[newNumberOfEdges] = edgesOrderedAlongGeneratrix[oldEdge];
                    } else {
                        assert firstVertexInOldEdge == v2;
                        assert edgesVertices[2 * oldEdge + 1] == v1;
                        edgesOrderedAlongGeneratrix[newNumberOfEdges] = !edgesOrderedAlongGeneratrix[oldEdge];
                    }
                    // - the bifurcated edge is built from the copy of v1 to the copy of v2

                    facetsEdges[newDispF] = oldEdge;
                    facetsEdges[newDispF + 1] = newlyAddedEdge1;
                    facetsEdges[newDispF + 2] = newNumberOfEdges;
                    facetsEdges[newDispF + 3] = newlyAddedEdge2;

                    // Vertices v2, v1, copy of v1, copy of v2, so edge k again joins vertices k
                    // and k + 1.
                    facetsVertices[newDispF] = v2;
                    facetsVertices[newDispF + 1] = v1;
                    facetsVertices[newDispF + 2] = newlyAddedVertex1;
                    facetsVertices[newDispF + 3] = newlyAddedVertex2;

                    // The vector v2->v1 is the doubled generatrix segment of oldEdge;
                    // the normal of the new facet is the product of its half and the added generatrix segment
                    final int dispV1 = 3 * v1, dispV2 = 3 * v2;
                    // After the shift both ends sit at their -g positions, so their difference is
                    // exactly the doubled vector of oldEdge's segment.
                    final long eX = verticesXYZ[dispV1] - verticesXYZ[dispV2];
                    final long eY = verticesXYZ[dispV1 + 1] - verticesXYZ[dispV2 + 1];
                    final long eZ = verticesXYZ[dispV1 + 2] - verticesXYZ[dispV2 + 2];
                    assert ((eX & 1L) == 0L && (eY & 1L) == 0L && (eZ & 1L) == 0L) :
                        "Illegal building vertices: edge vector must be even (it is doubled generatrix segment)";
                    final long eXHalf = eX >> 1, eZHalf = eZ >> 1, eYHalf = eY >> 1;
                    // Halves that fit in int make each product with an int generatrix component
                    // fit in a long.
                    assert eXHalf == (int) eXHalf && eYHalf == (int) eYHalf
                        && eZHalf == (int) eZHalf :
                        "Illegal building vertices: too large edge vector (it is doubled generatrix segment)";
                    // Normal is eHalf × g. Example: after building the square with vertices (±1,
                    // ±1, 0) and adding g = (0, 0, 1), facet edge v1 = (1, -1, -1), v2 = (-1, -1,
                    // -1) gives eHalf = (1, 0, 0) and normal (0, -1, 0), pointing out through the
                    // y = -1 side.
                    long normalX = eYHalf * generatrixZ - eZHalf * generatrixY;
                    long normalY = eZHalf * generatrixX - eXHalf * generatrixZ;
                    long normalZ = eXHalf * generatrixY - eYHalf * generatrixX;
                    if (normalX == 0 && normalY == 0 && normalZ == 0) {
                        throw new AssertionError("Collinear segments found "
                            + "(impossible in a correct GeneratrixSet)");
                        // theoretically possible only if input GeneratrixSet is incorrect
                    }
                    // The squared length is summed in 128 bits because squares of long components
                    // can overflow a long.
                    workInt128.setToLongSqr(normalX);
                    workInt128.addLongSqr(normalY);
                    workInt128.addLongSqr(normalZ);
                    // The facet's sides are 2·eHalf and 2·g, so its area is 4|eHalf × g| in
                    // integer units, times xyzScaleSqr; in the example above that is 4 *
                    // xyzScaleSqr.
                    final double area = 4.0 * xyzScaleSqr * StrictMath.sqrt(workInt128.toDouble());
                    // - StrictMath is more stable/reproducible
                    facetsNormals[newDispNormals] = normalX;
                    facetsNormals[newDispNormals + 1] = normalY;
                    facetsNormals[newDispNormals + 2] = normalZ;
                    facetsAreas[newNumberOfFacets] = area;
                    if (area == 0.0) {
                        throw new AssertionError("Zero area! (" + normalX + ", " + normalY + ", " + normalZ + ")");
                    }
                    kernelSurfaceArea += area;
                    // Forward-moved facets that used oldEdge must use the new parallel edge
                    // instead, since oldEdge stays at the -g side.
                    edgesCompanionIndex[oldEdge] = newNumberOfEdges;

                    newNumberOfEdges++;
                    newDispE += 2;
                    // The new edge has the same length as oldEdge, twice its segment's half
                    // length.
                    summaryLengthOfEdges += 2.0 * generatrixSet.segmentHalfLengths[bifurcatedEdgeGeneratrixSegmentIndex];
                    newNumberOfFacets++;
                    newDispF += 4;
                    newDispNormals += 3;
                }
            }
        }
        // now we should correct facets moved forward (code 4)

        for (int kF = 0, dispF = 0, dispNormals = 0; kF < numberOfFacets; kF++, dispF += 4, dispNormals += 3) {
            if ((facetCodes[kF] & 4) == 0) {
                continue;
            }
            for (int k = 0; k < 4; k++) {
                // Each split vertex is replaced by its +g copy; shifted forward-only vertices keep
                // their index.
                final int kE = newEdgesIncidentToVertex[facetsVertices[dispF + k]];
                if (kE != -1) {
                    facetsVertices[dispF + k] = edgesVertices[2 * kE + 1];
                }
            }
            // Edges between a split vertex and a forward-only vertex were already rewired in
            // place, so their companion is themselves.
            facetsEdges[dispF] = edgesCompanionIndex[facetsEdges[dispF]];
            facetsEdges[dispF + 1] = edgesCompanionIndex[facetsEdges[dispF + 1]];
            facetsEdges[dispF + 2] = edgesCompanionIndex[facetsEdges[dispF + 2]];
            facetsEdges[dispF + 3] = edgesCompanionIndex[facetsEdges[dispF + 3]];
            final double normalX = facetsNormals[dispNormals],
                normalY = facetsNormals[dispNormals + 1], normalZ = facetsNormals[dispNormals + 2];
            // Sweeping a forward facet through 2g adds area times (unit normal · 2g) times scale,
            // i.e. 4s²|n| · 2(n·g)/|n| · s = 8s³(n·g). Example: adding g = (0, 0, 1) to the square
            // with normals (0, 0, ±1) adds 8s³, a cube of side 2s.
            kernelVolume += 8.0 * xyzScaleCube * (normalX * generatrixX + normalY * generatrixY + normalZ * generatrixZ);
        }

        assert newDispVXYZ == 3 * newNumberOfVertices;
        assert newDispE == 2 * newNumberOfEdges;
        assert newDispF == 4 * newNumberOfFacets;
        assert newDispNormals == 3 * newNumberOfFacets;

        // The old count 2 means the kernel was a single segment; the loops above added two split
        // edges but no facets, since there were none to sweep.
        if (numberOfVertices == 2) {
            // the kernel was a single segment: it becomes a parallelogram with two opposite facets
            assert numberOfEdges == 1;
            assert numberOfFacets == 0;
            assert newNumberOfEdges == 3;
            assert newNumberOfVertices == 4;
            // One closing edge and two facets, front and back of the flat parallelogram.
            ensureCapacity(0, newNumberOfEdges + 1, newNumberOfFacets + 2, true);

            // The closing edge joins the two +g copies and is parallel to edge 0, so it copies
            // edge 0's segment and orientation.
            edgesVertices[newDispE] = 2;
            edgesVertices[newDispE + 1] = 3;
            edgesGeneratrixSegmentIndexes[newNumberOfEdges] = edgesGeneratrixSegmentIndexes[0];
            edgesOrderedAlongGeneratrix[newNumberOfEdges] = edgesOrderedAlongGeneratrix[0];
            newNumberOfEdges++;
            summaryLengthOfEdges += 2.0 * this.generatrixSet.segmentHalfLengths[edgesGeneratrixSegmentIndexes[0]];

            // Facet edges 0, 1, 3, 2 around vertices 1, 0, 2, 3, so edge k joins facet vertices k
            // and k + 1.
            facetsEdges[newDispF] = 0;
            facetsEdges[newDispF + 1] = 1;
            facetsEdges[newDispF + 2] = 3;
            facetsEdges[newDispF + 3] = 2;

            facetsVertices[newDispF] = 1;
            facetsVertices[newDispF + 1] = 0;
            facetsVertices[newDispF + 2] = 2;
            facetsVertices[newDispF + 3] = 3;
            // Same normal rule as for side facets, using half of vertex 0 minus vertex 1. Example:
            // vertices (-1, -1, 0) and (1, -1, 0) with g = (0, 1, 0) give eHalf = (-1, 0, 0) and
            // normal (0, 0, -1).
            long eXHalf = (verticesXYZ[0] - verticesXYZ[3]) >> 1, eYHalf = (verticesXYZ[1] - verticesXYZ[4]) >> 1, eZHalf = (verticesXYZ[2] - verticesXYZ[5]) >> 1;
            long normalX = eYHalf * generatrixZ - eZHalf * generatrixY;
            long normalY = eZHalf * generatrixX - eXHalf * generatrixZ;
            long normalZ = eXHalf * generatrixY - eYHalf * generatrixX;
            if (normalX == 0 && normalY == 0 && normalZ == 0) {
                throw new AssertionError("Collinear segments found "
                    + "(impossible in a correct GeneratrixSet)");
                // theoretically possible only if input GeneratrixSet is incorrect
            }
            // Area is again 4 * xyzScaleSqr times the length of the integer normal, here computed
            // in double.
            final double area = 4.0 * xyzScaleSqr * Orthonormal3DBasis.length(normalX, normalY, normalZ);

            facetsNormals[newDispNormals] = normalX;
            facetsNormals[newDispNormals + 1] = normalY;
            facetsNormals[newDispNormals + 2] = normalZ;
            facetsAreas[newNumberOfFacets] = area;
            kernelSurfaceArea += area;
            newNumberOfFacets++;
            newDispF += 4;
            newDispNormals += 3;

            facetsEdges[newDispF] = 0;
            facetsEdges[newDispF + 1] = 2;
            facetsEdges[newDispF + 2] = 3;
            facetsEdges[newDispF + 3] = 1;

            facetsVertices[newDispF] = 0;
            facetsVertices[newDispF + 1] = 1;
            facetsVertices[newDispF + 2] = 3;
            facetsVertices[newDispF + 3] = 2;
            // - the opposite facet: same vertices in reverse order, opposite normal
            facetsNormals[newDispNormals] = -facetsNormals[0];
            facetsNormals[newDispNormals + 1] = -facetsNormals[1];
            facetsNormals[newDispNormals + 2] = -facetsNormals[2];
            facetsAreas[newNumberOfFacets] = area;
            kernelSurfaceArea += area;
            newNumberOfFacets++;
        }

        // Added once per segment, regardless of how many edges it produced.
        summaryLengthOfGeneratrixSegments += generatrixSegmentLength;

        // Counts are published only now, because every loop above used the old counts as bounds.
        numberOfFacets = newNumberOfFacets;
        numberOfEdges = newNumberOfEdges;
        numberOfVertices = newNumberOfVertices;

        // testing Euler's polyhedron formula!
        if (numberOfVertices % 2 != 0) {
            throw new AssertionError("Odd number of vertices: " + numberOfVertices + "; generatrix set: "
                + generatrixSet);
        }
        // A single edge is allowed because after the first segment the kernel is a segment with
        // one edge.
        if (numberOfEdges > 1 && numberOfEdges % 2 != 0) {
            throw new AssertionError("Odd number of edges: " + numberOfEdges + "; generatrix set: " + generatrixSet);
        }
        if (numberOfFacets % 2 != 0) {
            throw new AssertionError("Odd number of facets: " + numberOfFacets + "; generatrix set: " + generatrixSet);
        }
        // Euler's check is skipped at the segment stage, where V = 2, E = 1, F = 0 gives 1, not 2;
        // later stages give 2, e.g. 4 + 2 - 4 for the parallelogram and 8 + 6 - 12 for the cube.
        if (numberOfEdges > 1 && numberOfVertices + numberOfFacets - numberOfEdges != 2) {
            throw new AssertionError("Euler's polyhedron formula violated: V = " + numberOfVertices +
                ", F = " + numberOfFacets + ", E = " + numberOfEdges + "; generatrix set: " + generatrixSet);
        }
    }

    /**
     * Each facet edge is first stored as 2 * facet + bit, the bit set when the edge's first vertex
     * differs from the facet vertex it starts at; then each edge with two entries is decoded and
     * ordered.
     */
    private void calculateEdgesFacets() {
        Arrays.fill(edgesFacets, 0, 2 * numberOfEdges, -1);
        for (int kF = 0, dispF = 0; kF < numberOfFacets; kF++, dispF += 4) {
            for (int k = 0; k < 4; k++) {
                int dispE = 2 * facetsEdges[dispF + k];
                // Example: in facet 5 an edge starting at its own first vertex is stored as 10,
                // otherwise as 11.
                int f = edgesVertices[dispE] != facetsVertices[dispF + k] ? 2 * kF + 1 : 2 * kF;
                // The first facet seen fills the first slot, the second fills the other.
                if (edgesFacets[dispE] == -1) {
                    edgesFacets[dispE] = f;
                } else {
                    edgesFacets[dispE + 1] = f;
                }
            }
        }
        // Decoding and reordering happen only when both slots are filled.
        for (int kE = 0, dispE = 0; kE < numberOfEdges; kE++, dispE += 2) {
            int f1 = edgesFacets[dispE], f2 = edgesFacets[dispE + 1];
            if (f1 != -1 && f2 != -1) {
                // When the first stored value is odd the two are swapped, so when the parities
                // differ the facet that walks the edge from its first vertex to its second ends up
                // first.
                boolean needToExchange = (f1 & 1) != 0;
                f1 >>>= 1;
                f2 >>>= 1;
                if (needToExchange) {
                    edgesFacets[dispE] = f2;
                    edgesFacets[dispE + 1] = f1;
                } else {
                    edgesFacets[dispE] = f1;
                    edgesFacets[dispE + 1] = f2;
                }
            }
        }
    }

    /**
     * Verifies that each edge vector, taken in the direction given by edgesOrderedAlongGeneratrix,
     * equals twice its segment; it throws AssertionError directly, so the check runs even without
     * -ea.
     */
    private void assertForIncorrectEdges() {
        for (int kE = 0, dispE = 0; kE < numberOfEdges; kE++, dispE += 2) {
            final int v1 = edgesVertices[edgesOrderedAlongGeneratrix[kE] ? dispE : dispE + 1];
            final int v2 = edgesVertices[edgesOrderedAlongGeneratrix[kE] ? dispE + 1 : dispE];
            // - now the vector v2-v1 must be equal to 2*generatrixSet segment #g
            final int dispV1 = 3 * v1, dispV2 = 3 * v2;
            final long eX = verticesXYZ[dispV2] - verticesXYZ[dispV1];
            final long eY = verticesXYZ[dispV2 + 1] - verticesXYZ[dispV1 + 1];
            final long eZ = verticesXYZ[dispV2 + 2] - verticesXYZ[dispV1 + 2];
            final int generatrixIndex = edgesGeneratrixSegmentIndexes[kE];
            final long gX = 2L * generatrixSet.intXYZ[3 * generatrixIndex];
            final long gY = 2L * generatrixSet.intXYZ[3 * generatrixIndex + 1];
            final long gZ = 2L * generatrixSet.intXYZ[3 * generatrixIndex + 2];
            if (eX != gX || eY != gY || eZ != gZ) {
                throw new AssertionError("Inconsistence in building sphere-polyhedron: edge #" + kE + "=("
                    + eX + "," + eY + "," + eZ + ") is not equal to doubled generatrix segment #" + generatrixIndex
                    + "=(" + gX + "," + gY + "," + gZ + ")");
            }
        }
    }

    /**
     * For each facet computes the unit normal and plane distance, p×n and q×n, and checks side
     * lengths, the facet area and that the origin is not outside the plane.
     */
    private void calculateFacetsEquations() {
        // this method also checks that 0,0,0 is inside the kernel
        MutableInt128 tripleProduct = new MutableInt128();
        for (int kF = 0, dispF = 0, dispNormals = 0; kF < numberOfFacets; kF++, dispF += 4, dispNormals += 3) {
            long longNormalX = facetsNormals[dispNormals],
                longNormalY = facetsNormals[dispNormals + 1], longNormalZ = facetsNormals[dispNormals + 2];
            // Double copies of the integer normal for normalization; the exact long values are
            // kept for the 128-bit product.
            double normalX = longNormalX, normalY = longNormalY, normalZ = longNormalZ;
            final double normalAbs = Orthonormal3DBasis.length(normalX, normalY, normalZ);
            if (normalAbs <= 0.0) {
                throw new AssertionError("Floating-point square of non-zero integer normal vector "
                    + normalAbs + "^2 must be positive (" + normalX + ", " + normalY + ", " + normalZ + ")");
            }
            final double normalInv = 1.0 / normalAbs;

            // The plane passes through facet vertex A; n·A is exact in 128 bits, and a negative
            // value would put the origin on the outer side of the facet.
            final int dispVA = 3 * facetsVertices[dispF];
            final long x = verticesXYZ[dispVA], y = verticesXYZ[dispVA + 1], z = verticesXYZ[dispVA + 2];
            tripleProduct.setToLongLongProduct(longNormalX, x);
            tripleProduct.addLongLongProduct(longNormalY, y);
            tripleProduct.addLongLongProduct(longNormalZ, z);
            if (tripleProduct.isNegative()) {
                throw new AssertionError("A*" + x + " + B*" + y + " + C*" + z + " = " + tripleProduct
                    + ", but it must be >=0 for correct normal vectors: (0,0,0) must be inside the polyhedron!");
            }
            normalX *= normalInv;
            normalY *= normalInv;
            normalZ *= normalInv;
            // Distance from the origin to the plane: (n·A) in integer units, times xyzScale,
            // divided by |n|.
            double d = tripleProduct.toDouble() * xyzScale * normalInv;
            if (d < 0.0) {
                throw new AssertionError("Non-negative 128-bit number " + tripleProduct
                    + " is converted to negative double " + d + "!");
                // it is impossible if algorithm is correct
            }
            facetsEquations[dispF] = normalX;
            facetsEquations[dispF + 1] = normalY;
            facetsEquations[dispF + 2] = normalZ;
            facetsEquations[dispF + 3] = d;
            final int dispVB = 3 * facetsVertices[dispF + 1];
            // p runs from vertex A to vertex B along edge 0, scaled to real units.
            final double p_x = xyzScale * (verticesXYZ[dispVB] - x);
            final double p_y = xyzScale * (verticesXYZ[dispVB + 1] - y);
            final double p_z = xyzScale * (verticesXYZ[dispVB + 2] - z);
            // p is the first edge vector in this facet;
            // it is equal to the doubled generatrix segment
            // edgesGeneratrixSegmentIndexes[facetsEdges[dispF]]
            double pSqr = Orthonormal3DBasis.lengthSquare(p_x, p_y, p_z);
            double lengthAB = 2.0 * generatrixSet.segmentHalfLengths[edgesGeneratrixSegmentIndexes[facetsEdges[dispF]]];
            // Relative tolerance of 2^-20 of the squared length, enough for rounding in the scaled
            // double values.
            if (Math.abs(pSqr - lengthAB * lengthAB) > Math.scalb(pSqr,-20)) {
                throw new AssertionError("Edge #" + facetsEdges[dispF] + ": length " + Math.sqrt(pSqr)
                    + " is not equal to generatrix segment double length " + lengthAB);
            }
            // pn = [p,n]
            facetsPN[dispNormals] = p_y * normalZ - p_z * normalY;
            facetsPN[dispNormals + 1] = p_z * normalX - p_x * normalZ;
            facetsPN[dispNormals + 2] = p_x * normalY - p_y * normalX;
            // q runs from vertex A to vertex D along edge 3, scaled to real units.
            final int dispVD = 3 * facetsVertices[dispF + 3];
            final double q_x = xyzScale * (verticesXYZ[dispVD] - x);
            final double q_y = xyzScale * (verticesXYZ[dispVD + 1] - y);
            final double q_z = xyzScale * (verticesXYZ[dispVD + 2] - z);
            double qSqr = Orthonormal3DBasis.lengthSquare(q_x, q_y, q_z);
            double lengthDA = 2.0 * generatrixSet.segmentHalfLengths[edgesGeneratrixSegmentIndexes[facetsEdges[dispF + 3]]];
            // qn = [q,n]
            final double qnx = q_y * normalZ - q_z * normalY;
            final double qny = q_z * normalX - q_x * normalZ;
            final double qnz = q_x * normalY - q_y * normalX;
            facetsQN[dispNormals] = qnx;
            facetsQN[dispNormals + 1] = qny;
            facetsQN[dispNormals + 2] = qnz;
            if (Math.abs(qSqr - lengthDA * lengthDA) > Math.scalb(qSqr,-20)) {
                throw new AssertionError("Edge #" + facetsEdges[dispF + 3] + ": length " + Math.sqrt(qSqr)
                    + " is not equal to generatrix segment double length " + lengthDA);
            }
            // (p×q)·n must equal the stored facet area within a relative 2^-10; a wrong sign here
            // would show a facet whose vertex order runs against its normal.
            final double pqX = p_y * q_z - p_z * q_y;
            final double pqY = p_z * q_x - p_x * q_z;
            final double pqZ = p_x * q_y - p_y * q_x;
            final double pqn = pqX * normalX + pqY * normalY + pqZ * normalZ;
            final double area = facetsAreas[kF];
            if (Math.abs(pqn - area) > Math.scalb(Math.abs(area),-10)) {
                throw new AssertionError("Facet #" + kF + ": oriented area " + area
                    + " is not equal to triple product pqn " + pqn + "; p=("
                    + p_x + "," + p_y + "," + p_z + "), q=("
                    + q_x + "," + q_y + "," + q_z + "), n=("
                    + normalX + "," + normalY + "," + normalZ + ")");
            }
        }
    }

    private void calculateGoodBases() {
        MutableInt128 workInt128 = new MutableInt128();
        // Walks the integer components three at a time while writing nine doubles per segment.
        for (int disp = 0, dispIJK = 0; disp < generatrixSet.xyzLength;
             disp += 3, dispIJK += 9) {
            final int x = generatrixSet.intXYZ[disp], y = generatrixSet.intXYZ[disp + 1],
                z = generatrixSet.intXYZ[disp + 2];
            assert x != 0 || y != 0 || z != 0 : "Zero generatrix segment components";
            final long lengthISqr = Orthonormal3DBasis.lengthSquareInteger(x, y, z);
            double lengthI = StrictMath.sqrt(lengthISqr);
            assert lengthI > 0.0 : "sum of squares of non-zero 25-bit integers " +
                x + "^2 + " + y + "^2 + " + z + "^2 cannot be <= 0.0; " + lengthI;
            double lengthIInv = 1.0 / lengthI;
            generatrixSegmentsIJK[dispIJK] = x * lengthIInv;
            generatrixSegmentsIJK[dispIJK + 1] = y * lengthIInv;
            generatrixSegmentsIJK[dispIJK + 2] = z * lengthIInv;
            // J drops the component of smallest magnitude; the other two can only both be zero if
            // all three are, so J is never zero for a nonzero segment. On ties z is chosen first,
            // then y.
            final int xAbs = Math.abs(x), yAbs = Math.abs(y), zAbs = Math.abs(z);
            final int min = Math.min(xAbs, Math.min(yAbs, zAbs));
            final int jx, jy, jz;
            final long kx, ky, kz;
            if (min == zAbs) { // I = (x,y,z); J has zero z-component
                jx = -y;
                jy = x;
                jz = 0;
                kx = -(long) z * x;
                ky = -(long) z * y;
                kz = (long) x * x + (long) y * y;
                // (x,y,z)*(-y,x,0) = 0
                // [(x,y,z),(-y,x,0)] = (y*0-z*x, z*(-y)-x*0, x*x+y*y) = (-z*x, -z*y, x*x+y*y);
            } else if (min == yAbs) { // I = (x,y,z); J has zero y-component
                jx = z;
                jy = 0;
                jz = -x;
                kx = -(long) y * x;
                ky = (long) x * x + (long) z * z;
                kz = -(long) y * z;
                // (x,y,z)*(z,0,-x) = 0
                // [(x,y,z),(z,0,-x)] = (y*(-x)-z*0, z*z+x*x, x*0-y*z) = (-y*x, x*x+z*z, -y*z);
            } else {
                // I = (x,y,z); J has zero x-component
                jx = 0;
                jy = -z;
                jz = y;
                kx = (long) y * y + (long) z * z;
                ky = -(long) x * y;
                kz = -(long) x * z;
                // (x,y,z)*(0,-z,y) = 0
                // [(x,y,z),(0,-z,y)] = (y*y+z*z, -x*y, -x*z)
            }
            assert x * jx + y * jy + z * jz == 0;
            long lengthJSqr = Orthonormal3DBasis.lengthSquareInteger(jx, jy, jz);
            double lengthJ = StrictMath.sqrt(lengthJSqr);
            assert lengthJ > 0.0 : "sum of squares of non-zero 25-bit integers " +
                jx + "^2 + " + jy + "^2 + " + jz + "^2 cannot be <= 0.0; " + lengthJ;
            double lengthJInv = 1.0 / lengthJ;
            generatrixSegmentsIJK[dispIJK + 3] = jx * lengthJInv;
            generatrixSegmentsIJK[dispIJK + 4] = jy * lengthJInv;
            generatrixSegmentsIJK[dispIJK + 5] = jz * lengthJInv;
            // I and J are orthogonal, so |[I,J]| = |I|*|J|
            workInt128.setToLongLongProduct(lengthISqr, lengthJSqr);
            double lengthK = StrictMath.sqrt(workInt128.toDouble());
            assert lengthK > 0.0 : "sum of squares of non-zero 50-bit long integers " +
                kx + "^2 + " + ky + "^2 + " + kz + "^2 cannot be <= 0.0; " + lengthK;
            double lengthKInv = 1.0 / lengthK;
            generatrixSegmentsIJK[dispIJK + 6] = kx * lengthKInv;
            generatrixSegmentsIJK[dispIJK + 7] = ky * lengthKInv;
            generatrixSegmentsIJK[dispIJK + 8] = kz * lengthKInv;
        }
    }

    /**
     * Flags edges whose two facets have the same normal direction, exactly or within the
     * tolerance, then gives a vertex a flag only when every edge at it carries that flag, and
     * counts both.
     */
    private void calculateDegenerated() {
        Arrays.fill(degeneratedEdges, 0, numberOfEdges, (byte) 0);
        // With at most two facets the kernel is a point, a segment or a flat parallelogram, and
        // all flags are zero.
        if (numberOfFacets <= 2) {
            assert numberOfEdges <= 4;
            assert numberOfVertices <= 4;
            Arrays.fill(degeneratedVertices, 0, numberOfVertices, (byte) 0);
        } else {
            MutableInt128 temp1 = new MutableInt128();
            MutableInt128 temp2 = new MutableInt128();
            for (int kE = 0, dispE = 0; kE < numberOfEdges; kE++, dispE += 2) {
                final int f1 = edgesFacets[dispE], f2 = edgesFacets[dispE + 1];
                assert f1 != -1;
                assert f2 != -1;
                final int dispNormals1 = 3 * f1, dispNormals2 = 3 * f2;
                final long normalX1 = facetsNormals[dispNormals1],
                    normalY1 = facetsNormals[dispNormals1 + 1], normalZ1 = facetsNormals[dispNormals1 + 2];
                final long normalX2 = facetsNormals[dispNormals2],
                    normalY2 = facetsNormals[dispNormals2 + 1], normalZ2 = facetsNormals[dispNormals2 + 2];
                // Exact test on the integer normals: parallel and pointing the same way.
                final boolean exactlyDegenerated =
                    Collinearity.collinear(normalX1, normalY1, normalZ1, normalX2, normalY2, normalZ2, temp1, temp2) &&
                        Collinearity.alsoCodirectional(normalX1, normalY1, normalZ1, normalX2, normalY2, normalZ2);
                final int dispEquations1 = 4 * f1, dispEquations2 = 4 * f2;
                final double nx1 = facetsEquations[dispEquations1], ny1 = facetsEquations[dispEquations1 + 1],
                    nz1 = facetsEquations[dispEquations1 + 2];
                final double nx2 = facetsEquations[dispEquations2], ny2 = facetsEquations[dispEquations2 + 1],
                    nz2 = facetsEquations[dispEquations2 + 2];
                // Approximate test on the unit normals from facetsEquations, each component
                // compared separately.
                final boolean almostDegenerated = Math.abs(nx1 - nx2) <= DEGENERATED_EDGES_MAXIMAL_EPSILON &&
                    Math.abs(ny1 - ny2) <= DEGENERATED_EDGES_MAXIMAL_EPSILON &&
                    Math.abs(nz1 - nz2) <= DEGENERATED_EDGES_MAXIMAL_EPSILON;
                degeneratedEdges[kE] = (byte) ((exactlyDegenerated ? EXACTLY_DEGENERATED_FLAG : 0) | (almostDegenerated ? ALMOST_DEGENERATED_FLAG : 0));
            }

            // Starting at 3 and AND-ing with each incident edge leaves a bit only if every
            // incident edge has it; example: edges with flags 3, 1 and 3 leave the vertex at 1.
            Arrays.fill(degeneratedVertices, 0, numberOfVertices, (byte) 3); // - we suppose that all vertices are degenerated
            for (int kE = 0, dispE = 0; kE < numberOfEdges; kE++, dispE += 2) {
                final byte degeneratedEdge = degeneratedEdges[kE];
                degeneratedVertices[edgesVertices[dispE]] &= degeneratedEdge;
                degeneratedVertices[edgesVertices[dispE + 1]] &= degeneratedEdge;
            }
        }

        // Counts the entries carrying each flag; a value of 3 counts toward both totals.
        numberOfExactlyDegeneratedEdges = numberOfDegenerated(degeneratedEdges, numberOfEdges, EXACTLY_DEGENERATED_FLAG);
        numberOfExactlyDegeneratedVertices = numberOfDegenerated(degeneratedVertices, numberOfVertices, EXACTLY_DEGENERATED_FLAG);
        numberOfAlmostDegeneratedEdges = numberOfDegenerated(degeneratedEdges, numberOfEdges, ALMOST_DEGENERATED_FLAG);
        numberOfAlmostDegeneratedVertices = numberOfDegenerated(degeneratedVertices, numberOfVertices, ALMOST_DEGENERATED_FLAG);
    }

    /**
     * Minima and maxima start at zero, so the origin is always inside the bounds; each bound and
     * the largest vertex distance are then widened by generatrixRadius. With the origin as the
     * only vertex and a zero radius, the inverse radius becomes positive infinity.
     */
    private void calculateMinMax() {
        double minX = 0.0, maxX = 0.0, minY = 0.0, maxY = 0.0, minZ = 0.0, maxZ = 0.0, maxDistance = 0.0;

        for (int kV = 0, dispV = 0; kV < numberOfVertices; kV++, dispV += 3) {
            final double x = xyzScale * verticesXYZ[dispV];
            final double y = xyzScale * verticesXYZ[dispV + 1];
            final double z = xyzScale * verticesXYZ[dispV + 2];
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
            if (z < minZ) {
                minZ = z;
            }
            if (z > maxZ) {
                maxZ = z;
            }
            final double d = Math.sqrt(x * x + y * y + z * z);
            if (d > maxDistance) {
                maxDistance = d;
            }
        }
        minCenteredX = minX - generatrixRadius;
        maxCenteredX = maxX + generatrixRadius;
        minCenteredY = minY - generatrixRadius;
        maxCenteredY = maxY + generatrixRadius;
        minCenteredZ = minZ - generatrixRadius;
        maxCenteredZ = maxZ + generatrixRadius;
        containingSphereRadius = maxDistance + generatrixRadius;
        containingSphereRadiusInv = 1.0 / containingSphereRadius;
    }

    /**
     * Grows arrays only when a request exceeds current capacity; Arrays.copyOf keeps the existing
     * content, so growth can happen in the middle of minkowskiAddSegment. Dynamic mode grows with
     * a reserve through increaseCapacity; otherwise the exact request is allocated.
     */
    private void ensureCapacity(
        int newVertices, int newEdges, int newFacets, boolean dynamicBuilding) {
        // dynamicBuilding: grow with a reserve; otherwise, allocate exactly the requested numbers
        if (unsigned(newVertices) > maxNumberOfVertices) {
            maxNumberOfVertices = dynamicBuilding ?
                KernelPolyhedron.increaseCapacity(unsigned(newVertices), maxNumberOfVertices, "vertices") :
                newVertices;
            // Work arrays of the same kind grow together with the main ones so their indexes stay
            // valid.
            verticesXYZ = Arrays.copyOf(verticesXYZ, 3 * maxNumberOfVertices);
            vertexCodes = Arrays.copyOf(vertexCodes, maxNumberOfVertices);
            newEdgesIncidentToVertex = Arrays.copyOf(newEdgesIncidentToVertex, maxNumberOfVertices);
        }
        if (newEdges > maxNumberOfEdges) {
            maxNumberOfEdges = dynamicBuilding ?
                KernelPolyhedron.increaseCapacity(unsigned(newEdges), maxNumberOfEdges, "edges") :
                newEdges;
            edgesGeneratrixSegmentIndexes = Arrays.copyOf(edgesGeneratrixSegmentIndexes, maxNumberOfEdges);
            edgesVertices = Arrays.copyOf(edgesVertices, 2 * maxNumberOfEdges);
            edgesOrderedAlongGeneratrix = Arrays.copyOf(edgesOrderedAlongGeneratrix, maxNumberOfEdges);
            edgesCompanionIndex = Arrays.copyOf(edgesCompanionIndex, maxNumberOfEdges);
        }
        if (unsigned(newFacets) > maxNumberOfFacets) {
            maxNumberOfFacets = dynamicBuilding ?
                KernelPolyhedron.increaseCapacity(unsigned(newFacets), maxNumberOfFacets, "facets") :
                newFacets;
            facetsVertices = Arrays.copyOf(facetsVertices, 4 * maxNumberOfFacets);
            facetsEdges = Arrays.copyOf(facetsEdges, 4 * maxNumberOfFacets);
            facetsNormals = Arrays.copyOf(facetsNormals, 3 * maxNumberOfFacets);
            facetsAreas = Arrays.copyOf(facetsAreas, maxNumberOfFacets);
            facetCodes = Arrays.copyOf(facetCodes, maxNumberOfFacets);
        }
    }

    /**
     * Allocates exact-size fresh arrays without copying when the current ones are too short,
     * because their contents are always recomputed or copied right after; they never shrink here.
     */
    private void ensurePostprocessCapacity() {
        if (degeneratedVertices.length < numberOfVertices) {
            degeneratedVertices = new byte[numberOfVertices];
        }
        assert edgesFacets.length == 2 * degeneratedEdges.length;
        if (degeneratedEdges.length < numberOfEdges) {
            edgesFacets = new int[2 * numberOfEdges];
            degeneratedEdges = new byte[numberOfEdges];
        }
        assert facetsPN.length == 3 * (this.facetsEquations.length / 4);
        assert facetsQN.length == facetsPN.length;
        if (facetsEquations.length < 4 * numberOfFacets) {
            facetsEquations = new double[4 * numberOfFacets];
            facetsPN = new double[3 * numberOfFacets];
            facetsQN = new double[3 * numberOfFacets];
        }
        if (generatrixSegmentsIJK.length < 9 * generatrixSet.numberOfGeneratrixSegments) {
            generatrixSegmentsIJK = new double[9 * generatrixSet.numberOfGeneratrixSegments];
        }
    }

    /**
     * Nulls the work arrays used only during addition.
     */
    private void freeWorkMemoryForMinkowskiAdding() {
        vertexCodes = null;
        facetCodes = null;
        newEdgesIncidentToVertex = null;
        edgesCompanionIndex = null;
    }

    /**
     * Reads an int as an unsigned 32-bit value; for example -1 becomes 4294967295.
     */
    private static long unsigned(int x) {
        return ((long) x) & 0xFFFFFFFFL;
    }

    /**
     * New capacity is the largest of 16, the requirement and twice the old capacity. Example:
     * existing 16, required 17 gives 32; on the first call existing is -1, so the result is
     * max(16, required).
     */
    private static int increaseCapacity(long required, long existing, String objectsName) {
        final long result = Math.max(16L, Math.max(required, 2 * existing));
        // The bound keeps even the four-int-per-facet arrays below 2^31 elements, since 4 *
        // 536870911 is less than 2^31.
        if (result >= 536870911L) {
            throw new TooLargeArrayException("Too large array required for building sphere-polyhedron: "
                + "cannot allocate " + result + " >= 536870911 " + objectsName);
        }
        return (int) result;
    }

    /**
     * Counts the first length entries that have the given bit set.
     */
    private static int numberOfDegenerated(byte[] values, int length, int flag) {
        int result = 0;
        for (int k = 0; k < length; k++) {
            final byte value = values[k];
            if ((value & flag) != 0) {
                result++;
            }
        }
        return result;
    }

}
