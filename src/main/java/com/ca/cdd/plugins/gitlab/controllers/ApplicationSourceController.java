/*
 * Exposes a POST application-source/applications endpoint that takes JSON input and returns the
 * applications imported by ApplicationServiceImpl; any exception propagates to the JAX-RS runtime.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import com.ca.cdd.plugins.gitlab.services.ApplicationService;
import com.ca.cdd.plugins.gitlab.services.impl.ApplicationServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalApplicationSourceInput;
import com.ca.rp.plugins.dto.model.ExternalApplicationsResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("application-source")
public class ApplicationSourceController {
    /**
     * Each controller instance creates its own service.
     */
    private ApplicationService applicationService = new ApplicationServiceImpl();
    @POST
    @Path("/applications")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalApplicationsResponse getApplicationsAndEnvironments(ExternalApplicationSourceInput externalApplicationInput) throws Exception {
        return applicationService.importApplications(externalApplicationInput);
    }
}
