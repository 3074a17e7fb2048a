/*
 * Exposes a POST task/trigger-pipeline endpoint that builds a TriggerPipelineServiceImplementation
 * for each request and returns its result for the given task inputs.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import com.ca.cdd.plugins.gitlab.services.impl.TriggerPipelineServiceImplementation;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("task")
public class TaskController {

  @POST
  @Path("/trigger-pipeline")
  @Produces(MediaType.APPLICATION_JSON)
  public ExternalTaskResult triggerPipeline(@QueryParam("action") String action,ExternalTaskInputs taskInputs) throws Exception
  {
    // Any exception from the service propagates to the JAX-RS runtime.
    TriggerPipelineServiceImplementation triggerPipeline = new TriggerPipelineServiceImplementation();
    return triggerPipeline.triggerPipeline(taskInputs);
  }
}
