/*
 * Unchecked exception into which CommitServiceImpl wraps checked failures of GitLab calls.
 */
package com.ca.cdd.plugins.gitlab.exceptions;

public class GitlabPluginException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public GitlabPluginException(String message) {
        super(message);
    }
}
