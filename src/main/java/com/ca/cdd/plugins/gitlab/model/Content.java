package com.ca.cdd.plugins.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A file as GitLab answers it; content holds the file base64-encoded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Content {
    private String content;

    public String getContent() {
        return content;
    }
}
