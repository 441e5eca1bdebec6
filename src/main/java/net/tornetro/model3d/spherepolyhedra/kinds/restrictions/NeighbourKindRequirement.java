/*
 * Accepts a placement only when enough of its neighbours have one required kind id, with a minimal
 * count in 0..3 that defaults to 1. allowFirstNeighbour demands that the first neighbour itself
 * has the required kind, while allowAllNeighbours counts matches among the three neighbours. The
 * class implements PackingRestriction directly and so has no JSON form;
 * NeighbourKindSetRequirement.optimize builds one for a set holding a single kind.
 */
package net.tornetro.model3d.spherepolyhedra.kinds.restrictions;

import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class NeighbourKindRequirement implements PackingRestriction {
    private long requiredNeighbourKindId = 0;
    /**
     * The default 1 asks for at least one neighbour of the required kind; 0 makes both checks
     * accept everything.
     */
    private int minimalNumberOfRequiredNeighbours = 1;

    public long getRequiredNeighbourKindId() {
        return this.requiredNeighbourKindId;
    }

    public NeighbourKindRequirement setRequiredNeighbourKindId(long requiredNeighbourKindId) {
        this.requiredNeighbourKindId = requiredNeighbourKindId;
        return this;
    }

    public int getMinimalNumberOfRequiredNeighbours() {
        return this.minimalNumberOfRequiredNeighbours;
    }

    public NeighbourKindRequirement setMinimalNumberOfRequiredNeighbours(int minimalNumberOfRequiredNeighbours) {
        // The upper bound is 3 because only three neighbours are counted, so a larger minimum
        // could never be met.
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
        // With a minimum of 1 or more, the first neighbour is rejected unless it has the required
        // kind, whatever the later neighbours are.
        return minimalNumberOfRequiredNeighbours <= 0 || neighbourKindId == requiredNeighbourKindId;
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
        // Example: with kind A required and minimum 2, kinds (A, A, B) give 2 >= 2 and pass, while
        // (A, B, C) give 1 and fail.
        int sum = (neighbourKindId1 == requiredNeighbourKindId ? 1 : 0)
                + (neighbourKindId2 == requiredNeighbourKindId ? 1 : 0)
                + (neighbourKindId3 == requiredNeighbourKindId ? 1 : 0);
        return sum >= minimalNumberOfRequiredNeighbours;
    }

    @Override
    public String toString() {
        return "require >=" + minimalNumberOfRequiredNeighbours
                + " neighbours " + SpherePolyhedronKind.idToFriendlyString(requiredNeighbourKindId);
    }

}
