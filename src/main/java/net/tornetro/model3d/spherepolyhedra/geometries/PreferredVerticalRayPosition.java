/*
 * Stores an optional i and j, each with a non-negative di or dj, and reads and writes them as
 * JSON. toJson writes only fields that differ from their defaults. setToJson fills missing keys
 * with those same defaults, so a round trip restores the object.
 */
package net.tornetro.model3d.spherepolyhedra.geometries;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import net.tornetro.json.Jsons;

public final class PreferredVerticalRayPosition {
    /**
     * NaN marks "not set"; hasI and hasJ test exactly this.
     */
    private double i = Double.NaN;
    private double j = Double.NaN;
    private double di = 0.0;
    private double dj = 0.0;

    public boolean hasI() {
        return !Double.isNaN(i);
    }

    public boolean hasJ() {
        return !Double.isNaN(j);
    }

    public double getI() {
        return i;
    }

    /**
     * Passing NaN clears i again, and toJson then omits it.
     */
    public void setI(double i) {
        this.i = i;
    }

    public double getJ() {
        return j;
    }

    public void setJ(double j) {
        this.j = j;
    }

    public double getDi() {
        return di;
    }

    public void setDi(double di) {
        // nonNegative throws IllegalArgumentException for any value below zero, so di is never
        // negative.
        this.di = SpherePolyhedraPackingGeometry.nonNegative(di, "di");
    }

    public double getDj() {
        return dj;
    }

    public void setDj(double dj) {
        this.dj = SpherePolyhedraPackingGeometry.nonNegative(dj, "dj");
    }

    public final JsonObject toJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        if (!Double.isNaN(i)) {
            builder.add("i", i);
        }
        if (di != 0.0) {
            builder.add("di", di);
        }
        if (!Double.isNaN(j)) {
            builder.add("j", j);
        }
        if (dj != 0.0) {
            builder.add("dj", dj);
        }
        return builder.build();
    }

    public PreferredVerticalRayPosition setToJson(JsonObject json) {
        if (json == null) {
            return this;
        }
        // Missing keys reset fields to their defaults instead of keeping the old values; a
        // negative di or dj throws only after i and j have already been replaced.
        setI(Jsons.getDouble(json, "i", Double.NaN));
        setJ(Jsons.getDouble(json, "j", Double.NaN));
        setDi(Jsons.getDouble(json, "di", 0.0));
        setDj(Jsons.getDouble(json, "dj", 0.0));
        return this;
    }
}
