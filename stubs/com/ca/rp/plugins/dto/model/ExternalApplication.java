/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.rp.plugins.dto.model;

import java.util.List;

public class ExternalApplication {
    private String id;
    private String name;
    private String description;
    private List<ExternalEnvironment> environments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ExternalEnvironment> getEnvironments() {
        return environments;
    }

    public void setEnvironments(List<ExternalEnvironment> environments) {
        this.environments = environments;
    }
}
