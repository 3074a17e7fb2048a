/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

public class DynamicValuesInput extends PluginInput {
    /** The values already chosen in the host's form, by property name. */
    private Map<String, SerializablePair> pluginServiceContext;

    public Map<String, SerializablePair> getPluginServiceContext() {
        return pluginServiceContext;
    }

    public void setPluginServiceContext(Map<String, SerializablePair> pluginServiceContext) {
        this.pluginServiceContext = pluginServiceContext;
    }
}
