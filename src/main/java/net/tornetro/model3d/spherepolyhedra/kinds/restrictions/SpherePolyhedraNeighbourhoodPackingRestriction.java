/*
 * Base for restrictions that can be written to and read from JSON, named by a short string under
 * the "restriction" key. A static registry maps these names to subclasses, and the static block
 * fills it from StandardClass. valueOf reads the name, looks up the class, creates an instance
 * through its no-argument constructor and lets the subclass read its own fields. toJson writes the
 * name first and then the subclass fields, because each override calls super first.
 * restrictionName finds the name by looking up this object's class in the registry and caches it.
 */
package net.tornetro.model3d.spherepolyhedra.kinds.restrictions;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.tornetro.json.Jsons;

public abstract class SpherePolyhedraNeighbourhoodPackingRestriction
        implements PackingRestriction {
    public static final String RESTRICTION_JSON_PROPERTY = "restriction";

    /**
     * The simple names are the values written under the "restriction" key, and the enum order is
     * the order in which they are registered.
     */
    public enum StandardClass {
        NEIGHBOUR_INDEX_REQUIREMENT("require-index", NeighbourIndexRequirement.class),
        NEIGHBOUR_KIND_SET_REQUIREMENT("require-kinds", NeighbourKindSetRequirement.class),
        NEIGHBOUR_KIND_SET_PROHIBITION("prohibit-kinds", NeighbourKindSetProhibition.class);

        private final String simpleName;
        private final Class<? extends SpherePolyhedraNeighbourhoodPackingRestriction> restrictionClass;

        StandardClass(String simpleName,
                      Class<? extends SpherePolyhedraNeighbourhoodPackingRestriction> restrictionClass) {
            this.simpleName = simpleName;
            this.restrictionClass = restrictionClass;
        }
    }

    private static final Map<String, Class<? extends SpherePolyhedraNeighbourhoodPackingRestriction>>
            KNOWN_RESTRICTIONS = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Cache for restrictionName; it stays null until the first successful lookup.
     */
    private String restrictionName = null;

    public static <T extends SpherePolyhedraNeighbourhoodPackingRestriction>
    T newInstance(Class<T> restrictionClass) {
        Objects.requireNonNull(restrictionClass, "Null kind class");
        try {
            // The class needs an accessible no-argument constructor, and every reflection failure
            // is wrapped in a JsonException so that valueOf callers see one exception type.
            return restrictionClass.getDeclaredConstructor().newInstance();
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            throw new JsonException("Cannot create restriction for " + restrictionClass, e);
        }
    }

    public static SpherePolyhedraNeighbourhoodPackingRestriction valueOf(JsonObject json) {
        final String restrictionName = Jsons.reqString(json, RESTRICTION_JSON_PROPERTY);
        final Class<? extends SpherePolyhedraNeighbourhoodPackingRestriction> restrictionClass =
                KNOWN_RESTRICTIONS.get(restrictionName);
        // A null class here means the name is not registered, and it is passed to
        // Jsons.requireNonNull with an "unknown" message that quotes the name.
        Jsons.requireNonNull(restrictionClass, json, RESTRICTION_JSON_PROPERTY, "unknown \"" + restrictionName + "\"", null);
        final SpherePolyhedraNeighbourhoodPackingRestriction restriction = newInstance(restrictionClass);
        // The subclass reads its own fields; the "restriction" key has already been used to choose
        // the class.
        restriction.fromJsonImplementation(json);
        return restriction;
    }

    static {
        // Runs when the class is initialised, so the standard names are present before any valueOf
        // or restrictionName lookup.
        for (StandardClass standardClass : StandardClass.values()) {
            registerRestriction(standardClass.simpleName, standardClass.restrictionClass);
        }
    }

    public final JsonObject toJson() {
        final JsonObjectBuilder builder = Json.createObjectBuilder();
        toJsonImplementation(builder);
        return builder.build();
    }

    public final String toJsonString() {
        return Jsons.toPrettyString(toJson());
    }

    /**
     * Overwrites this object's fields without checking that the "restriction" name in json matches
     * this class; missing keys reset fields to their JSON defaults, for example index to -1.
     */
    public void setToJson(JsonObject json) {
        Objects.requireNonNull(json, "Null json");
        fromJsonImplementation(json);
    }

    public final String restrictionName() {
        synchronized (KNOWN_RESTRICTIONS) {
            if (this.restrictionName != null) {
                return this.restrictionName;
            }
            for (Map.Entry<String, Class<? extends SpherePolyhedraNeighbourhoodPackingRestriction>> entry :
                    KNOWN_RESTRICTIONS.entrySet()) {
                // Matching uses the exact runtime class, so an unregistered subclass of a
                // registered class finds no name.
                if (this.getClass().equals(entry.getValue())) {
                    return this.restrictionName = entry.getKey();
                }
            }
        }
        // Reached only when no registry entry has this object's class.
        throw new IllegalStateException(this.getClass() + " has no registered restriction name: you must register it"
                + " by registerRestriction method");
    }

    @Override
    public String toString() {
        return restrictionName();
    }

    protected void toJsonImplementation(JsonObjectBuilder builder) {
        // Subclasses call this before adding their own keys, so "restriction" comes first in the
        // built object.
        builder.add(RESTRICTION_JSON_PROPERTY, restrictionName());
    }

    /**
     * Left empty because the "restriction" key is consumed by valueOf, and subclasses add their
     * own fields after calling super.
     */
    protected void fromJsonImplementation(JsonObject json) {
    }

    /**
     * Subclasses return NONE or a simpler equivalent restriction when their settings allow it; the
     * default keeps this object.
     */
    PackingRestriction optimize() {
        return this;
    }

    private static void registerRestriction(
            String simpleName,
            Class<? extends SpherePolyhedraNeighbourhoodPackingRestriction> restrictionClass)
    {
        Objects.requireNonNull(simpleName, "Null simple name");
        Objects.requireNonNull(restrictionClass, "Null restriction class");
        // Putting a name that is already present replaces its class, and the method is called only
        // from the static block.
        KNOWN_RESTRICTIONS.put(simpleName, restrictionClass);
    }
}
