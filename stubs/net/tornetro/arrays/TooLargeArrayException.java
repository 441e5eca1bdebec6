// Stand-in for the maker's class net.tornetro.arrays.TooLargeArrayException (the real library is not available).
package net.tornetro.arrays;

/**
 * Thrown when a required array is too large to be created.
 */
public class TooLargeArrayException extends RuntimeException {
    public TooLargeArrayException(String message) {
        super(message);
    }
}
