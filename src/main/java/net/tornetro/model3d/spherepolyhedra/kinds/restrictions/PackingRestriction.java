/*
 * Describes a check made on the neighbours of a newly packed object: one form sees a single
 * neighbour and the other sees three, each given as a neighbour index and a kind id. NONE accepts
 * every case.
 */
package net.tornetro.model3d.spherepolyhedra.kinds.restrictions;

import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public interface PackingRestriction {

    /**
     * Returned by the optimize methods in this package when a restriction would constrain nothing,
     * and by PackingRestrictionFactory.EMPTY for every object.
     */
    static final PackingRestriction NONE = new PackingRestriction() {
        @Override
        public boolean allowFirstNeighbour(
                int indexOfNewlyPackedObject,
                SpherePolyhedrion newlyPackedObject,
                int neighbourIndex,
                long neighbourKindId)
        {
            return true;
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
            return true;
        }

        @Override
        public String toString() {
            return "NONE";
        }
    };

    /**
     * In the implementations shown, true means the given first neighbour is acceptable; several of
     * them pass a neighbour here that allowAllNeighbours would still reject.
     */
    public boolean allowFirstNeighbour(
            int indexOfNewlyPackedObject,
            SpherePolyhedrion newlyPackedObject,
            int neighbourIndex,
            long neighbourKindId);


    /**
     * All three neighbours come as index and kind id pairs; the kind-based implementations count
     * how many of the three kinds match and compare the count with their stored number.
     */
    public boolean allowAllNeighbours(
            int indexOfNewlyPackedObject,
            SpherePolyhedrion newlyPackedObject,
            int neighbourIndex1,
            long neighbourKindId1,
            int neighbourIndex2,
            long neighbourKindId2,
            int neighbourIndex3,
            long neighbourKindId3);
}
