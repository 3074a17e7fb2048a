/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

import java.util.List;
import java.util.Map;

public class ExternalContentSourceResponse extends PluginResponse {
    private List<ExternalContent> contents;
    private List<ExternalContent> parents;

    private static ExternalContentSourceResponse create(String status, String message, Float progress, Long pollingInterval,
                                                        Map<String, String> executionContext,
                                                        List<ExternalContent> contents, List<ExternalContent> parents) {
        ExternalContentSourceResponse response = new ExternalContentSourceResponse().fill(status, message, progress,
                pollingInterval, executionContext);
        response.contents = contents;
        response.parents = parents;
        return response;
    }

    public static ExternalContentSourceResponse createResponseForRunning(String status, String message, float progress,
                                                                         long pollingInterval, Map<String, String> executionContext,
                                                                         List<ExternalContent> contents,
                                                                         List<ExternalContent> parents) {
        return create(status, message, progress, pollingInterval, executionContext, contents, parents);
    }

    public static ExternalContentSourceResponse createResponseForFinished(String status, String message,
                                                                          List<ExternalContent> contents,
                                                                          List<ExternalContent> parents) {
        return create(status, message, null, null, null, contents, parents);
    }

    public static ExternalContentSourceResponse createResponseForFailure(String status, String message) {
        return create(status, message, null, null, null, null, null);
    }

    public List<ExternalContent> getContents() {
        return contents;
    }

    public List<ExternalContent> getParents() {
        return parents;
    }
}
