// Stand-in helper, not a class of the maker's library: it implements the stand-in array interfaces
// by Java arrays. Float arrays are instances of this class itself; other element types use the
// nested subclasses.
package net.tornetro.arrays;

class JavaArray implements UpdatablePArray {
    Object data;
    int length;

    JavaArray(Object data, int length) {
        this.data = data;
        this.length = length;
    }

    /**
     * New zero-filled array of the given primitive element type.
     */
    static JavaArray newArray(Class<?> elementType, long length) {
        if (length > Integer.MAX_VALUE) {
            throw new TooLargeArrayException("Too large array: " + length + " elements");
        }
        return valueOf(java.lang.reflect.Array.newInstance(elementType, (int) length), (int) length);
    }

    /**
     * Array using the first length elements of the Java array as its storage, without copying.
     */
    static JavaArray valueOf(Object data, int length) {
        final Class<?> elementType = data.getClass().getComponentType();
        if (elementType == byte.class) {
            return new Bytes(data, length);
        } else if (elementType == double.class) {
            return new Doubles(data, length);
        } else if (elementType == float.class) {
            return new JavaArray(data, length);
        } else if (elementType == boolean.class || elementType == char.class || elementType == short.class
                || elementType == int.class || elementType == long.class) {
            return new Fixed(data, length);
        }
        throw new IllegalArgumentException("Unsupported element type " + elementType);
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public Class<?> elementType() {
        return data.getClass().getComponentType();
    }

    @Override
    public Object toJavaArray() {
        final Object result = java.lang.reflect.Array.newInstance(elementType(), length);
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }

    @Override
    public void setDouble(long index, double value) {
        if (data instanceof float[] a) {
            a[(int) index] = (float) value;
        } else {
            ((double[]) data)[(int) index] = value;
        }
    }

    /**
     * Makes room for one more element at the end.
     */
    void grow() {
        if (length == java.lang.reflect.Array.getLength(data)) {
            final Object newData = java.lang.reflect.Array.newInstance(
                    elementType(), (int) Math.min(Integer.MAX_VALUE - 16, 2L * length + 16));
            System.arraycopy(data, 0, newData, 0, length);
            data = newData;
        }
    }

    static class Fixed extends JavaArray implements MutableIntArray {
        Fixed(Object data, int length) {
            super(data, length);
        }

        @Override
        public void setDouble(long index, double value) {
            fill(index, 1, (long) value);
        }

        @Override
        public void setInt(long index, int value) {
            fill(index, 1, value);
        }

        @Override
        public void fill(long position, long count, long value) {
            final int from = (int) position;
            final int to = (int) (position + count);
            if (data instanceof boolean[] a) {
                java.util.Arrays.fill(a, from, to, value != 0);
            } else if (data instanceof byte[] a) {
                java.util.Arrays.fill(a, from, to, (byte) value);
            } else if (data instanceof char[] a) {
                java.util.Arrays.fill(a, from, to, (char) value);
            } else if (data instanceof short[] a) {
                java.util.Arrays.fill(a, from, to, (short) value);
            } else if (data instanceof int[] a) {
                java.util.Arrays.fill(a, from, to, (int) value);
            } else {
                java.util.Arrays.fill((long[]) data, from, to, value);
            }
        }

        @Override
        public void pushInt(int value) {
            grow();
            fill(length++, 1, value);
        }
    }

    static final class Bytes extends Fixed implements ByteArray {
        Bytes(Object data, int length) {
            super(data, length);
        }

        @Override
        public int getByte(long index) {
            return ((byte[]) data)[(int) index] & 0xFF;
        }
    }

    static final class Doubles extends JavaArray implements MutableDoubleArray {
        Doubles(Object data, int length) {
            super(data, length);
        }

        @Override
        public void pushDouble(double value) {
            grow();
            ((double[]) data)[length++] = value;
        }

        @Override
        public double[] toJavaArray() {
            return (double[]) super.toJavaArray();
        }
    }
}
