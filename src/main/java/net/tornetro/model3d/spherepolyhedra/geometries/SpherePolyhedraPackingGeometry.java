package net.tornetro.model3d.spherepolyhedra.geometries;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import net.tornetro.json.Jsons;
import net.tornetro.math.geometry.StraightLine3D;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrionPositionComparator;

/**
 * <p>Describes geometry of a "packing" task for a set of the {@link SpherePolyhedrion} objects:
 * a model, containing information about a region, where the objects should be packed,
 * and some data to allow packing the objects by a greedy algorithm.</p>
 *
 * <p>This is a base abstract class, but it can be used for standard storing/loading of the geometry objects
 * in JSON format. Standard usage requires that the geometry classes are registered in {@link #KNOWN_GEOMETRIES}
 * under their geometry names.</p>
 */
public abstract class SpherePolyhedraPackingGeometry implements SpherePolyhedrionPositionComparator {
    public static final String APP_NAME = "sphere-polyhedra-packing-geometry";
    public static final String GEOMETRY_JSON_PROPERTY = "geometry";

    /**
     * Wrapped in a synchronized map so registration and lookup can come from any thread. Iteration
     * still needs the map's own lock, which geometryName takes. The insertion order decides which
     * name wins if one class is registered twice.
     */
    private static final Map<String, Class<? extends SpherePolyhedraPackingGeometry>> KNOWN_GEOMETRIES =
            Collections.synchronizedMap(new LinkedHashMap<>());
    static {
        registerGeometry("spherical-heap", SphericalHeap.class);
        registerGeometry("vertical-box", VerticalRectangularBox.class);
    }

    private String geometryName = null;
    private volatile Double maxInitialSpherePolyhedraContainingSphereRadius = null;

    /**
     * The JSON must carry "app" equal to APP_NAME and a registered "geometry" name. The class is
     * created through its no-argument constructor, and any failure there is rethrown as
     * JsonException.
     */
    public static SpherePolyhedraPackingGeometry valueOf(JsonObject json) {
        if (!APP_NAME.equals(json.getString("app", null))) {
            throw new JsonException("JSON is not a packing geometry for sphere-polyhedra: " +
                    "no \"app\": \"" + APP_NAME + "\" element");
        }
        String geometryName = Jsons.reqString(json, GEOMETRY_JSON_PROPERTY);
        final Class<? extends SpherePolyhedraPackingGeometry> geometryClass = KNOWN_GEOMETRIES.get(geometryName);
        Jsons.requireNonNull(geometryClass, json, GEOMETRY_JSON_PROPERTY, "unknown \"" + geometryName + "\"", null);
        final SpherePolyhedraPackingGeometry geometry;
        try {
            geometry = geometryClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new JsonException("Cannot create geometry for " + geometryClass, e);
        }
        geometry.fromJsonImplementation(json);
        return geometry;
    }

    /**
     * Returns <tt>true</tt> if the object <tt>objectToPack</tt> can be packed into this geometry
     * after a parallel shift.
     *
     * @param objectToPack new object to add to the packing.
     * @return <tt>true</tt> if the object <tt>objectToPack</tt> can be packed after a parallel shift.
     */
    public abstract boolean canBePackedAfterParallelShift(SpherePolyhedrion objectToPack);

    /**
     * Returns <tt>true</tt> if the position of the object <tt>newlyPackedObject</tt>
     * is allowed in this geometry.
     *
     * @param newlyPackedObject an object added to the packing on the current step of the greedy algorithm.
     * @return <tt>true</tt> if the position of the object <tt>newlyPackedObject</tt> is allowed.
     */
    public abstract boolean isPositionAllowed(SpherePolyhedrion newlyPackedObject);

    /**
     * Generates a random packing direction for the object <tt>objectToPack</tt>.
     *
     * @param result       preallocated straight line, where the random direction should be placed.
     * @param objectToPack object to pack.
     * @param random       random generator.
     * @return <tt>true</tt> if the random direction has been generated; <tt>false</tt>
     * if the object <tt>objectToPack</tt> should be skipped.
     */
    public abstract boolean randomPackingDirection(StraightLine3D result, SpherePolyhedrion objectToPack, Random random);

    /**
     * Fills the argument with the initial set of "sphere-polyhedra" of this geometry.
     *
     * @param spherePolyhedra receiver of the initial set of "sphere-polyhedra".
     */
    public abstract void buildInitialSpherePolyhedra(SpherePolyhedra spherePolyhedra);

    /**
     * Returns the number of "sphere-polyhedra", built by
     * {@link #buildInitialSpherePolyhedra(SpherePolyhedra) buildInitialSpherePolyhedra} method.
     */
    public abstract int numberOfInitialSpherePolyhedra();

    /**
     * Returns the total number of "sphere-polyhedrions", joined together to form the initial "sphere-polyhedra",
     * built by {@link #buildInitialSpherePolyhedra(SpherePolyhedra) buildInitialSpherePolyhedra} method.
     */
    public abstract int numberOfInitialSpherePolyhedrions();

    /**
     * Compares two positions <tt>(thisX,thisY,thisZ)</tt> and <tt>(thatX,thatY,thatZ)</tt>
     * in the packing geometry coordinates.
     *
     * @param thisX first point, x-coordinate.
     * @param thisY first point, y-coordinate.
     * @param thisZ first point, z-coordinate.
     * @param thatX second point, x-coordinate.
     * @param thatY second point, y-coordinate.
     * @param thatZ second point, z-coordinate.
     * @return negative integer, zero, or a positive integer as the first position is considered, respectively,
     * "better", equal or "worse" than the second one.
     */
    @Override
    public abstract int comparePositions(double thisX, double thisY, double thisZ, double thatX, double thatY, double thatZ);

    /**
     * Places the object <tt>objectToPack</tt> into its first position in this geometry.
     *
     * @param objectToPack a next object that we will try to pack.
     * @return the placed object.
     */
    public abstract SpherePolyhedrion packFirst(SpherePolyhedrion objectToPack);

    public double maxInitialSpherePolyhedraContainingSphereRadius() {
        // Reads the volatile field once into a local, so a concurrent clearCache cannot make this
        // return null. Two threads may both compute the value; each stores the same result.
        Double maxRadius = maxInitialSpherePolyhedraContainingSphereRadius;
        if (maxRadius == null) {
            maxInitialSpherePolyhedraContainingSphereRadius = maxRadius =
                    findMaxInitialSpherePolyhedraContainingSphereRadius();
        }
        return maxRadius;
    }

    /**
     * Needed after any change that affects buildInitialSpherePolyhedra, or the cached radius goes
     * stale.
     */
    public void clearCache() {
        maxInitialSpherePolyhedraContainingSphereRadius = null;
    }

    public final JsonObject toJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        toJsonImplementation(builder);
        return builder.build();
    }

    public final String toJsonString() {
        return Jsons.toPrettyString(toJson());
    }

    /**
     * Unlike valueOf, this does not check "app" or "geometry". The cache is cleared after loading
     * because the new parameters may change the initial objects.
     */
    public void setToJson(JsonObject json) {
        Objects.requireNonNull(json, "Null json");
        fromJsonImplementation(json);
        clearCache();
    }

    /**
     * The name is looked up once under the map lock and then cached. An unregistered subclass
     * fails here, so toJson throws for it.
     */
    public final String geometryName() {
        synchronized (KNOWN_GEOMETRIES) {
            if (geometryName != null) {
                return geometryName;
            }
            for (Map.Entry<String, Class<? extends SpherePolyhedraPackingGeometry>> entry : KNOWN_GEOMETRIES.entrySet()) {
                if (getClass().equals(entry.getValue())) {
                    return geometryName = entry.getKey();
                }
            }
            throw new IllegalStateException(getClass() + " has no registered geometry name: "
                    + "you must register it by registerGeometry method");
        }
    }

    /**
     * Subclasses must call this first. valueOf rejects JSON without "app" and "geometry".
     */
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        builder.add("app", APP_NAME);
        builder.add(GEOMETRY_JSON_PROPERTY, geometryName());
    }

    protected void fromJsonImplementation(JsonObject json) {
        // - nothing to do
    }

    private static void registerGeometry(
            String simpleName,
            Class<? extends SpherePolyhedraPackingGeometry> geometryClass) {
        Objects.requireNonNull(simpleName, "Null simple name");
        Objects.requireNonNull(geometryClass, "Null geometry class");
        KNOWN_GEOMETRIES.put(simpleName, geometryClass);
    }

    /**
     * Rebuilds the initial set on every call, which is why the result is cached. Returns 0 when
     * there are no initial objects.
     */
    private double findMaxInitialSpherePolyhedraContainingSphereRadius() {
        double max = 0.0;
        final SpherePolyhedra spherePolyhedra = SpherePolyhedra.newEmpty();
        buildInitialSpherePolyhedra(spherePolyhedra);
        final int n = spherePolyhedra.numberOfSpherePolyhedra();
        for (int k = 0; k < n; k++) {
            final double r = spherePolyhedra.containingSphereRadius(k);
            if (r > max) {
                max = r;
            }
        }
        return max;
    }

    /**
     * Strict bound: value == min is rejected. NaN passes, because a comparison with NaN is false.
     */
    static double greaterThan(double value, double min, String valueName) {
        if (value <= min) {
            throw new IllegalArgumentException("Too small " + valueName + " = " + value + " <= " + min);
        }
        return value;
    }

    /**
     * Zero is allowed. NaN also passes, since NaN < 0.0 is false.
     */
    static double nonNegative(double value, String valueName) {
        if (value < 0.0) {
            throw new IllegalArgumentException("Negative " + valueName + " = " + value + " (it is prohibited)");
        }
        return value;
    }

    /**
     * Zero is allowed. Only values above 0 are rejected.
     */
    static long nonPositive(long value, String valueName) {
        if (value > 0L) {
            throw new IllegalArgumentException("Positive " + valueName + " = " + value + " (it is prohibited)");
        }
        return value;
    }
}
