// Stand-in for the maker's class net.tornetro.math.RectangularArea: only the members this project calls.
package net.tornetro.math;

/**
 * Immutable 3-dimensional box of doubles: coordinate 0 is x, 1 is y and 2 is z. valueOf does not
 * check that each min is &lt;= its max.
 */
public final class RectangularArea {
    private final double[] min;
    private final double[] max;

    private RectangularArea(double[] min, double[] max) {
        this.min = min;
        this.max = max;
    }

    public static RectangularArea valueOf(
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        return new RectangularArea(new double[]{minX, minY, minZ}, new double[]{maxX, maxY, maxZ});
    }

    /**
     * Lower bound along coordinate coord (0, 1 or 2); any other index throws
     * IndexOutOfBoundsException.
     */
    public double min(int coord) {
        return min[coord];
    }

    public double max(int coord) {
        return max[coord];
    }

    /**
     * min(coord)..max(coord) as a Range; for example, range(2) is the z-range.
     */
    public Range range(int coord) {
        return Range.valueOf(min[coord], max[coord]);
    }

    /**
     * The smallest box containing both this and other.
     */
    public RectangularArea expand(RectangularArea other) {
        final double[] newMin = new double[3];
        final double[] newMax = new double[3];
        for (int k = 0; k < 3; k++) {
            newMin[k] = Math.min(min[k], other.min[k]);
            newMax[k] = Math.max(max[k], other.max[k]);
        }
        return new RectangularArea(newMin, newMax);
    }

    /**
     * For example, "[0.0..1.0]x[-2.0..2.0]x[3.0..3.5]".
     */
    @Override
    public String toString() {
        return "[" + min[0] + ".." + max[0] + "]x[" + min[1] + ".." + max[1] + "]x["
                + min[2] + ".." + max[2] + "]";
    }
}
