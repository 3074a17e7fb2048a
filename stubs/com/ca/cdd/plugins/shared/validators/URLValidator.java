/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.validators;

import static com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException.InvalidationReason.MALFORMED_URL;

import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;

import java.net.URI;
import java.net.URISyntaxException;

public class URLValidator {

    /** Only an absolute http or https URL with a host passes. */
    public static void validateURL(String name, String value) {
        try {
            URI uri = new URI(value);
            if (("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null) {
                return;
            }
        } catch (URISyntaxException e) {
            // falls through to the exception below
        }
        throw new PluginInvalidInputException(name, value, MALFORMED_URL);
    }
}
