/*
 * Evaluates a PAC script in a new Rhino context and scope on each call: it binds the two
 * name-service functions as lambdas, loads the helper prelude and the script, then calls
 * FindProxyForURL.
 */
package com.renrilin.messaging.proxy.pac.parser;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the PAC script with Mozilla Rhino. The scope has the standard JavaScript objects only, no access to Java
 * classes, since PAC files come from the network.
 */
public class RhinoPacScriptParser extends PacScriptParser {

    public RhinoPacScriptParser(PacScriptSource source) {
        super(source);
    }

    @Override
    public String evaluate(String url, String host) throws Exception {
        String script = getScriptContent();
        // try-with-resources exits the context even when the script throws.
        try (Context cx = Context.enter()) {
            ScriptableObject scope = cx.initSafeStandardObjects();
            scope.put("dnsResolve", scope,
                new LambdaFunction(scope, "dnsResolve", 1, (c, s, t, args) -> dnsResolve(Context.toString(args.length > 0 ? args[0] : null))));
            scope.put("myIpAddress", scope, new LambdaFunction(scope, "myIpAddress", 0, (c, s, t, args) -> myIpAddress()));
            cx.evaluateString(scope, HELPER_SCRIPT, "pac-helpers", 1, null);
            // The script runs after the helpers, so any helper it declares again replaces the
            // prelude's version.
            cx.evaluateString(scope, script, "pac", 1, null);
            Object findProxy = scope.get(FIND_PROXY_FUNCTION, scope);
            if (!(findProxy instanceof Function)) {
                throw new IllegalStateException("PAC script does not define " + FIND_PROXY_FUNCTION);
            }
            Object result = ((Function) findProxy).call(cx, scope, scope, new Object[] { url, host });
            // JavaScript string conversion turns whatever value was returned into text.
            return Context.toString(result);
        }
    }
}
