// Stand-in for the maker's class net.tornetro.arrays.Matrix (the real library is not available).
package net.tornetro.arrays;

/**
 * Multidimensional matrix over a linear array. The element (x, y, z, ...) is stored at the index
 * x + dimX * (y + dimY * (z + ...)).
 */
public final class Matrix<T extends Array> {
    private final T array;
    private final long[] dimensions;

    Matrix(T array, long[] dimensions) {
        this.array = array;
        this.dimensions = dimensions.clone();
    }

    /**
     * Matrix with the given dimensions over the Java array, without copying it.
     */
    public static Matrix<UpdatablePArray> as(byte[] array, long... dimensions) {
        return new Matrix<>(JavaArray.valueOf(array, array.length), dimensions);
    }

    public T array() {
        return array;
    }

    /**
     * Number of elements: the product of all dimensions.
     */
    public long size() {
        return array.length();
    }

    public Class<?> elementType() {
        return array.elementType();
    }

    /**
     * Matrix with the same dimensions over another array of the same length.
     */
    public <U extends Array> Matrix<U> matrix(U array) {
        return new Matrix<>(array, dimensions);
    }

    /**
     * Copy of the dimensions: dimX, dimY, ...
     */
    public long[] dimensions() {
        return dimensions.clone();
    }
}
