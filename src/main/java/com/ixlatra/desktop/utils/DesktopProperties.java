/*
 * Wraps a Properties object and reads or writes one boolean per destination guid under the
 * expanded prefix. getInstance makes a new wrapper on each call, but every wrapper uses the
 * AppModel's properties, so they all see the same values. A missing key reads as false.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.AppModel;

import java.util.Properties;

/**
 * The desktop's own settings, kept in the AppModel's properties: which destination rows are
 * shown expanded ("expandedDestination.&lt;guid&gt;").
 */
public class DesktopProperties {

    private static final String EXPANDED = "expandedDestination.";

    private final Properties properties;

    public DesktopProperties(Properties properties) {
        this.properties = properties;
    }

    public static DesktopProperties getInstance() {
        return new DesktopProperties(AppModel.getInstance().getProperties());
    }

    public boolean isExpandedDestination(long guid) {
        return Boolean.parseBoolean(properties.getProperty(EXPANDED + guid));
    }

    public void setExpandedDestinations(long guid, boolean expanded) {
        // Stores the text "true" or "false".
        properties.setProperty(EXPANDED + guid, String.valueOf(expanded));
    }
}
