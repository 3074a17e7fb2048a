package com.ca.cdd.plugins.gitlab;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.test.JerseyTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the web app as GitlabPluginApplication joins it, against a GitLab fake. Request bodies are
 * written with single quotes, which stand for double quotes, and URL for the fake's base URL.
 */
public abstract class PluginTestBase extends JerseyTest {
    protected GitlabFake gitlab;

    @Override
    protected Application configure() {
        return new GitlabPluginApplication();
    }

    @BeforeEach
    @Override
    public void setUp() throws Exception {
        gitlab = new GitlabFake();
        super.setUp();
    }

    @AfterEach
    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        gitlab.close();
    }

    /** The endpoint properties of a token's user, plus the given ones ("'key':'value',..."). */
    protected String endpoint(String more) {
        return "{'url':'URL','personalAccessToken':'token'" + (more.isEmpty() ? "" : "," + more) + "}";
    }

    protected Response call(String pathAndQuery, String body) {
        String[] parts = pathAndQuery.split("\\?", 2);
        WebTarget target = target(parts[0]);
        for (String param : parts.length > 1 ? parts[1].split("&") : new String[0]) {
            target = target.queryParam(param.split("=")[0], param.split("=")[1]);
        }
        return target.request().post(Entity.json(body.replace('\'', '"').replace("URL", gitlab.url())));
    }

    protected JsonNode post(String path, String body) throws IOException {
        Response response = call(path, body);
        String text = response.readEntity(String.class);
        if (response.getStatus() != 200) {
            throw new AssertionError(response.getStatus() + " " + text);
        }
        return new ObjectMapper().readTree(text);
    }

    /** Sends the answer's execution context back with the same request, as the host does while it is running. */
    protected JsonNode next(String path, String body, JsonNode previous) throws IOException {
        return post(path, body.replace("'executionContext':{}", "'executionContext':" + previous.get("executionContext")));
    }
}
