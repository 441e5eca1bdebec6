// Stand-in for the maker's class net.tornetro.arrays.Arrays (the real library is not available).
package net.tornetro.arrays;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tools for the arrays of this package.
 */
public final class Arrays {
    private Arrays() {
    }

    /**
     * Memory model keeping arrays in Java memory.
     */
    public static final class SMM {
        private SMM() {
        }

        /**
         * New empty growable int array.
         */
        public static MutableIntArray newEmptyIntArray() {
            return (MutableIntArray) JavaArray.newArray(int.class, 0);
        }

        /**
         * New empty growable double array.
         */
        public static MutableDoubleArray newEmptyDoubleArray() {
            return (MutableDoubleArray) JavaArray.newArray(double.class, 0);
        }

        /**
         * New zero-filled matrix with the given element type and dimensions; its array must be an
         * instance of arrayType.
         */
        public static <T extends Array> Matrix<T> newMatrix(
                Class<T> arrayType,
                Class<?> elementType,
                long... dimensions) {
            long size = 1;
            for (long dim : dimensions) {
                size = Math.multiplyExact(size, dim);
            }
            return new Matrix<>(arrayType.cast(JavaArray.newArray(elementType, size)), dimensions);
        }
    }

    public static final class SystemSettings {
        private SystemSettings() {
        }

        /**
         * Number of processors available to the JVM.
         */
        public static int cpuCount() {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    /**
     * Processes the indexes 0..src.length()-1 of an array in parallel. They are split into
     * numberOfRanges ranges of equal size (the last may be shorter), each range into blocks of at
     * most blockLength indexes, and {@link #processSubArr(long, int, int)} is called for every
     * block. Ranges are taken in turn by numberOfTasks threads with indexes 0..numberOfTasks-1, so
     * blocks with the same thread index never run at the same time.
     */
    public abstract static class ParallelExecutor {
        private final long length;
        private final int blockLength;
        private final int numberOfTasks;
        private final long numberOfRanges;

        /**
         * The context and dest arguments are not used by this stand-in.
         */
        protected ParallelExecutor(
                Object context,
                Array dest,
                Array src,
                int blockLength,
                int numberOfTasks,
                long numberOfRanges) {
            this.length = src.length();
            this.blockLength = blockLength;
            this.numberOfTasks = numberOfTasks;
            this.numberOfRanges = numberOfRanges;
        }

        /**
         * Processes the indexes position..position+count-1 in the thread with the given index.
         */
        protected abstract void processSubArr(long position, int count, int threadIndex);

        /**
         * Processes all blocks and waits for all threads. The first exception thrown by a block
         * stops taking new ranges and is rethrown here; a checked exception is wrapped in
         * RuntimeException.
         */
        public void process() {
            final long rangeLength = numberOfRanges == 0 ? 0 : (length + numberOfRanges - 1) / numberOfRanges;
            final AtomicLong nextRange = new AtomicLong();
            final AtomicReference<Throwable> error = new AtomicReference<>();
            final Thread[] threads = new Thread[(int) Math.min(numberOfTasks, numberOfRanges)];
            for (int t = 0; t < threads.length; t++) {
                final int threadIndex = t;
                threads[t] = new Thread(() -> {
                    try {
                        for (long r; error.get() == null && (r = nextRange.getAndIncrement()) < numberOfRanges; ) {
                            final long to = Math.min(length, (r + 1) * rangeLength);
                            for (long p = r * rangeLength; p < to; p += blockLength) {
                                processSubArr(p, (int) Math.min(blockLength, to - p), threadIndex);
                            }
                        }
                    } catch (Throwable e) {
                        error.compareAndSet(null, e);
                    }
                });
                threads[t].start();
            }
            boolean interrupted = false;
            for (Thread thread : threads) {
                while (thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            final Throwable e = error.get();
            if (e instanceof RuntimeException runtimeException) {
                throw runtimeException;
            } else if (e instanceof Error err) {
                throw err;
            } else if (e != null) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Nearest int to the value (halves round up); values beyond the int range give
     * Integer.MIN_VALUE or Integer.MAX_VALUE, NaN gives 0.
     */
    public static int round32(double value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(value)));
    }

    /**
     * Class of the arrays of this stand-in that have the given element type; it must be a subtype
     * of arrayType.
     */
    public static <T extends Array> Class<? extends T> type(Class<T> arrayType, Class<?> elementType) {
        return JavaArray.newArray(elementType, 0).getClass().asSubclass(arrayType);
    }

    /**
     * Array of n ints equal to the value.
     */
    public static PFixedArray nIntCopies(long n, int value) {
        final JavaArray.Fixed result = (JavaArray.Fixed) JavaArray.newArray(int.class, n);
        result.fill(0, n, value);
        return result;
    }
}
