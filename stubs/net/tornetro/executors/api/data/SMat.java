// Stand-in for the maker's class SMat: a port's matrix data, holding a MultiMatrix.
package net.tornetro.executors.api.data;

import net.tornetro.multimatrix.MultiMatrix;

public final class SMat implements Data {
    private MultiMatrix matrix;

    @Override
    public boolean isInitialized() {
        return matrix != null;
    }

    public MultiMatrix toMultiMatrix() {
        return matrix;
    }

    public SMat setTo(MultiMatrix matrix) {
        this.matrix = matrix;
        return this;
    }
}
