/*
 * Exposes four POST endpoints that return dynamic value lists for repositories, branches, labels
 * and milestones. Each passes the input, a filter and a result limit straight to
 * DynamicValuesServiceImpl. Only the repositories endpoint adds error handling; the others let
 * exceptions propagate unchanged.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import com.ca.cdd.plugins.gitlab.services.DynamicValuesService;
import com.ca.cdd.plugins.gitlab.services.impl.DynamicValuesServiceImpl;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("dynamic-values")
public class DynamicValuesController {
	private static final Logger logger = LoggerFactory.getLogger(DynamicValuesController.class);
	private DynamicValuesService gitlabValuesService = new DynamicValuesServiceImpl();

	@POST
	@Path("/repositories")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public DynamicValuesOutput getRepositories(DynamicValuesInput dynamicValuesInput,
			@DefaultValue("") @QueryParam("filter") String filter,
			@QueryParam("max_results") int maxResult) {
		try {
			
			return gitlabValuesService.getRepositories(dynamicValuesInput, filter, maxResult);
			
		} catch (GenericPluginException e) {
			logger.error("Failed listing repositories; ", e); 

			throw e;
		} catch (Throwable t) {
			String message = "Failed listing repositories; " + t.getMessage();
			logger.error(message, t);
			
			throw new GenericPluginException(message);
		}
	}

	@POST
	@Path("/branches")
	@Produces(MediaType.APPLICATION_JSON)
	public DynamicValuesOutput getBranches(DynamicValuesInput dynamicValuesInput,
			@DefaultValue("") @QueryParam("filter") String filter,
			@QueryParam("max_results") int maxResult) {
		return gitlabValuesService.getBranches(dynamicValuesInput, filter, maxResult);
	}

	@POST
	@Path("/labels")
	@Produces(MediaType.APPLICATION_JSON)
	public DynamicValuesOutput getLabels(DynamicValuesInput dynamicValuesInput,
			@DefaultValue("") @QueryParam("filter") String filter,
			@QueryParam("max_results") int maxResult) {
		return gitlabValuesService.getLabels(dynamicValuesInput, filter, maxResult);
	}

	@POST
	@Path("/milestones")
	@Produces(MediaType.APPLICATION_JSON)
	public DynamicValuesOutput getMilestones(DynamicValuesInput dynamicValuesInput,
			@DefaultValue("") @QueryParam("filter") String filter,
			@QueryParam("max_results") int maxResult) {
		return gitlabValuesService.getMilestones(dynamicValuesInput, filter, maxResult);
	}

}
