/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginMissingInputException extends GenericPluginException {
    private static final long serialVersionUID = 1L;

    public PluginMissingInputException(String missingInput) {
        super("Missing input: " + missingInput);
    }
}
