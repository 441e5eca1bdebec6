// Stand-in for the maker's class InterruptionException: an executor's work was interrupted.
package net.tornetro.contexts;

public class InterruptionException extends RuntimeException {
    public InterruptionException(String message) {
        super(message);
    }
}
