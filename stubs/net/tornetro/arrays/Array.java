// Stand-in for the maker's class net.tornetro.arrays.Array (the real library is not available).
package net.tornetro.arrays;

/**
 * Linear array of elements of one {@link #elementType() element type}.
 */
public interface Array {
    /**
     * Number of elements.
     */
    long length();

    /**
     * Primitive element type, for example {@code byte.class} or {@code float.class}.
     */
    Class<?> elementType();

    /**
     * New Java array (for example {@code byte[]}) with a copy of all {@link #length()} elements.
     */
    Object toJavaArray();
}
