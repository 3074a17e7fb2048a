/*
 * Drives the application-source import endpoint against a fake GitLab server. The tests check that
 * an empty owner falls back to the token's user, that projects arrive one page per call together
 * with their environments, and that a group namespace resolves to the group whose full path
 * matches exactly. They also check that each way group resolution can fail comes back as a
 * message. Each test registers canned answers on the fake and posts a JSON input built by input.
 * For paged runs it passes the previous response to next to get the following page.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.cdd.plugins.gitlab.PluginTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

public class ApplicationSourceControllerTest extends PluginTestBase {

    /**
     * Builds single-quoted JSON input from endpoint properties carrying an owner, the given
     * application-source properties spliced inside braces, and an empty execution context; an
     * empty argument yields an empty properties object.
     */
    private String input(String applicationSourceProperties) {
        return "{'endPointProperties':" + endpoint("'gitlabOwner':'alice'") + ",'applicationSourceProperties':{" + applicationSourceProperties
                + "},'executionContext':{}}";
    }

    @Test
    public void importsTheOwnersProjectsPageByPageWithTheirEnvironments() throws Exception {
        // The first project page is answered with the marker "2" and the second with an empty one,
        // so the first response carries pageNumber "2" with status Running and the second ends
        // Finished. Project 12's environments answer 403, yet project 12 still comes back, with an
        // empty environments list, and the run does not fail.
        gitlab.on("/v4/user", "{'username':'alice'}")
                .on("/v4/users?username=alice", "[{'id':5,'username':'alice'}]")
                .on("/v4/users/5/projects?page=2&per_page=20", 200, "[{'id':12,'name':'web'}]", "")
                .on("/v4/users/5/projects?simple=true&per_page=20", 200, "[{'id':11,'name':'api','description':'API'}]", "2")
                .on("/v4/projects/11/environments", "[{'id':1,'name':'production','slug':'production'}]")
                .on("/v4/projects/12/environments", 403, "{'message':'403 Forbidden'}", null);
        // Blanking the owner makes the run look up the token's user through /v4/user, then that
        // user's id 5 through /v4/users, before it lists projects for id 5.
        String input = input("").replace("'gitlabOwner':'alice'", "'gitlabOwner':''");

        JsonNode first = post("application-source/applications", input);
        assertEquals("Running", first.get("status").asText());
        assertEquals("2", first.get("executionContext").get("pageNumber").asText());
        assertEquals("[{\"id\":\"11\",\"name\":\"api\",\"description\":\"API\",\"environments\":[{\"id\":\"1\",\"name\":\"production\"}]}]",
                first.get("applications").toString());

        JsonNode last = next("application-source/applications", input, first);
        assertEquals("Finished", last.get("status").asText());
        assertEquals("web", last.get("applications").get(0).get("name").asText());
        assertEquals(0, last.get("applications").get(0).get("environments").size());
    }

    @Test
    public void importsTheProjectsOfTheGroupWithTheExactPathAndTheFilters() throws Exception {
        // The search for "team" returns a nested group first and the exact path second, and
        // project listing is registered only for id 4, so the run has to pick the entry whose full
        // path matches exactly. "Private" reaches GitLab lower-cased, and the empty "owned" value
        // must add no owned parameter, which count confirms.
        gitlab.on("/v4/groups?search=team", "[{'id':3,'full_path':'big/team','full_name':'Big / Team'},{'id':4,'full_path':'team','full_name':'Team'}]")
                .on("/v4/groups/4/projects?search=api&visibility=private&archived=false&starred=true", 200, "[]", "");

        JsonNode response = post("application-source/applications", input("'namespaceKind':'Group','groupNamespace':'team',"
                + "'projectName':'api','visibility':'Private','archived':'false','starred':'true','owned':''"));

        assertEquals("Finished", response.get("status").asText());
        assertEquals(0, gitlab.count("owned"));
    }

    @Test
    public void failsOnAGroupThatCannotBeResolved() throws Exception {
        gitlab.on("/v4/groups?search=team", "[{'id':3,'full_path':'big/team','full_name':'Big / Team'}]")
                .on("/v4/groups?search=nobody", "[]");

        // Three failures. With no namespace value, a mandatory field is reported missing. The only
        // hit for "team" is big/team, which matches neither the full path nor the full name
        // exactly. An empty search result reports the group as not found, with status Failed.
        assertEquals("Failed to get repositories due to: [missing mandatory field: Group Namespace]",
                post("application-source/applications", input("'namespaceKind':'Group'")).get("message").asText());
        assertEquals("Failed to get repositories due to: [Can't resolve group id, there is more than single result for group: [team] but no exact match to fullPath or fullName.]",
                post("application-source/applications", input("'namespaceKind':'Group','groupNamespace':'team'")).get("message").asText());
        JsonNode noGroup = post("application-source/applications", input("'namespaceKind':'Group','groupNamespace':'nobody'"));
        assertEquals("Failed", noGroup.get("status").asText());
        assertEquals("Failed to get repositories due to: [No Group found with group name: [nobody]. Please verify the Group Namespace.]",
                noGroup.get("message").asText());
    }
}
