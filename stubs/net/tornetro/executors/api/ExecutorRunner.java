// Stand-in for the maker's host platform, reduced to running one executor from the command line:
//   CLASS [name=value ...] [--input PORT=FILE ...] [--output PORT=FILE ...]
// It creates the executor, sets its parameters through its setters, fills input ports from files,
// calls execute() and writes the output ports to files or prints them.
package net.tornetro.executors.api;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.tornetro.executors.api.data.Data;
import net.tornetro.executors.api.data.SMat;
import net.tornetro.executors.api.data.SNumbers;
import net.tornetro.executors.api.data.SScalar;
import net.tornetro.multimatrix.MultiMatrix;

public final class ExecutorRunner {
    private ExecutorRunner() {
    }

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception | Error e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Runs the executor as described by the arguments and returns it, with its output ports filled.
     */
    public static Executor run(String... args) throws Exception {
        if (args.length == 0) {
            throw new IllegalArgumentException("Usage: CLASS [name=value ...] [--input PORT=FILE ...] [--output PORT=FILE ...]");
        }
        final Executor executor = (Executor) Class.forName(args[0]).getConstructor().newInstance();
        final Map<String, Path> outputFiles = new LinkedHashMap<>();
        for (int k = 1; k < args.length; k++) {
            final boolean input = args[k].equals("--input");
            if (input || args[k].equals("--output")) {
                final String[] portAndFile = split(args[++k]);
                if (input) {
                    // A file may name a port the executor never declared; it is added without
                    // data, and its text is parsed later by Executor.data in the type the executor
                    // first asks for.
                    final Port port = executor.inputPorts.computeIfAbsent(portAndFile[0], name -> new Port(name, false, null));
                    port.text = Files.readString(Path.of(portAndFile[1]));
                    // A port that already has typed data is parsed again at once, so an SMat input
                    // fails here, because newData reads only scalars and numbers from text.
                    if (port.data != null) {
                        port.data = newData(port.data.getClass(), port.text);
                    }
                } else {
                    executor.outputPorts.computeIfAbsent(portAndFile[0], name -> new Port(name, true, null));
                    outputFiles.put(portAndFile[0], Path.of(portAndFile[1]));
                }
            } else {
                final String[] nameAndValue = split(args[k]);
                setParameter(executor, nameAndValue[0], nameAndValue[1]);
            }
        }
        executor.execute();
        // Ports go out in declaration order; a port named by --output but never filled gives an
        // empty file, and an unfilled port without a file is not printed.
        for (Port port : executor.outputPorts.values()) {
            final Path file = outputFiles.get(port.getName());
            if (file != null) {
                write(port.data, file);
            } else if (port.data != null && port.data.isInitialized()) {
                print(port.getName(), port.data, System.out);
            }
        }
        return executor;
    }

    static <T extends Data> T newData(Class<T> type, String text) {
        if (type == SScalar.class) {
            return type.cast(new SScalar(text));
        }
        if (type == SNumbers.class) {
            return type.cast(text == null ? new SNumbers() : parseNumbers(text));
        }
        if (type == SMat.class && text == null) {
            return type.cast(new SMat());
        }
        throw new UnsupportedOperationException("Cannot read " + type.getSimpleName() + " from a file");
    }

    private static String[] split(String nameAndValue) {
        final int p = nameAndValue.indexOf('=');
        if (p <= 0) {
            throw new IllegalArgumentException("NAME=VALUE expected: " + nameAndValue);
        }
        return new String[]{nameAndValue.substring(0, p), nameAndValue.substring(p + 1)};
    }

    private static void setParameter(Executor executor, String name, String value) throws Exception {
        final String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method setter = null;
        // Among one-argument setters of that name, one taking String wins; otherwise the first one
        // that getMethods returns is kept, and that order is not specified.
        for (Method method : executor.getClass().getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1
                    && (setter == null || method.getParameterTypes()[0] == String.class)) {
                setter = method;
            }
        }
        if (setter == null) {
            throw new IllegalArgumentException("No parameter \"" + name + "\" in " + executor.getClass().getName());
        }
        try {
            setter.invoke(executor, convert(value, setter.getParameterTypes()[0]));
        } catch (InvocationTargetException e) {
            // a setter refuses a value as it would in the host
            throw e.getCause() instanceof RuntimeException cause ? cause : e;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String value, Class<?> type) {
        if (type == String.class) {
            return value;
        }
        if (!type.isPrimitive() && value.isEmpty()) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) type, value.trim());
        }
        if (type == Color.class) {
            return Color.decode(value.trim());
        }
        throw new IllegalArgumentException("Cannot convert \"" + value + "\" to " + type);
    }

    private static SNumbers parseNumbers(String text) {
        final List<String> values = new ArrayList<>();
        int blockLength = 0;
        for (String line : text.split("\\R")) {
            final String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                final String[] lineValues = trimmed.split("[,\\s]+");
                if (blockLength == 0) {
                    blockLength = lineValues.length;
                } else if (lineValues.length != blockLength) {
                    throw new IllegalArgumentException("Line \"" + line + "\" has not " + blockLength + " numbers");
                }
                values.addAll(List.of(lineValues));
            }
        }
        // Integers alone give a long array, with block length at least 1 so an empty file yields
        // an empty array; any other value makes the whole array double, e.g. "1 2.5" gives 1.0 and
        // 2.5.
        if (values.stream().allMatch(s -> s.matches("[-+]?\\d+"))) {
            return new SNumbers().setToArray(values.stream().mapToLong(Long::parseLong).toArray(), Math.max(blockLength, 1));
        }
        return new SNumbers().setToArray(values.stream().mapToDouble(Double::parseDouble).toArray(), blockLength);
    }

    private static void write(Data data, Path file) throws IOException {
        if (data instanceof SMat && ((SMat) data).isInitialized()) {
            writeMatrix(((SMat) data).toMultiMatrix(), file);
        } else {
            try (PrintStream out = new PrintStream(Files.newOutputStream(file), false, "UTF-8")) {
                if (data instanceof SScalar && data.isInitialized()) {
                    out.print(((SScalar) data).getValue());
                } else if (data instanceof SNumbers) {
                    printNumbers((SNumbers) data, out);
                }
            }
        }
    }

    private static void print(String name, Data data, PrintStream out) {
        if (data instanceof SScalar) {
            out.println(name + ": " + ((SScalar) data).getValue());
        } else if (data instanceof SNumbers) {
            out.println(name + ":");
            printNumbers((SNumbers) data, out);
        } else {
            out.println(name + ": " + describe(((SMat) data).toMultiMatrix()));
        }
    }

    private static void printNumbers(SNumbers numbers, PrintStream out) {
        final Object array = numbers.getArray();
        for (int block = 0, n = numbers.n(); block < n; block++) {
            final StringBuilder line = new StringBuilder();
            for (int k = 0; k < numbers.getBlockLength(); k++) {
                final Object v = java.lang.reflect.Array.get(array, block * numbers.getBlockLength() + k);
                final double d = ((Number) v).doubleValue();
                // Whole doubles below 1e15 in magnitude print without a fraction, so 3.0 prints as
                // 3.
                line.append(k > 0 ? " " : "").append(v instanceof Double && d == Math.rint(d) && Math.abs(d) < 1e15 ?
                        String.valueOf((long) d) : String.valueOf(v));
            }
            out.println(line);
        }
    }

    private static String describe(MultiMatrix matrix) {
        final StringBuilder result = new StringBuilder();
        for (long dim : matrix.dimensions()) {
            result.append(result.length() > 0 ? "x" : "").append(dim);
        }
        return result + ", " + matrix.numberOfChannels() + " channels, " + matrix.elementType();
    }

    /**
     * A 2-D byte matrix of 1, 3 or 4 channels goes to a .png file as an image; any other matrix is
     * text: a line that describes it, then each channel, one line of dimX values per row.
     */
    private static void writeMatrix(MultiMatrix matrix, Path file) throws IOException {
        final long[] dims = matrix.dimensions();
        final int channels = matrix.numberOfChannels();
        if (file.toString().endsWith(".png") && dims.length == 2 && matrix.elementType() == byte.class
                && channels != 2 && channels <= 4) {
            final int dimX = (int) dims[0];
            final BufferedImage image = new BufferedImage(dimX, (int) dims[1],
                    channels == 1 ? BufferedImage.TYPE_BYTE_GRAY :
                            channels == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            final byte[][] values = new byte[channels][];
            for (int c = 0; c < channels; c++) {
                values[c] = (byte[]) matrix.channel(c).array().toJavaArray();
            }
            for (int k = 0; k < values[0].length; k++) {
                final int gray = values[0][k] & 0xFF;
                image.getRaster().setPixel(k % dimX, k / dimX, channels == 1 ? new int[]{gray} :
                        channels == 3 ? new int[]{gray, values[1][k] & 0xFF, values[2][k] & 0xFF} :
                                new int[]{gray, values[1][k] & 0xFF, values[2][k] & 0xFF, values[3][k] & 0xFF});
            }
            ImageIO.write(image, "png", file.toFile());
            return;
        }
        try (PrintStream out = new PrintStream(Files.newOutputStream(file), false, "UTF-8")) {
            out.println(describe(matrix));
            for (int c = 0; c < channels; c++) {
                final Object values = matrix.channel(c).array().toJavaArray();
                final int length = java.lang.reflect.Array.getLength(values);
                for (int k = 0; k < length; k++) {
                    Object v = java.lang.reflect.Array.get(values, k);
                    out.print(v instanceof Byte ? (Byte) v & 0xFF : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
                    out.print((k + 1) % dims[0] == 0 ? "\n" : " ");
                }
            }
        }
    }
}
