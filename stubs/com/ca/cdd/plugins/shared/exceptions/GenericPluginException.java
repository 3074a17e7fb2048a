/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** A plug-in failure; thrown out of a controller, it answers the host 500 with its message. */
public class GenericPluginException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    public GenericPluginException(String message) {
        super(message, Response.serverError().entity(message).type(MediaType.TEXT_PLAIN).build());
    }
}
