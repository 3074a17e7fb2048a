/*
 * Exposes two content-source endpoints, both served by one ContentSourceServiceImpl held in a
 * static field. One lists contents, with parent items when requested; the other returns parents
 * only.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import com.ca.cdd.plugins.gitlab.services.ContentSourceService;
import com.ca.cdd.plugins.gitlab.services.impl.ContentSourceServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalContentSourceInput;
import com.ca.rp.plugins.dto.model.ExternalContentSourceResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;

@Path("content-source")
public class ContentSourceController {
  private static ContentSourceService contentSourceService = new ContentSourceServiceImpl();

  @POST
  @Path("/contents")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public ExternalContentSourceResponse getContents(@QueryParam("embed") String embed,
                                                   ExternalContentSourceInput contentSourceInput) throws Exception {

    // embed=parent-content-items, matched case-insensitively, switches to the listing that
    // includes parent items; a missing, blank or other value gives the plain listing.
    if(StringUtils.isNotBlank(embed) && embed.equalsIgnoreCase("parent-content-items")) {
      return contentSourceService.getContentsWithParents(contentSourceInput);
    }
    else {
      return contentSourceService.getContents(contentSourceInput);
    }
  }

  /**
   * Returns only the parent content for the given input.
   */
  @POST
  @Path("/contents/parents")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public ExternalContentSourceResponse getParentContent(ExternalContentSourceInput externalContentSourceInput) {
    return contentSourceService.getParents(externalContentSourceInput);
  }

}
