package net.tornetro.model3d.spherepolyhedra.objects;

/**
 * <p>A single generating sphere for {@link SpherePolyhedron}.</p>
 *
 * <p>See some requirements for all coordinates of a generating sphere in {@link Generatrix} class.</p>
 *
 * <p>In addition, if a sphere is too large, {@link TooLargeSpherePolyhedronException} will be thrown.</p>
 */
public final class GeneratrixSphere extends Generatrix {
    final double radius;

    /**
     * Validated before storing; a zero radius is allowed.
     */
    private GeneratrixSphere(double radius) {
        checkRadius(radius, false);
        this.radius = radius;
    }

    public static GeneratrixSphere newSphere(double r)
        throws TooLargeSpherePolyhedronException
    {
        return new GeneratrixSphere(r);
    }

    public double r() {
        return radius;
    }

    @Override
    public String toString() {
        return "generatrix sphere r=" + radius;
    }

    @Override
    void add(GeneratrixSet.Builder builder) {
        builder.addSphere(radius, false);
    }

    public static void checkRadius(double radius) {
        checkRadius(radius, false);
    }

    /**
     * NaN is checked first because NaN comparisons are false. An infinite radius fails the upper
     * limit. The weakened check allows radii up to 1e40 instead of 1e20.
     */
    static void checkRadius(double radius, boolean weakenedCheck) {
        if (Double.isNaN(radius)) {
            throw new IllegalArgumentException("NaN sphere radius " + radius);
        }
        if (radius < 0.0) {
            throw new IllegalArgumentException("Negative sphere radius " + radius);
        }
        if (radius > (weakenedCheck ? WEAKENED_MAX_SIZE : MAX_SIZE)) {
            throw new TooLargeSpherePolyhedronException("Too large sphere radius " + radius + " > " + MAX_SIZE
                + " (allowed maximum" + (weakenedCheck ? " for internal needs)" : ")"));
        }
    }

}
