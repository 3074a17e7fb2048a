/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model.externalFileSource;

import java.util.Map;
import java.util.Set;

public class ExternalFileSourcePullInput {
    private Map<String, String> endpointProperties;
    private Map<String, String> fileSourceProperties;
    private String branchName;
    private Set<String> filenames;
    private Map<String, String> executionContext;

    public Map<String, String> getEndpointProperties() {
        return endpointProperties;
    }

    public void setEndpointProperties(Map<String, String> endpointProperties) {
        this.endpointProperties = endpointProperties;
    }

    public Map<String, String> getFileSourceProperties() {
        return fileSourceProperties;
    }

    public void setFileSourceProperties(Map<String, String> fileSourceProperties) {
        this.fileSourceProperties = fileSourceProperties;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public Set<String> getFilenames() {
        return filenames;
    }

    public void setFilenames(Set<String> filenames) {
        this.filenames = filenames;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(Map<String, String> executionContext) {
        this.executionContext = executionContext;
    }
}
