/*
 * Accepts a placement only when at least a minimal number of its three neighbours have a kind id
 * from a required set. The set is kept as an insertion-ordered copy and handed out read-only, and
 * the minimum stays in 0..3 through its setter. JSON holds the set as a "kinds" array of friendly
 * strings and the minimum as "number", and reading goes back through the setters. optimize turns
 * an empty set into NONE and a one-kind set into NeighbourKindRequirement.
 */
package net.tornetro.model3d.spherepolyhedra.kinds.restrictions;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class NeighbourKindSetRequirement extends SpherePolyhedraNeighbourhoodPackingRestriction {
    /**
     * Insertion order sets the order of the "kinds" array in JSON output, and duplicate ids
     * collapse into one entry.
     */
    private Set<Long> requiredNeighbourKindSet = new LinkedHashSet<>();
    /**
     * The default 1 asks for at least one neighbour from the set; 0 makes both checks accept
     * everything.
     */
    private int minimalNumberOfRequiredNeighbours = 1;

    public Set<Long> getRequiredNeighbourKindSet() {
        return Collections.unmodifiableSet(this.requiredNeighbourKindSet);
    }

    public NeighbourKindSetRequirement setRequiredNeighbourKindSet(Collection<Long> requiredNeighbourKindSet) {
        Objects.requireNonNull(requiredNeighbourKindSet, "Null requiredNeighbourKindSet");
        // The copy keeps later changes to the caller's collection out of this restriction, and
        // because the field is replaced, views returned earlier by the getter keep the old
        // contents.
        this.requiredNeighbourKindSet = new LinkedHashSet<>(requiredNeighbourKindSet);
        return this;
    }

    public int getMinimalNumberOfRequiredNeighbours() {
        return this.minimalNumberOfRequiredNeighbours;
    }

    public NeighbourKindSetRequirement setMinimalNumberOfRequiredNeighbours(int minimalNumberOfRequiredNeighbours) {
        if (minimalNumberOfRequiredNeighbours < 0 || minimalNumberOfRequiredNeighbours > 3) {
            throw new IllegalArgumentException("Illegal minimal number of required neighbours "
                    + minimalNumberOfRequiredNeighbours + " (must be in 0..3 range)");
        }
        this.minimalNumberOfRequiredNeighbours = minimalNumberOfRequiredNeighbours;
        return this;
    }

    @Override
    public boolean allowFirstNeighbour(
            int indexOfNewlyPackedObject,
            SpherePolyhedrion newlyPackedObject,
            int neighbourIndex,
            long neighbourKindId)
    {
        // With a minimum of 1 or more, the first neighbour is rejected unless its kind is in the
        // set, whatever the other two neighbours are.
        return minimalNumberOfRequiredNeighbours <= 0 || requiredNeighbourKindSet.contains(neighbourKindId);
    }

    @Override
    public boolean allowAllNeighbours(
            int indexOfNewlyPackedObject,
            SpherePolyhedrion newlyPackedObject,
            int neighbourIndex1,
            long neighbourKindId1,
            int neighbourIndex2,
            long neighbourKindId2,
            int neighbourIndex3,
            long neighbourKindId3)
    {
        if (minimalNumberOfRequiredNeighbours <= 0) {
            return true;
        }
        // Matches are counted one at a time, and the method returns true as soon as the minimum is
        // reached. Example: with minimum 2 and A and B in the set, kinds (A, B, C) reach 2 at the
        // second neighbour, so C is never looked up; kinds (A, C, D) stop at 1 and return false.
        int sum = requiredNeighbourKindSet.contains(neighbourKindId1) ? 1 : 0;
        if (sum >= minimalNumberOfRequiredNeighbours) {
            return true;
        }
        if (requiredNeighbourKindSet.contains(neighbourKindId2)) {
            if (++sum >= minimalNumberOfRequiredNeighbours) {
                return true;
            }
        }
        if (requiredNeighbourKindSet.contains(neighbourKindId3)) {
            if (++sum >= minimalNumberOfRequiredNeighbours) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "require >=" + minimalNumberOfRequiredNeighbours
                + " neighbours of " + requiredNeighbourKindSet.size() + " kinds";
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        super.toJsonImplementation(builder);

        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (Long kindId : requiredNeighbourKindSet) {
            // Null entries are skipped, so the written array can be shorter than the set.
            if (kindId != null) {
                arrayBuilder.add(SpherePolyhedronKind.idToFriendlyString(kindId));
            }
        }
        builder.add("kinds", arrayBuilder.build());
        // The minimum is always written, including its default 1.
        builder.add("number", minimalNumberOfRequiredNeighbours);
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        // A missing "kinds" array gives an empty set, which optimize turns into NONE; each element
        // is read as a string and turned back into an id by friendlyStringToId.
        final JsonArray kindsJson = json.getJsonArray("kinds");
        final List<Long> kinds = new ArrayList<>();
        if (kindsJson != null) {
            final int n = kindsJson.size();
            for(int k = 0; k < n; k++) {
                kinds.add(SpherePolyhedronKind.friendlyStringToId(kindsJson.getString(k)));
            }
        }
        setRequiredNeighbourKindSet(kinds);
        // A missing "number" gives the default 1, and a value outside 0..3 makes the setter throw
        // IllegalArgumentException.
        setMinimalNumberOfRequiredNeighbours(json.getInt("number", 1));
    }

    @Override
    PackingRestriction optimize() {
        // Example: the set {A} with minimum 2 becomes a NeighbourKindRequirement for A with
        // minimum 2, and a set of two or more kinds returns this object.
        switch (requiredNeighbourKindSet.size()) {
            case 0:
                return NONE;
            case 1:
                return new NeighbourKindRequirement()
                        .setMinimalNumberOfRequiredNeighbours(minimalNumberOfRequiredNeighbours)
                        .setRequiredNeighbourKindId(requiredNeighbourKindSet.iterator().next());
            default:
                return this;
        }
    }
}
