/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The plug-in's settings, read once from plugin.properties on the classpath. */
public class PropertyUtils {
    private static final String SETTINGS_FILE = "plugin.properties";
    private static final PropertyUtils INSTANCE = new PropertyUtils();

    private final Properties properties = new Properties();

    private PropertyUtils() {
        try (InputStream in = PropertyUtils.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                throw new IllegalStateException(SETTINGS_FILE + " is not on the classpath");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static PropertyUtils getInstance() {
        return INSTANCE;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }
}
