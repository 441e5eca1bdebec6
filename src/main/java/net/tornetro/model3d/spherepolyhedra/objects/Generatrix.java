package net.tornetro.model3d.spherepolyhedra.objects;

/**
 * <p>A single generating segment or sphere for {@link SpherePolyhedron}.</p>
 *
 * <p>To try to guarantee the stability of computations, we limit the length of the generating segment or radius
 * of generating sphere by the value {@link #MAX_SIZE}.</p>
 */
public abstract class Generatrix {
    public static final double MIN_SIZE = 1e-20;
    public static final double MAX_SIZE = 1e20;
    static final double WEAKENED_MAX_SIZE = 1e40; // weaker limit for some internal needs

    /**
     * Squares of the size limits, compared with x*x+y*y+z*z to avoid a square root; they must stay
     * equal to the squares of the limits above, for example (1e-20)^2 = 1e-40.
     */
    static final double MIN_SIZE_SQR = 1e-40;
    static final double MAX_SIZE_SQR = 1e40;
    static final double WEAKENED_MAX_SIZE_SQR = 1e80;

    abstract void add(GeneratrixSet.Builder builder);
}
