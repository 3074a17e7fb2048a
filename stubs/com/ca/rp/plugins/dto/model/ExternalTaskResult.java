/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalTaskResult extends PluginResponse {
    private final Map<String, String> outputParameters = new HashMap<>();
    private List<PluginModelApplicationVersionChange> deploymentChange;

    public static ExternalTaskResult createResponseForRunning(String status, String message, float progress,
                                                              long pollingInterval, Map<String, String> executionContext) {
        return new ExternalTaskResult().fill(status, message, progress, pollingInterval, executionContext);
    }

    public static ExternalTaskResult createResponseForFinished(String status, String message) {
        return new ExternalTaskResult().fill(status, message, null, null, null);
    }

    public static ExternalTaskResult createResponseForFailure(String status, String message) {
        return createResponseForFailure(status, message, null);
    }

    public static ExternalTaskResult createResponseForFailure(String status, String message,
                                                              Map<String, String> executionContext) {
        return new ExternalTaskResult().fill(status, message, null, null, executionContext);
    }

    public void setOutputParameter(String name, String value) {
        outputParameters.put(name, value);
    }

    public Map<String, String> getOutputParameters() {
        return outputParameters;
    }

    public List<PluginModelApplicationVersionChange> getDeploymentChange() {
        return deploymentChange;
    }

    public void setDeploymentChange(List<PluginModelApplicationVersionChange> deploymentChange) {
        this.deploymentChange = deploymentChange;
    }
}
