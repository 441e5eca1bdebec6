// Stand-in for the maker's class SScalar: a port's scalar, a string or nothing.
package net.tornetro.executors.api.data;

public final class SScalar implements Data {
    private String value;

    public SScalar() {
    }

    public SScalar(String value) {
        this.value = value;
    }

    public static SScalar valueOf(String value) {
        return new SScalar(value);
    }

    @Override
    public boolean isInitialized() {
        return value != null;
    }

    public String getValue() {
        return value;
    }

    public double toDouble() {
        return Double.parseDouble(value.trim());
    }

    public SScalar setTo(String value) {
        this.value = value;
        return this;
    }

    public SScalar setTo(int value) {
        return setTo(String.valueOf(value));
    }

    public SScalar setTo(double value) {
        return setTo(String.valueOf(value));
    }

    public void exchange(SScalar other) {
        final String temp = value;
        value = other.value;
        other.value = temp;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
