/*
 * Rejects a placement when more of its three neighbours than a limit have a kind id from a
 * prohibited set. The set is kept as an insertion-ordered copy and is handed out only as a
 * read-only view. JSON holds the set as a "kinds" array of friendly strings and the limit as
 * "number"; reading goes back through the setters, so the 0..3 range check applies to parsed data
 * too. optimize turns an empty set into NONE and a one-kind set into the simpler
 * NeighbourKindProhibition.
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

public final class NeighbourKindSetProhibition extends SpherePolyhedraNeighbourhoodPackingRestriction {
    /**
     * Insertion order fixes the order of the "kinds" array in JSON output, and duplicate ids
     * collapse into one entry.
     */
    private Set<Long> prohibitedNeighbourKindSet = new LinkedHashSet<>();
    /**
     * Kept in 0..3 by its setter; the default 0 rejects a placement as soon as any neighbour's
     * kind is in the set.
     */
    private int maximalNumberOfProhibitedNeighbours = 0;

    public Set<Long> getProhibitedNeighbourKindSet() {
        // The view wraps the current set object, and the setter replaces that object, so a view
        // taken earlier keeps showing the old contents.
        return Collections.unmodifiableSet(this.prohibitedNeighbourKindSet);
    }

    public NeighbourKindSetProhibition setProhibitedNeighbourKindSet(Collection<Long> prohibitedNeighbourKindSet) {
        Objects.requireNonNull(prohibitedNeighbourKindSet, "Null prohibitedNeighbourKindSet");
        // Copying keeps later changes to the caller's collection out of this restriction; a null
        // element would sit in the set but never match a long kind id, and toJsonImplementation
        // skips it.
        this.prohibitedNeighbourKindSet = new LinkedHashSet<>(prohibitedNeighbourKindSet);
        return this;
    }

    public int getMaximalNumberOfProhibitedNeighbours() {
        return this.maximalNumberOfProhibitedNeighbours;
    }

    public NeighbourKindSetProhibition setMaximalNumberOfProhibitedNeighbours(int maximalNumberOfProhibitedNeighbours) {
        if (maximalNumberOfProhibitedNeighbours < 0 || maximalNumberOfProhibitedNeighbours > 3) {
            throw new IllegalArgumentException("Illegal maximal number of prohibited neighbours "
                    + maximalNumberOfProhibitedNeighbours + " (must be in 0..3 range)");
        }
        this.maximalNumberOfProhibitedNeighbours = maximalNumberOfProhibitedNeighbours;
        return this;
    }

    @Override
    public boolean allowFirstNeighbour(
            int indexOfNewlyPackedObject,
            SpherePolyhedrion newlyPackedObject,
            int neighbourIndex,
            long neighbourKindId)
    {
        // With a limit of 3, any first neighbour passes. With a limit of 0, 1 or 2, a first
        // neighbour from the set is rejected.
        return maximalNumberOfProhibitedNeighbours >= 3 || !prohibitedNeighbourKindSet.contains(neighbourKindId);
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
        if (maximalNumberOfProhibitedNeighbours >= 3) {
            return true;
        }
        // Neighbours are counted one at a time, and the method returns false as soon as the count
        // passes the limit. Example: with limit 1 and A and B in the set, kinds (A, B, C) reach 1,
        // then 2 > 1, so false is returned without looking up C.
        int sum = prohibitedNeighbourKindSet.contains(neighbourKindId1) ? 1 : 0;
        if (sum > maximalNumberOfProhibitedNeighbours) {
            return false;
        }
        if (prohibitedNeighbourKindSet.contains(neighbourKindId2)) {
            if (++sum > maximalNumberOfProhibitedNeighbours) {
                return false;
            }
        }
        if (prohibitedNeighbourKindSet.contains(neighbourKindId3)) {
            if (++sum > maximalNumberOfProhibitedNeighbours) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "prohibit >" + maximalNumberOfProhibitedNeighbours
                + " neighbours of " + prohibitedNeighbourKindSet.size() + " kinds";
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        super.toJsonImplementation(builder);

        final JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        for (Long kindId : prohibitedNeighbourKindSet) {
            // Null entries are skipped, so the written array can be shorter than the set.
            if (kindId != null) {
                arrayBuilder.add(SpherePolyhedronKind.idToFriendlyString(kindId));
            }
        }
        builder.add("kinds", arrayBuilder.build());
        // "number" is always written, even at its default 0, unlike the optional "index" of
        // NeighbourIndexRequirement.
        builder.add("number", maximalNumberOfProhibitedNeighbours);
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        // A missing "kinds" array gives an empty list and so an empty set, which optimize later
        // turns into NONE; each element is read as a string and turned back into an id by
        // friendlyStringToId.
        final JsonArray kindsJson = json.getJsonArray("kinds");
        final List<Long> kinds = new ArrayList<>();
        if (kindsJson != null) {
            final int n = kindsJson.size();
            for(int k = 0; k < n; k++) {
                kinds.add(SpherePolyhedronKind.friendlyStringToId(kindsJson.getString(k)));
            }
        }
        setProhibitedNeighbourKindSet(kinds);
        // A missing "number" defaults to 0, and a value outside 0..3 makes the setter throw
        // IllegalArgumentException.
        setMaximalNumberOfProhibitedNeighbours(json.getInt("number", 0));
    }

    @Override
    PackingRestriction optimize() {
        // Example: the set {A} with limit 2 becomes a NeighbourKindProhibition for A with limit 2,
        // and a set of two or more kinds returns this object unchanged.
        switch (prohibitedNeighbourKindSet.size()) {
            case 0:
                return NONE;
            case 1:
                return new NeighbourKindProhibition()
                        .setMaximalNumberOfProhibitedNeighbours(maximalNumberOfProhibitedNeighbours)
                        .setProhibitedNeighbourKindId(prohibitedNeighbourKindSet.iterator().next());
            default:
                return this;
        }
    }
}
