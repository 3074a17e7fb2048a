/*
 * Exposes the commit-source endpoint, picks the import mode from the embed query parameter and
 * hands all the work to CommitsFetcher.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import com.ca.cdd.plugins.gitlab.auxiliary.CommitsFetcher;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommitSourceInput;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommitSourceResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("commit-sources")
public class CommitSourceController {

    private static final Logger logger = LoggerFactory.getLogger(CommitSourceController.class);
    
    @POST
    @Path("/commit-source")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ExternalCommitSourceResponse fetchCommits(@QueryParam("embed") String embed, 
    		                                         ExternalCommitSourceInput input) {
        try {
        	// Only embed=files, in any letter case, selects the chunked import with file
        	// information; a missing or different value returns all commits in one response.
        	boolean useChunks = StringUtils.equalsIgnoreCase(embed, "files");
        	logger.debug("Embed Query Param value: [{}]", embed);
             
        	return useChunks ? CommitsFetcher.handleChunksWithFilesInfo(input) 
        			: CommitsFetcher.getAllCommitsWithoutFilesInfo(input);
        }
        catch (RuntimeException e) {
        	logger.error("Could not fetch commits!", e);
            return CommitsFetcher.failureResponse(e.getMessage());
        }
    }
    
}
