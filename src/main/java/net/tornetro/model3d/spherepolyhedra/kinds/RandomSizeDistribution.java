/*
 * Samples sizes around an average with spread delta in one of three shapes. next handles the
 * argument checks and the zero-delta shortcut, while nextPositive and nextNonNegative redraw until
 * the value meets their sign rule.
 */
package net.tornetro.model3d.spherepolyhedra.kinds;

import java.util.Objects;
import java.util.Random;

import net.tornetro.math.Range;

public enum RandomSizeDistribution {
    UNIFORM {
        @Override
        double nextImplementation(Random random, double average, double delta) {
            // Example: average 5, delta 2 and nextDouble 0.25 give 3 + 0.25 * 4 = 4. The checks
            // keep the result within 3 to 7.
            final double result = average - delta + random.nextDouble() * 2.0 * delta;
            if (result < average - delta) {
                return average - delta;
            } else if (result > average + delta) {
                return average + delta;
            }
            return result;
        }
    },
    NORMAL {
        @Override
        double nextImplementation(Random random, double average, double delta) {
            return average + random.nextGaussian() * delta;
        }
    },
    LOG_NORMAL {
        @Override
        double nextImplementation(Random random, double average, double delta) {
            // The spread is relative, since delta / average is the deviation of the logarithm. For
            // example, average 2, delta 1 and a Gaussian of 0.5 give 2 * exp(0.25), about 2.57,
            // and a positive average never gives a negative result.
            return average * Math.exp(random.nextGaussian() * delta / average);
        }
    };

    private static final Range ALLOWED_RANGE = Range.valueOf(-1e18, 1e18);

    abstract double nextImplementation(Random random, double average, double delta);

    public static RandomSizeDistribution valueOfOrNull(String name) {
        Objects.requireNonNull(name, "Null name");
        for (RandomSizeDistribution k : RandomSizeDistribution.values()) {
            if (k.name().equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public double next(Random random, double average, double delta) {
        Objects.requireNonNull(random, "Null random generator");
        if (delta < 0.0) {
            throw new IllegalArgumentException("Negative delta = " + delta);
        }
        // With zero delta the average is returned without touching the generator, so no random
        // value is consumed.
        final double result = delta == 0.0 ? average : nextImplementation(random, average, delta);
        return ALLOWED_RANGE.cut(result);
    }

    public double nextPositive(Random random, double average, double delta) {
        if (average <= 0.0) {
            throw new IllegalArgumentException("Zero or negative average = " + average);
        }
        double result;
        // Rejection loop: NORMAL with average 1 and delta 0.5 gives -0.5 on a Gaussian of -3,
        // which is discarded and redrawn.
        do {
            result = next(random, average, delta);
        } while (result <= 0.0);
        return result;
    }

    public double nextNonNegative(Random random, double average, double delta) {
        if (average < 0.0) {
            throw new IllegalArgumentException("Negative average = " + average);
        }
        double result;
        do {
            result = next(random, average, delta);
        } while (result < 0.0);
        return result;
    }
}
