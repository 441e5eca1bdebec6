/*
 * Describes an open-top rectangular box that serves as the container for packing sphere polyhedra.
 * The bottom and four walls are built as five initial sphere polyhedra. Objects are dropped along
 * rays parallel to k, starting from random points on the bottom plane, and each placed object is
 * checked against the walls with a small tolerance. Positions are ordered by their height along k.
 * The nine basis fields are shared by the coordinate conversions, ray generation and range checks,
 * and the whole state round-trips through JSON.
 */
package net.tornetro.model3d.spherepolyhedra.geometries;

import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Objects;
import java.util.Random;

import net.tornetro.json.Jsons;
import net.tornetro.math.Range;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.math.geometry.StraightLine3D;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSegment;
import net.tornetro.model3d.spherepolyhedra.objects.GeneratrixSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;

/**
 * <p>Rectangular box geometry, open from above: a bottom and four walls (left/right, front/rear).
 * The box is oriented by the orthonormal basis <b>i</b>, <b>j</b>, <b>k</b>; its bottom center
 * is (centerI, centerJ, bottomK) in this basis, and objects are packed along the <b>k</b> direction.</p>
 *
 * <p>Packed objects must lie inside the box along <b>i</b> and <b>j</b> and above the bottom;
 * they may exceed the top of the box only if {@link #isAllowOverflow()} flag is set.</p>
 */
public final class VerticalRectangularBox extends SpherePolyhedraPackingGeometry {
    /**
     * The gap is a fraction of the box side: the multiplier 0.9999 turns a half-width of 5 (sizeI
     * = 10) into 4.9995 for ray starts.
     */
    private static final double MINIMAL_DISTANCE_FROM_WALL_FOR_PACKING = 1e-4;
    private static final double MINIMAL_DISTANCE_MULT = 1.0 - MINIMAL_DISTANCE_FROM_WALL_FOR_PACKING;
    /**
     * Each side is validated against this bound through greaterThan in the size setters, so the
     * box is never built with a zero or negative side.
     */
    private static final double MINIMAL_BOX_SIDE = 9.999999999999999e-19;

    /**
     * These are coordinates in the i, j, k basis, not world x, y, z; x(), y() and z() convert
     * them.
     */
    private double centerI = 0.0;
    private double centerJ = 0.0;
    private double bottomK = 0.0;

    private double sizeI = 10.0;
    private double sizeJ = 10.0;
    private double sizeK = 10.0;

    private boolean allowOverflow = true;

    /**
     * Each row is one basis vector in world coordinates, i, j and k in turn, with the identity as
     * the default. setOrientation replaces all nine values together.
     */
    private double ix = 1, iy = 0, iz = 0;
    private double jx = 0, jy = 1, jz = 0;
    private double kx = 0, ky = 0, kz = 1;

    /**
     * Zero is the default. The setters pass every value through nonPositive, and JSON loading also
     * rejects positive ids in getSystemKindId.
     */
    private long leftWallKindId = 0;
    private long rightWallKindId = 0;
    private long frontWallKindId = 0;
    private long rearWallKindId = 0;
    private long bottomKindId = 0;

    /**
     * Narrows the range of ray starts in MinMaxInfo when it has an i or j window.
     */
    private PreferredVerticalRayPosition preferred = new PreferredVerticalRayPosition();

    public double getCenterI() {
        return centerI;
    }

    public VerticalRectangularBox setCenterI(double centerI) {
        this.centerI = centerI;
        return this;
    }

    public double getCenterJ() {
        return centerJ;
    }

    public VerticalRectangularBox setCenterJ(double centerJ) {
        this.centerJ = centerJ;
        return this;
    }

    public double getBottomK() {
        return bottomK;
    }

    public VerticalRectangularBox setBottomK(double bottomK) {
        this.bottomK = bottomK;
        return this;
    }

    public double getSizeI() {
        return sizeI;
    }

    public VerticalRectangularBox setSizeI(double sizeI) {
        // The new side is stored only after validation, and clearCache is called after every size
        // change.
        this.sizeI = greaterThan(sizeI, MINIMAL_BOX_SIDE, "sizeI");
        clearCache();
        return this;
    }

    public double getSizeJ() {
        return sizeJ;
    }

    public VerticalRectangularBox setSizeJ(double sizeJ) {
        this.sizeJ = greaterThan(sizeJ, MINIMAL_BOX_SIDE, "sizeJ");
        clearCache();
        return this;
    }

    public double getSizeK() {
        return sizeK;
    }

    public VerticalRectangularBox setSizeK(double sizeK) {
        this.sizeK = greaterThan(sizeK, MINIMAL_BOX_SIDE, "sizeK");
        clearCache();
        return this;
    }

    public boolean isAllowOverflow() {
        return allowOverflow;
    }

    public VerticalRectangularBox setAllowOverflow(boolean allowOverflow) {
        this.allowOverflow = allowOverflow;
        return this;
    }

    /**
     * All nine components are copied from the given basis, so k is taken as given and not
     * recomputed from i and j.
     */
    public VerticalRectangularBox setOrientation(Orthonormal3DBasis basis) {
        Objects.requireNonNull(basis, "Null basis");
        this.ix = basis.ix();
        this.iy = basis.iy();
        this.iz = basis.iz();
        this.jx = basis.jx();
        this.jy = basis.jy();
        this.jz = basis.jz();
        this.kx = basis.kx();
        this.ky = basis.ky();
        this.kz = basis.kz();
        return this;
    }

    public double getIx() {
        return ix;
    }

    public double getIy() {
        return iy;
    }

    public double getIz() {
        return iz;
    }

    public double getJx() {
        return jx;
    }

    public double getJy() {
        return jy;
    }

    public double getJz() {
        return jz;
    }

    public double getKx() {
        return kx;
    }

    public double getKy() {
        return ky;
    }

    public double getKz() {
        return kz;
    }

    public long getLeftWallKindId() {
        return leftWallKindId;
    }

    /**
     * The same non-positive rule holds for all five kind ids, matching what getSystemKindId
     * accepts from JSON.
     */
    public VerticalRectangularBox setLeftWallKindId(long leftWallKindId) {
        this.leftWallKindId = nonPositive(leftWallKindId, "leftWallKindId");
        return this;
    }

    public long getRightWallKindId() {
        return rightWallKindId;
    }

    public VerticalRectangularBox setRightWallKindId(long rightWallKindId) {
        this.rightWallKindId = nonPositive(rightWallKindId, "rightWallKindId");
        return this;
    }

    public long getFrontWallKindId() {
        return frontWallKindId;
    }

    public VerticalRectangularBox setFrontWallKindId(long frontWallKindId) {
        this.frontWallKindId = nonPositive(frontWallKindId, "frontWallKindId");
        return this;
    }

    public long getRearWallKindId() {
        return rearWallKindId;
    }

    public VerticalRectangularBox setRearWallKindId(long rearWallKindId) {
        this.rearWallKindId = nonPositive(rearWallKindId, "rearWallKindId");
        return this;
    }

    public long getBottomKindId() {
        return bottomKindId;
    }

    public VerticalRectangularBox setBottomKindId(long bottomKindId) {
        this.bottomKindId = nonPositive(bottomKindId, "bottomKindId");
        return this;
    }

    public PreferredVerticalRayPosition getPreferred() {
        return preferred;
    }

    public void setPreferred(PreferredVerticalRayPosition preferred) {
        this.preferred = Objects.requireNonNull(preferred, "Null preferred");
    }

    /**
     * Maps basis coordinates to world x as i*ix + j*jx + k*kx; with the default identity basis,
     * x(3, 4, 5) = 3.
     */
    public double x(double i, double j, double k) {
        return i * ix + j * jx + k * kx;
    }

    public double y(double i, double j, double k) {
        return i * iy + j * jy + k * ky;
    }

    public double z(double i, double j, double k) {
        return i * iz + j * jz + k * kz;
    }

    /**
     * The dot product with k gives height along k. For an orthonormal basis it inverts the
     * conversion, so kProjection(x(i,j,k), y(i,j,k), z(i,j,k)) equals k.
     */
    public double kProjection(double x, double y, double z) {
        return x * kx + y * ky + z * kz;
    }

    @Override
    public boolean canBePackedAfterParallelShift(SpherePolyhedrion objectToPack) {
        // A fresh MinMaxInfo is built from the object's current ranges and the current preferred
        // window on every call.
        return new MinMaxInfo(objectToPack).canBePacked();
    }

    @Override
    public boolean isPositionAllowed(SpherePolyhedrion newlyPackedObject) {
        // The tolerance grows with object size: radii 10 and 2 give 1e-7 * 12 = 1.2e-6.
        final double correction =
                1e-7 * (this.maxInitialSpherePolyhedraContainingSphereRadius() + newlyPackedObject.maxContainingSphereRadius());
        // - compensation of numerical errors for objects touching the walls and the bottom
        final double maxDi = 0.5 * sizeI + correction;
        final double maxDj = 0.5 * sizeJ + correction;
        // Each range holds the object's min and max projection onto one basis axis, so it can be
        // compared directly with centerI, centerJ and bottomK.
        final Range rangeI = newlyPackedObject.rangeAlongDirection(ix, iy, iz);
        final Range rangeJ = newlyPackedObject.rangeAlongDirection(jx, jy, jz);
        final Range rangeK = newlyPackedObject.rangeAlongDirection(kx, ky, kz);
        // For centerI = 0 and sizeI = 10, rangeI must lie within [-5 - correction, 5 +
        // correction]. Along k only the bottom is checked, plus the top at bottomK + sizeK when
        // allowOverflow is false.
        return rangeI.min() >= centerI - maxDi &&
                rangeI.max() <= centerI + maxDi &&
                rangeJ.min() >= centerJ - maxDj &&
                rangeJ.max() <= centerJ + maxDj &&
                rangeK.min() >= bottomK - correction &&
                (allowOverflow || rangeK.max() <= bottomK + sizeK);
    }

    @Override
    public boolean randomPackingDirection(StraightLine3D result, SpherePolyhedrion objectToPack, Random random) {
        final MinMaxInfo minMaxInfo = new MinMaxInfo(objectToPack);
        if (!minMaxInfo.canBePacked()) {
            return false;
        }
        // Picks i uniformly in [minI, maxI]; when the two are equal, the only choice is that
        // point.
        final double i = minMaxInfo.minI + random.nextDouble() * (minMaxInfo.maxI - minMaxInfo.minI);
        final double j = minMaxInfo.minJ + random.nextDouble() * (minMaxInfo.maxJ - minMaxInfo.minJ);
        // The start is a shift vector: by the MinMaxInfo formulas, moving the object by i along
        // the i axis keeps rangeI.min() + i at least at the narrowed left edge. The ray then runs
        // along +k from the bottom plane.
        result.setStart(x(i, j, bottomK), y(i, j, bottomK), z(i, j, bottomK));
        result.setDirection(kx, ky, kz);
        return true;
    }

    @Override
    public void buildInitialSpherePolyhedra(SpherePolyhedra spherePolyhedra) {
        // Clearing first keeps the count at exactly the five polyhedra added below, matching
        // numberOfInitialSpherePolyhedra.
        spherePolyhedra.clear();
        final Orthonormal3DBasis basis = Orthonormal3DBasis.newBasis(ix, iy, iz, jx, jy, jz, true);

        final double di = 0.5 * sizeI;
        final double dj = 0.5 * sizeJ;
        final double dk = 0.5 * sizeK;

        // The bottom has half-extents di and dj in local i and j, rotated into world axes and
        // centered at the bottom center.
        GeneratrixSet generatrixes = GeneratrixSet.newInstance(
                        GeneratrixSegment.newSegment(di, 0, 0),
                        GeneratrixSegment.newSegment(0, dj, 0))
                .rotate(basis);
        spherePolyhedra.add(SpherePolyhedron.newInstance(
                x(centerI, centerJ, bottomK),
                y(centerI, centerJ, bottomK),
                z(centerI, centerJ, bottomK),
                generatrixes,
                this.bottomKindId));

        // Front and rear walls lie in the i-k plane at j = centerJ ∓ dj. They are centered at
        // mid-height bottomK + dk and share one generatrix set.
        generatrixes = GeneratrixSet.newInstance(
                        GeneratrixSegment.newSegment(di, 0, 0),
                        GeneratrixSegment.newSegment(0, 0, dk))
                .rotate(basis);
        spherePolyhedra.add(SpherePolyhedron.newInstance(
                x(centerI, centerJ - dj, bottomK + dk),
                y(centerI, centerJ - dj, bottomK + dk),
                z(centerI, centerJ - dj, bottomK + dk),
                generatrixes,
                this.frontWallKindId));

        spherePolyhedra.add(SpherePolyhedron.newInstance(
                x(centerI, centerJ + dj, bottomK + dk),
                y(centerI, centerJ + dj, bottomK + dk),
                z(centerI, centerJ + dj, bottomK + dk),
                generatrixes,
                this.rearWallKindId));

        // Left and right walls lie in the j-k plane at i = centerI ∓ di. They also sit at
        // mid-height.
        generatrixes = GeneratrixSet.newInstance(
                        GeneratrixSegment.newSegment(0, dj, 0),
                        GeneratrixSegment.newSegment(0, 0, dk))
                .rotate(basis);
        spherePolyhedra.add(SpherePolyhedron.newInstance(
                x(centerI - di, centerJ, bottomK + dk),
                y(centerI - di, centerJ, bottomK + dk),
                z(centerI - di, centerJ, bottomK + dk),
                generatrixes,
                this.leftWallKindId));

        spherePolyhedra.add(SpherePolyhedron.newInstance(
                x(centerI + di, centerJ, bottomK + dk),
                y(centerI + di, centerJ, bottomK + dk),
                z(centerI + di, centerJ, bottomK + dk),
                generatrixes,
                this.rightWallKindId));
    }

    @Override
    public int numberOfInitialSpherePolyhedra() {
        // Must equal the number of polyhedra added in buildInitialSpherePolyhedra: bottom, front,
        // rear, left and right.
        return 5;
    }

    @Override
    public int numberOfInitialSpherePolyhedrions() {
        return 5;
    }

    @Override
    public int comparePositions(
            double thisX, double thisY, double thisZ,
            double thatX, double thatY, double thatZ) {
        // Positions are ordered by height along k, so a point with kProjection 1.0 sorts before
        // one with 2.5.
        return Double.compare(kProjection(thisX, thisY, thisZ), kProjection(thatX, thatY, thatZ));
    }

    @Override
    public double minimizedDistance(double x, double y, double z) {
        // Returns the same k-height that comparePositions orders by.
        return kProjection(x, y, z);
    }

    @Override
    public boolean isMinimizedDistanceSupported() {
        return true;
    }

    @Override
    public SpherePolyhedrion packFirst(SpherePolyhedrion objectToPack) {
        return null; // there is no special algorithm for packing first 3D object
    }

    /**
     * Holds the allowed range of parallel shifts along i and j that keep an object inside the
     * narrowed walls.
     */
    private class MinMaxInfo {
        private double minI;
        private double maxI;
        private double minJ;
        private double maxJ;

        MinMaxInfo(SpherePolyhedrion objectToPack) {
            final Range rangeI = objectToPack.rangeAlongDirection(ix, iy, iz);
            final Range rangeJ = objectToPack.rangeAlongDirection(jx, jy, jz);
            // allowed range of the packing ray, slightly narrowed to keep a small gap from the walls:
            minI = centerI - 0.5 * MINIMAL_DISTANCE_MULT * sizeI - rangeI.min();
            maxI = centerI + 0.5 * MINIMAL_DISTANCE_MULT * sizeI - rangeI.max();
            minJ = centerJ - 0.5 * MINIMAL_DISTANCE_MULT * sizeJ - rangeJ.min();
            maxJ = centerJ + 0.5 * MINIMAL_DISTANCE_MULT * sizeJ - rangeJ.max();
            // Intersects the wall range with the preferred window. A window outside the wall range
            // leaves min above max, so canBePacked returns false.
            if (preferred.hasI()) {
                minI = Math.max(minI, preferred.getI() - preferred.getDi());
                maxI = Math.min(maxI, preferred.getI() + preferred.getDi());
            }
            if (preferred.hasJ()) {
                minJ = Math.max(minJ, preferred.getJ() - preferred.getDj());
                maxJ = Math.min(maxJ, preferred.getJ() + preferred.getDj());
            }
        }

        boolean canBePacked() {
            // Equality is allowed, so an object that exactly fits the narrowed width still gets a
            // single ray position.
            return minI <= maxI && minJ <= maxJ;
        }
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        // Fields of the base class are written first; this class then adds its own fields.
        super.toJsonImplementation(builder);
        builder.add("centerI", centerI);
        builder.add("centerJ", centerJ);
        builder.add("bottomK", bottomK);
        builder.add("sizeI", sizeI);
        builder.add("sizeJ", sizeJ);
        builder.add("sizeK", sizeK);
        builder.add("allowOverflow", allowOverflow);
        // All nine basis components are written, but fromJsonImplementation reads back only the i
        // and j components.
        builder.add("ix", ix);
        builder.add("iy", iy);
        builder.add("iz", iz);
        builder.add("jx", jx);
        builder.add("jy", jy);
        builder.add("jz", jz);
        builder.add("kx", kx);
        builder.add("ky", ky);
        builder.add("kz", kz);
        // Zero ids are omitted. On reading, an absent key leaves the field at its current value
        // rather than resetting it to zero.
        if (leftWallKindId != 0) {
            builder.add("leftWallKindId", SpherePolyhedronKind.idToFriendlyString(leftWallKindId));
        }
        if (rightWallKindId != 0) {
            builder.add("rightWallKindId", SpherePolyhedronKind.idToFriendlyString(rightWallKindId));
        }
        if (frontWallKindId != 0) {
            builder.add("frontWallKindId", SpherePolyhedronKind.idToFriendlyString(frontWallKindId));
        }
        if (rearWallKindId != 0) {
            builder.add("rearWallKindId", SpherePolyhedronKind.idToFriendlyString(rearWallKindId));
        }
        if (bottomKindId != 0) {
            builder.add("bottomKindId", SpherePolyhedronKind.idToFriendlyString(bottomKindId));
        }
        builder.add("preferred", preferred.toJson());
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        // Center and bottom are optional with default 0, while the three sizes are required and
        // pass through the size setters' validation.
        setCenterI(Jsons.getDouble(json, "centerI", 0.0));
        setCenterJ(Jsons.getDouble(json, "centerJ", 0.0));
        setBottomK(Jsons.getDouble(json, "bottomK", 0.0));
        setSizeI(Jsons.reqDouble(json, "sizeI"));
        setSizeJ(Jsons.reqDouble(json, "sizeJ"));
        setSizeK(Jsons.reqDouble(json, "sizeK"));
        setAllowOverflow(json.getBoolean("allowOverflow", true));
        // Only i and j are read; k comes from the basis built here, so stored kx, ky and kz are
        // ignored on reading.
        setOrientation(Orthonormal3DBasis.newBasis(
                Jsons.getDouble(json, "ix", 1.0),
                Jsons.getDouble(json, "iy", 0.0),
                Jsons.getDouble(json, "iz", 0.0),
                Jsons.getDouble(json, "jx", 0.0),
                Jsons.getDouble(json, "jy", 1.0),
                Jsons.getDouble(json, "jz", 0.0),
                true));
        if (json.containsKey("leftWallKindId")) {
            setLeftWallKindId(getSystemKindId(json, "leftWallKindId"));
        }
        if (json.containsKey("rightWallKindId")) {
            setRightWallKindId(getSystemKindId(json, "rightWallKindId"));
        }
        if (json.containsKey("frontWallKindId")) {
            setFrontWallKindId(getSystemKindId(json, "frontWallKindId"));
        }
        if (json.containsKey("rearWallKindId")) {
            setRearWallKindId(getSystemKindId(json, "rearWallKindId"));
        }
        if (json.containsKey("bottomKindId")) {
            setBottomKindId(getSystemKindId(json, "bottomKindId"));
        }
        setPreferred(new PreferredVerticalRayPosition().setToJson(json.getJsonObject("preferred")));
    }


    /**
     * Converts the friendly string to an id and rejects positive ids, so only zero or negative
     * system ids reach the kind setters.
     */
    private static long getSystemKindId(JsonObject json, String name) {
        final String friendlyId = Jsons.reqString(json, name);
        final long id = SpherePolyhedronKind.friendlyStringToId(friendlyId);
        if (id > 0) {
            throw new JsonException("Invalid JSON: id \"" + name + "\"=\"" + friendlyId +
                    "\" is not a system id and is not allowed here <<<" + json + ">>>");
        }
        return id;
    }
}
