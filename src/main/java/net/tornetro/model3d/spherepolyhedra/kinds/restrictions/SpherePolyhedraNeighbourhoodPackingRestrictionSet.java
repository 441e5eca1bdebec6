/*
 * Holds a list of neighbourhood restrictions together with the result of calling optimize() on
 * each, kept in the same order. The allow checks run only over the optimized forms and reject as
 * soon as one restriction refuses, so an empty set allows every object. JSON output is written
 * from the original restrictions. JSON input is turned into restrictions through valueOf on each
 * object and then passed to setRestrictions, which rebuilds both lists together.
 */
package net.tornetro.model3d.spherepolyhedra.kinds.restrictions;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.tornetro.json.Jsons;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

/**
 * A set of restrictions, applicable to objects with nearest neighbouring objects, during the sphere polyhedra
 * packing procedure.
 *
 * <p>A violation of any element causes rejection of the attempt of packing a new object.
 */
public final class SpherePolyhedraNeighbourhoodPackingRestrictionSet implements PackingRestriction {
    /**
     * Original restrictions as given; used for counting, copying out and JSON output.
     */
    private List<SpherePolyhedraNeighbourhoodPackingRestriction> restrictions = new ArrayList<>();
    /**
     * Holds one optimized counterpart per entry of restrictions, at the same position; only these
     * are consulted by the allow checks and by toString.
     */
    private List<PackingRestriction> optimized = new ArrayList<>();

    public static SpherePolyhedraNeighbourhoodPackingRestrictionSet valueOf(
            Collection<SpherePolyhedraNeighbourhoodPackingRestriction> restrictions) {
        return new SpherePolyhedraNeighbourhoodPackingRestrictionSet().setRestrictions(restrictions);
    }

    public Collection<SpherePolyhedraNeighbourhoodPackingRestriction> getRestrictions() {
        // Returns a new list, so changes to it neither alter this set nor put optimized out of
        // step with restrictions.
        return new ArrayList<>(restrictions);
    }

    public SpherePolyhedraNeighbourhoodPackingRestrictionSet setRestrictions(
            Collection<SpherePolyhedraNeighbourhoodPackingRestriction> restrictions) {
        Objects.requireNonNull(restrictions, "Null restrictions collection");
        this.restrictions = new ArrayList<>(restrictions);
        // Clearing before refilling keeps optimized one-to-one with the new restrictions instead
        // of appending to the previous entries.
        this.optimized.clear();
        for (SpherePolyhedraNeighbourhoodPackingRestriction restriction : restrictions) {
            optimized.add(restriction.optimize());
        }
        return this;
    }

    public int numberOfRestrictions() {
        return restrictions.size();
    }

    /**
     * Returns <tt>true</tt> if <i>all</i> restrictions of this set return <tt>true</tt>.
     *
     * @return a flag: whether the packing of this new object is allowed.
     */
    @Override
    public boolean allowFirstNeighbour(int indexOfNewlyPackedObject, SpherePolyhedrion newlyPackedObject,
            int neighbourIndex, long neighbourKindId) {
        // Stops at the first refusal: with three restrictions where the second refuses, the third
        // is never asked.
        for (PackingRestriction restriction : optimized) {
            if (!restriction.allowFirstNeighbour(indexOfNewlyPackedObject, newlyPackedObject,
                    neighbourIndex, neighbourKindId)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean allowAllNeighbours(int indexOfNewlyPackedObject, SpherePolyhedrion newlyPackedObject,
            int neighbourIndex1, long neighbourKindId1,
            int neighbourIndex2, long neighbourKindId2,
            int neighbourIndex3, long neighbourKindId3) {
        // Applies the same all-must-agree rule as allowFirstNeighbour, here to the three neighbour
        // index and kind pairs.
        for (PackingRestriction restriction : optimized) {
            if (!restriction.allowAllNeighbours(indexOfNewlyPackedObject, newlyPackedObject,
                    neighbourIndex1, neighbourKindId1,
                    neighbourIndex2, neighbourKindId2,
                    neighbourIndex3, neighbourKindId3)) {
                return false;
            }
        }
        return true;
    }


    public JsonArray toJsonArray() {
        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // Writes the originals rather than the optimized forms, so the output reflects what was
        // set, not what optimize() returned.
        for (SpherePolyhedraNeighbourhoodPackingRestriction restriction : restrictions) {
            arrayBuilder.add(restriction.toJson());
        }
        return arrayBuilder.build();
    }

    public SpherePolyhedraNeighbourhoodPackingRestrictionSet setToJson(JsonArray restrictionsJsons) {
        return setToJson(Jsons.toJsonObjects(restrictionsJsons));
    }

    public SpherePolyhedraNeighbourhoodPackingRestrictionSet setToJson(List<JsonObject> restrictionsJsons) {
        Objects.requireNonNull(restrictionsJsons, "Null restrictionsJsons");
        // Each JSON object is parsed into a restriction first, and the resulting list then
        // replaces the current one through setRestrictions.
        setRestrictions(restrictionsJsons.stream()
                .map(SpherePolyhedraNeighbourhoodPackingRestriction::valueOf)
                .collect(Collectors.toList()));
        return this;
    }

    @Override
    public String toString() {
        // Prints the optimized forms, which may not match what getRestrictions or toJsonArray
        // show.
        return "restrictions: " + optimized;
    }
}
