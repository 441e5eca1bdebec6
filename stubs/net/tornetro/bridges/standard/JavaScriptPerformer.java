// Stand-in for the maker's class JavaScriptPerformer: evaluates one JavaScript formula with variables.
package net.tornetro.bridges.standard;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

public final class JavaScriptPerformer {
    private final String formula;
    private final ScriptEngine context = JavaScriptContextContainer.getInstance().getLocalContext();

    private JavaScriptPerformer(String formula) {
        this.formula = formula;
    }

    public static JavaScriptPerformer newInstanceIfChanged(String formula, JavaScriptPerformer previous) {
        // A new performer, with its own engine and no variables, is made only when the formula
        // text differs from the previous one.
        return previous != null && previous.formula.equals(formula) ? previous : new JavaScriptPerformer(formula);
    }

    public void putVariable(String name, Object value) {
        context.put(name, value);
    }

    public double calculateDouble() {
        final Object result;
        try {
            result = context.eval(formula);
        } catch (ScriptException e) {
            throw new IllegalArgumentException("Cannot evaluate \"" + formula + "\": " + e.getMessage(), e);
        }
        return result instanceof Number ? ((Number) result).doubleValue() : Double.parseDouble(String.valueOf(result));
    }
}
