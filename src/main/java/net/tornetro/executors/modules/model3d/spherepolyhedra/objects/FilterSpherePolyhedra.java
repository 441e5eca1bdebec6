/*
 * Removes objects from a sphere-polyhedra set using rules checked per object in a fixed order:
 * kind ID sign, an index range, a kind whitelist, and lower and upper bounds on a per-object
 * statistic. The decision is made in a RemovingCondition passed to removeObjects. That condition
 * also reports whether the object itself must be supplied, which depends on the chosen statistic.
 * The remaining set is serialized, and the kind set input is exchanged into the output unchanged.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.objects;

import java.util.Set;

import net.tornetro.executors.modules.model3d.spherepolyhedra.common.SpherePolyhedraFilter;
import net.tornetro.model3d.spherepolyhedra.kinds.SpherePolyhedronKind;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedra;
import net.tornetro.model3d.spherepolyhedra.objects.SpherePolyhedrion;

public final class FilterSpherePolyhedra extends SpherePolyhedraFilter {

    /**
     * Per-object measure compared with retainedMin and retainedMax. The flag on each constant says
     * whether the measure reads objectToRemove: MAX_RADIUS uses only the set and the index, while
     * SUMMARY_VOLUME uses the object.
     */
    public enum ObjectStatistics {
        MAX_RADIUS(false) {
            @Override
            double value(
                    SpherePolyhedra spherePolyhedra,
                    int objectIndex,
                    SpherePolyhedrion objectToRemove) {
                return spherePolyhedra.maxContainingSphereRadiusForObject(objectIndex);
            }
        },

        SUMMARY_VOLUME(true) {
            @Override
            double value(
                    SpherePolyhedra spherePolyhedra,
                    int objectIndex,
                    SpherePolyhedrion objectToRemove) {
                return objectToRemove.summaryVolume();
            }
        };

        /**
         * Reported to removeObjects through the condition's requiresObjectForDecision.
         */
        private final boolean requiresObjectForDecision;

        ObjectStatistics(boolean requiresObjectForDecision) {
            this.requiresObjectForDecision = requiresObjectForDecision;
        }

        abstract double value(
                SpherePolyhedra spherePolyhedra,
                int objectIndex,
                SpherePolyhedrion objectToRemove);
    }

    /**
     * Start of the retained index range; objects below it are removed unless the kind ID rule
     * keeps them first.
     */
    private int retainedFromIndex = 0;
    /**
     * Exclusive end of the retained range; null means the object count, taken once in process.
     */
    private Integer retainedToIndex = null;
    private ObjectStatistics statistics = ObjectStatistics.MAX_RADIUS;
    /**
     * Bounds on the statistic. Their setters keep them non-negative, and a null bound disables
     * that side.
     */
    private Double retainedMin = null;
    private Double retainedMax = null;
    /**
     * When false, objects whose kind ID is 0 or less are kept whatever the other rules say.
     */
    private boolean removeUnknownAndSystemKinds = false;
    /**
     * Whitelist of kind IDs, split by SpherePolyhedronKind.splitKindIds.
     */
    private String onlyKinds = "";

    public int getRetainedFromIndex() {
        return retainedFromIndex;
    }

    public FilterSpherePolyhedra setRetainedFromIndex(final int retainedFromIndex) {
        this.retainedFromIndex = nonNegative(retainedFromIndex);
        return this;
    }

    public Integer getRetainedToIndex() {
        return retainedToIndex;
    }

    public FilterSpherePolyhedra setRetainedToIndex(final Integer retainedToIndex) {
        this.retainedToIndex = retainedToIndex == null ? null : nonNegative(retainedToIndex);
        return this;
    }

    public FilterSpherePolyhedra setRetainedToIndex(final String toIndex) {
        return setRetainedToIndex(intOrNull(toIndex));
    }

    public ObjectStatistics getStatistics() {
        return statistics;
    }

    public FilterSpherePolyhedra setStatistics(final ObjectStatistics statistics) {
        this.statistics = nonNull(statistics);
        return this;
    }

    public Double getRetainedMin() {
        return retainedMin;
    }

    public FilterSpherePolyhedra setRetainedMin(final Double retainedMin) {
        this.retainedMin = retainedMin == null ? null : nonNegative(retainedMin);
        return this;
    }

    public FilterSpherePolyhedra setRetainedMin(final String retainedMin) {
        return setRetainedMin(doubleOrNull(retainedMin));
    }

    public Double getRetainedMax() {
        return retainedMax;
    }

    public FilterSpherePolyhedra setRetainedMax(final Double retainedMax) {
        this.retainedMax = retainedMax == null ? null : nonNegative(retainedMax);
        return this;
    }

    public FilterSpherePolyhedra setRetainedMax(final String retainedMax) {
        return setRetainedMax(doubleOrNull(retainedMax));
    }

    public boolean isRemoveUnknownAndSystemKinds() {
        return removeUnknownAndSystemKinds;
    }

    public FilterSpherePolyhedra setRemoveUnknownAndSystemKinds(boolean removeUnknownAndSystemKinds) {
        this.removeUnknownAndSystemKinds = removeUnknownAndSystemKinds;
        return this;
    }

    public String getOnlyKinds() {
        return onlyKinds;
    }

    public FilterSpherePolyhedra setOnlyKinds(String onlyKinds) {
        this.onlyKinds = nonNull(onlyKinds);
        return this;
    }

    @Override
    public void process() {
        final SpherePolyhedra spherePolyhedra = deserializeSpherePolyhedra();
        // When no kinds exist, the whitelist is ignored even if onlyKinds is set.
        final boolean kindsExist = kindsExist();
        // Whitespace-only text counts as no whitelist; onlyKindIds is still parsed but then
        // unused.
        final boolean useOnlyKinds = !onlyKinds.trim().isEmpty();
        final Set<Long> onlyKindIds = SpherePolyhedronKind.splitKindIds(onlyKinds);
        // Taken from the count before any object is removed, so the range does not shift during
        // removal.
        final int toIndex = retainedToIndex == null ? spherePolyhedra.numberOfObjects() : retainedToIndex;
        spherePolyhedra.removeObjects(new SpherePolyhedra.RemovingCondition() {
            @Override
            public boolean acceptRemoving(int objectIndex, SpherePolyhedrion objectToRemove) {
                final long kindId = spherePolyhedra.getObjectKindId(objectIndex);
                // kind IDs <= 0 are unknown or system kinds: kept unless removal is requested
                if (kindId <= 0 && !removeUnknownAndSystemKinds) {
                    return false;
                }
                // This is reached only for positive kind IDs, or when removing unknown and system
                // kinds is requested. Otherwise those objects are kept even outside the index
                // range. The range excludes toIndex, as its default, the number of objects, shows.
                if (objectIndex < retainedFromIndex || objectIndex >= toIndex) {
                    return true;
                }
                if (kindsExist && useOnlyKinds && !onlyKindIds.contains(kindId)) {
                    return true;
                }
                // With neither bound set, every object that passed the checks above is kept, and
                // the statistic is never computed.
                if (retainedMin == null && retainedMax == null) {
                    return false;
                }
                double value = statistics.value(
                        spherePolyhedra, objectIndex, objectToRemove);
                // A value equal to a bound is removed. For example, with retainedMin 1 and
                // retainedMax 5, values 1 and 5 are removed and 3 is kept.
                return (retainedMin != null && value <= retainedMin)
                        || (retainedMax != null && value >= retainedMax);
            }

            @Override
            public boolean requiresObjectForDecision() {
                return statistics.requiresObjectForDecision;
            }
        });
        serializeSpherePolyhedra(spherePolyhedra);
        // The kind set is not touched by filtering; its input is handed straight to the output.
        getScalar("kind_set")
                .exchange(getInputScalar("kind_set", true));
    }
}
