/*
 * User read by Jackson as an issue's author or assignee; only id and username survive
 * deserialization.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLabUser {
    private String id;
    private String username;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
