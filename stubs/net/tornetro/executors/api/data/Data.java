// Stand-in for the maker's class Data: the common type of the data that a port holds.
package net.tornetro.executors.api.data;

public interface Data {
    boolean isInitialized();
}
