/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

import java.util.List;
import java.util.Map;

public class ExternalContentSourceInput extends PluginInput {
    private Map<String, String> contentSourceProperties;
    /** Ids of content items imported before, such as "web-12". */
    private List<String> contentItems;

    public Map<String, String> getContentSourceProperties() {
        return contentSourceProperties;
    }

    public void setContentSourceProperties(Map<String, String> contentSourceProperties) {
        this.contentSourceProperties = contentSourceProperties;
    }

    public List<String> getContentItems() {
        return contentItems;
    }

    public void setContentItems(List<String> contentItems) {
        this.contentItems = contentItems;
    }
}
