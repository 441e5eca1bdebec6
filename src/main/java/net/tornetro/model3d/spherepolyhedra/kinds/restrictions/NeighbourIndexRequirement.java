/*
 * Accepts a newly packed object only when its first neighbour has one fixed neighbour index, held
 * in a single field where a negative value means unset. allowAllNeighbours passes only the first
 * of its three neighbours on to allowFirstNeighbour, so the second and third never affect the
 * result. The index goes to and from JSON under "index", and optimize turns an unset index into
 * NONE.
 */
package net.tornetro.model3d.spherepolyhedra.kinds.restrictions;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class NeighbourIndexRequirement extends SpherePolyhedraNeighbourhoodPackingRestriction {
    /**
     * -1 marks an unset index: while the value is negative, allowFirstNeighbour rejects every
     * neighbour, toJsonImplementation leaves out "index", and optimize returns NONE.
     */
    private int requiredNeighbourIndex = -1;

    public int getRequiredNeighbourIndex() {
        return this.requiredNeighbourIndex;
    }

    public NeighbourIndexRequirement setRequiredNeighbourIndex(int requiredNeighbourIndex) {
        this.requiredNeighbourIndex = requiredNeighbourIndex;
        return this;
    }

    @Override
    public boolean allowFirstNeighbour(
            int indexOfNewlyPackedObject,
            SpherePolyhedrion newlyPackedObject,
            int neighbourIndex,
            long neighbourKindId)
    {
        // Example: with index 5, neighbour 5 passes and neighbour 4 fails; with -1, no neighbour
        // passes.
        return requiredNeighbourIndex >= 0 && neighbourIndex == requiredNeighbourIndex;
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
        return allowFirstNeighbour(indexOfNewlyPackedObject, newlyPackedObject, neighbourIndex1, neighbourKindId1);
    }

    @Override
    public String toString() {
        return "require neighbour #" + requiredNeighbourIndex;
    }

    @Override
    protected void toJsonImplementation(JsonObjectBuilder builder) {
        super.toJsonImplementation(builder);
        if (requiredNeighbourIndex >= 0) {
            builder.add("index", requiredNeighbourIndex);
        }
    }

    @Override
    protected void fromJsonImplementation(JsonObject json) {
        super.fromJsonImplementation(json);
        // A missing "index" key reads as -1, the same unset value that toJsonImplementation leaves
        // out, so the field survives a write-then-read cycle.
        setRequiredNeighbourIndex(json.getInt("index", -1));
    }

    @Override
    PackingRestriction optimize() {
        if (requiredNeighbourIndex < 0) {
            return NONE;
        }
        return super.optimize();
    }
}
