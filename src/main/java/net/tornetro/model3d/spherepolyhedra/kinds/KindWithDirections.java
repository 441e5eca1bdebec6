/*
 * Adds a PreferredDirections container to the random-distribution kinds and carries it through
 * JSON after the parent's fields.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import net.tornetro.json.Jsons;

public abstract class KindWithDirections extends KindWithRandomDistribution {
    /**
     * Starts empty. The getter and setter copy the container, but the PreferredDirection objects
     * inside it stay shared.
     */
    PreferredDirections directions = new PreferredDirections();

    public PreferredDirections getDirections() {
        return directions.clone();
    }

    public KindWithDirections setDirections(PreferredDirections directions) {
        this.directions = directions.clone();
        return this;
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        super.toJsonImplementation(builder);
        // An empty container writes no "directions" key at all.
        if (directions.numberOfDirections() > 0) {
            builder.add("directions", directions.toJsonArray());
        }
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        // Always replaces the current directions, even when the JSON lists none.
        setDirections(new PreferredDirections().setToJson(Jsons.getJsonObjectsOrEmptyList(json, "directions")));
    }
}
