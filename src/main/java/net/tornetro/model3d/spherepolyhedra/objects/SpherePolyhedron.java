/*
 * Models a sphere-polyhedron placed at a center point. Vertex, edge, facet and generatrix data
 * come from the inherited kernel fields and are stored relative to the center, and vertex
 * coordinates stay unscaled until multiplied by generatrixSet.scale. Static factories and
 * package-private setters build or change an instance; setCenter, setGeneratrixSet, setToSymmetry
 * and moveTo drop the lazily cached containing parallelepiped. Point tests go through
 * insideStatus, which tries the facet prisms and the kernel first, then vertex spheres, then edge
 * cylinders, and packs the kind of hit and an element index into one long. Line intersection keeps
 * the same order: facets first, and only when they do not give both an entry and an exit, vertex
 * spheres and edge cylinders, merged by keeping the smallest entry and the largest exit.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Locale;
import java.util.Objects;

import net.tornetro.math.Range;
import net.tornetro.math.RectangularArea;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.math.geometry.StraightLine3D;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedraIntersection.SurfaceType;

/**
 * Cloneable lets cloneIt call super.clone(), which moveTo uses to get a separate object before it
 * changes the center.
 */
public final class SpherePolyhedron extends KernelPolyhedron implements Cloneable {
    // Sphere-polyhedron is a set of points that can be represented as MS(V, s), where
    // V is a convex polyhedron and s >= 0 is a real number.
    // Herein we call the polyhedron V a "kernel" of the sphere-polyhedron, see KernelPolyhedron javadoc.
    // In other words, MS(V, s) is the Minkowski sum of the convex polyhedron V and the ball
    // with the center in the origin and radius s. In other words, MS(V, s) is the largest subset of points
    // "P" such that the distance from "P" to V does not exceed the value s.
    // In particular, if V is just a segment, MS(V, s) is a cylinder with hemispherical (half-spherical) ends.

    public static final SpherePolyhedron ZERO = SpherePolyhedron.newInstance(0.0, 0.0, 0.0, GeneratrixSet.ZERO);

    /**
     * Worked example: with characteristicSize 100 the correction is 100 * 1e-7 = 1e-5.
     * insideStatus adds it to the generatrix radius and to every facet equation d for
     * outside-tolerant tests, and subtracts it when essentiallyInside is true.
     */
    public static final double SURFACE_EPSILON = 1e-7;
    // - can be added or subtracted from radius of the sphere-polyhedron for inside/outside testing
    // for the polyhedron surface: if "essentiallyInside==false" we test points against (radius + 1e-7*characteristicSize)

    private static final int MINIMAL_NUMBER_OF_TEMPORARY_POINTS_FOR_INTERSECTION_WITH_STRAIGHT = 5;

    /**
     * ALMOST_CYLINDER_INTERSECTION_EPSILON is also scaled by containingSphereRadius: with
     * checkAlmost the edge cylinder is first tested with radius generatrixRadius + 1e-9 *
     * containingSphereRadius, so a straight that only grazes it is still reported as an
     * almost-intersection.
     */
    private static final double
        POINT_NEAR_FACET_SIDE_EPSILON = 1e-9,
        POINT_NEAR_PLANE_EPSILON = 1e-9,
        ALMOST_CYLINDER_INTERSECTION_EPSILON = 1e-9;
    // In some cases we must ignore some rounding errors in coordinates of the points: from the user's view,
    // we should consider that the point is exactly on the plane or on some side. To do this, we set up tolerance:
    // a point is near plane if its distance to the plane is less than containingSphereRadius*POINT_NEAR_PLANE_EPSILON.
    // Similarly, a point is near side of a facet with the tolerance facetArea*POINT_NEAR_FACET_SIDE_EPSILON.

    private static final boolean USE_EPSILONS_FOR_INTERSECTION_WITH_FACETS = true;

    private static final boolean USE_CYLINDER_COORDINATE_SYSTEM = true;
    // If true, the intersection with the cylinder surface is calculated
    // in the local coordinate system of the edge cylinder.

    private static final boolean DEBUG_INTERSECTION_STRAIGHT_FACET_PRECISION = false;
    private static final boolean DEBUG_INTERSECTION_STRAIGHT_CYLINDER_INSIDE = false;

    /**
     * Kind of element that made a point count as inside, kept in the high 32 bits of a status long
     * whose low 32 bits hold the element index when hasIndex() is true; for example a point inside
     * the cylinder of edge 7 gets (4L << 32) | 7. The status -1L means outside, and its high word
     * matches NONE's code, so valueOfStatus(-1L) returns NONE.
     */
    enum InsideKind {
        NONE(-1L), // highest word "FFFFFFFF", global insideStatus = -1
        SINGLE_SPHERE(1L),
        KERNEL(2L),
        FACET_PRISM(3L),
        EDGE_CYLINDER(4L),
        VERTEX_SPHERE(5L);

        private final long code;

        /**
         * The constructor argument is shifted into the high word: FACET_PRISM with 3 gets code
         * 0x0000000300000000, and NONE with -1 gets 0xFFFFFFFF00000000.
         */
        InsideKind(long codeHigh32) {
            this.code = codeHigh32 << 32;
        }

        /**
         * Compares each code with the status after its low 32 bits are cleared, so any index is
         * ignored; a high word with no matching constant, such as 6, raises
         * IllegalArgumentException.
         */
        static InsideKind valueOfStatus(long insideStatus) {
            for (InsideKind value : values()) {
                if (value.code == (insideStatus & ~0xFFFFFFFFL)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown insudeStatus = " + insideStatus
                + ", high word = " + (insideStatus >>> 32));
        }

        /**
         * Only FACET_PRISM, EDGE_CYLINDER and VERTEX_SPHERE statuses carry a facet, edge or vertex
         * index in their low word.
         */
        boolean hasIndex() {
            return this != NONE && this != SINGLE_SPHERE && this != KERNEL;
        }

        /**
         * The int cast keeps just the low 32 bits, which hold the index; the result has meaning
         * only for kinds where hasIndex() holds.
         */
        static int index(long insideStatus) {
            return (int) insideStatus;
        }

        /**
         * Example: the status (5L << 32) | 2 gives "inside VERTEX_SPHERE #2", KERNEL's code gives
         * "inside KERNEL", and -1L is caught first as "outside".
         */
        static String insideInfo(long insideStatus) {
            if (insideStatus == -1L) {
                return "outside";
            } else {
                final InsideKind kind = valueOfStatus(insideStatus);
                return "inside " + kind + (kind.hasIndex() ? " #" + index(insideStatus) : "");
            }
        }
    }

    /**
     * Result of testing a point against the infinite prism built perpendicular over one facet:
     * SURE inside its side bounds, ALMOST only within a band of facetArea *
     * POINT_NEAR_FACET_SIDE_EPSILON around them, NONE beyond that band.
     */
    private enum InPrismKind {
        SURE,
        ALMOST,
        NONE;

        /**
         * ALMOST counts as inside only for outside-tolerant tests (essentially false), so an
         * essentially-inside test never accepts a point lying in the band around a facet side.
         */
        boolean inside(boolean essentially) {
            return this == SURE || !essentially && this == ALMOST;
        }
    }

    /**
     * Center of the body; kernel vertex coordinates, facet equations and the centered bounds are
     * all relative to it, and the absolute accessors add it back.
     */
    private double centerX = 0.0;
    private double centerY = 0.0;
    private double centerZ = 0.0;

    /**
     * Copied by newInstance, setTo and symmetry but read by no geometric computation here;
     * minkowskiSum builds its result with the four-argument newInstance, so a sum gets kindId 0.
     */
    private long kindId;
    // - kind ID is not really a coordinate in mathematic sense

    private RectangularArea containingParallelepiped = null;

    /**
     * Package-private: other code gets instances from the newInstance factories, which set the
     * generatrix set, center and kind before returning the object.
     */
    SpherePolyhedron() {
    }

    /**
     * Order matters: setGeneratrixSet runs first and hands the set to the superclass, then the
     * center and kind are set, and compactForExternalUsage is called last on the filled object.
     */
    public static SpherePolyhedron newInstance(
        double centerX,
        double centerY,
        double centerZ,
        GeneratrixSet generatrixSet,
        long kindId)
    {
        final SpherePolyhedron result = new SpherePolyhedron();
        result.setGeneratrixSet(generatrixSet);
        result.setCenter(centerX, centerY, centerZ);
        result.setKindId(kindId);
        result.compactForExternalUsage();
        return result;
    }

    /**
     * The shorter overloads fill in kindId 0 and, when no coordinates are given, the origin as
     * center; all of them go through the five-argument factory.
     */
    public static SpherePolyhedron newInstance(
        double centerX,
        double centerY,
        double centerZ,
        GeneratrixSet generatrixSet)
    {
        return newInstance(centerX, centerY, centerZ, generatrixSet, 0);
    }

    public static SpherePolyhedron newInstance(GeneratrixSet generatrixSet, long kindId) {
        return newInstance(0.0, 0.0, 0.0, generatrixSet, kindId);
    }

    public static SpherePolyhedron newInstance(GeneratrixSet generatrixSet) {
        return newInstance(0.0, 0.0, 0.0, generatrixSet, 0);
    }

    public double centerX() {
        return centerX;
    }

    public double centerY() {
        return centerY;
    }

    public double centerZ() {
        return centerZ;
    }

    public GeneratrixSet generatrixSet() {
        return generatrixSet;
    }

    public double generatrixSphereRadius() {
        return generatrixRadius;
    }

    public double generatrixSphereRadiusSquare() {
        return generatrixRadiusSquare;
    }

    public long kindId() {
        return kindId;
    }

    /**
     * Both the center and the generatrix set must be zero; minkowskiSum and minkowskiAdd use this
     * to skip a zero operand.
     */
    public boolean isZero() {
        return centerX == 0.0 && centerY == 0.0 && centerZ == 0.0
            && generatrixSet.isZero();
    }

    /**
     * A kernel with one vertex makes the body a ball of radius generatrixRadius around the center;
     * distanceToKernel, insideStatus and addIntersectionsWithStraight take a shortcut for it.
     */
    public boolean isSphere() {
        return numberOfVertices == 1;
    }

    public int numberOfGeneratrixSegments() {
        return generatrixSet.numberOfGeneratrixSegments;
    }

    public int numberOfVertices() {
        return numberOfVertices;
    }

    public int numberOfEdges() {
        return numberOfEdges;
    }

    public int numberOfFacets() {
        return numberOfFacets;
    }

    public int numberOfExactlyDegeneratedEdges() {
        return numberOfExactlyDegeneratedEdges;
    }

    public int numberOfExactlyDegeneratedVertices() {
        return numberOfExactlyDegeneratedVertices;
    }

    public int numberOfAlmostDegeneratedEdges() {
        return numberOfAlmostDegeneratedEdges;
    }

    public int numberOfAlmostDegeneratedVertices() {
        return numberOfAlmostDegeneratedVertices;
    }

    public boolean isExactlyDegenerated3Dimensional() {
        return isExactlyDegenerated(true);
    }

    /**
     * Counts only edges and vertices that are not exactly degenerated and reports degeneration
     * when such edges are no more numerous than such vertices: 12 edges against 8 vertices gives
     * false, 4 against 4 gives true. With skipLessThan3Dimensional, fewer than 3 generatrix
     * segments always gives false.
     */
    public boolean isExactlyDegenerated(boolean skipLessThan3Dimensional) {
        if (generatrixSet.numberOfGeneratrixSegments < 3 && skipLessThan3Dimensional) {
            return false;
        }
        final int numberOfActualEdges = numberOfEdges - numberOfExactlyDegeneratedEdges;
        final int numberOfActualVertices = numberOfVertices - numberOfExactlyDegeneratedVertices;
        return numberOfActualEdges <= numberOfActualVertices;
    }

    /**
     * Absolute coordinate = centerX + stored unscaled coordinate * generatrixSet.scale; a stored 3
     * with scale 0.5 and centerX 10 returns 11.5.
     */
    public double vertexX(int vertexIndex) {
        return centerX + kernelVertexX(vertexIndex);
    }

    public double vertexY(int vertexIndex) {
        return centerY + kernelVertexY(vertexIndex);
    }

    public double vertexZ(int vertexIndex) {
        return centerZ + kernelVertexZ(vertexIndex);
    }

    /**
     * verticesXYZ packs one x, y, z triplet per vertex in unscaled units, so index 3 * vertexIndex
     * is the x of that vertex.
     */
    public double kernelVertexX(int vertexIndex) {
        return verticesXYZ[3 * vertexIndex] * generatrixSet.scale;
    }

    public double kernelVertexY(int vertexIndex) {
        return verticesXYZ[3 * vertexIndex + 1] * generatrixSet.scale;
    }

    public double kernelVertexZ(int vertexIndex) {
        return verticesXYZ[3 * vertexIndex + 2] * generatrixSet.scale;
    }

    /**
     * degeneratedVertices holds bit flags per vertex: bit value 2 marks almost degenerated and bit
     * value 1 exactly degenerated; degeneratedEdges uses the same bits for edges.
     */
    public boolean isVertexAlmostDegenerated(int vertexIndex) {
        return (degeneratedVertices[vertexIndex] & 2) != 0;
    }

    public boolean isVertexExactlyDegenerated(int vertexIndex) {
        return (degeneratedVertices[vertexIndex] & 1) != 0;
    }

    public int edgeGeneratrixSegmentIndex(int edgeIndex) {
        return edgesGeneratrixSegmentIndexes[edgeIndex];
    }

    public int edgeVertex1Index(int edgeIndex) {
        return edgesVertices[2 * edgeIndex];
    }

    public int edgeVertex2Index(int edgeIndex) {
        return edgesVertices[2 * edgeIndex + 1];
    }

    /**
     * edgesVertices stores each edge's pair in either order; edgesOrderedAlongGeneratrix tells
     * whether that order follows the edge's generatrix segment direction, and when it does not the
     * pair is read swapped here and in edgeVertex2IndexAlongGeneratrix.
     */
    public int edgeVertex1IndexAlongGeneratrix(int edgeIndex) {
        return edgesVertices[edgesOrderedAlongGeneratrix[edgeIndex] ? 2 * edgeIndex : 2 * edgeIndex + 1];
    }

    public int edgeVertex2IndexAlongGeneratrix(int edgeIndex) {
        return edgesVertices[edgesOrderedAlongGeneratrix[edgeIndex] ? 2 * edgeIndex + 1 : 2 * edgeIndex];
    }

    /**
     * edgesFacets stores the two facets next to each edge as a pair; toDetailedString treats
     * negative indexes there as "no facets".
     */
    public int edgeFacet1Index(int edgeIndex) {
        return edgesFacets[2 * edgeIndex];
    }

    public int edgeFacet2Index(int edgeIndex) {
        return edgesFacets[2 * edgeIndex + 1];
    }

    public boolean isEdgeAlmostDegenerated(int edgeIndex) {
        return (degeneratedEdges[edgeIndex] & 2) != 0;
    }

    public boolean isEdgeExactlyDegenerated(int edgeIndex) {
        return (degeneratedEdges[edgeIndex] & 1) != 0;
    }

    /**
     * Facets are stored with four vertex slots and four side slots each, stride 4;
     * toDetailedString prints them as the cycle v0-[e0]-v1-[e1]-v2-[e2]-v3-[e3]-v0, so side e0
     * joins v0 and v1.
     */
    public int facetVertexIndex(int facetIndex, int vertexOfFacetIndex) {
        if (vertexOfFacetIndex < 0 || vertexOfFacetIndex > 3) {
            throw new IllegalArgumentException("vertexOfFacetIndex must be in range 0..3");
        }
        return facetsVertices[4 * facetIndex + vertexOfFacetIndex];
    }

    public int facetEdgeIndex(int facetIndex, int sideOfFacetIndex) {
        if (sideOfFacetIndex < 0 || sideOfFacetIndex > 3) {
            throw new IllegalArgumentException("sideOfFacetIndex must be in range 0..3");
        }
        return facetsEdges[4 * facetIndex + sideOfFacetIndex];
    }

    /**
     * Integer normal components from facetsNormals, kept apart from the double normal in
     * facetsEquations that the geometric tests read.
     */
    public long facetExactNormalX(int facetIndex) {
        return facetsNormals[3 * facetIndex];
    }

    public long facetExactNormalY(int facetIndex) {
        return facetsNormals[3 * facetIndex + 1];
    }

    public long facetExactNormalZ(int facetIndex) {
        return facetsNormals[3 * facetIndex + 2];
    }

    /**
     * facetsEquations holds four doubles per facet, nx, ny, nz and d, for the kernel half-space
     * nx*x + ny*y + nz*z <= d in center-relative coordinates; insideStatus and distanceToKernel
     * compare n·p - d directly with lengths.
     */
    public double facetNormalX(int facetIndex) {
        return facetsEquations[4 * facetIndex];
    }

    public double facetNormalY(int facetIndex) {
        return facetsEquations[4 * facetIndex + 1];
    }

    public double facetNormalZ(int facetIndex) {
        return facetsEquations[4 * facetIndex + 2];
    }

    public double facetEquationD(int facetIndex) {
        return facetsEquations[4 * facetIndex + 3];
    }

    /**
     * Besides being the area, facetsAreas[k] is the bound pqn that inPerpendicularPrism uses for
     * the facet's two side coordinates.
     */
    public double facetArea(int facetIndex) {
        return facetsAreas[facetIndex];
    }

    /**
     * generatrixSegmentsIJK keeps nine doubles per segment, the vectors i, j and k; i lies along
     * the segment and is the edge cylinder axis, while j and k span the cross-section in the
     * cylinder-coordinate intersection. The index is checked before reading.
     */
    public double generatrixSegmentIX(int generatrixSegmentIndex) {
        generatrixSet.checkSegmentIndex(generatrixSegmentIndex);
        return generatrixSegmentsIJK[9 * generatrixSegmentIndex];
    }

    public double generatrixSegmentIY(int generatrixSegmentIndex) {
        generatrixSet.checkSegmentIndex(generatrixSegmentIndex);
        return generatrixSegmentsIJK[9 * generatrixSegmentIndex + 1];
    }

    public double generatrixSegmentIZ(int generatrixSegmentIndex) {
        generatrixSet.checkSegmentIndex(generatrixSegmentIndex);
        return generatrixSegmentsIJK[9 * generatrixSegmentIndex + 2];
    }

    // Returns radius R of the sphere with the center (centerX, centerY, centerZ)
    // containing the sphere-polyhedron.
    public double containingSphereRadius() {
        // It rejects straights early in addIntersectionsWithStraight and scales the plane and
        // almost-cylinder tolerances.
        return containingSphereRadius;
    }

    public double containingSphereRadiusSquare() {
        return containingSphereRadius * containingSphereRadius;
    }

    /**
     * Built on the first call and cached; setCenter, setGeneratrixSet, setToSymmetry and moveTo
     * set the cache to null, and setTo takes the other object's cached value.
     */
    public RectangularArea containingParallelepiped() {
        if (containingParallelepiped == null) {
            this.containingParallelepiped = RectangularArea.valueOf(minX(), minY(), minZ(), maxX(), maxY(), maxZ());
        }
        return containingParallelepiped;
    }

    /**
     * Centered bounds are relative to the center; minX() and the other absolute bounds add the
     * matching center coordinate, while sizeX() and the like do not depend on the center.
     */
    public double minCenteredX() {
        return minCenteredX;
    }

    public double maxCenteredX() {
        return maxCenteredX;
    }

    public double minCenteredY() {
        return minCenteredY;
    }

    public double maxCenteredY() {
        return maxCenteredY;
    }

    public double minCenteredZ() {
        return minCenteredZ;
    }

    public double maxCenteredZ() {
        return maxCenteredZ;
    }

    public double minX() {
        return minCenteredX + centerX;
    }

    public double maxX() {
        return maxCenteredX + centerX;
    }

    public double minY() {
        return minCenteredY + centerY;
    }

    public double maxY() {
        return maxCenteredY + centerY;
    }

    public double minZ() {
        return minCenteredZ + centerZ;
    }

    public double maxZ() {
        return maxCenteredZ + centerZ;
    }

    public double sizeX() {
        return maxCenteredX - minCenteredX;
    }

    public double sizeY() {
        return maxCenteredY - minCenteredY;
    }

    public double sizeZ() {
        return maxCenteredZ - minCenteredZ;
    }

    /**
     * Shifts the center-relative range by the projection of the center onto the direction:
     * centered range [-1, 2], center (3, 0, 0) and direction (1, 0, 0) give [2, 5].
     */
    public Range rangeAlongDirection(double dx, double dy, double dz) {
        final Range range = rangeCenteredAlongDirection(dx, dy, dz);
        final double centerT = centerX * dx + centerY * dy + centerZ * dz;
        return Range.valueOf(range.min() + centerT, range.max() + centerT);
    }

    public double summaryLengthOfEdges() {
        return summaryLengthOfEdges;
    }

    public double kernelSurfaceArea() {
        return kernelSurfaceArea;
    }

    /**
     * Expands to 4πr² + 2πr·L + kernel area, with r the generatrix radius and L the summed
     * generatrix segment length; a lone ball with r = 1 gives 4π ≈ 12.566.
     */
    public double surfaceArea() {
        return (2.0 * generatrixRadius + summaryLengthOfGeneratrixSegments) * 2.0 * Math.PI * generatrixRadius
            + kernelSurfaceArea;
    }

    public double kernelVolume() {
        return kernelVolume;
    }

    /**
     * Expands to (4/3)πr³ + πr²·L + r·kernel area + kernel volume, evaluated in nested form; a
     * lone ball with r = 1 gives about 4.18879.
     */
    public double volume() {
        return ((4.0 / 3.0 * generatrixRadius + summaryLengthOfGeneratrixSegments)
            * Math.PI * generatrixRadius + kernelSurfaceArea) * generatrixRadius
            + kernelVolume;
    }

    // characteristicSize is used for determining the precision of the test:
    // the radius is corrected by characteristicSize*1e-7 or -characteristicSize*1e-7,
    // so 0 means no correction.
    public boolean containsPoint(double x, double y, double z, boolean essentiallyInside, double characteristicSize) {
        // Any status other than -1L counts as contained, whichever element produced it.
        return insideStatus(x, y, z, characteristicSize, essentiallyInside) != -1L;
    }

    /**
     * Uses the radius shrunk by characteristicSize * 1e-7, so points within that margin inside the
     * surface are rejected.
     */
    public boolean isPointEssentiallyInside(double x, double y, double z, double characteristicSize) {
        return containsPoint(x, y, z, true, characteristicSize);
    }

    /**
     * Negates the outside-tolerant test, which uses the radius enlarged by characteristicSize *
     * 1e-7: only points beyond that enlarged surface count as essentially outside.
     */
    public boolean isPointEssentiallyOutside(double x, double y, double z, double characteristicSize) {
        return !containsPoint(x, y, z, false, characteristicSize);
    }

    public double distanceToCenterSquare(double x, double y, double z) {
        x -= centerX;
        y -= centerY;
        z -= centerZ;
        return x * x + y * y + z * z;
    }

    public double distanceToCenter(double x, double y, double z) {
        return Math.sqrt(distanceToCenterSquare(x, y, z));
    }

    /**
     * Both public distance methods delegate to the package-private worker and differ only in
     * whether the square is returned.
     */
    public double distanceToKernelSquare(double x, double y, double z) {
        return distanceToKernel(x, y, z, true);
    }

    public double distanceToKernel(double x, double y, double z) {
        return distanceToKernel(x, y, z, false);
    }

    /**
     * Returns a new object from cloneIt with the new center; this object keeps its own center.
     */
    public SpherePolyhedron moveTo(double newCenterX, double newCenterY, double newCenterZ) {
        final SpherePolyhedron result = cloneIt();
        result.setCenter(newCenterX, newCenterY, newCenterZ);
        result.containingParallelepiped = null;
        return result;
    }

    /**
     * Reflects through the origin by negating the center and taking generatrixSet.symmetry(); the
     * kind ID is carried over.
     */
    public SpherePolyhedron symmetry() {
        if (centerX == 0.0 && centerY == 0.0 && centerZ == 0.0) {
            return this;
        }
        return SpherePolyhedron.newInstance(-centerX, -centerY, -centerZ, generatrixSet.symmetry(), kindId);
    }

    /**
     * A zero operand returns the other object itself, not a copy; otherwise the centers add
     * componentwise and the generatrix sets are combined into a new instance with kindId 0.
     */
    public SpherePolyhedron minkowskiSum(SpherePolyhedron added) {
        if (added.isZero()) {
            return this;
        }
        if (this.isZero()) {
            return added;
        }
        return newInstance(
            centerX + added.centerX,
            centerY + added.centerY,
            centerZ + added.centerZ,
            generatrixSet.minkowskiSum(added.generatrixSet));
    }

    /**
     * Uses a fresh list, which ends up empty or holding entry and exit at indexes 0 and 1, and
     * compacts it before returning.
     */
    public SpherePolyhedraIntersectionsList intersectionWithStraight(StraightLine3D straight) {
        final SpherePolyhedraIntersectionsList result = new SpherePolyhedraIntersectionsList();
        intersectionWithStraight(result, straight);
        result.compactForExternalUsage();
        return result;
    }

    /**
     * On success appends the entry and then the exit to result and returns true, both with t as
     * the straight's own parameter; on failure the list size is unchanged, though scratch slots
     * past its end may have been written.
     */
    public boolean addIntersectionsWithStraight(SpherePolyhedraIntersectionsList result, StraightLine3D straight) {
        Objects.requireNonNull(straight, "Null straight");
        Objects.requireNonNull(result, "Null result points list");
        result.allocateAfterEnd(MINIMAL_NUMBER_OF_TEMPORARY_POINTS_FOR_INTERSECTION_WITH_STRAIGHT);
        final SpherePolyhedraIntersection entry = result.getUnchecked(result.n);
        final SpherePolyhedraIntersection exit = result.getUnchecked(result.n + 1);
        final SpherePolyhedraIntersection workA = result.getUnchecked(result.n + 2);
        final SpherePolyhedraIntersection workB = result.getUnchecked(result.n + 3);
        final SpherePolyhedraIntersection centerAtStraight = result.getUnchecked(result.n + 4);
        entry.remove();
        exit.remove();
        // The center's projection onto the straight anchors everything below: the facet and
        // cylinder helpers measure their t values from this point.
        centerAtStraight.setT(null, straight.pointProjection(centerX, centerY, centerZ));
        centerAtStraight.setXYZ(straight);
        final double distanceToStraight = Orthonormal3DBasis.length(
            centerX - centerAtStraight.x(),
            centerY - centerAtStraight.y(),
            centerZ - centerAtStraight.z());
        // R² − d² written as a product, the squared half-chord of the containing sphere; R = 5 and
        // d = 3 give 16, and a negative value means the straight misses the containing sphere and
        // so the whole body.
        double secondCathetusSqr = (containingSphereRadius + distanceToStraight)
            * (containingSphereRadius - distanceToStraight);
        if (secondCathetusSqr < 0.0) {
            return false;
        }
        // For a ball the half-chord h of the containing sphere is used directly: the points are at
        // t ∓ h around the center's projection, with cosines ∓h * generatrixRadiusInv.
        if (this.isSphere()) {
            final double secondCathetus = Math.sqrt(secondCathetusSqr);
            entry.setAll(
                SurfaceType.STRAIGHT_SPHERE,
                centerAtStraight.t() - secondCathetus,
                -secondCathetus * generatrixRadiusInv,
                0);
            exit.setAll(
                SurfaceType.STRAIGHT_SPHERE,
                centerAtStraight.t() + secondCathetus,
                secondCathetus * generatrixRadiusInv,
                0);
            entry.setXYZ(straight);
            exit.setXYZ(straight);
            result.increaseSize(2);
            return true;
        }
        // USE_EPSILONS_FOR_INTERSECTION_WITH_FACETS is true, so the tolerant facet search runs; it
        // may leave a single sure point, which the fallback below keeps.
        boolean foundBoth;
        if (USE_EPSILONS_FOR_INTERSECTION_WITH_FACETS) {
            foundBoth = intersectionOfAnyFacetWithStraightTolerant(straight, centerAtStraight, entry, exit, workA);
        } else {
            foundBoth = intersectionOfAnyFacetWithStraightStrict(straight, centerAtStraight, entry, exit, workA);
        }
        if (!foundBoth) {
            assert !entry.exists() || !exit.exists();
            // With zero generatrix radius there are no vertex spheres or edge cylinders to try, so
            // a facet search that did not give both points ends the search.
            if (this.generatrixRadius == 0.0) {
                return false;
            }
            // One sure facet point already proves the straight meets the body; its facet index is
            // remembered so that edges next to it skip the almost test.
            boolean sureIntersection = entry.exists() || exit.exists();
            final int sureEntryFacet = entry.exists() ? entry.surfaceElementIndex() : -1;
            final int sureExitFacet = exit.exists() ? exit.surfaceElementIndex() : -1;
            // Each vertex sphere that is not exactly degenerated is intersected; entry keeps the
            // smallest t and exit the largest among the points found.
            for (int k = 0; k < numberOfVertices; k++) {
                if (!isVertexExactlyDegenerated(k)) {
                    if (intersectionOfSphereWithStraight(k, straight, centerAtStraight, workA, workB)) {
                        sureIntersection = true;
                        entry.minIfExists(workA);
                        exit.maxIfExists(workB);
                    }
                }
            }
            for (int k = 0; k < numberOfEdges; k++) {
                if (!isEdgeExactlyDegenerated(k)) {
                    final int f1 = edgeFacet1Index(k);
                    final int f2 = edgeFacet2Index(k);
                    // Without any facets checkAlmost is false, so such bodies test their cylinders
                    // with the exact radius only.
                    final boolean checkAlmost = numberOfFacets > 0 && f1 != sureEntryFacet
                        && f1 != sureExitFacet && f2 != sureEntryFacet && f2 != sureExitFacet;
                    // - no need to check almost intersections when one of edge's facets is a sure entry/exit facet
                    intersectionOfCylinderWithStraight(k, straight, centerAtStraight, workA, workB, checkAlmost);
                    // Only surely existing cylinder points set sureIntersection; almost points are
                    // merged too, but alone they cannot keep a result.
                    sureIntersection |= workA.surelyExists() || workB.surelyExists();
                    entry.minIfExists(workA);
                    exit.maxIfExists(workB);
                }
            }
            if (sureIntersection) {
                // - means that we are sure that the previous method does not give result,
                // but we found some intersections (the found intersections can be unsure)
            } else {
                // Nothing sure was found, so almost points from facets or cylinders are dropped
                // and the call fails.
                entry.remove();
                exit.remove();
            }
            foundBoth = entry.exists() && exit.exists();
        }
        // Facet and cylinder t values are relative to centerAtStraight, so both points are shifted
        // by its t before they join the list.
        if (foundBoth) {
            entry.shiftAlongStraight(centerAtStraight.t(), straight);
            exit.shiftAlongStraight(centerAtStraight.t(), straight);
            result.increaseSize(2);
        }
        return foundBoth;
    }

    /**
     * Delegates to SpherePolyhedraIntersectionsTools with this object as the first of the three
     * bodies.
     */
    public void addIntersectionsWithTwoOthers(
        SpherePolyhedraIntersectionsList result,
        SpherePolyhedron spherePolyhedron1,
        SpherePolyhedron spherePolyhedron2)
    {
        SpherePolyhedraIntersectionsTools.addIntersectionsOf3SpherePolyhedra(
            result, this, spherePolyhedron1, spherePolyhedron2);
    }

    /**
     * One-line summary: degeneration counts appear only when nonzero, and the box sizes come from
     * centered bounds, so they do not depend on the center.
     */
    @Override
    public String toString() {
        return "sphere-polyhedron" + (isExactlyDegenerated3Dimensional() ? " (degenerated)" : "")
            + " at (" + centerX + ", " + centerY + ", " + centerZ + "): "
            + numberOfVertices + " vertices"
            + (numberOfAlmostDegeneratedVertices == 0 ? ""
            : " (" + numberOfAlmostDegeneratedVertices + " almost degenerated)")
            + (numberOfExactlyDegeneratedVertices == 0 ? ""
            : " (" + numberOfExactlyDegeneratedVertices + " exactly degenerated)") + ", "
            + numberOfEdges + " edges"
            + (numberOfAlmostDegeneratedEdges == 0 ? ""
            : " (" + numberOfAlmostDegeneratedEdges + " almost degenerated)")
            + (numberOfExactlyDegeneratedEdges == 0 ? ""
            : " (" + numberOfExactlyDegeneratedEdges + " exactly degenerated)") + ", "
            + numberOfFacets + " facets; generatrix set: " + generatrixSet
            + "; containing sphere R=" + containingSphereRadius
            + ", containing parallelepiped "
            + (maxCenteredX - minCenteredX) + " x "
            + (maxCenteredY - minCenteredY) + " x "
            + (maxCenteredZ - minCenteredZ)
            + ", surface area " + surfaceArea() + ", volume " + volume();
    }

    /**
     * Multi-section dump: center, generatrix segments with their unit vectors, counts and
     * measures, then one line per vertex, edge and facet. Only the segment lines are formatted
     * with Locale.US; the others use the default locale.
     */
    public String toDetailedString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Sphere-polyhedron").append(isExactlyDegenerated3Dimensional() ? " (degenerated)" : "");
        sb.append("\n\n");
        sb.append(String.format("Center: (x, y, z) = (%s, %s, %s)\n", centerX, centerY, centerZ));
        final int numberOfGeneratrixSegments = generatrixSet.numberOfGeneratrixSegments();
        sb.append("Generatrix set: ").append(numberOfGeneratrixSegments).append(" segments\n");
        for (int k = 0; k < numberOfGeneratrixSegments; k++) {
            sb.append(String.format(
                Locale.US,
                "  Segment #%d: (x, y, z) = (%s, %s, %s), length %s, unit vector (%s, %s, %s)\n",
                k,
                generatrixSet.generatrixSegmentX(k),
                generatrixSet.generatrixSegmentY(k),
                generatrixSet.generatrixSegmentZ(k),
                2.0 * generatrixSet.generatrixSegmentHalfLength(k),
                generatrixSegmentIX(k), generatrixSegmentIY(k), generatrixSegmentIZ(k)));
        }
        sb.append(String.format("  Sphere: r = %s\n", generatrixRadius));
        sb.append(String.format("  [Scale: %s = 2^%s]\n", generatrixSet.scale, generatrixSet.scaleFactor));
        sb.append("\n");
        sb.append("Number of vertices: ").append(numberOfVertices)
            .append(" (").append(numberOfAlmostDegeneratedVertices).append(" almost|exactly degenerated)")
            .append(" (").append(numberOfExactlyDegeneratedVertices).append(" exactly degenerated)\n");
        sb.append("Number of edges: ").append(numberOfEdges)
            .append(" (").append(numberOfAlmostDegeneratedEdges).append(" almost|exactly degenerated)")
            .append(" (").append(numberOfExactlyDegeneratedEdges).append(" exactly degenerated)\n");
        sb.append("Number of facets: ").append(numberOfFacets).append("\n");
        sb.append("Summary length of generatrix segments: ")
            .append(summaryLengthOfGeneratrixSegments).append("\n");
        sb.append("Summary length of edges: ")
            .append(summaryLengthOfEdges).append("\n");
        sb.append("Surface area: ")
            .append(surfaceArea()).append(", kernel surface area: ")
            .append(kernelSurfaceArea).append("\n");
        sb.append("Volume: ")
            .append(volume()).append(", kernel volume: ")
            .append(kernelVolume).append("\n");
        sb.append("Containing sphere: R=").append(containingSphereRadius()).append("\n");
        sb.append("Containing parallelepiped: ").append(containingParallelepiped()).append("\n");

        sb.append("\n");
        sb.append(numberOfVertices).append(" vertices:\n");
        for (int k = 0; k < numberOfVertices; k++) {
            sb.append(String.format(
                "  #%d: (x, y, z) = (%s, %s, %s)"
                    + " = center + (%s, %s, %s)%s%s\n",
                k,
                vertexX(k), vertexY(k), vertexZ(k),
                kernelVertexX(k), kernelVertexY(k), kernelVertexZ(k),
                isVertexAlmostDegenerated(k) ? " (degenerated)" : "",
                isVertexExactlyDegenerated(k) ? " (exactly)" : ""));
        }

        sb.append("\n");
        sb.append(numberOfEdges).append(" edges").append(numberOfEdges > 0 ? ":\n" : "\n");
        for (int k = 0; k < numberOfEdges; k++) {
            final int v1 = edgeVertex1Index(k);
            final int v2 = edgeVertex2Index(k);
            final int f1 = edgeFacet1Index(k);
            final int f2 = edgeFacet2Index(k);
            // Dot product of the normals of the edge's two facets; NaN when both facet indexes are
            // negative, since there is no facet to read.
            final double cosine = f1 < 0 && f2 < 0 ? Double.NaN :
                facetNormalX(f1) * facetNormalX(f2)
                    + facetNormalY(f1) * facetNormalY(f2)
                    + facetNormalZ(f1) * facetNormalZ(f2);
            sb.append(String.format(
                "  #%d: generatrix segment %d, vertices %d and %d (%d->%d along generatrix), "
                    + "%s (cosine %s), length %s, center + (%s, %s, %s)-(%s, %s, %s)%s%s\n",
                k, edgeGeneratrixSegmentIndex(k), v1, v2, edgeVertex1IndexAlongGeneratrix(k),
                edgeVertex2IndexAlongGeneratrix(k),
                f1 < 0 && f2 < 0 ? "no facets" : "facets " + f1 + " and " + f2, cosine,
                2.0 * generatrixSet.generatrixSegmentHalfLength(edgeGeneratrixSegmentIndex(k)),
                kernelVertexX(v1), kernelVertexY(v1), kernelVertexZ(v1),
                kernelVertexX(v2), kernelVertexY(v2), kernelVertexZ(v2),
                isEdgeAlmostDegenerated(k) ? " (degenerated)" : "",
                isEdgeExactlyDegenerated(k) ? " (exactly)" : ""));
        }

        sb.append("\n");
        sb.append(numberOfFacets).append(" facets").append(numberOfFacets > 0 ? ":\n" : "\n");
        for (int k = 0; k < numberOfFacets; k++) {
            // Each facet prints as its closed vertex-side cycle followed by its half-space
            // inequality n·p <= d in center-relative coordinates.
            sb.append(String.format(
                "  #%d: %d-[%d]-%d-[%d]-%d-[%d]-%d-[%d]-%d, area %s, %s*x + %s*y + %s*z <= %s\n",
                k,
                facetVertexIndex(k, 0), facetEdgeIndex(k, 0),
                facetVertexIndex(k, 1), facetEdgeIndex(k, 1),
                facetVertexIndex(k, 2), facetEdgeIndex(k, 2),
                facetVertexIndex(k, 3), facetEdgeIndex(k, 3),
                facetVertexIndex(k, 0),
                facetArea(k),
                facetNormalX(k),
                facetNormalY(k),
                facetNormalZ(k),
                facetEquationD(k)));
        }
        return sb.toString();
    }

    /**
     * Returns this for chaining; the cache is dropped because the containing parallelepiped is in
     * absolute coordinates and moves with the center.
     */
    SpherePolyhedron setCenter(double centerX, double centerY, double centerZ) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.centerZ = centerZ;
        this.containingParallelepiped = null;
        return this;
    }

    SpherePolyhedron setZeroCenter() {
        return setCenter(0.0, 0.0, 0.0);
    }

    /**
     * After the superclass takes the new set, the cached parallelepiped is dropped, since the
     * bounds it was built from may change.
     */
    @Override
    SpherePolyhedron setGeneratrixSet(GeneratrixSet generatrixSet) {
        super.setGeneratrixSet(generatrixSet);
        this.containingParallelepiped = null;
        return this;
    }

    SpherePolyhedron setKindId(long kindId) {
        this.kindId = kindId;
        return this;
    }

    /**
     * The other object's cached parallelepiped is reused; it was built from the same center and
     * bounds that are copied here.
     */
    SpherePolyhedron setTo(SpherePolyhedron other) {
        Objects.requireNonNull(other, "Null other sphere-polyhedron");
        super.setTo(other);
        this.centerX = other.centerX;
        this.centerY = other.centerY;
        this.centerZ = other.centerZ;
        this.kindId = other.kindId;
        this.containingParallelepiped = other.containingParallelepiped;
        return this;
    }

    /**
     * In-place counterpart of symmetry(): reflects the generatrix set object itself and negates
     * the center.
     */
    void setToSymmetry() {
        generatrixSet.setToSymmetry();
        centerX = -centerX;
        centerY = -centerY;
        centerZ = -centerZ;
        this.containingParallelepiped = null;
    }

    /**
     * In-place counterpart of minkowskiSum: a zero operand leaves this unchanged, a zero this
     * becomes a copy of added through setTo, and otherwise the generatrix set is extended in
     * place, the centers add, and rebuild() runs after both changes.
     */
    void minkowskiAdd(SpherePolyhedron added) {
        Objects.requireNonNull(added, "Null added sphere-polyhedron");
        if (added.isZero()) {
            return;
        }
        if (this.isZero()) {
            this.setTo(added);
            return;
        }
        generatrixSet.minkowskiAdd(added.generatrixSet);
        this.centerX += added.centerX;
        this.centerY += added.centerY;
        this.centerZ += added.centerZ;
        rebuild();
    }

    /**
     * Extends the generatrix set in place by its symmetric image; the center becomes the origin
     * because c + (−c) = 0.
     */
    void minkowskiAddSymmetric() {
        generatrixSet.minkowskiAddSymmetric();
        centerX = 0.0;
        centerY = 0.0;
        centerZ = 0.0;
        rebuild();
    }

    /**
     * Distance from a point to the kernel polyhedron, not to the sphere-polyhedron surface, or its
     * square when square is true. Facet prisms are tried first; when they decide nothing, the
     * minimum over vertex distances and edge perpendiculars is used.
     */
    double distanceToKernel(double x, double y, double z, boolean square) {
        x -= centerX;
        y -= centerY;
        z -= centerZ;
        if (isSphere()) {
            final double distanceSquare = x * x + y * y + z * z;
            return square ? distanceSquare : Math.sqrt(distanceSquare);
        }
        // Plane tolerance: with containingSphereRadius 10 it is 1e-8, so a point that deep inside
        // a facet plane still counts as outside that facet.
        final double epsilon = this.containingSphereRadius * POINT_NEAR_PLANE_EPSILON;
        double minDistance = Double.POSITIVE_INFINITY;
        boolean outsideKernel = numberOfFacets == 0;
        // - for sphere-polyhedron without facets we must assume that any point is outside the kernel
        boolean inSomePrism = false;
        boolean inSomePrismOutsideKernel = false;
        for (int k = 0; k < numberOfFacets; k++) {
            final double nx = facetsEquations[4 * k];
            final double ny = facetsEquations[4 * k + 1];
            final double nz = facetsEquations[4 * k + 2];
            final double d = facetsEquations[4 * k + 3];
            final double distance = x * nx + y * ny + z * nz - d;
            final InPrismKind inPrismKind = inPerpendicularPrism(k, x, y, z);
            final boolean inPrism = inPrismKind == InPrismKind.SURE;
            inSomePrism |= inPrism;
            // The plane distance counts as the distance to the kernel only if the point also lies
            // surely inside that facet's prism; the smallest such distance wins.
            if (distance >= -epsilon) {
                if (inPrism) {
                    inSomePrismOutsideKernel = true;
                    if (distance < minDistance) {
                        minDistance = distance;
                    }
                }
                outsideKernel = true;
            }
        }
        // Inside every facet plane and within some prism means the point is in the kernel, so the
        // distance is 0.
        if (!outsideKernel && inSomePrism) {
            return 0.0;
        }
        if (inSomePrismOutsideKernel) { // so, minDistance != Double.POSITIVE_INFINITY
            return square ? minDistance * minDistance : minDistance;
        }
        assert minDistance == Double.POSITIVE_INFINITY;
        double minDistanceSquare = Double.POSITIVE_INFINITY;
        // Vertex distances use scaled kernel positions, which are relative to the center, like x,
        // y, z after the shift above.
        for (int i = 0, m = 3 * numberOfVertices; i < m; i += 3) {
            final double distanceSquare = Orthonormal3DBasis.lengthSquare(
                x - verticesXYZ[i] * generatrixSet.scale,
                y - verticesXYZ[i + 1] * generatrixSet.scale,
                z - verticesXYZ[i + 2] * generatrixSet.scale);
            if (distanceSquare < minDistanceSquare) {
                minDistanceSquare = distanceSquare;
            }
        }
        // Each edge is treated as a segment through its middle along axis i of its generatrix
        // segment: u is the offset along the axis, and only |u| <= half length lets the
        // perpendicular distance count. For example, half length 1 and u = 1.5 is skipped, since
        // the nearer end vertex was checked above.
        for (int k = 0; k < numberOfEdges; k++) {
            final int v1 = 3 * edgesVertices[2 * k];
            final int v2 = 3 * edgesVertices[2 * k + 1];
            final double unscaledX1 = verticesXYZ[v1];
            final double unscaledY1 = verticesXYZ[v1 + 1];
            final double unscaledZ1 = verticesXYZ[v1 + 2];
            final double unscaledX2 = verticesXYZ[v2];
            final double unscaledY2 = verticesXYZ[v2 + 1];
            final double unscaledZ2 = verticesXYZ[v2 + 2];
            final double middleX = 0.5 * (unscaledX1 + unscaledX2) * generatrixSet.scale;
            final double middleY = 0.5 * (unscaledY1 + unscaledY2) * generatrixSet.scale;
            final double middleZ = 0.5 * (unscaledZ1 + unscaledZ2) * generatrixSet.scale;
            final int segmentIndex = edgeGeneratrixSegmentIndex(k);
            final int dispIJK = 9 * segmentIndex;
            final double cx = generatrixSegmentsIJK[dispIJK];
            final double cy = generatrixSegmentsIJK[dispIJK + 1];
            final double cz = generatrixSegmentsIJK[dispIJK + 2];
            final double halfHeight = generatrixSet.segmentHalfLengths[segmentIndex];
            final double vx = x - middleX;
            final double vy = y - middleY;
            final double vz = z - middleZ;
            final double u = vx * cx + vy * cy + vz * cz;
            if (u >= -halfHeight && u <= halfHeight) {
                final double distanceSquare = Orthonormal3DBasis.lengthSquare(
                    vx - u * cx, vy - u * cy, vz - u * cz);
                if (distanceSquare < minDistanceSquare) {
                    minDistanceSquare = distanceSquare;
                }
            }
        }
        return square ? minDistanceSquare : Math.sqrt(minDistanceSquare);
    }

    /**
     * Classifies a point and returns a packed InsideKind status or -1L for outside.
     * characteristicSize must not be negative; its correction shrinks the radius and facet planes
     * when essentiallyInside is true and enlarges them otherwise.
     */
    long insideStatus(double x, double y, double z, double characteristicSize, boolean essentiallyInside) {
        if (characteristicSize < 0.0) {
            throw new IllegalArgumentException("Negative characteristic size = " + characteristicSize);
        }
        // For example, characteristicSize 10 gives −1e-6 with essentiallyInside and +1e-6 without
        // it.
        final double radiusCorrection = characteristicSize * (essentiallyInside ? -SURFACE_EPSILON : SURFACE_EPSILON);
        x -= centerX;
        y -= centerY;
        z -= centerZ;
        final double correctedRadius = generatrixRadius + radiusCorrection;
        // A ball needs only the squared distance to the center; a corrected radius of zero or less
        // contains nothing, as with generatrixRadius 0 and essentiallyInside.
        if (this.isSphere()) {
            if (correctedRadius <= 0.0) {
                return -1L;
            }
            return Orthonormal3DBasis.lengthSquare(x, y, z) <= correctedRadius * correctedRadius ?
                InsideKind.SINGLE_SPHERE.code : -1L;
        }
        boolean outsideKernel = numberOfFacets == 0;
        // - for sphere-polyhedron without facets we must assume that any point is outside the kernel
        boolean inSomePrism = false;
        int somePrismOutsideKernelIndex = -1;
        for (int k = 0; k < numberOfFacets; k++) {
            final double nx = facetsEquations[4 * k];
            final double ny = facetsEquations[4 * k + 1];
            final double nz = facetsEquations[4 * k + 2];
            // The correction also moves each facet plane, so the kernel test keeps the same
            // tolerance as the spheres and cylinders.
            final double d = facetsEquations[4 * k + 3] + radiusCorrection;
            final double distance = x * nx + y * ny + z * nz - d;
            final InPrismKind inPrismKind = inPerpendicularPrism(k, x, y, z);
            final boolean inPrism = inPrismKind.inside(essentiallyInside);
            inSomePrism |= inPrism;
            // The point lies beyond this facet's corrected plane by more than the generatrix
            // radius, so it is returned as outside without further checks.
            if (distance > generatrixRadius) {
                return -1L;
            }
            // A point between the corrected plane and that plane moved out by the radius is inside
            // the slab over the facet if it also lies in the facet prism; the last such facet
            // index is kept.
            if (distance > 0.0) {
                if (inPrism) {
                    somePrismOutsideKernelIndex = k;
                }
                outsideKernel = true;
            }
        }
        // Inside all corrected planes and within some prism means inside the kernel.
        if (!outsideKernel && inSomePrism) {
            return InsideKind.KERNEL.code;
        }
        if (somePrismOutsideKernelIndex != -1) {
            return somePrismOutsideKernelIndex | InsideKind.FACET_PRISM.code;
        }
        // The vertex and edge tests below need a positive radius; with zero or less, no remaining
        // element can contain the point.
        if (correctedRadius <= 0.0) {
            return -1L;
        }
        final double correctedRadiusSquare = correctedRadius * correctedRadius;
        // Exactly degenerated vertices are skipped; a hit returns at once, e.g. vertex 2 gives (5L
        // << 32) | 2.
        for (int k = 0, i = 0; k < numberOfVertices; k++, i += 3) {
            if (!isVertexExactlyDegenerated(k)) {
                if (Orthonormal3DBasis.lengthSquare(
                    x - verticesXYZ[i] * generatrixSet.scale,
                    y - verticesXYZ[i + 1] * generatrixSet.scale,
                    z - verticesXYZ[i + 2] * generatrixSet.scale) < correctedRadiusSquare)
                {
                    return k | InsideKind.VERTEX_SPHERE.code;
                }
            }
        }
        // Uses the same segment projection as distanceToKernel, but a hit returns the edge status
        // at once; exactly degenerated edges are skipped.
        for (int k = 0; k < numberOfEdges; k++) {
            if (!isEdgeExactlyDegenerated(k)) {
                final int v1 = 3 * edgesVertices[2 * k];
                final int v2 = 3 * edgesVertices[2 * k + 1];
                final double unscaledX1 = verticesXYZ[v1];
                final double unscaledY1 = verticesXYZ[v1 + 1];
                final double unscaledZ1 = verticesXYZ[v1 + 2];
                final double unscaledX2 = verticesXYZ[v2];
                final double unscaledY2 = verticesXYZ[v2 + 1];
                final double unscaledZ2 = verticesXYZ[v2 + 2];
                final double middleX = 0.5 * (unscaledX1 + unscaledX2) * generatrixSet.scale;
                final double middleY = 0.5 * (unscaledY1 + unscaledY2) * generatrixSet.scale;
                final double middleZ = 0.5 * (unscaledZ1 + unscaledZ2) * generatrixSet.scale;
                final int segmentIndex = edgeGeneratrixSegmentIndex(k);
                final int dispIJK = 9 * segmentIndex;
                final double cx = generatrixSegmentsIJK[dispIJK];
                final double cy = generatrixSegmentsIJK[dispIJK + 1];
                final double cz = generatrixSegmentsIJK[dispIJK + 2];
                final double halfHeight = generatrixSet.segmentHalfLengths[segmentIndex];
                final double vx = x - middleX;
                final double vy = y - middleY;
                final double vz = z - middleZ;
                final double u = vx * cx + vy * cy + vz * cz;
                if (u >= -halfHeight && u <= halfHeight
                    && Orthonormal3DBasis.lengthSquare(vx - u * cx, vy - u * cy, vz - u * cz)
                    < correctedRadiusSquare)
                {
                    return k | InsideKind.EDGE_CYLINDER.code;
                }
            }
        }
        return -1L;
    }

    // On success, the list contains the entry point and the exit point: entry.t() <= exit.t()
    boolean intersectionWithStraight(SpherePolyhedraIntersectionsList points, StraightLine3D straight) {
        points.clear();
        final boolean result = addIntersectionsWithStraight(points, straight);
        if (result) {
            final SpherePolyhedraIntersection entry = points.get(0);
            final SpherePolyhedraIntersection exit = points.get(1);
            assert entry != null && exit != null;
            assert entry.exists() && exit.exists();
            if (entry.t() > exit.t()) {
                throw new AssertionError("Incorrect implementation of addIntersectionsWithStraight: "
                    + "entry point " + entry + " after exit point " + exit);
            }
        }
        return result;
    }

    /**
     * Intersects a straight with the sphere of center (x, y, z) and radius r. With c the center
     * relative to the straight's origin, p = c·direction and q = |c|² − r², the hits are at t = p
     * ∓ √(p² − q). Example: center at the origin, straight from (−5, 0, 0) along (1, 0, 0), r = 3:
     * p = 5, q = 16, discriminant 9, so t = 2 and 8, points x = −3 and 3, with cosines −1 and +1
     * and index −1.
     */
    static boolean intersectionOfSphereWithStraight(
        double x,
        double y,
        double z,
        double r,
        double rInv,
        StraightLine3D straight,
        SpherePolyhedraIntersection result1,
        SpherePolyhedraIntersection result2)
    {
        x -= straight.x0();
        y -= straight.y0();
        z -= straight.z0();
        final double p = straight.vectorProjection(x, y, z);
        final double m = Orthonormal3DBasis.length(x, y, z);
        final double q = (m + r) * (m - r);
        final double discriminant = p * p - q;
        if (discriminant < 0.0) {
            result1.remove();
            result2.remove();
            return false;
        }
        final double sqrt = Math.sqrt(discriminant);
        result1.setAll(SurfaceType.STRAIGHT_SPHERE, p - sqrt, -sqrt * rInv, -1);
        result2.setAll(SurfaceType.STRAIGHT_SPHERE, p + sqrt, sqrt * rInv, -1);
        result1.setXYZ(straight);
        result2.setXYZ(straight);
        return true;
    }

    /**
     * Scans all facets of the surface shifted out by the generatrix radius, with the entry window
     * starting at −∞ and the exit at +∞. Returns true only when a sure entry and a sure exit are
     * found, or when the radius is zero and both points exist; otherwise every non-sure point is
     * removed and reset so that the caller can merge sphere and cylinder results into it.
     */
    private boolean intersectionOfAnyFacetWithStraightTolerant(
        StraightLine3D straight,
        SpherePolyhedraIntersection centerAtStraight,
        SpherePolyhedraIntersection entry,
        SpherePolyhedraIntersection exit,
        SpherePolyhedraIntersection work)
    {
        entry.setNegativeInvinify();
        exit.setPositiveInvinify();
        facetsLoop:
        for (int k = 0; k < numberOfFacets; k++) {
            final InPrismKind intersectionKind = intersectionOfFacetWithStraight(k, straight, centerAtStraight, work);
            switch (intersectionKind) {
                case SURE:
                    // The cosine is the straight's direction dotted with the facet normal; a
                    // negative value means the straight moves against the normal, into the body.
                    if (work.cosine() < 0.0) {
                        entry.setTo(work);
                        // The scan ends as soon as both a sure entry and a sure exit are known.
                        if (exit.surelyExists()) {
                            break facetsLoop;
                        }
                    } else {
                        exit.setTo(work);
                        if (entry.surelyExists()) {
                            break facetsLoop;
                        }
                    }
                    break;
                case ALMOST:
                    if (work.cosine() < 0.0) {
                        // Almost points never replace a sure one; among almost entries the largest
                        // t is kept, and among almost exits the smallest.
                        if (!entry.surelyExists()) {
                            entry.maxIfExists(work);
                        }
                    } else {
                        if (!exit.surelyExists()) {
                            exit.minIfExists(work);
                        }
                    }
                    break;
            }
        }
        // A crossed window, such as entry t 3 and exit t 1, leaves no part of the straight between
        // them, so both are dropped.
        if (entry.t() > exit.t()) {
            entry.remove();
            exit.remove();
            return false;
        }
        if (entry.surelyExists() && exit.surelyExists()) {
            return true;
        }
        if (generatrixRadius == 0.0 && entry.exists() && exit.exists()) {
            return true; // no necessity in checking cylinders and sphere vertexes
        }
        // A non-sure entry is reset to +∞ and a non-sure exit to −∞, the neutral starting values
        // for the caller's minIfExists and maxIfExists merging.
        if (!entry.surelyExists()) {
            entry.remove();
            entry.setPositiveInvinify();
        }
        if (!exit.surelyExists()) {
            exit.remove();
            exit.setNegativeInvinify();
        }
        return false;
    }

    /**
     * Used only when USE_EPSILONS_FOR_INTERSECTION_WITH_FACETS is false: only SURE facet hits
     * count, and it returns as soon as one entry and one exit exist.
     */
    private boolean intersectionOfAnyFacetWithStraightStrict(
        StraightLine3D straight,
        SpherePolyhedraIntersection centerAtStraight,
        SpherePolyhedraIntersection entry,
        SpherePolyhedraIntersection exit,
        SpherePolyhedraIntersection work)
    {
        entry.setPositiveInvinify();
        exit.setNegativeInvinify();
        for (int k = 0; k < numberOfFacets; k++) {
            if (intersectionOfFacetWithStraight(k, straight, centerAtStraight, work) == InPrismKind.SURE) {
                if (work.cosine() < 0.0) {
                    entry.setTo(work);
                    if (exit.exists()) {
                        return true;
                    }
                } else {
                    exit.setTo(work);
                    if (entry.exists()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Passes the absolute vertex position, the radius and its inverse, the vertex index and
     * centerAtStraight to SpherePolyhedraIntersectionsTools.
     */
    private boolean intersectionOfSphereWithStraight(
        int vertexIndex,
        StraightLine3D straight,
        SpherePolyhedraIntersection centerAtStraight,
        SpherePolyhedraIntersection result1,
        SpherePolyhedraIntersection result2)
    {
        final double x = vertexX(vertexIndex);
        final double y = vertexY(vertexIndex);
        final double z = vertexZ(vertexIndex);
        return SpherePolyhedraIntersectionsTools.intersectionOfSphereWithStraight(vertexIndex, x, y, z,
            generatrixRadius, generatrixRadiusInv, straight, centerAtStraight, result1, result2);
    }

    /**
     * Chooses the cylinder-coordinate variant while USE_CYLINDER_COORDINATE_SYSTEM is true; only
     * that variant uses checkAlmost.
     */
    void intersectionOfCylinderWithStraight(
        int edgeIndex,
        StraightLine3D straight,
        SpherePolyhedraIntersection centerAtStraight,
        SpherePolyhedraIntersection result1,
        SpherePolyhedraIntersection result2,
        boolean checkAlmost)
    {
        if (USE_CYLINDER_COORDINATE_SYSTEM) {
            intersectionOfCylinderWithStraightInCylinderCoordinates(edgeIndex, straight, centerAtStraight,
                result1, result2, checkAlmost);
        } else {
            intersectionOfCylinderWithStraightInSpherePolyhedronCoordinates(edgeIndex, straight, centerAtStraight,
                result1, result2);
        }
    }

    /**
     * Intersects the straight with the capped cylinder around one edge. The straight is expressed
     * in the edge's i, j, k basis around the edge middle, with i along the axis: point (i0, j0,
     * k0) and direction (di, dj, dk). The cross-section condition (j0 + t·dj)² + (k0 + t·dk)² = r²
     * gives a·t² + 2p·t + q = 0, and the hits are then clipped against the bases at u =
     * ±halfHeight along the axis.
     */
    private void intersectionOfCylinderWithStraightInCylinderCoordinates(
        int edgeIndex,
        StraightLine3D straight,
        SpherePolyhedraIntersection centerAtStraight,
        SpherePolyhedraIntersection result1,
        SpherePolyhedraIntersection result2,
        boolean checkAlmost)
    {
        result1.remove();
        result2.remove();
        final int v1 = edgesVertices[2 * edgeIndex];
        final int v2 = edgesVertices[2 * edgeIndex + 1];
        final double middleX = centerX + 0.5 * (kernelVertexX(v1) + kernelVertexX(v2));
        final double middleY = centerY + 0.5 * (kernelVertexY(v1) + kernelVertexY(v2));
        final double middleZ = centerZ + 0.5 * (kernelVertexZ(v1) + kernelVertexZ(v2));
        final int segmentIndex = edgesGeneratrixSegmentIndexes[edgeIndex];
        // With checkAlmost the first test uses a radius widened by 1e-9 * containingSphereRadius;
        // containingSphereRadius 100 widens it by 1e-7.
        final double almostRadius = generatrixRadius + (checkAlmost ? ALMOST_CYLINDER_INTERSECTION_EPSILON *
            containingSphereRadius : 0.0);
        final int dispIJK = 9 * segmentIndex;
        final double x0 = centerAtStraight.x() - middleX;
        final double y0 = centerAtStraight.y() - middleY;
        final double z0 = centerAtStraight.z() - middleZ;
        final double halfHeight = generatrixSet.segmentHalfLengths[segmentIndex];
        final double ix = generatrixSegmentsIJK[dispIJK];
        final double iy = generatrixSegmentsIJK[dispIJK + 1];
        final double iz = generatrixSegmentsIJK[dispIJK + 2];
        final double jx = generatrixSegmentsIJK[dispIJK + 3];
        final double jy = generatrixSegmentsIJK[dispIJK + 4];
        final double jz = generatrixSegmentsIJK[dispIJK + 5];
        final double kx = generatrixSegmentsIJK[dispIJK + 6];
        final double ky = generatrixSegmentsIJK[dispIJK + 7];
        final double kz = generatrixSegmentsIJK[dispIJK + 8];
        final double di = straight.vectorProjection(ix, iy, iz);
        final double dj = straight.vectorProjection(jx, jy, jz);
        final double dk = straight.vectorProjection(kx, ky, kz);
        final double i0 = x0 * ix + y0 * iy + z0 * iz;
        final double j0 = x0 * jx + y0 * jy + z0 * jz;
        final double k0 = x0 * kx + y0 * ky + z0 * kz;
        // a = dj² + dk² is first taken as 1 − di², which equals it when both the basis and the
        // direction have unit length; di = 0.99 gives 0.0199.
        double a = (1.0 - di) * (1.0 + di);
        if (a <= 0.25) {
            // the straight is close to the cylinder axis: dj^2 + dk^2 is more precise here
            a = dj * dj + dk * dk;
        }
        final double p = dj * j0 + dk * k0;
        final double pSqr = p * p;
        // m is the distance of centerAtStraight from the cylinder axis.
        final double m = Math.sqrt(j0 * j0 + k0 * k0);
        // Nearly parallel to the axis: a straight within the cross-section circle meets both
        // bases, with di > 0 at t = −halfHeight − i0 and halfHeight − i0 (halfHeight 2 and i0 0
        // give −2 and 2), and both cosines are set to 0.
        if (a <= 9.999999999999998e-15) {
            if (m <= generatrixRadius) {
                final double t1 = di > 0.0 ? -halfHeight - i0 : halfHeight + i0;
                final double t2 = di > 0.0 ? halfHeight - i0 : i0 - halfHeight;
                final double cosine = 0.0;
                result1.setAll(SurfaceType.STRAIGHT_CYLINDER_BASE, t1, cosine, edgeIndex);
                result2.setAll(SurfaceType.STRAIGHT_CYLINDER_BASE, t2, cosine, edgeIndex);
                // side = -1 or 1 is undefined: cosine == 0
            }
            // If m > generatrixRadius: no intersections with the cylinder
            return;
        }
        // q = m² − r² for the widened radius, written as a product; a negative discriminant means
        // even the widened cylinder is missed.
        final double q = (m + almostRadius) * (m - almostRadius);
        double discriminant = pSqr - a * q;
        if (discriminant < 0.0) {
            return;
        }
        // The exact-radius discriminant replaces the widened one; if it is negative, the straight
        // passes only through the widening band.
        if (checkAlmost) {
            final double q1 = (m + generatrixRadius) * (m - generatrixRadius);
            discriminant = pSqr - a * q1;
        }
        final double t1, t2;
        final double u1, u2;
        final SurfaceType lateralSurfaceType;
        if (discriminant < 0.0) {
            // For a band-only pass both points collapse to the closest approach t = −p/a and are
            // typed STRAIGHT_ALMOST_CYLINDER.
            t1 = t2 = -p / a;
            u1 = u2 = i0 + t1 * di;
            lateralSurfaceType = SurfaceType.STRAIGHT_ALMOST_CYLINDER;
        } else {
            // Example: a straight along j with j0 = 0, k0 = 0.5, r = 1 has a = 1, p = 0, q = −0.75
            // and discriminant 0.75, so t = ∓0.866.
            final double sqrt = Math.sqrt(discriminant);
            t1 = (-p - sqrt) / a;
            t2 = (-p + sqrt) / a;
            u1 = i0 + t1 * di;
            u2 = i0 + t2 * di;
            lateralSurfaceType = SurfaceType.STRAIGHT_CYLINDER;
        }
        // A straight within 1e-7 of perpendicular to the axis gets no base point, since the base
        // formula divides by di; a hit beyond a base then stays removed.
        final boolean perpendicular = di <= 1e-7 && di >= -1e-7;
        final boolean u1Low = u1 < -halfHeight;
        final boolean u2Low = u2 < -halfHeight;
        final boolean u1High = u1 > halfHeight;
        final boolean u2High = u2 > halfHeight;
        // With u rising from t1 to t2, both hits beyond the same base lie outside the edge's span
        // and nothing is reported; a hit beyond one base is replaced by the point on that base
        // plane, t = (±halfHeight − i0) / di.
        if (u1 < u2) {
            if (u2Low || u1High) {
                return;
            }
            if (u1Low) {
                if (!perpendicular) {
                    result1.setT(SurfaceType.STRAIGHT_CYLINDER_BASE, (-halfHeight - i0) / di);
                }
            } else {
                result1.setT(lateralSurfaceType, t1);
            }
            if (u2High) {
                if (!perpendicular) {
                    result2.setT(SurfaceType.STRAIGHT_CYLINDER_BASE, (halfHeight - i0) / di);
                }
            } else {
                result2.setT(lateralSurfaceType, t2);
            }
        } else {
            assert u1 >= u2;
            if (u1Low || u2High) {
                return;
            }
            if (u1High) {
                if (!perpendicular) {
                    result1.setT(SurfaceType.STRAIGHT_CYLINDER_BASE, (halfHeight - i0) / di);
                }
            } else {
                result1.setT(lateralSurfaceType, t1);
            }
            if (u2Low) {
                if (!perpendicular) {
                    result2.setT(SurfaceType.STRAIGHT_CYLINDER_BASE, (-halfHeight - i0) / di);
                }
            } else {
                result2.setT(lateralSurfaceType, t2);
            }
        }
        // The cosine is the straight's direction dotted with the radial vector at t, over r; in
        // the example above t1 = −0.866 gives −0.866, an entry. Zero radius gets 0.
        result1.setOthers(generatrixRadius == 0.0 ? 0.0
            : generatrixRadiusInv * (dj * (j0 + t1 * dj) + dk * (k0 + t1 * dk)), edgeIndex);
        result2.setOthers(generatrixRadius == 0.0 ? 0.0
            : generatrixRadiusInv * (dj * (j0 + t2 * dj) + dk * (k0 + t2 * dk)), edgeIndex);
    }

    /**
     * Same intersection computed in the body's own axes with axis c: v is centerAtStraight
     * relative to the edge middle and cv its axial part, and the roots are t = (p ∓ √(p² − a·q)) /
     * a with p = dc·cv − direction·v and q the squared perpendicular length minus r². It has no
     * almost test and runs only when USE_CYLINDER_COORDINATE_SYSTEM is false.
     */
    private void intersectionOfCylinderWithStraightInSpherePolyhedronCoordinates(
        int edgeIndex,
        StraightLine3D straight,
        SpherePolyhedraIntersection centerAtStraight,
        SpherePolyhedraIntersection result1,
        SpherePolyhedraIntersection result2)
    {
        result1.remove();
        result2.remove();
        final int v1 = edgesVertices[2 * edgeIndex];
        final int v2 = edgesVertices[2 * edgeIndex + 1];
        final double middleX = centerX + 0.5 * (kernelVertexX(v1) + kernelVertexX(v2));
        final double middleY = centerY + 0.5 * (kernelVertexY(v1) + kernelVertexY(v2));
        final double middleZ = centerZ + 0.5 * (kernelVertexZ(v1) + kernelVertexZ(v2));
        final double vx = centerAtStraight.x() - middleX;
        final double vy = centerAtStraight.y() - middleY;
        final double vz = centerAtStraight.z() - middleZ;
        final int segmentIndex = edgesGeneratrixSegmentIndexes[edgeIndex];
        final double halfHeight = generatrixSet.segmentHalfLengths[segmentIndex];
        final double cx = generatrixSegmentIX(segmentIndex);
        final double cy = generatrixSegmentIY(segmentIndex);
        final double cz = generatrixSegmentIZ(segmentIndex);
        final double dc = straight.vectorProjection(cx, cy, cz);
        double a = (1.0 - dc) * (1.0 + dc);
        final double cv = cx * vx + cy * vy + cz * vz;
        final double p = dc * cv - straight.vectorProjection(vx, vy, vz);
        final double perpendicularX = vx - cv * cx;
        final double perpendicularY = vy - cv * cy;
        final double perpendicularZ = vz - cv * cz;
        double q = Orthonormal3DBasis.lengthSquare(perpendicularX, perpendicularY, perpendicularZ)
            - this.generatrixRadiusSquare;
        if (a <= 9.999999999999998e-15) {
            if (q <= 0.0) {
                final double t1 = dc > 0.0 ? -halfHeight - cv : halfHeight + cv;
                final double t2 = dc > 0.0 ? halfHeight - cv : cv - halfHeight;
                final double cosine = 0.0;
                result1.setAll(SurfaceType.STRAIGHT_CYLINDER_BASE, t1, cosine, edgeIndex);
                result2.setAll(SurfaceType.STRAIGHT_CYLINDER_BASE, t2, cosine, edgeIndex);
                // side = -1 or 1 is undefined: cosine == 0
            }
            // If q > 0.0: no intersections with the cylinder
            return;
        }
        final double discriminant = p * p - a * q;
        if (discriminant < 0.0) {
            return;
        }
        final double t1, t2;
        final double u1, u2;
        final SurfaceType lateralSurfaceType;
        final boolean perpendicular = dc <= 1e-7 && dc >= -1e-7;
        final double sqrt = Math.sqrt(discriminant);
        t1 = (p - sqrt) / a;
        t2 = (p + sqrt) / a;
        // u1 and u2 are the axial coordinates of the two hits, projected from the full offset from
        // the edge middle.
        u1 = cx * (t1 * straight.dx() + vx) + cy * (t1 * straight.dy() + vy)
            + cz * (t1 * straight.dz() + vz);
        u2 = cx * (t2 * straight.dx() + vx) + cy * (t2 * straight.dy() + vy)
            + cz * (t2 * straight.dz() + vz);
        lateralSurfaceType = SurfaceType.STRAIGHT_CYLINDER;
        final boolean u1Low = u1 < -halfHeight;
        final boolean u2Low = u2 < -halfHeight;
        final boolean u1High = u1 > halfHeight;
        final boolean u2High = u2 > halfHeight;
        if (u1 < u2) {
            if (u2Low || u1High) {
                return;
            }
            if (u1Low) {
                if (!perpendicular) {
                    result1.setT(SurfaceType.STRAIGHT_CYLINDER_BASE, (-halfHeight - cv) / dc);
                }
            } else {
                result1.setT(lateralSurfaceType, t1);
            }
            if (u2High) {
                if (!perpendicular) {
                    result2.setT(SurfaceType.STRAIGHT_CYLINDER_BASE, (halfHeight - cv) / dc);
                }
            } else {
                result2.setT(lateralSurfaceType, t2);
            }
        } else {
            assert u1 >= u2;
            if (u1Low || u2High) {
                return;
            }
            if (u1High) {
                if (!perpendicular) {
                    result1.setT(SurfaceType.STRAIGHT_CYLINDER_BASE, (halfHeight - cv) / dc);
                }
            } else {
                result1.setT(lateralSurfaceType, t1);
            }
            if (u2Low) {
                if (!perpendicular) {
                    result2.setT(SurfaceType.STRAIGHT_CYLINDER_BASE, (-halfHeight - cv) / dc);
                }
            } else {
                result2.setT(lateralSurfaceType, t2);
            }
        }
        result1.setOthers(generatrixRadius == 0.0 ? 0.0
            : generatrixRadiusInv * straight.vectorProjection(
            // vector from the edge middle to the point at t1, without its component along the cylinder axis
            (t1 * straight.dx() + vx) - cx * u1,
            (t1 * straight.dy() + vy) - cy * u1,
            (t1 * straight.dz() + vz) - cz * u1),
            edgeIndex);
        result2.setOthers(generatrixRadius == 0.0 ? 0.0
            : generatrixRadiusInv * straight.vectorProjection(
            (t2 * straight.dx() + vx) - cx * u2,
            (t2 * straight.dy() + vy) - cy * u2,
            (t2 * straight.dz() + vz) - cz * u2),
            edgeIndex);
    }

    /**
     * Intersects the straight with one facet plane shifted out by the generatrix radius, n·p = d +
     * r in center-relative coordinates. With a = direction·n and b the remaining gap from
     * centerAtStraight, t = b / a: n = (0, 0, 1), d = 1, r = 0.5, start at z = 0 and direction (0,
     * 0, 1) give t = 1.5. The hit counts only if inPerpendicularPrism accepts it, and a is stored
     * as its cosine.
     */
    private InPrismKind intersectionOfFacetWithStraight(
        int facetIndex,
        StraightLine3D straight,
        SpherePolyhedraIntersection centerAtStraight,
        SpherePolyhedraIntersection result)
    {
        final int dispF = 4 * facetIndex;
        final double nx = facetsEquations[dispF];
        final double ny = facetsEquations[dispF + 1];
        final double nz = facetsEquations[dispF + 2];
        final double d = facetsEquations[dispF + 3] + this.generatrixRadius;
        // - shifted facet plane equation (~ the surface plane equation)

        final double a = straight.vectorProjection(nx, ny, nz);
        // A straight parallel to the plane (a exactly 0) has no single crossing point.
        if (a == 0.0) {
            result.remove();
            return InPrismKind.NONE;
        }
        final double centeredX0 = centerAtStraight.x() - centerX;
        final double centeredY0 = centerAtStraight.y() - centerY;
        final double centeredZ0 = centerAtStraight.z() - centerZ;
        final double b = d - (nx * centeredX0 + ny * centeredY0 + nz * centeredZ0);
        final double t = b / a;
        final InPrismKind inPrism = inPerpendicularPrism(facetIndex,
            centeredX0 + t * straight.dx(),
            centeredY0 + t * straight.dy(),
            centeredZ0 + t * straight.dz());
        if (inPrism != InPrismKind.NONE) {
            result.setAll(inPrism == InPrismKind.SURE ? SurfaceType.STRAIGHT_FACET
                    : SurfaceType.STRAIGHT_ALMOST_FACET,
                t, a, facetIndex);
        } else {
            result.remove();
        }
        return inPrism;
    }

    /**
     * Places the point relative to the facet's first vertex and takes its dot products with
     * facetsPN and facetsQN; SURE needs −pqn <= rpn <= 0 and 0 <= rqn <= pqn, where pqn is the
     * facet's area value. For example, pqn 4, rpn −2 and rqn 1 is SURE.
     */
    private InPrismKind inPerpendicularPrism(int facetIndex, double centeredX, double centeredY, double centeredZ) {
        final int vertexIndex = facetVertexIndex(facetIndex, 0);
        centeredX -= kernelVertexX(vertexIndex);
        centeredY -= kernelVertexY(vertexIndex);
        centeredZ -= kernelVertexZ(vertexIndex);
        final int dispNormals = 3 * facetIndex;
        final double pqn = facetsAreas[facetIndex];
        assert pqn >= 0.0;
        final double rpn = centeredX * facetsPN[dispNormals] + centeredY * facetsPN[dispNormals + 1]
            + centeredZ * facetsPN[dispNormals + 2];
        final double rqn = centeredX * facetsQN[dispNormals] + centeredY * facetsQN[dispNormals + 1]
            + centeredZ * facetsQN[dispNormals + 2];
        if (rpn <= 0.0 && rpn >= -pqn && rqn >= 0.0 && rqn <= pqn) {
            return InPrismKind.SURE;
        }
        // The band widens each bound by pqn * 1e-9; inside it, only sides on almost degenerated
        // edges keep that tolerance for a SURE answer. For example, pqn 4 gives 4e-9, so rpn =
        // 2e-9 is SURE when side ab's edge is almost degenerated and ALMOST otherwise.
        final double pqnEpsilon = pqn * POINT_NEAR_FACET_SIDE_EPSILON;
        if (rpn <= pqnEpsilon && rpn >= -pqn - pqnEpsilon && rqn >= -pqnEpsilon && rqn <= pqn + pqnEpsilon) {
            final int disp = 4 * facetIndex;
            final int abEdge = facetsEdges[disp];
            final int bcEdge = facetsEdges[disp + 1];
            final int cdEdge = facetsEdges[disp + 2];
            final int daEdge = facetsEdges[disp + 3];
            final double abEpsilon = isEdgeAlmostDegenerated(abEdge) ? pqnEpsilon : 0.0;
            final double bcEpsilon = isEdgeAlmostDegenerated(bcEdge) ? pqnEpsilon : 0.0;
            final double cdEpsilon = isEdgeAlmostDegenerated(cdEdge) ? pqnEpsilon : 0.0;
            final double daEpsilon = isEdgeAlmostDegenerated(daEdge) ? pqnEpsilon : 0.0;
            if (rpn <= abEpsilon && rpn >= -pqn - cdEpsilon
                && rqn >= -daEpsilon && rqn <= pqn + bcEpsilon)
            {
                return InPrismKind.SURE;
            }
            return InPrismKind.ALMOST;
        }
        return InPrismKind.NONE;
    }

    /**
     * Wraps super.clone(); the class implements Cloneable, so the checked exception is not
     * expected, and it is turned into an InternalError.
     */
    private SpherePolyhedron cloneIt() {
        try {
            return (SpherePolyhedron) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

}
