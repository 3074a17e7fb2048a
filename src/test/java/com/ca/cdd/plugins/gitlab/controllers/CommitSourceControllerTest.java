/*
 * Exercises the commit-source import endpoint against a fake GitLab server, where project 7 is
 * found by searching its name. The tests cover a range fetched through the compare call, a range
 * whose two ends are the same commit, and a range with no start that begins at the oldest of the
 * branch's latest commits. They also cover a chunked import that fetches each commit's changed
 * files, and an unknown commit. Chunked runs pass each response back through next until the status
 * is Success.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ca.cdd.plugins.gitlab.PluginTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CommitSourceControllerTest extends PluginTestBase {

    private static final String COMMITS = "commit-sources/commit-source";

    @BeforeEach
    public void project() {
        // Every test names the repository "api [team/api]", which resolves by searching its name,
        // so this answer is registered before each test.
        gitlab.on("/v4/projects?search=api", "[{'id':7,'name':'api','path_with_namespace':'team/api'}]");
    }

    /**
     * Canned commit JSON that gives every id the same author and committed time. The time carries
     * an offset of +01:00, and the offset is applied on import, so the asserted date 1772355600000
     * is the epoch millisecond of 09:00 UTC.
     */
    private static String commit(String id) {
        return "{'id':'" + id + "','message':'Change " + id + "','author_name':'Alice',"
                + "'committed_date':'2026-03-01T10:00:00.000+01:00','web_url':'http://gitlab/c/" + id + "'}";
    }

    private String input(String from, String to) {
        return "{'endPointProperties':" + endpoint("") + ",'commitSourceProperties':{'commitRepository':'api [team/api]',"
                + "'branch':'main'},'commits':[{'from':'" + from + "','to':'" + to + "'}],'executionContext':{}}";
    }

    @Test
    public void importsAllCommitsOfTheRangeAtOnce() throws Exception {
        // The compare answer lists b and c but not the start commit a; both are kept in order,
        // with message, author, epoch-millisecond date and url mapped from the GitLab fields.
        gitlab.on("/v4/projects/7/repository/compare?from=a&to=c", "{'commits':[" + commit("b") + "," + commit("c") + "]}");

        JsonNode response = post(COMMITS, input("a", "c"));

        assertEquals("Success", response.get("status").asText());
        assertEquals("[{\"id\":\"b\",\"message\":\"Change b\",\"author\":\"Alice\",\"date\":1772355600000,\"url\":\"http://gitlab/c/b\"}]",
                "[" + response.get("commits").get(0) + "]");
        assertEquals(2, response.get("commits").size());
    }

    @Test
    public void importsTheOneCommitOfARangeThatStartsWhereItEnds() throws Exception {
        // When from equals to, the single commit is read directly, and a count of zero for
        // "compare" shows that no compare call was made.
        gitlab.on("/v4/projects/7/repository/commits/b", commit("b"));

        JsonNode response = post(COMMITS, input("b", "b"));

        assertEquals("Change b", response.get("commits").get(0).get("message").asText());
        assertEquals(0, gitlab.count("compare"));
    }

    @Test
    public void startsABlankRangeAtTheOldestLatestCommitOfTheBranch() throws Exception {
        // Converted to UTC, x falls at 23:30 on the day before the other two, y at 01:00 and z at
        // 10:00, so x is the oldest and becomes the start, as the count for "from=x" confirms.
        // Comparing the raw strings instead would pick y, whose text sorts first.
        gitlab.on("/v4/projects/7/repository/commits?ref_name=main&per_page=100",
                "[{'id':'z','created_at':'2026-03-02T10:00:00.000Z'},{'id':'y','created_at':'2026-03-01T23:00:00.000-02:00'},"
                        + "{'id':'x','created_at':'2026-03-02T00:30:00.000+01:00'}]")
                .on("/v4/projects/7/repository/compare?from=x&to=z", "{'commits':[" + commit("z") + "]}");

        assertEquals("z", post(COMMITS, input("", "z")).get("commits").get(0).get("id").asText());
        assertEquals(1, gitlab.count("from=x"));
    }

    @Test
    public void importsCommitsWithTheirFilesInChunks() throws Exception {
        // Six commits, c1 to c6, each with the same four-entry diff: a.yml modified, b.yml new,
        // c.yml renamed to d.yml and e.yml deleted.
        StringBuilder commits = new StringBuilder();
        for (String id : new String[] {"c1", "c2", "c3", "c4", "c5", "c6"}) {
            commits.append(commits.length() == 0 ? "" : ",").append(commit(id));
            gitlab.on("/v4/projects/7/repository/commits/" + id, commit(id))
                    .on("/v4/projects/7/repository/commits/" + id + "/diff", "[{'old_path':'a.yml','new_path':'a.yml'},"
                            + "{'new_path':'b.yml','new_file':true},{'old_path':'c.yml','new_path':'d.yml','renamed_file':true},"
                            + "{'old_path':'e.yml','new_path':'e.yml','deleted_file':true}]");
        }
        gitlab.on("/v4/projects/7/repository/compare?from=c0&to=c6", "{'commits':[" + commits + "]}");
        String input = input("c0", "c6");

        JsonNode first = post(COMMITS + "?embed=files", input);
        assertEquals("Running", first.get("status").asText());
        // The first call only lists the range and returns no commits, at progress 10. The second
        // call returns five commits with their files, at progress 85, and the third call returns
        // the remaining one.
        assertEquals(0, first.get("commits").size());
        assertEquals(10.0, first.get("progress").asDouble());

        JsonNode second = next(COMMITS + "?embed=files", input, first);
        assertEquals("Running", second.get("status").asText());
        assertEquals(5, second.get("commits").size());
        assertEquals(85.0, second.get("progress").asDouble());
        JsonNode files = second.get("commits").get(4);
        assertEquals("c5", files.get("id").asText());
        // A rename counts as its new path added and its old path removed, so d.yml joins b.yml
        // among the added files and c.yml joins e.yml among the removed ones.
        assertEquals("[\"b.yml\",\"d.yml\"]", files.get("addedFiles").toString());
        assertEquals("[\"a.yml\"]", files.get("modifiedFiles").toString());
        assertEquals("[\"c.yml\",\"e.yml\"]", files.get("removedFiles").toString());

        JsonNode last = next(COMMITS + "?embed=files", input, second);
        assertEquals("Success", last.get("status").asText());
        assertEquals("Successfully imported 6 commit(s)", last.get("message").asText());
        assertEquals("c6", last.get("commits").get(0).get("id").asText());
        // The finishing response counts all six commits in its message and carries no execution
        // context.
        assertNull(last.get("executionContext"));
    }

    @Test
    public void failsNamingACommitThatDoesNotExist() throws Exception {
        // Neither commit is registered, so the lookup fails and the message names both ends of the
        // range.
        JsonNode response = post(COMMITS, input("nothere", "c"));

        assertEquals("Failure", response.get("status").asText());
        assertEquals("The commit [nothere or c] was not found on the endpoint", response.get("message").asText());
    }
}
