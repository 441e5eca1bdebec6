/*
 * Base for executors that read sphere polyhedra without declaring outputs: XYZR is the default
 * input, generatrix sets and kinds are extra inputs, and KIND_SET is added when addKindSet is
 * true.
 */
package net.tornetro.executors.modules.model3d.spherepolyhedra.common;

import net.tornetro.executors.api.ReadOnlyExecutionInput;

public abstract class SpherePolyhedraProcessor extends SpherePolyhedraExecutor
        implements ReadOnlyExecutionInput {
    protected SpherePolyhedraProcessor() {
        this(true);
    }

    protected SpherePolyhedraProcessor(boolean addKindSet) {
        setDefaultInputNumbers(XYZR);
        addInputNumbers(GENERATRIX_SETS);
        addInputNumbers(KINDS);
        if (addKindSet) {
            addInputScalar(KIND_SET);
        }
    }
}
