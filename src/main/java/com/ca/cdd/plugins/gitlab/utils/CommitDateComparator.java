/*
 * Orders GitlabCommitId values ascending by the natural order of their created dates. It is
 * Serializable so a serializable sorted collection can hold it, and a null date on the first
 * commit throws NullPointerException.
 */
package com.ca.cdd.plugins.gitlab.utils;

import com.ca.cdd.plugins.gitlab.model.GitlabCommitId;

import java.io.Serializable;
import java.util.Comparator;

public class CommitDateComparator implements Serializable, Comparator<GitlabCommitId> {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(GitlabCommitId firstCommit, GitlabCommitId secondCommit) {
        return firstCommit.getCreatedDate().compareTo(secondCommit.getCreatedDate());
    }
}
