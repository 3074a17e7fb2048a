/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PropertiesValidator {

    /** A missing map, or a missing or blank value, throws naming the property. */
    public static void validateMissingProperty(Map<String, String> properties, String name) {
        if (properties == null || StringUtils.isBlank(properties.get(name))) {
            throw new PluginMissingInputException(name);
        }
    }

    public static void validateMissingProperties(Map<String, String> properties, String[] names) {
        for (String name : names) {
            validateMissingProperty(properties, name);
        }
    }
}
