/*
 * Adds r and dr to the two-size kind with the same rules as the one-size radius variant: r passes
 * through positive and dr through nonNegative, they default to 1.0 and 0.0, and the "r" and "dr"
 * keys follow the parent's.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import net.tornetro.json.Jsons;

public abstract class KindWithDirectionsAndTwoSizesAndRadius extends KindWithDirectionsAndTwoSizes
        implements KindWithRadius {
    double r = 1.0;
    double dr = 0.0;

    public KindWithDirectionsAndTwoSizesAndRadius() {
    }

    @Override
    public double getR() {
        return r;
    }

    @Override
    public KindWithDirectionsAndTwoSizesAndRadius setR(double r) {
        this.r = positive(r, "r");
        return this;
    }


    @Override
    public double getDr() {
        return dr;
    }

    @Override
    public KindWithDirectionsAndTwoSizesAndRadius setDr(double dr) {
        this.dr = nonNegative(dr, "dr");
        return this;
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        super.toJsonImplementation(builder);
        builder.add("r", r);
        builder.add("dr", dr);
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        // Runs after the parent's reading, so if that throws, r and dr keep their previous values.
        setR(Jsons.getDouble(json, "r", 1.0));
        setDr(Jsons.getDouble(json, "dr", 0.0));
    }
}
