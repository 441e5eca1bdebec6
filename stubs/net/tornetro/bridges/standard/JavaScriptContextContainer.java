// Stand-in for the maker's class JavaScriptContextContainer: hands out JavaScript engines (Nashorn).
package net.tornetro.bridges.standard;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public final class JavaScriptContextContainer {
    private static final JavaScriptContextContainer INSTANCE = new JavaScriptContextContainer();

    private final NashornScriptEngineFactory factory = new NashornScriptEngineFactory();

    private JavaScriptContextContainer() {
    }

    public static JavaScriptContextContainer getInstance() {
        return INSTANCE;
    }

    /**
     * A new engine of the caller's own: what one caller puts into it is not seen by others.
     */
    public ScriptEngine getLocalContext() {
        return factory.getScriptEngine();
    }
}
