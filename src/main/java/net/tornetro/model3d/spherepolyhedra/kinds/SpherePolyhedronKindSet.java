/*
 * Holds a collection of sphere-polyhedron kinds and indexes them by ID. The first kind seen for
 * each ID supplies that ID's color, label and packing restriction. The set is read from and
 * written to JSON tagged with APP_NAME. When fraction probabilities are supported, the constructor
 * estimates a weight for each kind through the Settings fraction mode and normalizes the weights
 * into cumulative levels, which nextKind uses to draw kinds at random. selectKinds rebuilds a
 * narrower set with the same settings, so its probabilities are recomputed over the kinds it
 * keeps.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.tornetro.arrays.JArrays;
import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.PackingRestriction;
import net.tornetro.model3d.spherepolyhedra.kinds.restrictions.PackingRestrictionFactory;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedron;

public final class SpherePolyhedronKindSet implements PackingRestrictionFactory {
    public static final String APP_NAME = "sphere-polyhedra-kinds";

    public static final class Settings {
        public static final class Fraction {
            /**
             * Fixed sample count; together with the fixed seed below, it makes each volume
             * estimate reproducible.
             */
            private static final int NUMBER_OF_RANDOM_EXAMPLES_TO_ESTIMATE_AVERAGE_VOLUME = 4096;

            public enum Mode {
                NUMBER_OF_OBJECTS("number") {
                    @Override
                    public double estimateProbability(SpherePolyhedronKind kind) {
                        return kind.getFraction();
                    }
                },
                /**
                 * Weighting by fraction divided by average volume makes the expected volume drawn
                 * from each kind proportional to its fraction. For example, kinds with fraction
                 * 0.5 and average volumes 2 and 1 get weights 0.25 and 0.5, which normalize to 1/3
                 * and 2/3, so each kind contributes equal expected volume.
                 */
                SUMMARY_VOLUME("volume") {
                    @Override
                    public double estimateProbability(SpherePolyhedronKind kind) {
                        final double fraction = kind.getFraction();
                        // Each call creates its own seeded generator, so the result does not
                        // depend on the order in which the parallel stream in the constructor
                        // evaluates kinds.
                        Random r = new Random(157);
                        double summaryVolume = 0.0;
                        for (int m = 0; m < NUMBER_OF_RANDOM_EXAMPLES_TO_ESTIMATE_AVERAGE_VOLUME; m++) {
                            summaryVolume += kind.newSpherePolyhedrionSummaryVolume(r);
                        }
                        final double averageVolume = summaryVolume / NUMBER_OF_RANDOM_EXAMPLES_TO_ESTIMATE_AVERAGE_VOLUME;
                        return fraction / averageVolume;
                    }
                };

                private final String alternateName;

                Mode(String alternateName) {
                    this.alternateName = alternateName;
                }

                public abstract double estimateProbability(SpherePolyhedronKind kind);

                /**
                 * Matching ignores case and accepts either the constant name or the alternate
                 * name, so "volume" and "SUMMARY_VOLUME" both give SUMMARY_VOLUME. Unknown names
                 * give null instead of an exception.
                 */
                public static Mode valueOfOrNull(String name) {
                    Objects.requireNonNull(name, "Null name");
                    for (Mode value : values()) {
                        if (value.name().equalsIgnoreCase(name) || value.alternateName.equalsIgnoreCase(name)) {
                            return value;
                        }
                    }
                    return null;
                }
            }

            private Mode mode = Mode.NUMBER_OF_OBJECTS;

            public Mode getMode() {
                return mode;
            }

            public Fraction setMode(Mode mode) {
                this.mode = Objects.requireNonNull(mode, "Null mode");
                return this;
            }

            public Fraction setToJson(JsonObject json) {
                Objects.requireNonNull(json, "Null json");
                // A missing "mode" key falls back to NUMBER_OF_OBJECTS. An unrecognized string
                // yields null here, which is handed to Jsons.requireNonNull with a message listing
                // the allowed values.
                String s = json.getString("mode", Mode.NUMBER_OF_OBJECTS.name());
                Mode mode = Mode.valueOfOrNull(s);
                Jsons.requireNonNull(mode, json, "mode",
                        "unknown (\"" + s + "\", " + Arrays.toString(Mode.values()) + " allowed)", null);
                this.setMode(mode);
                return this;
            }

            public final JsonObject toJson() {
                JsonObjectBuilder builder = Json.createObjectBuilder();
                // Writes the constant name, not the alternate name; valueOfOrNull accepts both
                // when reading.
                builder.add("mode", mode.name());
                return builder.build();
            }
        }

        private Fraction fraction = new Fraction();

        public Fraction getFraction() {
            return fraction;
        }

        public Settings setFraction(Fraction fraction) {
            this.fraction = Objects.requireNonNull(fraction);
            return this;
        }

        /**
         * An absent "fraction" object keeps the current Fraction. A present one replaces it with a
         * fresh Fraction, so any field it omits reverts to its default.
         */
        public Settings setToJson(JsonObject json) {
            Objects.requireNonNull(json, "Null json");
            JsonObject fraction = json.getJsonObject("fraction");
            if (fraction != null) {
                this.setFraction(new Fraction().setToJson(fraction));
            }
            return this;
        }

        public final JsonObject toJson() {
            JsonObjectBuilder builder = Json.createObjectBuilder();
            builder.add("fraction", fraction.toJson());
            return builder.build();
        }
    }

    /**
     * Keeps the order in which IDs are inserted. Each list holds every kind sharing that ID, in
     * input order, and is never empty because a list is created only when a kind is added to it.
     */
    private final Map<Long, List<SpherePolyhedronKind>> kindMap = new LinkedHashMap<>();
    /**
     * The first kind of each ID, in order of the ID's first appearance.
     */
    private final List<SpherePolyhedronKind> firstKinds = new ArrayList<>();

    private final Settings settings;

    // probabilities and probabilityLevels are null when fraction probabilities are not supported
    private final SpherePolyhedronKind[] kindArray;
    /**
     * Each kind's normalized share, indexed like kindArray.
     */
    private final double[] probabilities;
    /**
     * Running sums of probabilities; the last entry is 1 unless every weight was 0.
     */
    private final double[] probabilityLevels;

    private SpherePolyhedronKindSet(
            Collection<SpherePolyhedronKind> kinds,
            Settings settings,
            boolean supportFractionProbabilities)
    {
        Objects.requireNonNull(kinds, "Null kinds");
        Objects.requireNonNull(settings, "Null settings");
        // Copies the input so both loops below iterate the same contents in the same order.
        kinds = new ArrayList<>(kinds);
        // An empty set is allowed only without probabilities, as in newEmpty, because nextKind
        // needs at least one kind to return.
        if (kinds.isEmpty() && supportFractionProbabilities) {
            throw new IllegalArgumentException("No kinds (at least 1 kind required " +
                    "when fraction probabilities are used)");
        }
        for (SpherePolyhedronKind kind : kinds) {
            final List<SpherePolyhedronKind> list = this.kindMap.computeIfAbsent(kind.getId(), o -> new ArrayList<>());
            // An empty list means this kind is the first with its ID.
            if (list.isEmpty()) {
                firstKinds.add(kind);
            }
            list.add(kind);
        }
        this.settings = settings;
        this.kindArray = new SpherePolyhedronKind[kinds.size()];
        this.probabilities = supportFractionProbabilities ? new double[kinds.size()] : null;
        this.probabilityLevels = supportFractionProbabilities ? new double[kinds.size()] : null;
        int kindIndex = 0;
        for (SpherePolyhedronKind kind : kinds) {
            this.kindArray[kindIndex++] = kind;
        }
        if (supportFractionProbabilities) {
            // Runs in parallel because SUMMARY_VOLUME samples many random objects per kind; each
            // task writes only its own slot.
            IntStream.range(0, probabilities.length).parallel().forEach(
                    k -> probabilities[k] = settings.fraction.mode.estimateProbability(kindArray[k]));
            double summaryProbability = 0.0;
            for (int k = 0; k < probabilities.length; k++) {
                summaryProbability += probabilities[k];
                probabilityLevels[k] = summaryProbability;
            }
            // If all weights are 0, dividing by 1 leaves every level at 0, and nextKind then
            // always falls through to the last kind.
            if (summaryProbability == 0.0) {
                summaryProbability = 1.0;
            }
            // With weights 1 and 3, the levels 1 and 4 become probabilities 0.25 and 0.75 with
            // levels 0.25 and 1.0.
            for (int k = 0; k < probabilityLevels.length; k++) {
                probabilities[k] /= summaryProbability;
                probabilityLevels[k] /= summaryProbability;
            }
        }
    }

    public static SpherePolyhedronKindSet newEmpty() {
        return new SpherePolyhedronKindSet(Collections.emptyList(), new Settings(), false);
    }

    public static SpherePolyhedronKindSet valueOf(
            Collection<SpherePolyhedronKind> kinds,
            Settings settings,
            boolean supportFractionProbabilities)
    {
        return new SpherePolyhedronKindSet(kinds, settings, supportFractionProbabilities);
    }

    public static SpherePolyhedronKindSet valueOf(JsonObject json, boolean supportFractionProbabilities) {
        return valueOf(readKinds(json), readSettings(json), supportFractionProbabilities);
    }

    public static List<SpherePolyhedronKind> readKinds(JsonObject json) {
        checkAppName(json);
        final List<SpherePolyhedronKind> kinds = new ArrayList<>();
        final List<JsonObject> kindsJson = Jsons.reqJsonObjects(json, "kinds");
        for (JsonObject kindJson : kindsJson) {
            kinds.add(SpherePolyhedronKind.valueOf(kindJson));
        }
        return kinds;
    }

    public static Settings readSettings(JsonObject json) {
        checkAppName(json);
        final Settings settings = new Settings();
        JsonObject settingsJson = json.getJsonObject("settings");
        if (settingsJson != null) {
            settings.setToJson(settingsJson);
        }
        return settings;
    }

    public Settings settings() {
        return settings;
    }

    public Map<Long, List<SpherePolyhedronKind>> kindMap() {
        return Collections.unmodifiableMap(kindMap);
    }

    public List<SpherePolyhedronKind> allFirstKinds() {
        return Collections.unmodifiableList(firstKinds);
    }

    public List<SpherePolyhedronKind> allKinds() {
        // Arrays.asList wraps the internal array without copying, and the wrapper blocks writes.
        return Collections.unmodifiableList(Arrays.asList(kindArray));
    }

    public SpherePolyhedronKind[] kindArray() {
        // Clones so callers cannot change the internal array.
        return kindArray.clone();
    }

    public double[] probabilities() {
        return probabilities == null ? null : probabilities.clone();
    }

    public boolean isFractionProbabilitiesSupported() {
        return probabilities != null;
    }

    public boolean contains(long id) {
        return kindMap.containsKey(id);
    }

    public List<SpherePolyhedronKind> getKinds(long id) {
        // Returns null for an unknown ID.
        return kindMap.get(id);
    }

    public Color getFirstColor(long id, Color defaultValue) {
        List<SpherePolyhedronKind> l = kindMap.get(id);
        // Lists in kindMap are never empty, so get(0) is the first kind of that ID.
        return l != null ? l.get(0).getColor() : defaultValue;
    }

    public int getFirstLabel(long id, int defaultValue) {
        List<SpherePolyhedronKind> l = kindMap.get(id);
        return l != null ? l.get(0).getLabel() : defaultValue;
    }

    /**
     * Returns Integer.MAX_VALUE for an empty set.
     */
    public int getMinFirstLabel() {
        int result = Integer.MAX_VALUE;
        for (List<SpherePolyhedronKind> l : kindMap.values()) {
            result = Math.min(result, l.get(0).getLabel());
        }
        return result;
    }

    /**
     * Returns Integer.MIN_VALUE for an empty set.
     */
    public int getMaxFirstLabel() {
        int result = Integer.MIN_VALUE;
        for (List<SpherePolyhedronKind> l : kindMap.values()) {
            result = Math.max(result, l.get(0).getLabel());
        }
        return result;
    }

    public String[] idsToFriendlyStrings(long[] kindIds) {
        Objects.requireNonNull(kindIds, "Null kind IDs array");
        return Arrays.stream(kindIds).parallel()
                .mapToObj(SpherePolyhedronKind::idToFriendlyString)
                .toArray(String[]::new);
    }

    public SpherePolyhedronKindSet selectKinds(String kindsList) {
        // A null or blank list returns this set unchanged. Otherwise a new set is built, with
        // probabilities renormalized over the selected kinds only.
        if (kindsList == null || (kindsList = kindsList.trim()).isEmpty()) {
            return this;
        }
        final List<SpherePolyhedronKind> allKinds = allKinds();
        final Collection<SpherePolyhedronKind> selectedKinds = SpherePolyhedronKind.selectKinds(
                kindsList, allKinds);
        if (selectedKinds.isEmpty()) {
            throw new IllegalArgumentException("No kinds \"" + kindsList + "\" in " + this);
        }
        return new SpherePolyhedronKindSet(selectedKinds, this.settings, this.isFractionProbabilitiesSupported());
    }

    @Override
    public PackingRestriction getRecommendedPackingRestriction(SpherePolyhedrion objectToPack) {
        // An unknown kind ID gives no restriction; otherwise the first kind of that ID decides.
        List<SpherePolyhedronKind> l = this.getKinds(objectToPack.kindId());
        return l == null ? PackingRestriction.NONE : l.get(0).getRestrictionSet();
    }

    /**
     * Returns null when the object's kind ID is not in the set.
     */
    public Color getFirstColor(SpherePolyhedron spherePolyhedron) {
        return getFirstColor(spherePolyhedron.kindId(), null);
    }

    public final JsonObject toJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("app", APP_NAME);
        builder.add("settings", settings.toJson());
        // Collecting from an ordered parallel stream keeps kindArray order, so reading the output
        // with valueOf(JsonObject) restores the same kind order.
        List<JsonObject> kindJsons = Arrays.stream(kindArray).parallel()
                .map(SpherePolyhedronKind::toJson)
                .collect(Collectors.toList());
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        kindJsons.forEach(arrayBuilder::add);
        builder.add("kinds", arrayBuilder.build());
        return builder.build();
    }

    public final String toJsonString() {
        return Jsons.toPrettyString(this.toJson());
    }

    /**
     * Inverse cumulative sampling picks the first k whose level exceeds p. With levels 0.25 and
     * 1.0, p = 0.1 gives k = 0 and p = 0.6 gives k = 1.
     */
    public SpherePolyhedronKind nextKind(Random random) {
        if (!isFractionProbabilitiesSupported()) {
            throw new IllegalStateException("This kind set cannot be used for selecting random kinds: " +
                    "it was created without support of fraction probabilities");
        }
        final double p = random.nextDouble();
        int k = 0;
        for (; k < probabilityLevels.length && p >= probabilityLevels[k]; k++) {
        }
        // Falling through happens when the last level ends below p because of rounding, or when
        // all levels are 0; the last kind is then used.
        if (k == probabilityLevels.length) {
            k--;
        }
        return kindArray[k];
    }

    @Override
    public String toString() {
        // Lists each friendly ID once, even when several kinds share it.
        final Object[] different = allKinds().stream().map(SpherePolyhedronKind::getFriendlyId).distinct().toArray();
        return "sphere-polyhedra kind set of " + kindArray.length + " kinds (different IDs: "
                + JArrays.toString(different, ", ", 256) + ")";
    }

    /**
     * Rejects JSON whose "app" value is missing or differs; readKinds and readSettings both call
     * this first.
     */
    private static void checkAppName(JsonObject json) {
        Objects.requireNonNull(json, "Null json");
        if (!APP_NAME.equals(json.getString("app", null))) {
            throw new JsonException("JSON is not a kind set of sphere-polyhedra: no \"app\": \""
                    + APP_NAME + "\" element");
        }
    }
}
