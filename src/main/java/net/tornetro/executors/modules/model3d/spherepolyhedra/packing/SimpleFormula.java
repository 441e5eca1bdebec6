package net.tornetro.executors.modules.model3d.spherepolyhedra.packing;

import java.util.Objects;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * A parameter given as a plain number or as a JavaScript formula. A formula is evaluated in the
 * shared engine, so it sees the variables that the caller has put there, e.g. "3*r".
 */
final class SimpleFormula {
    private final ScriptEngine context;
    private final String formula;
    private final Double value;

    SimpleFormula(ScriptEngine context, String formula) {
        this.context = Objects.requireNonNull(context, "Null context");
        this.formula = Objects.requireNonNull(formula, "Null formula").trim();
        Double value;
        try {
            value = Double.valueOf(this.formula);
        } catch (NumberFormatException e) {
            value = null;
        }
        this.value = value;
    }

    public String formula() {
        return formula;
    }

    public boolean isSimple() {
        return value != null;
    }

    public double evalDouble() {
        if (value != null) {
            return value;
        }
        final Object result;
        try {
            result = context.eval(formula);
        } catch (ScriptException e) {
            throw new IllegalArgumentException("Cannot evaluate formula \"" + formula + "\": " + e.getMessage(), e);
        }
        return result instanceof Number ? ((Number) result).doubleValue() : Double.parseDouble(String.valueOf(result));
    }

    public int evalInt() {
        return (int) evalDouble();
    }
}
