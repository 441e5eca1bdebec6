/*
 * Orders sphere polyhedrions by their centers: compare hands both centers to comparePositions, the
 * one method implementations must supply. Minimized distance is optional; by default it is
 * reported unsupported and returns NaN.
 */
package net.tornetro.model3d.spherepolyhedra.objects;

import java.util.Comparator;

public interface SpherePolyhedrionPositionComparator extends Comparator<SpherePolyhedrion> {

    @Override
    default int compare(SpherePolyhedrion o1, SpherePolyhedrion o2) {
        return comparePositions(o1.centerX(), o1.centerY(), o1.centerZ(), o2.centerX(), o2.centerY(), o2.centerZ());
    }

    int comparePositions(double x1, double y1, double z1, double x2, double y2, double z2);

    default double minimizedDistance(double x, double y, double z) {
        return Double.NaN;
    }

    default boolean isMinimizedDistanceSupported() {
        return false;
    }
}
