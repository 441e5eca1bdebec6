// Stand-in for the maker's interface ReadOnlyExecutionInput: marks an executor that only reads its inputs.
package net.tornetro.executors.api;

public interface ReadOnlyExecutionInput {
}
