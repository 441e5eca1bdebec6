package net.tornetro.model3d.spherepolyhedra.objects;

/**
 * <p>An exception that is thrown when a sphere polyhedron is too large.</p>
 *
 */
public final class TooLargeSpherePolyhedronException extends RuntimeException {
    private static final long serialVersionUID = -9098150271723721517L;

    /**
     * Unchecked, so methods may throw it without declaring it.
     */
    public TooLargeSpherePolyhedronException() {
    }

    public TooLargeSpherePolyhedronException(String message) {
        super(message);
    }
}
