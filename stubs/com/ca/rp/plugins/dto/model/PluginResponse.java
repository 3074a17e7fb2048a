/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/** What every answer to the host carries; the factories of the subclasses fill it. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class PluginResponse {
    private String status;
    private String message;
    private Float progress;
    private Long pollingInterval;
    private Map<String, String> executionContext;

    @SuppressWarnings("unchecked")
    protected <T extends PluginResponse> T fill(String status, String message, Float progress, Long pollingInterval,
                                                Map<String, String> executionContext) {
        this.status = status;
        this.message = message;
        this.progress = progress;
        this.pollingInterval = pollingInterval;
        this.executionContext = executionContext;
        return (T) this;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Float getProgress() {
        return progress;
    }

    public Long getPollingInterval() {
        return pollingInterval;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }
}
