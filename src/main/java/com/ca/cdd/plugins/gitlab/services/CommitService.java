/*
 * Contract for reading commits: every commit of the input's ranges, or a single commit by id, with
 * or without its changed-file lists.
 */
package com.ca.cdd.plugins.gitlab.services;

import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommit;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommitSourceInput;

import java.util.List;

public interface CommitService {
    List<ExternalCommit> fetchCommits(ExternalCommitSourceInput input);

    ExternalCommit fetchCommitWithoutFiles(ExternalCommitSourceInput input, String commitId);

    ExternalCommit fetchCommit(ExternalCommitSourceInput input, String commitId);
}
