// Stand-in for the maker's class net.tornetro.multimatrix.MultiMatrix (the real library is not available).
package net.tornetro.multimatrix;

import java.util.List;

import net.tornetro.arrays.Matrix;
import net.tornetro.arrays.PArray;

/**
 * List of channels: matrices with equal dimensions and element types. The channels of a color
 * image are R, G, B and, if present, A.
 */
public class MultiMatrix {
    private final List<Matrix<? extends PArray>> channels;

    MultiMatrix(List<? extends Matrix<? extends PArray>> channels) {
        this.channels = List.copyOf(channels);
    }

    /**
     * Multi-matrix with the single channel.
     */
    public static MultiMatrix valueOfMono(Matrix<? extends PArray> matrix) {
        return new MultiMatrix(List.of(matrix));
    }

    /**
     * Multi-matrix with the given R, G, B[, A] channels.
     */
    public static MultiMatrix valueOfRGBA(List<? extends Matrix<? extends PArray>> channels) {
        return new MultiMatrix(channels);
    }

    /**
     * 2-dimensional multi-matrix with the given R, G, B[, A] channels.
     */
    public static MultiMatrix2D valueOf2DRGBA(List<? extends Matrix<? extends PArray>> channels) {
        return new MultiMatrix2D(channels);
    }

    public int numberOfChannels() {
        return channels.size();
    }

    public Matrix<? extends PArray> channel(int channelIndex) {
        return channels.get(channelIndex);
    }

    /**
     * Copy of the dimensions (the same for all channels): dimX, dimY, ...
     */
    public long[] dimensions() {
        return channels.get(0).dimensions();
    }

    public long dim(int coordIndex) {
        return dimensions()[coordIndex];
    }

    /**
     * Element type of all channels, for example {@code byte.class}.
     */
    public Class<?> elementType() {
        return channels.get(0).elementType();
    }
}
