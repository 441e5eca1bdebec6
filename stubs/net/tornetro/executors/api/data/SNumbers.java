// Stand-in for the maker's class SNumbers: a port's numbers, a Java array of primitives read in blocks.
package net.tornetro.executors.api.data;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.tornetro.arrays.MutableIntArray;
import net.tornetro.math.RectangularArea;

public final class SNumbers implements Data {
    private static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * A Java primitive array whose length is a multiple of blockLength, as setToArray checks; null
     * means uninitialized.
     */
    private Object array;
    private int blockLength = 1;

    public static SNumbers zeros(Class<?> elementType, int n, int blockLength) {
        return new SNumbers().setToArray(Array.newInstance(elementType, n * blockLength), blockLength);
    }

    @Override
    public boolean isInitialized() {
        return array != null;
    }

    public int n() {
        return array == null ? 0 : Array.getLength(array) / blockLength;
    }

    public int getBlockLength() {
        return blockLength;
    }

    public double getValue(int block, int indexInBlock) {
        return Array.getDouble(array, block * blockLength + indexInBlock);
    }

    public SNumbers requireBlockLength(int requiredBlockLength, String name) {
        if (array != null && blockLength != requiredBlockLength) {
            throw new IllegalArgumentException("Invalid block length of \"" + name + "\": "
                    + blockLength + " instead of " + requiredBlockLength);
        }
        return this;
    }

    public int[] toIntArray() {
        if (array == null) {
            return null;
        }
        final int[] result = new int[Array.getLength(array)];
        for (int k = 0; k < result.length; k++) {
            // Elements of a long array are cast directly and never pass through double; other
            // element types go through getDouble, so 2.9 becomes 2.
            result[k] = array instanceof long[] ? (int) ((long[]) array)[k] : (int) Array.getDouble(array, k);
        }
        return result;
    }

    public long[] toLongArray() {
        if (array == null) {
            return null;
        }
        final long[] result = new long[Array.getLength(array)];
        for (int k = 0; k < result.length; k++) {
            result[k] = array instanceof long[] ? ((long[]) array)[k] : (long) Array.getDouble(array, k);
        }
        return result;
    }

    public double[] toDoubleArray() {
        if (array == null) {
            return null;
        }
        final double[] result = new double[Array.getLength(array)];
        for (int k = 0; k < result.length; k++) {
            result[k] = Array.getDouble(array, k);
        }
        return result;
    }

    public SNumbers setTo(double[] values, int blockLength) {
        return setToArray(values.clone(), blockLength);
    }

    public SNumbers setTo(int[] values, int blockLength) {
        return setToArray(values.clone(), blockLength);
    }

    public SNumbers setTo(long[] values, int blockLength) {
        return setToArray(values.clone(), blockLength);
    }

    public SNumbers setTo(MutableIntArray values, int blockLength) {
        return setToArray(values.toJavaArray(), blockLength);
    }

    /**
     * Three blocks of 2: the minimum and maximum along x, y and z.
     */
    public SNumbers setTo(RectangularArea area) {
        return setToArray(new double[]{
                area.min(0), area.max(0), area.min(1), area.max(1), area.min(2), area.max(2)}, 2);
    }

    /**
     * Keeps the given array without copying it, unlike the setTo overloads for Java arrays, which
     * clone first.
     */
    public SNumbers setToArray(Object javaArray, int blockLength) {
        if (blockLength <= 0 || Array.getLength(javaArray) % blockLength != 0) {
            throw new IllegalArgumentException("Array length " + Array.getLength(javaArray)
                    + " is not a multiple of block length " + blockLength);
        }
        this.array = javaArray;
        this.blockLength = blockLength;
        return this;
    }

    public Object getArray() {
        return array;
    }

    public void exchange(SNumbers other) {
        final Object tempArray = array;
        final int tempBlockLength = blockLength;
        array = other.array;
        blockLength = other.blockLength;
        other.array = tempArray;
        other.blockLength = tempBlockLength;
    }

    public static byte[] doublesToBytes(double[] values) {
        final ByteBuffer buffer = ByteBuffer.allocate(values.length * 8).order(BYTE_ORDER);
        buffer.asDoubleBuffer().put(values);
        return buffer.array();
    }

    public static byte[] intsToBytes(int[] values) {
        final ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(BYTE_ORDER);
        buffer.asIntBuffer().put(values);
        return buffer.array();
    }

    public static byte[] longsToBytes(long[] values) {
        final ByteBuffer buffer = ByteBuffer.allocate(values.length * 8).order(BYTE_ORDER);
        buffer.asLongBuffer().put(values);
        return buffer.array();
    }

    public static double[] bytesToDoubles(byte[] bytes) {
        final double[] result = new double[checkedLength(bytes, 8)];
        ByteBuffer.wrap(bytes).order(BYTE_ORDER).asDoubleBuffer().get(result);
        return result;
    }

    public static int[] bytesToInts(byte[] bytes) {
        final int[] result = new int[checkedLength(bytes, 4)];
        ByteBuffer.wrap(bytes).order(BYTE_ORDER).asIntBuffer().get(result);
        return result;
    }

    public static long[] bytesToLongs(byte[] bytes) {
        final long[] result = new long[checkedLength(bytes, 8)];
        ByteBuffer.wrap(bytes).order(BYTE_ORDER).asLongBuffer().get(result);
        return result;
    }

    private static int checkedLength(byte[] bytes, int elementSize) {
        if (bytes.length % elementSize != 0) {
            throw new IllegalArgumentException("Byte length " + bytes.length
                    + " is not a multiple of " + elementSize);
        }
        return bytes.length / elementSize;
    }
}
