/*
 * Jackson target that holds only a commit's id and its created_at date, so commits can be ordered
 * by time without the rest of the payload.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.ca.cdd.plugins.gitlab.utils.Constants;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A commit of a branch's history, as far as CommitDateComparator needs it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabCommitId {
    private String id;
    /**
     * Uses the same date pattern as GitlabCommit, so both commit shapes parse GitLab timestamps
     * alike; a mismatch fails deserialization.
     */
    @JsonProperty("created_at")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = Constants.GITLAB_DATE_FORMAT)
    private Date createdDate;

    public String getId() {
        return id;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
