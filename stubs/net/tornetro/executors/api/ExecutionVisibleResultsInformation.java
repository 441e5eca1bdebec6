// Stand-in for the maker's class ExecutionVisibleResultsInformation: which model and ports the host shows.
package net.tornetro.executors.api;

public final class ExecutionVisibleResultsInformation {
    private String model;
    private Port[] ports = new Port[0];

    public ExecutionVisibleResultsInformation setModel(String model) {
        this.model = model;
        return this;
    }

    public ExecutionVisibleResultsInformation setPorts(Port... ports) {
        this.ports = ports.clone();
        return this;
    }
}
