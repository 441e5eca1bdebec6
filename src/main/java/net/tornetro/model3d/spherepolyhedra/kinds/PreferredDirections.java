/*
 * Ordered container of PreferredDirection objects that hands out random bases by index and
 * converts to and from a JSON array. Null entries are dropped on every assignment, and an index
 * past the end falls back to an unconstrained random basis. clone copies the array, but the copy
 * shares the PreferredDirection objects in it.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import net.tornetro.json.Jsons;
import net.tornetro.math.geometry.Orthonormal3DBasis;

public final class PreferredDirections implements Cloneable {
    private PreferredDirection[] directions = new PreferredDirection[0];

    public PreferredDirections() {
    }

    public PreferredDirection[] getDirections() {
        return directions.clone();
    }

    public PreferredDirections setDirections(PreferredDirection... directions) {
        return setDirections(Arrays.asList(directions));
    }

    /**
     * Counts the non-null entries first, then fills an array of exactly that size. For example,
     * [d1, null, d2] gives two directions.
     */
    public PreferredDirections setDirections(Collection<PreferredDirection> directions) {
        int count = 0;
        for (PreferredDirection direction : directions) {
            if (direction != null) {
                count++;
            }
        }
        this.directions = new PreferredDirection[count];
        count = 0;
        for (PreferredDirection direction : directions) {
            if (direction != null) {
                this.directions[count++] = direction;
            }
        }
        return this;
    }

    public int numberOfDirections() {
        return directions.length;
    }

    public PreferredDirection direction(int index) {
        // Returns null past the end, but a negative index still reaches the array and throws.
        return index < directions.length ? directions[index] : null;
    }

    public Orthonormal3DBasis newRandomBasisAlongDirection(int index, Random random) {
        Objects.requireNonNull(random, "Null random generator");
        // An index with no direction, including 0 when the container is empty, gets
        // Orthonormal3DBasis.newRandomBasis(random) instead.
        return index < directions.length ?
                directions[index].newRandomBasisAlongDirection(random) :
                Orthonormal3DBasis.newRandomBasis(random);
    }

    public Orthonormal3DBasis newRandomBasisForTwoDirections(Random random) {
        Orthonormal3DBasis basis = newRandomBasisAlongDirection(0, random);
        // The second direction contributes only its normalized vector, so its angle deviation and
        // distribution play no part here.
        if (directions.length >= 2) {
            basis = Orthonormal3DBasis.newBasis(
                    basis.ix(), basis.iy(), basis.iz(),
                    directions[1].getNormalX(), directions[1].getNormalY(), directions[1].getNormalZ(),
                    false);
        }
        return basis;
    }

    /**
     * Writes entries in index order, so reading them back keeps the same indices.
     */
    public final JsonArray toJsonArray() {
        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (PreferredDirection direction : directions) {
            arrayBuilder.add(direction.toJson());
        }
        return arrayBuilder.build();
    }

    public PreferredDirections setToJson(JsonArray directionsJsons) {
        return setToJson(Jsons.toJsonObjects(directionsJsons));
    }

    public PreferredDirections setToJson(List<JsonObject> directionsJsons) {
        Objects.requireNonNull(directionsJsons, "Null directionsJsons");
        // Every element is parsed before setDirections runs, so a failure in any element leaves
        // the current directions untouched.
        setDirections(directionsJsons.stream()
                .map(directionJson -> new PreferredDirection().setToJson(directionJson))
                .collect(Collectors.toList()));
        return this;
    }

    @Override
    public PreferredDirections clone() {
        return new PreferredDirections().setDirections(this.directions);
    }
}
