package com.renrilin.messaging.proxy.pac.parser;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Runs the PAC script with the JVM's own JavaScript engine (javax.script), where the JVM has one.
 */
public class JavaxPacScriptParser extends PacScriptParser {

    public JavaxPacScriptParser(PacScriptSource source) {
        super(source);
    }

    @Override
    public String evaluate(String url, String host) throws Exception {
        String script = getScriptContent();
        ScriptEngine engine = new ScriptEngineManager().getEngineByMimeType("text/javascript");
        if (engine == null) {
            throw new IllegalStateException("No javax.script JavaScript engine available");
        }
        // Script engines call an object of a functional interface like a script function.
        engine.put("dnsResolve", (UnaryOperator<String>) PacScriptParser::dnsResolve);
        engine.put("myIpAddress", (Supplier<String>) PacScriptParser::myIpAddress);
        engine.eval(HELPER_SCRIPT);
        engine.eval(script);
        Object result = ((Invocable) engine).invokeFunction(FIND_PROXY_FUNCTION, url, host);
        return result == null ? null : result.toString();
    }
}
