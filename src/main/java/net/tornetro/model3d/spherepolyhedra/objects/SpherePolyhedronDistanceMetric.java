package net.tornetro.model3d.spherepolyhedra.objects;

/**
 * <p>The enum with different typical variants of metric, used in the methods of <tt>{@link SpherePolyhedron}</tt>
 * class.</p>
 *
 */
public enum SpherePolyhedronDistanceMetric {
    /**
     * "Power of point".
     */
    KERNEL_POWER_OF_POINT {
        @Override
        public double distance(SpherePolyhedron spherePolyhedron, double x, double y, double z) {
            // Power of the point with respect to the generatrix sphere: negative inside it, zero
            // on it. Example: kernel distance 5 and radius 3 give 25 - 9 = 16.
            return spherePolyhedron.distanceToKernelSquare(x, y, z) - spherePolyhedron.generatrixSphereRadiusSquare();
        }

        @Override
        public double distanceLowerEstimate(double centerX, double centreY, double centerZ,
            double containingSphereRadius, double x, double y, double z)
        {
            // Gap between the point and the containing sphere. Outside it, the squared gap is
            // returned: centers 5 apart and R = 3 give 4. A point inside it gets -R².
            final double dx = centerX - x, dy = centreY - y, dz = centerZ - z;
            final double result = Math.sqrt(dx * dx + dy * dy + dz * dz) - containingSphereRadius;
            return result >= 0.0 ? result * result : -containingSphereRadius * containingSphereRadius;
        }

        @Override
        public double distanceToSphere(double centerX, double centreY, double centerZ,
            double sphereRadius, double x, double y, double z)
        {
            final double dx = centerX - x, dy = centreY - y, dz = centerZ - z;
            // Power of the point with respect to the sphere, with no square root. Example: centers
            // 5 apart and radius 3 give 16.
            return dx * dx + dy * dy + dz * dz - sphereRadius * sphereRadius;
        }

        @Override
        public double radiusIncrementToReduceDistance(double r,
            double requiredDecreasingOfAllDistances)
        {
            // Both inputs must be non-negative. For example, r = 0 with a negative decrease would
            // reach sqrt of a negative number and yield NaN. Example: r = 3 and decrease 16 give
            // sqrt(25) - 3 = 2, since (3 + 2)² - 3² = 16.
            if (r < 0.0) {
                throw new IllegalArgumentException("Negative radius " + r);
            }
            if (requiredDecreasingOfAllDistances < 0.0) {
                throw new IllegalArgumentException(
                    "Negative required decreasing " + requiredDecreasingOfAllDistances);
            }
            // the problem is in solving the equation
            //     (r + x)^2 - requiredDecreasingOfAllDistances - r^2 = 0
            return Math.sqrt(r * r + requiredDecreasingOfAllDistances) - r;
        }
    },
    KERNEL_POWER_OF_POINT_SQRT {
        @Override
        public double distance(SpherePolyhedron spherePolyhedron, double x, double y, double z) {
            final double result = spherePolyhedron.distanceToKernelSquare(x, y, z)
                - spherePolyhedron.generatrixSphereRadiusSquare();
            // Signed square root of the power, keeping the sign. Power 16 gives 4, and -16 gives
            // -4.
            return result >= 0.0 ? Math.sqrt(result) : -Math.sqrt(-result);
        }

        @Override
        public double distanceLowerEstimate(double centerX, double centreY, double centerZ,
            double containingSphereRadius, double x, double y, double z)
        {
            final double dx = centerX - x, dy = centreY - y, dz = centerZ - z;
            final double result = Math.sqrt(dx * dx + dy * dy + dz * dz) - containingSphereRadius;
            // Linear counterpart of the power estimate: the gap itself, or -R when the point is
            // inside the containing sphere.
            return result >= 0.0 ? result : -containingSphereRadius;
        }

        @Override
        public double distanceToSphere(double centerX, double centreY, double centerZ,
            double sphereRadius, double x, double y, double z)
        {
            final double dx = centerX - x, dy = centreY - y, dz = centerZ - z;
            final double result = dx * dx + dy * dy + dz * dz - sphereRadius * sphereRadius;
            return result >= 0.0 ? Math.sqrt(result) : -Math.sqrt(-result);
        }

        @Override
        public double radiusIncrementToReduceDistance(double r,
            double requiredDecreasingOfAllDistances)
        {
            // Here the decrease enters squared. Example: r = 3 and decrease 4 give sqrt(9 + 16) -
            // 3 = 2.
            if (r < 0.0) {
                throw new IllegalArgumentException("Negative radius " + r);
            }
            if (requiredDecreasingOfAllDistances < 0.0) {
                throw new IllegalArgumentException(
                    "Negative required decreasing " + requiredDecreasingOfAllDistances);
            }
            // the problem is in solving the equation
            //     (r + x)^2 - requiredDecreasingOfAllDistances^2 - r^2 = 0
            return Math.sqrt(r * r + requiredDecreasingOfAllDistances * requiredDecreasingOfAllDistances) - r;
        }
    },
    KERNEL_DISTANCE {
        @Override
        public double distance(SpherePolyhedron spherePolyhedron, double x, double y, double z) {
            return spherePolyhedron.distanceToKernel(x, y, z) - spherePolyhedron.generatrixSphereRadius();
        }

        @Override
        public double distanceLowerEstimate(double centerX, double centreY, double centerZ,
            double containingSphereRadius, double x, double y, double z)
        {
            // The lower estimate here is exactly the Euclidean distance to the containing sphere.
            return distanceToSphere(centerX, centreY, centerZ, containingSphereRadius, x, y, z);
        }

        @Override
        public double distanceToSphere(double centerX, double centreY, double centerZ,
            double sphereRadius, double x, double y, double z)
        {
            final double dx = centerX - x, dy = centreY - y, dz = centerZ - z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz) - sphereRadius;
        }

        @Override
        public double radiusIncrementToReduceDistance(double r,
            double requiredDecreasingOfAllDistances)
        {
            if (r < 0.0) {
                throw new IllegalArgumentException("Negative radius " + r);
            }
            if (requiredDecreasingOfAllDistances < 0.0) {
                throw new IllegalArgumentException(
                    "Negative required decreasing " + requiredDecreasingOfAllDistances);
            }
            // Euclidean distance falls one-for-one with radius growth, so the increment equals the
            // required decrease whatever r is.
            return requiredDecreasingOfAllDistances;
        }

        @Override
        public boolean distanceToContainingSphereCanBeGreater() {
            // The only metric here that returns false.
            return false;
        }
    };

    /**
     * Returns distance between this element and the point with coordinates (<tt>x</tt>, <tt>y</tt>, <tt>z</tt>).
     *
     * @param spherePolyhedron  the piece of polyhedrion to be processed.
     * @param x the <i>x</i>-coordinate of some point <i>P</i>.
     * @param y the <i>y</i>-coordinate of some point <i>P</i>.
     * @param z the <i>z</i>-coordinate of some point <i>P</i>.
     * @return the distance between this element and point <i>P</i>.
     */
    public abstract double distance(SpherePolyhedron spherePolyhedron, double x, double y, double z);

    /**
     * Returns a lower estimate of distance between an element and the point
     * with coordinates (<tt>x</tt>, <tt>y</tt>, <tt>z</tt>) using information about its containing sphere.
     *
     * @param centerX the <i>x</i>-coordinate of the center of the containing sphere.
     * @param centreY the <i>y</i>-coordinate of the containing sphere center.
     * @param centerZ the <i>z</i>-coordinate of the containing sphere center.
     * @param containingSphereRadius the radius of the containing sphere.
     * @param x the <i>x</i>-coordinate of some point <i>P</i>.
     * @param y the <i>y</i>-coordinate of some point <i>P</i>.
     * @param z the <i>z</i>-coordinate of some point <i>P</i>.
     * @return a lower estimate of the distance between the element and point <i>P</i>.
     */
    public abstract double distanceLowerEstimate(double centerX, double centreY, double centerZ,
        double containingSphereRadius, double x, double y, double z);

    /**
     * Returns the distance between a sphere
     * and the point with coordinates (<tt>x</tt>, <tt>y</tt>, <tt>z</tt>).
     * Can be negative if (<tt>x</tt>, <tt>y</tt>, <tt>z</tt>) is inside of the sphere.
     *
     * @param centerX the <i>x</i>-coordinate of the center of the sphere.
     * @param centreY the <i>y</i>-coordinate of the sphere center.
     * @param centerZ the <i>z</i>-coordinate of the sphere center.
     * @param sphereRadius the radius of the sphere.
     * @param x the <i>x</i>-coordinate of some point <i>P</i>.
     * @param y the <i>y</i>-coordinate of some point <i>P</i>.
     * @param z the <i>z</i>-coordinate of some point <i>P</i>.
     * @return the distance between the sphere and point <i>P</i>.
     */
    public abstract double distanceToSphere(double centerX, double centreY, double centerZ,
        double sphereRadius, double x, double y, double z);

    /**
     * Returns the increment of the sphere radius <tt>r0</tt>, that decreases the distance
     * in this metric by <tt>requiredDecreasingOfAllDistances</tt>.
     *
     * @param r0 the sphere radius; must not be negative.
     * @param requiredDecreasingOfAllDistances the required decrease of the distance; must not be negative.
     * @return the increment of the radius.
     */
    public abstract double radiusIncrementToReduceDistance(double r0, double requiredDecreasingOfAllDistances);

    /**
     * Is the metric of distance to the containing sphere, can be greater for the current element
     * then for some other elements.
     *
     * @return <tt>true</tt> if the containing sphere of the current element can be at greater distance,
     *         then some other elements.
     */
    public boolean distanceToContainingSphereCanBeGreater() {
        // True unless a metric overrides it. Here only KERNEL_DISTANCE does.
        return true;
    }
}
