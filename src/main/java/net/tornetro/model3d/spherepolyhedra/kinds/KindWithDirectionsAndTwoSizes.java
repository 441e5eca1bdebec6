/*
 * Adds a second parameter pair, b and db, alongside the inherited a and da, for kinds that draw
 * two independent sizes. Both default to 1.0 and 0.0 and go to JSON as "b" and "db" after the
 * parent's keys.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import net.tornetro.json.Jsons;

public abstract class KindWithDirectionsAndTwoSizes extends KindWithDirectionsAndSize
        implements KindWithSizeB {
    double b = 1.0;
    double db = 0.0;

    public KindWithDirectionsAndTwoSizes() {
    }

    public double getB() {
        return b;
    }

    public KindWithDirectionsAndTwoSizes setB(double b) {
        this.b = nonNegative(b, "b");
        return this;
    }

    public double getDb() {
        return db;
    }

    public KindWithDirectionsAndTwoSizes setDb(double db) {
        this.db = nonNegative(db, "db");
        return this;
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        super.toJsonImplementation(builder);
        builder.add("b", b);
        builder.add("db", db);
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        // Goes through the setters, so JSON input is checked the same way as direct calls.
        setB(Jsons.getDouble(json, "b", 1.0));
        setDb(Jsons.getDouble(json, "db", 0.0));
    }
}
