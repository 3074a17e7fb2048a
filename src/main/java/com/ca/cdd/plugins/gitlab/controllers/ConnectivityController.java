/*
 * Exposes a POST connectivity-tests/connect endpoint that checks access to the configured
 * endpoint. It passes only the endpoint properties from the input to ConnectivityServiceImpl and
 * returns that service's result unchanged.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import com.ca.cdd.plugins.gitlab.services.ConnectivityService;
import com.ca.cdd.plugins.gitlab.services.impl.ConnectivityServiceImpl;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("connectivity-tests")
public class ConnectivityController {
	private ConnectivityService connectivityService = new ConnectivityServiceImpl();

	@POST
	@Path("/connect")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ConnectivityResult connect(ConnectivityInput connectivityInput) {
		return connectivityService
				.testConnectivity(connectivityInput.getEndPointProperties());
	}

}
