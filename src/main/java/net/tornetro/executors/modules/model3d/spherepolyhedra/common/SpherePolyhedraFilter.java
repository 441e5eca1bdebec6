/*
 * Generator base that also reads polyhedra: XYZR is the default input, generatrix sets and kinds
 * are extra inputs, and KIND_SET is an input when addKindSet is true.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.common;

public abstract class SpherePolyhedraFilter extends SpherePolyhedraGenerator {
    protected SpherePolyhedraFilter() {
        this(true);
    }

    protected SpherePolyhedraFilter(boolean addKindSet) {
        super(addKindSet);
        setDefaultInputNumbers(XYZR);
        addInputNumbers(GENERATRIX_SETS);
        addInputNumbers(KINDS);
        if (addKindSet) {
            addInputScalar(KIND_SET);
        }
    }
}
