/*
 * Unit-tests GitlabUtils directly against a fake GitLab server that each test instance opens and
 * the after-each hook closes. The tests cover picking a project id when several projects share a
 * name. They also cover how a failed single-commit call reports its status and reason.
 */
package com.ca.cdd.plugins.gitlab.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.cdd.plugins.gitlab.GitlabFake;
import com.ca.cdd.plugins.gitlab.exceptions.GitlabPluginException;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class GitlabUtilsTest {
    private final GitlabFake gitlab = new GitlabFake();

    /**
     * The field initializer that creates the fake can throw a checked exception, so the
     * constructor has to declare one.
     */
    public GitlabUtilsTest() throws Exception {
    }

    @AfterEach
    public void stop() {
        gitlab.close();
    }

    /**
     * Endpoint properties that point at the fake, with the given owner stored as passed, including
     * an empty owner.
     */
    private Map<String, String> endpoint(String owner) {
        Map<String, String> endpoint = new HashMap<>();
        endpoint.put("url", gitlab.url());
        endpoint.put("personalAccessToken", "token");
        endpoint.put("gitlabOwner", owner);
        return endpoint;
    }

    @Test
    public void picksTheProjectByPathOrByOwnerAmongProjectsOfTheSameName() throws Throwable {
        // Two projects named api sit in different namespaces, the third project has a longer name,
        // and /v4/user answers with the second namespace's user.
        gitlab.on("/v4/projects", "[{'id':1,'name':'api','path_with_namespace':'Team/api','namespace':{'path':'Team'}},"
                + "{'id':2,'name':'api','path_with_namespace':'bob/api','namespace':{'path':'bob'}},"
                + "{'id':3,'name':'api-docs','path_with_namespace':'alice/api-docs','namespace':{'path':'alice'}}]")
                .on("/v4/user", "{'username':'bob'}");

        // A "name [path]" value matches path_with_namespace regardless of case, so "team/API"
        // picks id 1 whatever the owner. An empty owner falls back to the token's user and gives
        // id 2. The only project named api-docs, id 3, is picked even though its namespace differs
        // from the owner. An owner whose namespace holds neither api project fails with the owner
        // and repository named.
        assertEquals(1L, GitlabUtils.fetchProjectId("api [team/API]", endpoint("alice")));
        assertEquals(2L, GitlabUtils.fetchProjectId("api", endpoint("")));
        assertEquals(3L, GitlabUtils.fetchProjectId("api-docs", endpoint("bob")));
        assertEquals("Project id NOT found! Owner: [alice], Repository: [api].",
                assertThrows(GitlabPluginException.class, () -> GitlabUtils.fetchProjectId("api", endpoint("alice"))).getMessage());
    }

    @Test
    public void reportsAFailedCallWithWhatGitlabAnswered() {
        // A 500 with an HTML body is reported as a generic communication failure that quotes the
        // status text, while a 400 adds its JSON body after the reason phrase.
        gitlab.on("/v4/projects/1/repository/commits/a", 500, "<html>error</html>", null)
                .on("/v4/projects/1/repository/commits/b", 400, "{'message':'bad sha'}", null);

        assertEquals("status code: 500, reason phrase: Failed to communicate with source control server [http status 500 Internal Server Error]",
                assertThrows(HttpResponseException.class, () -> GitlabUtils.getSingleCommit(endpoint(""), "1", "a")).getMessage());
        assertEquals("status code: 400, reason phrase: Bad Request, Description ={\"message\":\"bad sha\"}",
                assertThrows(HttpResponseException.class, () -> GitlabUtils.getSingleCommit(endpoint(""), "1", "b")).getMessage());
    }
}
