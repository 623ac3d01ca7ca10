/*
 * Works out which proxies to use for a location by running a PAC script read from a file and
 * parsing its answer. getProxies builds a script source, picks a JavaScript parser, evaluates the
 * script with the target's full address and host address, and hands the resulting string to
 * parseResult. A javax.script engine is used when one answers to the JavaScript MIME type,
 * otherwise Rhino. Any failure along this path gives an empty list instead of an exception.
 */
package com.renrilin.messaging.proxy.pac;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.proxy.pac.parser.FilePacScriptSource;
import com.renrilin.messaging.proxy.pac.parser.JavaxPacScriptParser;
import com.renrilin.messaging.proxy.pac.parser.PacScriptParser;
import com.renrilin.messaging.proxy.pac.parser.PacScriptSource;
import com.renrilin.messaging.proxy.pac.parser.RhinoPacScriptParser;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ProxyAutoConfig {

	private static final String PROXY_RULE_KEY = "PROXY";
	private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfig.class);
	private final File pacFile;

	public ProxyAutoConfig(File pacFile) {
		this.pacFile = pacFile;
	}

	public List<String> getProxies(ILocation target) throws Exception {
		try {
			// A new source and parser are built on each call; nothing is cached between lookups.
			PacScriptSource scriptSource = new FilePacScriptSource(pacFile);
			// If getScriptParser returned null, this call throws, and the catch below turns that
			// into an empty list.
			String result = getScriptParser(scriptSource).evaluate(target.getFullAddress(), target.getAddress());
			log.debug("PAC script result = {}", result);
			return parseResult(result);
		}
		catch (Exception ex) {
			log.error("Exception evaluating PAC file, will return empty proxy list:", ex);
		}
		return new ArrayList<String>();
	}

	/**
	 * Parse the result from the PAC script
	 * @return list of proxy addresses in the result
	 */
	private List<String> parseResult(String result) {
		List<String> proxyAddrs = new ArrayList<String>();

		// tokenize on semi-colon, should be rules
		StringTokenizer rules = new StringTokenizer(result, ";");
		// Rules are split on semicolons, then on spaces, and only a rule with exactly two parts
		// whose type is PROXY adds its address, in rule order. For "PROXY a:8080; DIRECT" the
		// first rule yields "a:8080" and the one-part DIRECT is skipped, giving ["a:8080"].
		while (rules.hasMoreTokens()) {
			String pacRule = rules.nextToken();
			pacRule = pacRule.trim();

			// tokenize on space, should be 2 tokens, type and address
			StringTokenizer ruleParts = new StringTokenizer(pacRule, " ");
			if (ruleParts.countTokens() == 2) {
				String ruleType = ruleParts.nextToken();

				// The match is case-sensitive, so "proxy a:8080" adds nothing.
				if (ruleType.equals(PROXY_RULE_KEY)) {
					String proxyServer = ruleParts.nextToken();
					proxyAddrs.add(proxyServer);
				}
			}
		}
		return proxyAddrs;
	}

	private PacScriptParser getScriptParser(PacScriptSource source) {
		try {
			if (isJavaxScriptingAvailable()) {
				log.debug("Using javax.script JavaScript engine.");
				return new JavaxPacScriptParser(source);
			}
			else {
				log.debug("Using Rhino JavaScript engine.");
				return new RhinoPacScriptParser(source);
			}
		}
		catch (Exception e) {
			log.error("PAC parser error.", e);
			return null;
		}
	}

	private boolean isJavaxScriptingAvailable() {
		Object engine = null;
		try {
			// Reflection lets this class load where javax.script is absent; every reflective
			// failure is swallowed and reads as unavailable, as does a null engine.
			Class<?> managerClass = Class.forName("javax.script.ScriptEngineManager");
			Method m = managerClass.getMethod("getEngineByMimeType", String.class);
			engine = m.invoke(managerClass.newInstance(), "text/javascript");
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (InstantiationException e) {
		}

		return engine != null;
	}

}
