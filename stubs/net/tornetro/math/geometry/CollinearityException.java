// Stand-in for the maker's class net.tornetro.math.geometry.CollinearityException: only the members this project calls.
package net.tornetro.math.geometry;

/**
 * Thrown when vectors that must not be collinear are, for example i and j given to
 * {@link Orthonormal3DBasis#newBasis Orthonormal3DBasis.newBasis} with exceptionIfCollinear, or
 * two segments of a serialized generatrix set. Collinear vectors are an illegal argument, so
 * catching IllegalArgumentException also catches this.
 */
public class CollinearityException extends IllegalArgumentException {
    public CollinearityException(String message) {
        super(message);
    }
}
