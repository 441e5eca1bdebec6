// Stand-in for the maker's class ScalarFilter: an executor that turns its default input scalar into
// its default output scalar.
package net.tornetro.executors.modules.core.common.scalars;

import net.tornetro.executors.api.Executor;
import net.tornetro.executors.api.data.SScalar;

public abstract class ScalarFilter extends Executor {
    @Override
    public void process() {
        getScalar().exchange(process(getInputScalar(allowUninitializedInput())));
    }

    public abstract SScalar process(SScalar source);

    protected boolean allowUninitializedInput() {
        return false;
    }
}
