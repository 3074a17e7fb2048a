/*
 * Jackson target that keeps only a milestone's title and ignores all other JSON keys.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueMilestone {
    private String title;

    public String getTitle() {
        return title;
    }
}
