/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model.externalCommit;

import com.ca.rp.plugins.dto.model.PluginInput;

import java.util.List;
import java.util.Map;

public class ExternalCommitSourceInput extends PluginInput {
    private Map<String, String> commitSourceProperties;
    private List<ExternalCommitRange> commits;

    public Map<String, String> getCommitSourceProperties() {
        return commitSourceProperties;
    }

    public void setCommitSourceProperties(Map<String, String> commitSourceProperties) {
        this.commitSourceProperties = commitSourceProperties;
    }

    public List<ExternalCommitRange> getCommits() {
        return commits;
    }

    public void setCommits(List<ExternalCommitRange> commits) {
        this.commits = commits;
    }
}
