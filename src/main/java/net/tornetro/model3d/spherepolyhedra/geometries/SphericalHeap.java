/*
 * Implements the packing geometry around one center point. The first object is moved onto the
 * center, and each later attempt uses a line that starts at the center and has a random direction.
 * Candidate positions are ranked by their distance to the center. No position or object is
 * rejected and there are no initial objects, so the base class's checks always pass. The center is
 * mutable state with chaining setters, stored in JSON as centerX, centerY and centerZ beside the
 * base fields.
 */
package net.tornetro.model3d.spherepolyhedra.geometries;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Random;

import net.tornetro.json.Jsons;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.math.geometry.StraightLine3D;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

/**
 * <p>Describes geometry of a "packing" task for a set of the {@link SpherePolyhedrion} objects:
 * a heap around the center (centerX, centerY, centerZ).
 * This geometry has no initial objects and allows any positions.</p>
 */
public final class SphericalHeap extends SpherePolyhedraPackingGeometry {
    private double centerX = 0.0;
    private double centerY = 0.0;
    private double centerZ = 0.0;

    public double getCenterX() {
        return centerX;
    }

    public SphericalHeap setCenterX(double centerX) {
        this.centerX = centerX;
        return this;
    }

    public double getCenterY() {
        return centerY;
    }

    public SphericalHeap setCenterY(double centerY) {
        this.centerY = centerY;
        return this;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public SphericalHeap setCenterZ(double centerZ) {
        this.centerZ = centerZ;
        return this;
    }

    @Override
    public boolean canBePackedAfterParallelShift(SpherePolyhedrion objectToPack) {
        return true;
    }

    @Override
    public boolean isPositionAllowed(SpherePolyhedrion newlyPackedObject) {
        return true;
    }

    @Override
    public boolean randomPackingDirection(
            StraightLine3D result,
            SpherePolyhedrion objectToPack,
            Random random) {
        // Always returns true, so this geometry never skips an object.
        result.setStart(centerX, centerY, centerZ).setRandomDirection(random);
        return true;
    }

    @Override
    public void buildInitialSpherePolyhedra(SpherePolyhedra spherePolyhedra) {
        // The receiver is left empty, which matches the zero counts below. This also makes the
        // inherited maximum containing-sphere radius 0.0, because its loop has nothing to scan.
        spherePolyhedra.clear();
    }

    @Override
    public int numberOfInitialSpherePolyhedra() {
        return 0;
    }

    @Override
    public int numberOfInitialSpherePolyhedrions() {
        return 0;
    }

    /**
     * Squared distances are measured from the center, and nearer is better. For example, with
     * the center at the origin, (3,4,0) gives 25 and beats (0,0,6), which gives 36.
     */
    @Override
    public int comparePositions(
            double thisX, double thisY, double thisZ,
            double thatX, double thatY, double thatZ) {
        // we omit sqrt
        return Double.compare(Orthonormal3DBasis.lengthSquare(thisX - centerX, thisY - centerY, thisZ - centerZ),
                Orthonormal3DBasis.lengthSquare(thatX - centerX, thatY - centerY, thatZ - centerZ));
    }

    @Override
    public SpherePolyhedrion packFirst(SpherePolyhedrion objectToPack) {
        // The first object sits exactly at the center, at distance zero, so no later position can
        // rank strictly better.
        return objectToPack.moveTo(centerX, centerY, centerZ);
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        // The base call writes app and geometry first, and geometryName() needs this class
        // registered, which the base static block does as "spherical-heap".
        super.toJsonImplementation(builder);
        builder.add("centerX", centerX);
        builder.add("centerY", centerY);
        builder.add("centerZ", centerZ);
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        // A missing key becomes 0.0 instead of keeping the previous center; setToJson in the base
        // then clears the cached radius.
        setCenterX(Jsons.getDouble(json, "centerX", 0.0));
        setCenterY(Jsons.getDouble(json, "centerY", 0.0));
        setCenterZ(Jsons.getDouble(json, "centerZ", 0.0));
    }
}
