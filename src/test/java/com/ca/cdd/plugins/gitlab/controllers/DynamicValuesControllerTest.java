/*
 * Checks the dynamic-values endpoints that feed pick lists of repositories, branches, labels and
 * milestones from a fake GitLab server. Each input carries a plugin service context whose named
 * property selects project 7 for the per-project lists. The repository list does not read that
 * property, but the context still has to be present.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.cdd.plugins.gitlab.PluginTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

public class DynamicValuesControllerTest extends PluginTestBase {

    /**
     * The given name becomes the key of the repository entry, so "none" supplies a context that
     * the repository list does not use.
     */
    private String input(String repositoryProperty) {
        return "{'endPointProperties':" + endpoint("") + ",'pluginServiceContext':{'" + repositoryProperty
                + "':{'key':7,'value':'api [team/api]'}}}";
    }

    @Test
    public void listsTheProjectsWhoseNameMatchesOnceEach() throws Exception {
        String api = "{'id':1,'name':'api','path_with_namespace':'team/api'}";
        // The duplicate api project collapses to one entry and docs is dropped. The filter "API"
        // matches the name "api" regardless of case, and each entry uses the project id as key and
        // "name [path]" as value.
        gitlab.on("/v4/projects?search=API&simple=true", "[" + api + "," + api
                + ",{'id':2,'name':'docs','path_with_namespace':'team/docs'}]");

        JsonNode output = post("dynamic-values/repositories?filter=API", input("none"));

        assertEquals("[{\"key\":1,\"value\":\"api [team/api]\"}]", output.get("values").toString());
        assertEquals(1, output.get("totalCount").asInt());
    }

    @Test
    public void keepsToMaxResultsAndNeedsTheServiceContext() throws Exception {
        gitlab.on("/v4/projects", "[{'id':1,'name':'api'},{'id':2,'name':'web'},{'id':3,'name':'docs'}]");
        // With three projects and max_results=2, two values come back.
        assertEquals(2, post("dynamic-values/repositories?max_results=2", input("none")).get("values").size());

        // Without pluginServiceContext the call is answered with status 500 and a plain-text
        // message, not a JSON result.
        Response response = call("dynamic-values/repositories", "{'endPointProperties':" + endpoint("") + "}");
        assertEquals(500, response.getStatus());
        assertEquals("Missing input: serviceContext", response.readEntity(String.class));
    }

    @Test
    public void listsTheBranchesOfTheFileRepository() throws Exception {
        // The filter "ma" keeps main and release/ma and drops dev, which the fake returns anyway;
        // each branch name serves as both key and value.
        gitlab.on("/v4/projects/7/repository/branches?search=ma", "[{'name':'main'},{'name':'release/ma'},{'name':'dev'}]");

        JsonNode output = post("dynamic-values/branches?filter=ma", input("fileRepository"));

        assertEquals("[{\"key\":\"main\",\"value\":\"main\"},{\"key\":\"release/ma\",\"value\":\"release/ma\"}]",
                output.get("values").toString());
    }

    @Test
    public void findsALabelThatOnlyALaterPageHolds() throws Exception {
        // The only match sits on the second label page, and count shows that both pages were
        // requested. The filter "sec" matches "Security" regardless of case.
        gitlab.on("/v4/projects/7/labels?page=1", 200, "[{'name':'bug'},{'name':'feature'}]", "2");
        gitlab.on("/v4/projects/7/labels?page=2", 200, "[{'name':'Security'},{'name':'docs'}]", "");

        JsonNode output = post("dynamic-values/labels?filter=sec", input("contentRepository"));

        assertEquals("[{\"key\":\"Security\",\"value\":\"Security\"}]", output.get("values").toString());
        assertEquals(2, gitlab.count("/api/v4/projects/7/labels?"));
    }

    @Test
    public void listsTheMilestonesWhoseTitleMatches() throws Exception {
        // Sunset is dropped and the answer order is kept, so v1.1 comes second.
        gitlab.on("/v4/projects/7/milestones?search=v1", "[{'title':'v1.0'},{'title':'v1.1'},{'title':'Sunset'}]");

        JsonNode output = post("dynamic-values/milestones?filter=v1", input("contentRepository"));

        assertEquals(2, output.get("values").size());
        assertEquals("v1.1", output.get("values").get(1).get("key").asText());
    }
}
