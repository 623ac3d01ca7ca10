/*
 * Wraps an slf4j logger, looked up by class or by name, in the project's Logger facade.
 */
package com.renrilin.logging;

public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }

    public static Logger getLogger(String name) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(name));
    }
}
