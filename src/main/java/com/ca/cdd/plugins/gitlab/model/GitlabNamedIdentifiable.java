/*
 * Project read by Jackson, with its owning namespace nested and unknown keys ignored. Equality and
 * hashing use only the id, so two answers for the same project match in sets and maps, while
 * isEqual compares by name instead.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A GitLab project. Two projects are equal when their ids are.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitlabNamedIdentifiable {
    private Long id;
    private String name;
    @JsonProperty("path_with_namespace")
    private String pathWithNamespace;
    private String description;
    private Namespace namespace;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPathWithNamespace() {
        return pathWithNamespace;
    }

    public String getDescription() {
        return description;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    /**
     * Compares the name, not the id; a null argument matches only a null name, through
     * Objects.equals.
     */
    public boolean isEqual(String name) {
        return Objects.equals(this.name, name);
    }

    @Override
    public boolean equals(Object other) {
        // Two instances whose ids are both null count as equal, so projects read without an id
        // collapse into one entry in a set.
        return other instanceof GitlabNamedIdentifiable && Objects.equals(id, ((GitlabNamedIdentifiable) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    /**
     * The user or group that holds the project.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Namespace {
        private String name;
        private String path;

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }
}
