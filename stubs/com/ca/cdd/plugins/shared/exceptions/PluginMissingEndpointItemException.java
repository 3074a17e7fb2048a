/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginMissingEndpointItemException extends GenericPluginException {
    private static final long serialVersionUID = 1L;

    public PluginMissingEndpointItemException(String itemType, String itemName) {
        super(String.format("The %s [%s] was not found on the endpoint", itemType, itemName));
    }
}
