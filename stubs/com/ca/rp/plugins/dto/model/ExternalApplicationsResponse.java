/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

import java.util.List;
import java.util.Map;

public class ExternalApplicationsResponse extends PluginResponse {
    private List<ExternalApplication> applications;

    private static ExternalApplicationsResponse create(String status, String message, Long pollingInterval,
                                                       Map<String, String> executionContext,
                                                       List<ExternalApplication> applications) {
        ExternalApplicationsResponse response = new ExternalApplicationsResponse().fill(status, message, null,
                pollingInterval, executionContext);
        response.applications = applications;
        return response;
    }

    public static ExternalApplicationsResponse createResponseForRunning(String status, String message, long pollingInterval,
                                                                        Map<String, String> executionContext,
                                                                        List<ExternalApplication> applications) {
        return create(status, message, pollingInterval, executionContext, applications);
    }

    public static ExternalApplicationsResponse createResponseForFinished(String status, String message,
                                                                         List<ExternalApplication> applications) {
        return create(status, message, null, null, applications);
    }

    public static ExternalApplicationsResponse createResponseForFailure(String status, String message) {
        return create(status, message, null, null, null);
    }

    public List<ExternalApplication> getApplications() {
        return applications;
    }
}
