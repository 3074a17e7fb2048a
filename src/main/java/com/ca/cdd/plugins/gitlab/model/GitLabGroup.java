/*
 * Group read by Jackson, with id, full_path and full_name mapped onto the fields. Unknown keys are
 * dropped, so extra fields in the answer do not fail parsing.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLabGroup {
    private String id;
    @JsonProperty("full_path")
    private String fullPath;
    @JsonProperty("full_name")
    private String fullName;

    public String getId() {
        return id;
    }

    public String getFullPath() {
        return fullPath;
    }

    public String getFullName() {
        return fullName;
    }
}
