/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model.externalCommit;

import com.ca.rp.plugins.dto.model.PluginResponse;

import java.util.List;
import java.util.Map;

public class ExternalCommitSourceResponse extends PluginResponse {
    private List<ExternalCommit> commits;

    public static ExternalCommitSourceResponse createResponseForRunning(String status, String message, float progress,
                                                                        long pollingInterval, Map<String, String> executionContext) {
        return new ExternalCommitSourceResponse().fill(status, message, progress, pollingInterval, executionContext);
    }

    public static ExternalCommitSourceResponse createResponseForFinished(String status, String message,
                                                                         List<ExternalCommit> commits) {
        ExternalCommitSourceResponse response = new ExternalCommitSourceResponse().fill(status, message, null, null, null);
        response.setCommits(commits);
        return response;
    }

    public static ExternalCommitSourceResponse createResponseForFailure(String status, String message) {
        return new ExternalCommitSourceResponse().fill(status, message, null, null, null);
    }

    public List<ExternalCommit> getCommits() {
        return commits;
    }

    public void setCommits(List<ExternalCommit> commits) {
        this.commits = commits;
    }
}
