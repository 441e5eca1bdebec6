/*
 * Defines the base of sphere-polyhedron kinds: each kind carries an id, label, fraction, color and
 * packing-restriction set, and subclasses create the actual objects from a Random. A name-to-class
 * registry is filled from StandardClass when the class loads and can be extended by registerKind.
 * toJson writes a "kind" name when one is registered, plus the class name and all fields. valueOf
 * chooses the class from "kind" or else "class", creates it through its no-arg constructor, and
 * then lets fromJsonImplementation fill it. Ids are longs shown as up to eight ASCII characters
 * packed big-endian, with a "$" prefix for negative system ids and a hex fallback.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.PackingRestriction;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.PackingRestrictionFactory;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.SpherePolyhedraNeighbourhoodPackingRestrictionSet;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public abstract class SpherePolyhedronKind implements PackingRestrictionFactory {
    public static final String CLASS_JSON_PROPERTY = "class";
    public static final String KIND_JSON_PROPERTY = "kind";

    public static final String FRIENDLY_ID_SYSTEM_PREFIX = "$";

    /**
     * Each constant pairs the simple name used as the JSON "kind" value with a kind class; the
     * static block below registers them in declaration order.
     */
    public enum StandardClass {
        SPHERE("sphere", SphereKind.class),
        SPHERE_CYLINDER("sphere-cylinder", SphereCylinderKind.class),
        SPHERE_ONE_SIZE_PARALLELEPIPED("sphere-one-size-parallelepiped", SphereOneSizeParallelepipedKind.class),
        SPHERE_ONE_SIZE_PARALLELOGRAM("sphere-one-size-parallelogram", SphereOneSizeParallelogramKind.class),
        SPHERE_CUBE("sphere-cube", SphereCubeKind.class),
        CUBE("cube", CubeKind.class),
        SPHERE_BAR("sphere-bar", SphereBarKind.class),
        BAR("bar", BarKind.class),
        SPHERE_CROSS("sphere-cross", SphereCrossKind.class);

        private final String simpleName;
        /**
         * Typed as KindWithRandomDistribution so newKind can return that type without a cast,
         * while kindClass() widens it.
         */
        private final Class<? extends KindWithRandomDistribution> kindClass;

        StandardClass(String simpleName, Class<? extends KindWithRandomDistribution> kindClass) {
            this.simpleName = simpleName;
            this.kindClass = kindClass;
        }

        public String simpleName() {
            return simpleName;
        }

        public Class<? extends SpherePolyhedronKind> kindClass() {
            return kindClass;
        }

        public KindWithRandomDistribution newKind() {
            return SpherePolyhedronKind.newInstance(kindClass);
        }
    }

    /**
     * Insertion order matters for kindName: the first registered name for a class wins, and
     * registering an existing name replaces its class.
     */
    private static final Map<String, Class<? extends SpherePolyhedronKind>> KNOWN_KINDS =
            Collections.synchronizedMap(new LinkedHashMap<>());
    private static final long DEFAULT_ID = 1;
    private static final int DEFAULT_LABEL = 1;

    static {
        // Runs at class initialization, so the standard names are known to valueOf before any
        // other registerKind call.
        for (StandardClass standardClass : StandardClass.values()) {
            registerKind(standardClass.simpleName(), standardClass.kindClass());
        }
    }

    private long id = DEFAULT_ID;
    private int label = DEFAULT_LABEL;
    private double fraction = 1.0;
    private Color color = Color.WHITE;

    private SpherePolyhedraNeighbourhoodPackingRestrictionSet restrictionSet =
            new SpherePolyhedraNeighbourhoodPackingRestrictionSet();

    // auxiliary fields
    private String kindName = null;
    /**
     * Separates "not yet searched" from "searched and found nothing", so a null kindName is cached
     * too.
     */
    private boolean kindNameFound = false;

    protected SpherePolyhedronKind() {
    }

    public static <T extends SpherePolyhedronKind> T newInstance(Class<T> kindClass) {
        return newInstance(kindClass, null);
    }

    /**
     * With a null subclassName, kindParentClass itself is instantiated, so it must be concrete and
     * have a no-arg constructor. Otherwise the named class is loaded and checked to be a subclass.
     * Each listed reflective failure, including a non-subclass, becomes a JsonException.
     */
    public static <T extends SpherePolyhedronKind> T newInstance(Class<T> kindParentClass, String subclassName) {
        Objects.requireNonNull(kindParentClass, "Null kind class");
        try {
            if (subclassName == null) {
                return kindParentClass.getDeclaredConstructor().newInstance();
            }
            Class<? extends T> clazz = Class.forName(subclassName).asSubclass(kindParentClass);
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ClassCastException |
                IllegalAccessException |
                InstantiationException |
                ClassNotFoundException |
                InvocationTargetException |
                NoSuchMethodException e) {
            throw new JsonException("Cannot create sphere-polyhedron kind for class " + subclassName, e);
        }
    }

    /**
     * "kind" takes priority: when present, the class comes from the registry and "class" is
     * ignored. An unregistered name gives a null class, so newInstance throws
     * NullPointerException. Without "kind", "class" is required and loaded by reflection against
     * this base class.
     */
    public static SpherePolyhedronKind valueOf(JsonObject json) {
        String kindName = json.getString(KIND_JSON_PROPERTY, null);
        Class<? extends SpherePolyhedronKind> kindClass = kindName != null ? KNOWN_KINDS.get(kindName) :
                SpherePolyhedronKind.class;
        final String className = kindName != null ? null : Jsons.reqString(json, CLASS_JSON_PROPERTY);
        SpherePolyhedronKind object = newInstance(kindClass, className);
        object.fromJsonImplementation(json);
        return object;
    }

    public static void registerKind(String simpleName, Class<? extends SpherePolyhedronKind> kindClass) {
        Objects.requireNonNull(simpleName, "Null simple name");
        Objects.requireNonNull(kindClass, "Null kind class");
        KNOWN_KINDS.put(simpleName, kindClass);
    }

    public final long getId() {
        return id;
    }

    public final String getFriendlyId() {
        return idToFriendlyString(id);
    }

    /**
     * Only positive ids can be assigned here, even though the friendly-string functions also
     * handle zero and negative system ids.
     */
    public final SpherePolyhedronKind setId(long id) {
        if (id <= 0) {
            throw new IllegalArgumentException("Zero or negative id = " + id);
        }
        this.id = id;
        return this;
    }

    public int getLabel() {
        return label;
    }

    public SpherePolyhedronKind setLabel(int label) {
        this.label = label;
        return this;
    }

    public final double getFraction() {
        return fraction;
    }

    /**
     * Zero is allowed, and NaN passes because the comparison is false.
     */
    public final SpherePolyhedronKind setFraction(double fraction) {
        if (fraction < 0.0) {
            throw new IllegalArgumentException("Negative fraction");
        }
        this.fraction = fraction;
        return this;
    }

    public final Color getColor() {
        return color;
    }

    public final SpherePolyhedronKind setColor(Color color) {
        this.color = Objects.requireNonNull(color, "Null color");
        return this;
    }

    public final SpherePolyhedraNeighbourhoodPackingRestrictionSet getRestrictionSet() {
        return restrictionSet;
    }

    public final SpherePolyhedronKind setRestrictionSet(SpherePolyhedraNeighbourhoodPackingRestrictionSet restrictionSet) {
        this.restrictionSet = Objects.requireNonNull(restrictionSet, "Null restrictions set");
        return this;
    }

    public abstract SpherePolyhedrion newSpherePolyhedrion(Random rnd);

    /**
     * Builds a whole object only to measure it, so it advances rnd exactly as newSpherePolyhedrion
     * would.
     */
    public double newSpherePolyhedrionSummaryVolume(Random rnd) {
        return newSpherePolyhedrion(rnd).summaryVolume();
    }

    public final JsonObject toJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        toJsonImplementation(builder);
        return builder.build();
    }

    /**
     * Overwrites this instance in place; the JSON's "kind" and "class" are not checked against
     * this object's class.
     */
    public void setToJson(JsonObject json) {
        Objects.requireNonNull(json, "Null json");
        fromJsonImplementation(json);
    }

    /**
     * Locks the map itself because iterating a Collections.synchronizedMap requires holding its
     * mutex. The per-instance cache does not see names registered after the first call.
     */
    public final String kindName() {
        // the result of the first search is cached, including a null result
        synchronized (KNOWN_KINDS) {
            if (kindNameFound) {
                return kindName;
            }
            kindNameFound = true;
            for (Map.Entry<String, Class<? extends SpherePolyhedronKind>> e : KNOWN_KINDS.entrySet()) {
                if (this.getClass().equals(e.getValue())) {
                    return kindName = e.getKey();
                }
            }
            return kindName = null;
        }
    }

    /**
     * objectToPack is ignored; the whole restriction set is returned for every object.
     */
    @Override
    public PackingRestriction getRecommendedPackingRestriction(SpherePolyhedrion objectToPack) {
        return restrictionSet;
    }

    @Override
    public String toString() {
        return "kind " + this.getClass().getSimpleName()
                + ": id " + this.getFriendlyId()
                + ", color " + Jsons.toString(color)
                + ", fraction " + fraction
                + (restrictionSet.numberOfRestrictions() == 0 ? "" : ", " + restrictionSet);
    }

    /**
     * Both the friendly "id" and "numeric_id" are written, and on reading "numeric_id" wins.
     */
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        String kindName = kindName();
        if (kindName != null) {
            builder.add(KIND_JSON_PROPERTY, kindName);
        }
        builder.add(CLASS_JSON_PROPERTY, this.getClass().getName());
        builder.add("id", this.getFriendlyId());
        builder.add("label", this.getLabel());
        builder.add("numeric_id", this.id);
        builder.add("color", Jsons.toString(color));
        builder.add("fraction", fraction);
        if (restrictionSet.numberOfRestrictions() > 0) {
            builder.add("restrictions", restrictionSet.toJsonArray());
        }
    }

    /**
     * Missing fields fall back to label 1, fraction 1.0, white and an empty restriction set; the
     * previous restriction set is replaced, not merged.
     */
    protected void fromJsonImplementation(JsonObject json) {
        setId(getId(json));
        setLabel(json.getInt("label", DEFAULT_LABEL));
        setFraction(Jsons.getDouble(json, "fraction", 1.0));
        setColor(Jsons.toColor(json.getString("color", "#FFFFFF")));
        setRestrictionSet(new SpherePolyhedraNeighbourhoodPackingRestrictionSet()
                .setToJson(Jsons.getJsonObjectsOrEmptyList(json, "restrictions")));
    }

    /**
     * Each of the 8 bytes, most significant first, becomes one character. For example, 0x4142
     * gives six zero bytes, then 0x41 and 0x42, which is "      AB" trimmed to "AB". Negative ids
     * are negated and prefixed with "$". Long.MIN_VALUE stays negative after negation, and its top
     * byte 0x80 is invalid, so it yields "$0x8000000000000000".
     */
    public static String idToFriendlyString(long id) {
        boolean system = id < 0;
        String prefix = "";
        if (system) {
            id = -id;
            prefix = FRIENDLY_ID_SYSTEM_PREFIX;
        }
        StringBuilder sb = new StringBuilder();
        for (int k = 7; k >= 0; k--) {
            char c = (char) ((id >>> (k * 8)) & 0xFF);
            // Zero bytes are allowed except the lowest. Leading zeros become spaces removed by
            // trim, and inner zeros become kept spaces, so 0x410042 gives "A B". A zero low byte,
            // as in 0x4100, forces "0x4100".
            boolean allowedZeroChar = c == 0 && k > 0;
            if (!allowedZeroChar && !isValidIdChar(c)) {
                // text presentation is impossible
                return String.format("%s0x%X", prefix, id);
            }
            if (c == 0) {
                c = ' ';
            }
            sb.append(c);
        }
        String result = sb.toString().trim();
        assert result.length() > 0 : "Zero low byte of " + id + " was not detected above!";
        assert result.length() <= 8 : "Too long result: \"" + result + "\" (" + result.length() + " characters)";
        // Text starting with '0' would be read back as a number by friendlyStringToId, so the hex
        // form is emitted instead.
        if (result.charAt(0) == '0') {
            return String.format("%s0x%X", prefix, id);
        }
        return prefix + result;
    }

    public static long friendlyStringToId(String friendlyId) {
        Objects.requireNonNull(friendlyId, "Null friendly ID");
        friendlyId = friendlyId.trim();
        boolean system = friendlyId.startsWith(FRIENDLY_ID_SYSTEM_PREFIX);
        if (system) {
            friendlyId = friendlyId.substring(FRIENDLY_ID_SYSTEM_PREFIX.length());
        }
        // note: system ID can be zero!
        final int length = friendlyId.length();
        if (length == 0) {
            throw new IllegalArgumentException("Empty string is not an id");
        }
        // A leading '0' marks numeric form, and Long.decode accepts "0x" hex, plain "0" and
        // leading-zero octal. Magnitude 2^63 cannot be decoded as a positive long, hence the
        // explicit case. The result is MIN_VALUE with or without "$", because negating it leaves
        // it unchanged.
        if (friendlyId.charAt(0) == '0') {
            if (friendlyId.equalsIgnoreCase("0x8000000000000000")) {
                return Long.MIN_VALUE; // Long.decode bug
            }
            return system ?
                    -Long.decode(friendlyId) :
                    Long.decode(friendlyId);
        }
        if (length > 8) {
            throw new IllegalArgumentException("String \"" + friendlyId + "\" is longer than 8 characters; " +
                    "cannot be an id");
        }
        // Shifts characters in most significant first, the inverse of idToFriendlyString: "A B"
        // gives (0x41<<16)|(0<<8)|0x42 = 0x410042. Text starting with another digit is read as
        // characters, so "12" gives 0x3132, not twelve.
        long id = 0;
        for (int k = 0; k < length; k++) {
            char c = friendlyId.charAt(k);
            if (c == ' ') {
                c = 0; // Note: here we allow the middle zero char
            } else if (!isValidIdChar(c)) {
                throw new IllegalArgumentException("Illegal characters for id (" +
                        (c > 32 && c < 127 ? "'" + c + "', " : "") +
                        "code 0x" + Integer.toHexString(c) + ")");
            }
            id = (id << 8) | c;
        }
        return system ? -id : id;
    }

    /**
     * Tokens are separated by whitespace or commas. A leading comma still makes split return an
     * empty first token, so ",A" gives "" and "A"; that is why empty tokens are checked. A bare
     * "$" maps to system id 0, since friendlyStringToId would reject it as empty once the prefix
     * is removed.
     */
    public static Set<Long> splitKindIds(String kindsList) {
        Objects.requireNonNull(kindsList, "Null string with kinds list");
        kindsList = kindsList.trim();
        Set<Long> result = new HashSet<>();
        if (!kindsList.isEmpty()) {
            for (String s : kindsList.split("[\\s,]+")) {
                if (!s.isEmpty()) {
                    result.add(s.equals(FRIENDLY_ID_SYSTEM_PREFIX) ? 0 : friendlyStringToId(s));
                }
            }
        }
        return result;
    }

    /**
     * Matches raw tokens against getFriendlyId text, not parsed ids, so "0x4100" matches but
     * "0X4100" does not. An empty list returns the given collection unchanged; otherwise the
     * result is a new list in the input's order.
     */
    public static Collection<SpherePolyhedronKind> selectKinds(
            String kindsList,
            Collection<SpherePolyhedronKind> kinds) {
        Objects.requireNonNull(kindsList, "Null list of kinds to select");
        Objects.requireNonNull(kinds, "Null kinds");
        kindsList = kindsList.trim();
        if (!kindsList.isEmpty()) {
            Set<String> allowed = new HashSet<>(Arrays.asList(kindsList.split("[\\s,]+")));
            List<SpherePolyhedronKind> selected = new ArrayList<>();
            for (SpherePolyhedronKind kind : kinds) {
                if (allowed.contains(kind.getFriendlyId())) {
                    selected.add(kind);
                }
            }
            kinds = selected;
        }
        return kinds;
    }

    /**
     * Both validators return the value so callers can check inline; NaN passes both because
     * comparisons with NaN are false.
     */
    static double positive(double value, String valueName) {
        if (value <= 0.0) {
            throw new IllegalArgumentException("Zero or negative " + valueName + " = " + value);
        }
        return value;
    }

    static double nonNegative(double value, String valueName) {
        if (value < 0.0) {
            throw new IllegalArgumentException("Negative " + valueName + " = " + value);
        }
        return value;
    }

    /**
     * A numeric "numeric_id" takes precedence, and longValueExact throws ArithmeticException for
     * fractional or out-of-range numbers. Without it, the friendly "id" is required.
     */
    private static long getId(JsonObject json) {
        JsonValue idJsonValue = json.get("numeric_id");
        if (idJsonValue instanceof JsonNumber) {
            return ((JsonNumber) idJsonValue).longValueExact();
        }
        if (idJsonValue != null) {
            throw new JsonException("Invalid JSON: \"numeric_id\" is not a number <<<" + json + ">>>");
        }
        String s = Jsons.reqString(json, "id");
        try {
            long id = friendlyStringToId(s);
            // Zero passes this check and is then rejected by setId with IllegalArgumentException
            // rather than JsonException.
            if (id < 0) {
                throw new JsonException("Invalid JSON: \"id\"=\"" + s + "\" is system and is not allowed here " +
                        "<<<" + json + ">>>");
            }
            return id;
        } catch (RuntimeException e) {
            throw new JsonException("Invalid JSON: illegal \"id\" value: " + e.getMessage() +
                    " <<<" + json + ">>>", e);
        }
    }

    /**
     * Allows ASCII letters, digits and _ - ~ @. A space is not valid here but is handled
     * separately by the callers as a zero byte.
     */
    private static boolean isValidIdChar(char c) {
        return c >= 'A' && c <= 'Z'
                || c >= 'a' && c <= 'z'
                || c >= '0' && c <= '9'
                || c == '_' || c == '-' || c == '~' || c == '@';
    }
}
