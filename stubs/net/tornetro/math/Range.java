// Stand-in for the maker's class net.tornetro.math.Range: only the members this project calls.
package net.tornetro.math;

/**
 * Immutable closed range of doubles, min..max. valueOf does not check that min &lt;= max: a
 * caller folding an empty set of ranges gets +&infin;..-&infin;.
 */
public final class Range {
    private final double min;
    private final double max;

    private Range(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public static Range valueOf(double min, double max) {
        return new Range(min, max);
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    /**
     * max - min. For example, -200..300 has size 500.
     */
    public double size() {
        return max - min;
    }

    /**
     * Clamps value to min..max: 1.5 cut to 0..1 is 1, -0.5 is 0, and 0.25 stays 0.25. NaN is
     * returned unchanged.
     */
    public double cut(double value) {
        return value < min ? min : value > max ? max : value;
    }
}
