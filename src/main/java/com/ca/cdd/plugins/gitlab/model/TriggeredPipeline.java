/*
 * Pipeline as GitLab answers a trigger, read by Jackson; id, status and web_url are kept and other
 * keys are dropped.
 */
package com.ca.cdd.plugins.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TriggeredPipeline {
    /**
     * Boxed Long, so a missing id stays null.
     */
    private Long id;
    private String status;
    @JsonProperty("web_url")
    private String webUrl;

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
