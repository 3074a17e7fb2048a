/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.utils;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.rp.plugins.dto.model.SerializablePair;

import java.util.Map;

/** Reads the values already chosen in the host's form: each is a pair of key (such as a project id) and shown text. */
public class PluginServicePropertiesUtils {

    public static Object getContextKey(Map<String, SerializablePair> context, String contextName, String property) {
        return getPair(context, contextName, property).getKey();
    }

    public static Object getContextValue(Map<String, SerializablePair> context, String contextName, String property) {
        return getPair(context, contextName, property).getValue();
    }

    private static SerializablePair getPair(Map<String, SerializablePair> context, String contextName, String property) {
        SerializablePair pair = context == null ? null : context.get(property);
        if (pair == null) {
            throw new PluginMissingInputException(property + " in " + contextName);
        }
        return pair;
    }
}
