/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginInvalidInputException extends GenericPluginException {
    private static final long serialVersionUID = 1L;

    public enum InvalidationReason {
        MALFORMED_URL("is not a well-formed http or https URL");

        private final String description;

        InvalidationReason(String description) {
            this.description = description;
        }
    }

    public PluginInvalidInputException(String name, String value, InvalidationReason reason) {
        super(String.format("Invalid input %s [%s]: %s", name, value, reason.description));
    }
}
