/*
 * Holds the RandomSizeDistribution behind every subclass size draw, reached through the final
 * helpers nextPositive and nextNonNegative, and saves it in JSON by its enum name.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import net.tornetro.json.Jsons;

public abstract class KindWithRandomDistribution extends SpherePolyhedronKind {
    /**
     * NORMAL unless changed, and never null because the setter rejects null.
     */
    private RandomSizeDistribution distribution = RandomSizeDistribution.NORMAL;

    public RandomSizeDistribution getDistribution() {
        return distribution;
    }

    public KindWithRandomDistribution setDistribution(RandomSizeDistribution distribution) {
        this.distribution = Objects.requireNonNull(distribution);
        return this;
    }

    /**
     * Delegates to the current distribution, so changing it alters every later draw.
     */
    protected final double nextPositive(Random random, double average, double delta) {
        return distribution.nextPositive(random, average, delta);
    }

    protected final double nextNonNegative(Random random, double average, double delta) {
        return distribution.nextNonNegative(random, average, delta);
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        super.toJsonImplementation(builder);
        builder.add("distribution", distribution.name());
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        // A missing key falls back to NORMAL. Matching ignores case, so "uniform" selects UNIFORM.
        final String s = json.getString("distribution", RandomSizeDistribution.NORMAL.name());
        final RandomSizeDistribution distribution = RandomSizeDistribution.valueOfOrNull(s);
        // An unrecognised name gives null here and is reported with the bad string and the list of
        // allowed values.
        Jsons.requireNonNull(distribution, json, "distribution", "unknown (\"" + s
                + "\", " + Arrays.toString(RandomSizeDistribution.values()) + " allowed)", null);
        setDistribution(distribution);
    }
}
