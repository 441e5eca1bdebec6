// Stand-in for the maker's class net.tornetro.multimatrix.MultiMatrix2D (the real library is not available).
package net.tornetro.multimatrix;

import java.util.List;

import net.tornetro.arrays.Matrix;
import net.tornetro.arrays.PArray;

/**
 * Multi-matrix whose channels are 2-dimensional.
 */
public class MultiMatrix2D extends MultiMatrix {
    MultiMatrix2D(List<? extends Matrix<? extends PArray>> channels) {
        super(channels);
    }
}
