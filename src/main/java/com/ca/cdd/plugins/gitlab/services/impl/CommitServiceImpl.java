/*
 * Turns the GitLab commits of one repository into the host's ExternalCommit objects. The
 * repository property is first resolved to a project id. Then each requested range, or a single
 * commit by id, is fetched through GitlabUtils and mapped by toExternalCommit. Files are split
 * into added, modified and removed lists only when the full fetch is asked for.
 */
package com.ca.cdd.plugins.gitlab.services.impl;

import com.ca.cdd.plugins.gitlab.exceptions.GitlabPluginException;
import com.ca.cdd.plugins.gitlab.model.GitlabCommit;
import com.ca.cdd.plugins.gitlab.model.GitlabFile;
import com.ca.cdd.plugins.gitlab.services.CommitService;
import com.ca.cdd.plugins.gitlab.utils.Constants;
import com.ca.cdd.plugins.gitlab.utils.GitlabUtils;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommit;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommitRange;
import com.ca.rp.plugins.dto.model.externalCommit.ExternalCommitSourceInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the commits of the commit source's repository. Checked exceptions are wrapped in
 * GitlabPluginException, so that CommitSourceController turns every failure into a failure
 * response.
 */
public class CommitServiceImpl implements CommitService {

    private static final Logger logger = LoggerFactory.getLogger(CommitServiceImpl.class);

    /**
     * A range with a blank from starts at the oldest of the latest commits on the commit source's
     * branch. The list is modifiable, since CommitsFetcher clears and refills it.
     */
    @Override
    public List<ExternalCommit> fetchCommits(ExternalCommitSourceInput input) {
        try {
            Map<String, String> endpointProperties = input.getEndPointProperties();
            // Resolved once before the loop, because every range shares the same repository.
            String repositoryId = fetchRepositoryId(input);
            List<ExternalCommit> commits = new ArrayList<>();
            // Commits are appended range by range and never deduplicated, so a commit that two
            // overlapping ranges return is added once for each range.
            for (ExternalCommitRange range : input.getCommits()) {
                String from = range.getFrom();
                if (StringUtils.isBlank(from)) {
                    // The branch comes from the commit source's properties, not from the range, so
                    // every blank-from range uses the same branch.
                    String branch = input.getCommitSourceProperties().get(Constants.BRANCH);
                    // Example: with a blank from and branch main, GitLab's latest commits on main
                    // are read, the id of the oldest becomes from, and getCommits then runs from
                    // it to the range's to.
                    from = GitlabUtils.getOldestCommit(
                            GitlabUtils.getLatestCommitsfromIdentifiedBranch(endpointProperties, repositoryId, branch)).getId();
                    logger.debug("No start of range given, starting at commit [{}] of branch [{}].", from, branch);
                }
                for (GitlabCommit commit : GitlabUtils.getCommits(endpointProperties, repositoryId, from, range.getTo())) {
                    commits.add(toExternalCommit(commit));
                }
            }
            return commits;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new GitlabPluginException("Failed to get commits due to: " + e.getMessage());
        }
    }

    @Override
    public ExternalCommit fetchCommitWithoutFiles(ExternalCommitSourceInput input, String commitId) {
        // Same lookup but without the diff request.
        return fetchCommit(input, commitId, false);
    }

    @Override
    public ExternalCommit fetchCommit(ExternalCommitSourceInput input, String commitId) {
        return fetchCommit(input, commitId, true);
    }

    /**
     * The commit, with its changed files when asked for. A renamed file counts as its old path
     * removed and its new path added.
     */
    private ExternalCommit fetchCommit(ExternalCommitSourceInput input, String commitId, boolean withFiles) {
        try {
            String repositoryId = fetchRepositoryId(input);
            ExternalCommit commit = toExternalCommit(
                    GitlabUtils.getSingleCommit(input.getEndPointProperties(), repositoryId, commitId));
            // Returning here skips the diff request entirely.
            if (!withFiles) {
                return commit;
            }
            List<String> added = new ArrayList<>();
            List<String> modified = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            for (GitlabFile file : GitlabUtils.getSingleCommitDiff(input.getEndPointProperties(), repositoryId, commitId)) {
                // The flags are checked in the order new, deleted, renamed, so an entry with
                // several flags set lands only under the first that matches. Example: renaming
                // a.txt to b.txt gives removed [a.txt] and added [b.txt].
                if (file.isNewFile()) {
                    added.add(file.getNewPath());
                } else if (file.isDeletedFile()) {
                    removed.add(file.getOldPath());
                } else if (file.isRenamedFile()) {
                    removed.add(file.getOldPath());
                    added.add(file.getNewPath());
                } else {
                    // A modified file is listed by its new path.
                    modified.add(file.getNewPath());
                }
            }
            commit.setAddedFiles(added);
            commit.setModifiedFiles(modified);
            commit.setRemovedFiles(removed);
            return commit;
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            // The commit id goes into the message, so the failure names the commit.
            throw new GitlabPluginException("Failed to get commit " + commitId + " due to: " + e.getMessage());
        }
    }

    /**
     * The commit repository is a drop-down value such as "api [group/api]", or a bare name.
     */
    private String fetchRepositoryId(ExternalCommitSourceInput input) throws Throwable {
        String repository = input.getCommitSourceProperties().get(Constants.COMMIT_REPOSITORY);
        // Turned into text because every GitlabUtils call in this class takes repositoryId as a
        // String.
        return String.valueOf(GitlabUtils.fetchProjectId(repository, input.getEndPointProperties()));
    }

    /**
     * Copies only the id, message, author name, committed date and web URL; fetchCommit sets the
     * file lists separately.
     */
    private ExternalCommit toExternalCommit(GitlabCommit gitlabCommit) {
        ExternalCommit commit = new ExternalCommit();
        commit.setId(gitlabCommit.getId());
        commit.setMessage(gitlabCommit.getMessage());
        commit.setAuthor(gitlabCommit.getAuthorName());
        commit.setDate(gitlabCommit.getCommittedDate());
        commit.setUrl(gitlabCommit.getWebUrl());
        return commit;
    }
}
