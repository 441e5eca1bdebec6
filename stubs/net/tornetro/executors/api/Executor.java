// Stand-in for the maker's class Executor: the base of a host block, with its ports, parameter
// checks and logging; only what this project calls, plus what ExecutorRunner needs to play the host.
package net.tornetro.executors.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.tornetro.executors.api.data.Data;
import net.tornetro.executors.api.data.SMat;
import net.tornetro.executors.api.data.SNumbers;
import net.tornetro.executors.api.data.SScalar;

public abstract class Executor {
    public static final String DEFAULT_OUTPUT_PORT = "output";

    protected static final System.Logger LOG = System.getLogger(Executor.class.getName());
    protected static final boolean LOGGABLE_DEBUG = LOG.isLoggable(System.Logger.Level.DEBUG);
    protected static final boolean LOGGABLE_TRACE = LOG.isLoggable(System.Logger.Level.TRACE);

    final Map<String, Port> inputPorts = new LinkedHashMap<>();
    final Map<String, Port> outputPorts = new LinkedHashMap<>();
    private String defaultInputPortName;
    private String defaultOutputPortName;
    private long startProcessingTimeStamp;
    private long endProcessingTimeStamp;

    public abstract void process();

    public void execute() {
        setStartProcessingTimeStamp();
        process();
        setEndProcessingTimeStamp();
        logDebug(() -> getClass().getSimpleName() + " processed in "
                + (endProcessingTimeStamp - startProcessingTimeStamp) * 1e-6 + " ms");
    }

    public final void addInputNumbers(String name) {
        inputPorts.put(name, new Port(name, false, new SNumbers()));
    }

    public final void addInputScalar(String name) {
        inputPorts.put(name, new Port(name, false, new SScalar()));
    }

    public final void addOutputNumbers(String name) {
        outputPorts.put(name, new Port(name, true, new SNumbers()));
    }

    public final void addOutputScalar(String name) {
        outputPorts.put(name, new Port(name, true, new SScalar()));
    }

    public final void addOutputMat(String name) {
        outputPorts.put(name, new Port(name, true, new SMat()));
    }

    public final void setDefaultInputNumbers(String name) {
        addInputNumbers(name);
        defaultInputPortName = name;
    }

    public final void setDefaultInputScalar(String name) {
        addInputScalar(name);
        defaultInputPortName = name;
    }

    public final void setDefaultOutputNumbers(String name) {
        addOutputNumbers(name);
        defaultOutputPortName = name;
    }

    public final void setDefaultOutputScalar(String name) {
        addOutputScalar(name);
        defaultOutputPortName = name;
    }

    public final void setDefaultOutputMat(String name) {
        addOutputMat(name);
        defaultOutputPortName = name;
    }

    public final void removeOutputPort(String name) {
        outputPorts.remove(name);
    }

    public final Port getInputPort(String name) {
        return inputPorts.get(name);
    }

    public final Port getOutputPort(String name) {
        return outputPorts.get(name);
    }

    public SNumbers getInputNumbers(String name, boolean allowUninitialized) {
        return input(name, allowUninitialized, SNumbers.class);
    }

    public SScalar getInputScalar(String name) {
        return getInputScalar(name, false);
    }

    public SScalar getInputScalar(String name, boolean allowUninitialized) {
        return input(name, allowUninitialized, SScalar.class);
    }

    protected SScalar getInputScalar(boolean allowUninitialized) {
        return getInputScalar(defaultInputPortName, allowUninitialized);
    }

    public SNumbers getNumbers(String name) {
        return output(name, SNumbers.class);
    }

    public SScalar getScalar() {
        return getScalar(defaultOutputPortName);
    }

    public SScalar getScalar(String name) {
        return output(name, SScalar.class);
    }

    public SMat getMat() {
        return getMat(defaultOutputPortName);
    }

    public SMat getMat(String name) {
        return output(name, SMat.class);
    }

    public boolean isOutputNecessary(String name) {
        return outputPorts.containsKey(name);
    }

    public void setOutputScalar(String name, int value) {
        getScalar(name).setTo(value);
    }

    public ExecutionVisibleResultsInformation visibleResultsInformation() {
        return new ExecutionVisibleResultsInformation();
    }

    /**
     * Fixed at false in this stub, which shows no visible results, so no port is ever reported as
     * visible.
     */
    public boolean isVisiblePort(Port port) {
        return false;
    }

    public boolean isReadOnly() {
        return this instanceof ReadOnlyExecutionInput;
    }

    /**
     * The stand-in shows no visible results, so this parameter has nothing to switch off.
     */
    protected void useVisibleResultParameter() {
    }

    public boolean isVisibleResultDisabled() {
        return false;
    }

    public void setStartProcessingTimeStamp() {
        startProcessingTimeStamp = System.nanoTime();
    }

    public void setEndProcessingTimeStamp() {
        endProcessingTimeStamp = System.nanoTime();
    }

    /**
     * In this stub the status text only goes to the INFO log.
     */
    public void showStatus(Supplier<String> status) {
        LOG.log(System.Logger.Level.INFO, status);
    }

    /**
     * Here this reads only the current thread's interrupt flag, without clearing it.
     */
    public boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    public long debugTime() {
        return LOGGABLE_DEBUG ? System.nanoTime() : 0;
    }

    public void logDebug(String message) {
        LOG.log(System.Logger.Level.DEBUG, message);
    }

    public void logDebug(Supplier<String> message) {
        LOG.log(System.Logger.Level.DEBUG, message);
    }

    public void logTrace(String message) {
        LOG.log(System.Logger.Level.TRACE, message);
    }

    public static <T> T nonNull(T value) {
        if (value == null) {
            throw new NullPointerException("Null parameter value");
        }
        return value;
    }

    public static int positive(int value) {
        return (int) positive((double) value);
    }

    public static double positive(double value) {
        if (value <= 0) {
            throw new IllegalArgumentException("Zero or negative parameter value " + value);
        }
        return value;
    }

    public static int nonNegative(int value) {
        return (int) nonNegative((double) value);
    }

    public static long nonNegative(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative parameter value " + value);
        }
        return value;
    }

    public static double nonNegative(double value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative parameter value " + value);
        }
        return value;
    }

    /**
     * These parsers give null, or the default, for an empty string and for one that is not a
     * number.
     */
    public static Double doubleOrNull(String value) {
        try {
            return Double.valueOf(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    public static Integer intOrNull(String value) {
        try {
            return Integer.valueOf(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    public static Long longOrNull(String value) {
        try {
            return Long.valueOf(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    public static double doubleOrDefault(String value, double defaultValue) {
        final Double result = doubleOrNull(value);
        return result == null ? defaultValue : result;
    }

    public static double doubleOrPositiveInfinity(String value) {
        return doubleOrDefault(value, Double.POSITIVE_INFINITY);
    }

    /**
     * A port that ExecutorRunner declared without a type takes the type that the code asks for.
     */
    static <T extends Data> T data(Port port, Class<T> type) {
        if (port.data == null) {
            port.data = ExecutorRunner.newData(type, port.text);
        }
        return type.cast(port.data);
    }

    private <T extends Data> T input(String name, boolean allowUninitialized, Class<T> type) {
        final Port port = inputPorts.get(name);
        // An input port that was never declared nor given a file yields fresh empty data here, so
        // with allowUninitialized true a missing input reads as uninitialized instead of failing.
        final T result = port == null ? ExecutorRunner.newData(type, null) : data(port, type);
        if (!allowUninitialized && !result.isInitialized()) {
            throw new IllegalStateException("Input port \"" + name + "\" is not initialized");
        }
        return result;
    }

    private <T extends Data> T output(String name, Class<T> type) {
        final Port port = outputPorts.get(name);
        if (port == null) {
            throw new IllegalArgumentException("No output port \"" + name + "\"");
        }
        return data(port, type);
    }
}
