/*
 * Holds the issue filters that a content source gives, with two static maps that turn the form's
 * choice labels into GitLab query values. All filters are final once built, and only the
 * repository name can change afterwards. toString prints every field for logging.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.ca.cdd.plugins.gitlab.utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * The issue filters of a content source, as the host's form gives them.
 */
public class ImportIssue {
    /**
     * Keys are the form's labels; HashMap.get returns null for a label that is not listed.
     */
    private static final Map<String, String> STATE_MAP = new HashMap<>();
    private static final Map<String, String> SCOPE_MAP = new HashMap<>();

    static {
        // The choices of the host's content-source form, and GitLab's words for them.
        STATE_MAP.put("Opened", "opened");
        STATE_MAP.put("Closed", "closed");
        STATE_MAP.put("All", Constants.ISSUE_ALL);
        SCOPE_MAP.put("Created By Me", Constants.ISSUE_SCOPE_CREATED_BY_ME);
        SCOPE_MAP.put("Assigned To Me", Constants.ISSUE_SCOPE_ASSIGNED_BY_ME);
        // "All" maps to the same Constants.ISSUE_ALL in both maps, so state and scope share one
        // value.
        SCOPE_MAP.put("All", Constants.ISSUE_ALL);
    }

    /**
     * Unlike the other fields it is not final, so setRepoName can change it after construction.
     */
    private String repoName;
    private final String state;
    private final String labels;
    private final String milestone;
    private final String searchFilter;
    private final boolean confidential;
    private final boolean archived;
    private final String scope;

    public ImportIssue(String repoName, String state, String labels, String milestone, String searchFilter,
                       boolean confidential, boolean archived, String scope) {
        this.repoName = repoName;
        this.state = state;
        this.labels = labels;
        this.milestone = milestone;
        this.searchFilter = searchFilter;
        this.confidential = confidential;
        this.archived = archived;
        this.scope = scope;
    }

    /**
     * Returns the live static map, not a copy, so a put by any caller changes every later lookup.
     */
    public static Map<String, String> getStateMap() {
        return STATE_MAP;
    }

    public static Map<String, String> getScopeMap() {
        return SCOPE_MAP;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getState() {
        return state;
    }

    public String getLabels() {
        return labels;
    }

    public String getMilestone() {
        return milestone;
    }

    public String getSearchFilter() {
        return searchFilter;
    }

    public boolean isConfidential() {
        return confidential;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getScope() {
        return scope;
    }

    @Override
    public String toString() {
        return "ImportIssue [repoName=" + repoName + ", state=" + state + ", labels=" + labels + ", milestone="
                + milestone + ", searchFilter=" + searchFilter + ", confidential=" + confidential + ", archived="
                + archived + ", scope=" + scope + "]";
    }
}
