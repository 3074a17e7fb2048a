/*
 * Commit read by Jackson from GitLab's JSON and mapped by CommitServiceImpl.toExternalCommit onto
 * the host's ExternalCommit. Unknown keys are ignored.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.ca.cdd.plugins.gitlab.utils.Constants;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabCommit {
    private String id;
    private String message;
    @JsonProperty("author_name")
    private String authorName;
    /**
     * Parsed with Constants.GITLAB_DATE_FORMAT; a value that does not match the pattern makes
     * Jackson fail the whole commit instead of leaving the date null.
     */
    @JsonProperty("committed_date")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = Constants.GITLAB_DATE_FORMAT)
    private Date committedDate;
    @JsonProperty("web_url")
    private String webUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthorName() {
        return authorName;
    }

    public Date getCommittedDate() {
        return committedDate;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
