/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginConnectionException extends GenericPluginException {
    private static final long serialVersionUID = 1L;

    public enum ConnectionErrorReason {
        UNAUTHORIZED("the credentials were refused"),
        UNKNOWN_HOST("the host is unknown");

        private final String description;

        ConnectionErrorReason(String description) {
            this.description = description;
        }
    }

    public PluginConnectionException(String url, ConnectionErrorReason reason) {
        super(String.format("Failed to connect to [%s]: %s", url, reason.description));
    }
}
