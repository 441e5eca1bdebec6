/*
 * Describes one preferred axis: a direction vector kept both as given and normalized, an angle
 * deviation, and a RandomAngleDistribution. newRandomBasisAlongDirection builds a random basis
 * from the raw vector, then rotates it by an angle drawn from the distribution and scaled by the
 * deviation in radians. JSON stores the raw vector and the deviation in degrees, and setToJson
 * rebuilds everything through the setters.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import net.tornetro.json.Jsons;
import net.tornetro.math.geometry.Orthonormal3DBasis;
import net.tornetro.math.geometry.StraightLine3D;

public final class PreferredDirection {
    /**
     * The raw vector as last passed to setDirection, defaulting to (0, 0, 1). It is written to
     * JSON unchanged.
     */
    private double x = 0.0;
    private double y = 0.0;
    private double z = 1.0;

    /**
     * Unit-length copy of the vector, recomputed on every setDirection call.
     */
    private double normalX = 0.0;
    private double normalY = 0.0;
    private double normalZ = 1.0;
    /**
     * Kept in step with the degrees field only by setAngleDeviationInDegrees; both start at zero.
     */
    private double angleDeviationInRadians = 0.0;
    private double angleDeviationInDegrees = 0.0;

    private RandomAngleDistribution distribution = RandomAngleDistribution.NORMAL;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public PreferredDirection setDirection(double x, double y, double z) {
        final double length = Math.sqrt(x * x + y * y + z * z);
        // Rejects vectors shorter than 1e-20 before any field changes, so a failed call keeps the
        // old direction. For example, (3, 0, 4) has length 5 and gives normals 0.6, 0 and 0.8.
        if (length < 1e-20) {
            throw new IllegalArgumentException("Zero or too short direction vector (" + x + ", " + y + ", " + z + ")");
        }
        this.x = x;
        this.y = y;
        this.z = z;
        this.normalX = x / length;
        this.normalY = y / length;
        this.normalZ = z / length;
        return this;
    }

    public PreferredDirection setDirectionAlongStraight(StraightLine3D straight) {
        return setDirection(straight.dx(), straight.dy(), straight.dz());
    }

    public double getNormalX() {
        return normalX;
    }

    public double getNormalY() {
        return normalY;
    }

    public double getNormalZ() {
        return normalZ;
    }

    public double getAngleDeviationInDegrees() {
        return angleDeviationInDegrees;
    }

    public PreferredDirection setAngleDeviationInDegrees(double angleDeviationInDegrees) {
        this.angleDeviationInDegrees = SpherePolyhedronKind.nonNegative(angleDeviationInDegrees,
                "angleDeviationInDegrees");
        // newRandomBasisAlongDirection uses the radians value, while JSON stores the degrees
        // value.
        this.angleDeviationInRadians = StrictMath.toRadians(angleDeviationInDegrees);
        return this;
    }

    public RandomAngleDistribution getDistribution() {
        return distribution;
    }

    public PreferredDirection setDistribution(RandomAngleDistribution distribution) {
        this.distribution = Objects.requireNonNull(distribution, "Null distribution");
        return this;
    }


    public final JsonObject toJson() {
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("x", x);
        builder.add("y", y);
        builder.add("z", z);
        builder.add("angle_deviation", angleDeviationInDegrees);
        builder.add("distribution", distribution.name());
        return builder.build();
    }

    public PreferredDirection setToJson(JsonObject json) {
        Objects.requireNonNull(json, "Null json");
        final double x = Jsons.reqDouble(json, "x");
        final double y = Jsons.reqDouble(json, "y");
        final double z = Jsons.reqDouble(json, "z");
        // Each step sets its own fields, so if a later step throws, the direction set here has
        // already changed.
        setDirection(x, y, z);
        final double angleDeviation = Jsons.reqDouble(json, "angle_deviation");
        setAngleDeviationInDegrees(angleDeviation);
        // A missing "distribution" key falls back to NORMAL.
        final String s = json.getString("distribution", RandomAngleDistribution.NORMAL.name());
        final RandomAngleDistribution distribution = RandomAngleDistribution.valueOfOrNull(s);
        Jsons.requireNonNull(distribution, json, "distribution", "unknown (\"" + s
                + "\", " + Arrays.toString(RandomAngleDistribution.values()) + " allowed)", null);
        setDistribution(distribution);
        return this;
    }

    public Orthonormal3DBasis newRandomBasisAlongDirection(Random random) {
        Objects.requireNonNull(random, "Null random generator");
        Orthonormal3DBasis basis = Orthonormal3DBasis.newRandomBasis(random, x, y, z);
        // The angle is drawn even when the deviation is zero, so the generator always advances by
        // one draw, and the rotation angle is then 0.
        basis = basis.rotateKI(distribution.next(random, angleDeviationInRadians));
        return basis;
    }
}
