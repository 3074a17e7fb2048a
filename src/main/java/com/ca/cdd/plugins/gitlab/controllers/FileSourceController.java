/*
 * Exposes a POST file-sources/pull endpoint that creates a FileSourceServiceImpl for each request
 * and returns the files it pulls for the given input.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import com.ca.cdd.plugins.gitlab.services.FileSourceService;
import com.ca.cdd.plugins.gitlab.services.impl.FileSourceServiceImpl;
import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullInput;
import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullResponse;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("file-sources")
public class FileSourceController {

  @POST
  @Path("/pull")
  @Produces(MediaType.APPLICATION_JSON)
  public ExternalFileSourcePullResponse getFiles(ExternalFileSourcePullInput fileSourcePullInput)
  {
    // A new service is built on each call rather than held in a field.
    FileSourceService fileSourceService = new FileSourceServiceImpl();
    return fileSourceService.getFiles(fileSourcePullInput);

  }

}
