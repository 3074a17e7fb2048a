/*
 * Issue read by Jackson: web_url maps to url and link_type to linkType, and unknown keys are
 * dropped.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A GitLab issue. The link type is set only on the issues of an issue-links answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportIssueResponse {
    /**
     * id and iid are declared as strings; Jackson coerces JSON numbers into them by default.
     */
    private String id;
    private String iid;
    private String title;
    private String state;
    @JsonProperty("web_url")
    private String url;
    private List<String> labels;
    /**
     * Null when the JSON gives null or leaves the key out.
     */
    private IssueMilestone milestone;
    /**
     * A primitive field, so a missing key reads as false.
     */
    private boolean confidential;
    private GitLabUser author;
    private GitLabUser assignee;
    @JsonProperty("link_type")
    private String linkType;

    public String getId() {
        return id;
    }

    public String getIid() {
        return iid;
    }

    public String getTitle() {
        return title;
    }

    public String getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getLabels() {
        return labels;
    }

    public IssueMilestone getMilestone() {
        return milestone;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public GitLabUser getAuthor() {
        return author;
    }

    public GitLabUser getAssignee() {
        return assignee;
    }

    public String getLinkType() {
        return linkType;
    }
}
