/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

public class ExternalApplicationSourceInput extends PluginInput {
    private Map<String, String> applicationSourceProperties;

    public Map<String, String> getApplicationSourceProperties() {
        return applicationSourceProperties;
    }

    public void setApplicationSourceProperties(Map<String, String> applicationSourceProperties) {
        this.applicationSourceProperties = applicationSourceProperties;
    }
}
