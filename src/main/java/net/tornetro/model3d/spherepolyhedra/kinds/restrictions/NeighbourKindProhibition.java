/*
 * Rejects a placement when too many of its neighbours have one prohibited kind id; the id and the
 * limit are two fields set through chained setters. allowFirstNeighbour is a check on one
 * neighbour alone, while allowAllNeighbours counts matches among the three neighbours and compares
 * the count with the limit. The class implements PackingRestriction directly, so it has no JSON
 * form; NeighbourKindSetProhibition.optimize builds one when its set holds a single kind.
 */
package net.tornetro.model3d.spherepolyhedra.kinds.restrictions;

import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class NeighbourKindProhibition implements PackingRestriction {
    private long prohibitedNeighbourKindId = 0;
    /**
     * Kept in 0..3 by its setter; the default 0 means that no neighbour of the prohibited kind is
     * allowed.
     */
    private int maximalNumberOfProhibitedNeighbours = 0;

    public long getProhibitedNeighbourKindId() {
        return this.prohibitedNeighbourKindId;
    }

    public NeighbourKindProhibition setProhibitedNeighbourKindId(long prohibitedNeighbourKindId) {
        this.prohibitedNeighbourKindId = prohibitedNeighbourKindId;
        return this;
    }

    public int getMaximalNumberOfProhibitedNeighbours() {
        return this.maximalNumberOfProhibitedNeighbours;
    }

    public NeighbourKindProhibition setMaximalNumberOfProhibitedNeighbours(int maximalNumberOfProhibitedNeighbours) {
        // 3 is the top value because allowAllNeighbours sees exactly three neighbours, and at 3
        // both checks accept everything.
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
        // neighbour of the prohibited kind is rejected here.
        return maximalNumberOfProhibitedNeighbours >= 3 || neighbourKindId != prohibitedNeighbourKindId;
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
        // Example: with kind A prohibited and limit 1, kinds (A, B, A) give a sum of 2 > 1 and are
        // rejected, while (A, B, C) give 1 and pass.
        int sum = (neighbourKindId1 == prohibitedNeighbourKindId ? 1 : 0)
                + (neighbourKindId2 == prohibitedNeighbourKindId ? 1 : 0)
                + (neighbourKindId3 == prohibitedNeighbourKindId ? 1 : 0);
        return sum <= maximalNumberOfProhibitedNeighbours;
    }

    @Override
    public String toString() {
        return "prohibit >" + maximalNumberOfProhibitedNeighbours
                + " neighbours " + SpherePolyhedronKind.idToFriendlyString(prohibitedNeighbourKindId);
    }
}
