package com.ca.cdd.plugins.gitlab;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The web app's start: hands the controllers to Jersey, with JSON through Jackson.
 */
@ApplicationPath("/")
public class GitlabPluginApplication extends ResourceConfig {
    public GitlabPluginApplication() {
        packages("com.ca.cdd.plugins.gitlab.controllers");
        register(JacksonFeature.class);
    }
}
