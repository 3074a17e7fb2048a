/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model.externalFileSource;

import com.ca.rp.plugins.dto.model.PluginResponse;

import java.util.Map;

public class ExternalFileSourcePullResponse extends PluginResponse {
    /** File contents by file name. */
    private Map<String, String> files;

    public static ExternalFileSourcePullResponse createResponseForRunning(String status, String message, Float progress,
                                                                          long pollingInterval,
                                                                          Map<String, String> executionContext,
                                                                          Map<String, String> files) {
        ExternalFileSourcePullResponse response = new ExternalFileSourcePullResponse().fill(status, message, progress,
                pollingInterval, executionContext);
        response.files = files;
        return response;
    }

    public static ExternalFileSourcePullResponse createResponseForFinished(String status, String message,
                                                                           Map<String, String> files) {
        ExternalFileSourcePullResponse response = new ExternalFileSourcePullResponse().fill(status, message, null, null, null);
        response.files = files;
        return response;
    }

    public static ExternalFileSourcePullResponse createResponseForFailure(String status, String message) {
        return new ExternalFileSourcePullResponse().fill(status, message, null, null, null);
    }

    public Map<String, String> getFiles() {
        return files;
    }
}
