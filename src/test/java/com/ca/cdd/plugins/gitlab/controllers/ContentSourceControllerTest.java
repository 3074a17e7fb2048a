/*
 * Tests the content-source endpoints that import a project's issues as content items, page by
 * page, and can also follow each issue's links to find parent items. With parents embedded, a
 * first phase pages through the issues and stores their ids in the execution context under
 * "content-iids". Each later call then handles one stored issue together with its parents. The
 * parents endpoint does the same for items the input names. A repository that cannot be resolved
 * comes back in the status and message.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.cdd.plugins.gitlab.PluginTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ContentSourceControllerTest extends PluginTestBase {

    private static final String CONTENTS = "content-source/contents";

    @BeforeEach
    public void project() {
        // The repository "web" resolves to project 9 in every test that names it.
        gitlab.on("/v4/projects?search=web", "[{'id':9,'name':'web','path_with_namespace':'team/web'}]");
    }

    /**
     * Issue JSON whose id is 900 plus the iid, so iid 3 gets id 903; a link type is added only
     * when one is given, as it is in issue-links answers.
     */
    private static String issue(int iid, String linkType) {
        return "{'id':" + (900 + iid) + ",'iid':" + iid + ",'title':'Issue " + iid + "','state':'opened','web_url':'http://gitlab/i/"
                + iid + "'" + (linkType == null ? "" : ",'link_type':'" + linkType + "'") + "}";
    }

    private String input(String properties) {
        return "{'endPointProperties':" + endpoint("") + ",'contentSourceProperties':{" + properties + "},'executionContext':{}}";
    }

    @Test
    public void importsTheIssuesPageByPage() throws Exception {
        // The labels pass through unchanged, while state "Opened" and scope "Assigned To Me" reach
        // GitLab lower-cased in snake case. Each page asks for 50 issues, and the first page's
        // marker "2" leads to the page=2 request.
        gitlab.on("/v4/projects/9/issues?page=2", 200, "[" + issue(1, null) + "]", "")
                .on("/v4/projects/9/issues?state=opened&labels=bug,ui&scope=assigned_to_me&per_page=50", 200,
                        "[" + issue(3, null) + "," + issue(2, null) + "]", "2");
        String input = input("'contentRepository':'web [team/web]','issueState':'Opened','issueLabels':'bug,ui',"
                + "'issueScope':'Assigned To Me'");

        JsonNode first = post(CONTENTS, input);
        assertEquals("Running", first.get("status").asText());
        // Issue 3 maps to the id "web-3", the repository name plus the iid, with external id 903
        // and type DEFECT, and has no parent in this import.
        assertEquals("{\"content\":\"Issue 3\",\"status\":\"opened\",\"type\":\"DEFECT\",\"displayType\":\"ISSUE\",\"id\":\"web-3\","
                + "\"externalId\":\"903\",\"url\":\"http://gitlab/i/3\",\"parentId\":null,\"hierarchyPath\":null}",
                first.get("contents").get(0).toString());

        JsonNode last = next(CONTENTS, input, first);
        assertEquals("Finished", last.get("status").asText());
        assertEquals("web-1", last.get("contents").get(0).get("id").asText());
    }

    @Test
    public void importsTheIssuesThenOneIssueACallWithItsParents() throws Exception {
        // Issue 1 links to 5 as relates_to and to 3 as blocks, and issue 2 links to 3 as blocks
        // and to 4 as is_blocked_by. Both issues come back with parent 903 and hierarchy path
        // web-3, so only the blocks links end up as parents here.
        gitlab.on("/v4/projects/9/issues", 200, "[" + issue(2, null) + "," + issue(1, null) + "]", "")
                .on("/v4/projects/9/issues/1", issue(1, null))
                .on("/v4/projects/9/issues/2", issue(2, null))
                .on("/v4/projects/9/issues/1/links", "[" + issue(5, "relates_to") + "," + issue(3, "blocks") + "]")
                .on("/v4/projects/9/issues/2/links", "[" + issue(3, "blocks") + "," + issue(4, "is_blocked_by") + "]");
        String input = input("'contentRepository':'web'");

        JsonNode pages = post(CONTENTS + "?embed=parent-content-items", input);
        assertEquals("Running", pages.get("status").asText());
        // The stored ids keep GitLab's answer order, 2 then 1, so issue 2 is handled first.
        assertEquals("web-2,web-1", pages.get("executionContext").get("content-iids").asText());

        JsonNode second = next(CONTENTS + "?embed=parent-content-items", input, pages);
        assertEquals("Running", second.get("status").asText());
        assertEquals("web-2", second.get("contents").get(0).get("id").asText());
        assertEquals("903", second.get("contents").get(0).get("parentId").asText());
        assertEquals("web-3", second.get("contents").get(0).get("hierarchyPath").asText());
        // Issue 3 is returned as a parent here, and the third call returns no parents even though
        // issue 1 also links to it.
        assertEquals("web-3", second.get("parents").get(0).get("id").asText());

        JsonNode last = next(CONTENTS + "?embed=parent-content-items", input, second);
        assertEquals("Finished", last.get("status").asText());
        assertEquals("903", last.get("contents").get(0).get("parentId").asText());
        assertEquals(0, last.get("parents").size());
    }

    @Test
    public void finishesTheParentsPhaseOfARepositoryWithoutIssues() throws Exception {
        // With no issues, the first phase stores nothing to walk, and the next call finishes with
        // no contents.
        gitlab.on("/v4/projects/9/issues", 200, "[]", "");
        String input = input("'contentRepository':'web'");

        JsonNode pages = post(CONTENTS + "?embed=parent-content-items", input);
        JsonNode last = next(CONTENTS + "?embed=parent-content-items", input, pages);

        assertEquals("Finished", last.get("status").asText());
        assertEquals(0, last.get("contents").size());
    }

    @Test
    public void importsTheParentsOfTheGivenContentItems() throws Exception {
        // The item "web-shop-1" has a hyphen inside its repository part, yet it resolves to the
        // project web-shop and iid 1.
        gitlab.on("/v4/projects?search=web-shop", "[{'id':19,'name':'web-shop','path_with_namespace':'team/web-shop'}]")
                .on("/v4/projects/19/issues/1", issue(1, null))
                .on("/v4/projects/19/issues/1/links", "[" + issue(3, "blocks") + "," + issue(4, "blocks") + "]");

        // contentItems is spliced in just before the execution context.
        JsonNode response = post(CONTENTS + "/parents",
                input("").replace("'executionContext'", "'contentItems':['web-shop-1'],'executionContext'"));

        assertEquals("Finished", response.get("status").asText());
        assertEquals("903", response.get("contents").get(0).get("parentId").asText());
        // Both blocks links come back as parents, and the item's parentId is 903, from issue 3.
        assertEquals(2, response.get("parents").size());
    }

    @Test
    public void failsOnARepositoryThatDoesNotExist() throws Exception {
        gitlab.on("/v4/projects?search=nope", "[]");

        JsonNode response = post(CONTENTS, input("'contentRepository':'nope'"));

        // A repository that cannot be resolved sets the status to "Import Issues Failed", and the
        // message gives the cause together with the exception class name.
        assertEquals("Import Issues Failed", response.get("status").asText());
        assertEquals("Failed to get issues due to Project id NOT found! Owner: [null], Repository: [nope]. "
                        + "[com.ca.cdd.plugins.gitlab.exceptions.GitlabPluginException: Project id NOT found! Owner: [null], Repository: [nope]. ]",
                response.get("message").asText());
    }
}
