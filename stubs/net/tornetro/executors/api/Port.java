// Stand-in for the maker's class Port: a named input or output of an executor and its data.
package net.tornetro.executors.api;

import net.tornetro.executors.api.data.Data;

public final class Port {
    private final String name;
    private final boolean output;
    Data data;
    String text;

    Port(String name, boolean output, Data data) {
        this.name = name;
        this.output = output;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public boolean isOutput() {
        return output;
    }
}
