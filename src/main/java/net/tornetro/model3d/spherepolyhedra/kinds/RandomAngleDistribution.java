/*
 * Draws a signed rotation angle around zero, scaled by delta: either uniform within plus or minus
 * delta, or normal with standard deviation delta.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Objects;
import java.util.Random;

public enum RandomAngleDistribution {
    UNIFORM {
        @Override
        public double next(Random random, double delta) {
            Objects.requireNonNull(random, "Null random generator");
            // Example: delta 0.2 and nextDouble 0.75 give -0.2 + 0.3 = 0.1. The checks below keep
            // the result within plus or minus delta.
            final double result = -delta + random.nextDouble() * 2.0 * delta;
            if (result < -delta) {
                return -delta;
            } else if (result > delta) {
                return delta;
            }
            return result;
        }
    },
    NORMAL {
        @Override
        public double next(Random random, double delta) {
            Objects.requireNonNull(random, "Null random generator");
            return random.nextGaussian() * delta;
        }
    }
    ;

    public abstract double next(Random random, double delta);

    /**
     * Matches names ignoring case and returns null, not an exception, for an unknown name.
     */
    public static RandomAngleDistribution valueOfOrNull(String name) {
        Objects.requireNonNull(name, "Null name");
        for (RandomAngleDistribution k : RandomAngleDistribution.values()) {
            if (k.name().equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }
}
