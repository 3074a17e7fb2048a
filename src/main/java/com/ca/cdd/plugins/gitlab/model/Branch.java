/*
 * Jackson target that keeps only a name from its JSON and ignores any other keys.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Branch {
    private String name;

    public String getName() {
        return name;
    }
}
