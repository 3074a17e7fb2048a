/*
 * Imports GitLab projects as host applications, one page per call. Each call validates the
 * endpoint, finds the owner, reads a page of repositories through GitlabUtils and converts them.
 * The page number lives in the execution context, which the host sends back, so repeated calls
 * walk the pages. The answer is Finished once that entry is blank.
 */
package com.ca.cdd.plugins.gitlab.services.impl;

import com.ca.cdd.plugins.gitlab.model.GitlabNamedIdentifiable;
import com.ca.cdd.plugins.gitlab.services.ApplicationService;
import com.ca.cdd.plugins.gitlab.utils.Constants;
import com.ca.cdd.plugins.gitlab.utils.GitlabUtils;
import com.ca.rp.plugins.dto.model.ExternalApplication;
import com.ca.rp.plugins.dto.model.ExternalApplicationSourceInput;
import com.ca.rp.plugins.dto.model.ExternalApplicationsResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationServiceImpl implements ApplicationService {

    private static final Logger logger = LoggerFactory.getLogger(ApplicationServiceImpl.class);

    /**
     * Imports one page of projects per call, with their environments. The page to read is kept in
     * the execution context, and the answer is Running while GitLab names a next page.
     * validateEndpointProperties runs outside the try, so its exceptions propagate.
     */
    @Override
    public ExternalApplicationsResponse importApplications(ExternalApplicationSourceInput externalApplicationInput) {
        Map<String, String> endpointProperties = externalApplicationInput.getEndPointProperties();
        GitlabUtils.validateEndpointProperties(endpointProperties);
        // A missing context becomes a fresh map; otherwise the host's own map is used and changed
        // in place, so the page entry read at the end is whatever getRepositoriesByProperties left
        // there.
        Map<String, String> executionContext = externalApplicationInput.getExecutionContext() == null
                ? new HashMap<>() : externalApplicationInput.getExecutionContext();

        try {
            String owner = endpointProperties.get(Constants.GITLAB_OWNER);
            // A blank owner property is filled by asking GitLab for the token's user, the same
            // call the connectivity test makes.
            if (StringUtils.isBlank(owner)) {
                owner = GitlabUtils.executeTestConnectivityAndFetchOwner(endpointProperties);
            }
            List<GitlabNamedIdentifiable> repositories = GitlabUtils.getRepositoriesByProperties(
                    externalApplicationInput.getApplicationSourceProperties(), endpointProperties, executionContext, owner);
            List<ExternalApplication> applications = GitlabUtils.convertRepoListToExteralApplication(endpointProperties,
                    repositories, owner);
            logger.info("Imported [{}] applications.", applications.size());

            // The context is read after the fetch: a blank page number means no next page was
            // named, so this page was the last.
            if (StringUtils.isBlank(executionContext.get(Constants.PAGE_NUM))) {
                return ExternalApplicationsResponse.createResponseForFinished("Finished",
                        "Import applications completed successfully", applications);
            }
            // The Running answer carries the context and the polling interval, so the host calls
            // again and the next page is read.
            return ExternalApplicationsResponse.createResponseForRunning("Running", "Import applications in progress",
                    Constants.IMPORT_POLLING_INTERVAL, executionContext, applications);
        } catch (Throwable e) {
            logger.error("Failed to import applications: [{}]", e.getMessage());
            return ExternalApplicationsResponse.createResponseForFailure("Failed", e.getMessage());
        }
    }
}
