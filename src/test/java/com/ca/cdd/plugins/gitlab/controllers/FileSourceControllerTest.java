/*
 * Tests the file-source pull endpoint. It fetches the named files from a branch of a project, one
 * file per call, and returns their content keyed by path. The caller collects the files from every
 * response, here into a sorted map, and passes each response back through next until the status is
 * Finished. A branch mismatch, a missing file and a missing repository each give their own answer.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.cdd.plugins.gitlab.PluginTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.TreeMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

public class FileSourceControllerTest extends PluginTestBase {

    private static final String PULL = "file-sources/pull";

    /**
     * branch is the source properties' branch and branchName is the ref being asked for; files is
     * a comma-separated list of quoted paths.
     */
    private String input(String branch, String branchName, String files) {
        return "{'endpointProperties':" + endpoint("") + ",'fileSourceProperties':{'fileRepository':'api [team/api]','branch':'"
                + branch + "'},'branchName':'" + branchName + "','filenames':[" + files + "],'executionContext':{}}";
    }

    @Test
    public void pullsOneFileACallFromTheBranch() throws Exception {
        // The slash in config/app.yml is sent encoded as %2F within the file path segment.
        gitlab.on("/v4/projects?search=api", "[{'id':7,'name':'api','path_with_namespace':'team/api'}]")
                .on("/v4/projects/7/repository/files/config%2Fapp.yml?ref=main", "{'file_path':'config/app.yml','content':'YXBwCg=='}")
                .on("/v4/projects/7/repository/files/README.md?ref=main", "{'file_path':'README.md','content':'cmVhZCBtZQo='}");
        String input = input("main", "refs/heads/main", "'config/app.yml','README.md'");
        Map<String, String> files = new TreeMap<>();

        JsonNode first = post(PULL, input);
        assertEquals("Running", first.get("status").asText());
        // Two files at one per call means the first response reports progress 50.
        assertEquals(50.0, first.get("progress").asDouble());
        first.get("files").fields().forEachRemaining(file -> files.put(file.getKey(), file.getValue().asText()));

        JsonNode last = next(PULL, input, first);
        assertEquals("Finished", last.get("status").asText());
        last.get("files").fields().forEachRemaining(file -> files.put(file.getKey(), file.getValue().asText()));
        // The TreeMap sorts its keys, so README.md comes before config/app.yml whichever call
        // returned it.
        assertEquals("{README.md=cmVhZCBtZQo=, config/app.yml=YXBwCg==}", files.toString());
    }

    @Test
    public void answersTheBranchMismatchAndTheMissingFile() throws Exception {
        // refs/heads/main was accepted as main above, while develop against main is answered
        // Finished, with a message and no files.
        JsonNode mismatch = post(PULL, input("main", "develop", "'a.yml'"));
        assertEquals("Finished", mismatch.get("status").asText());
        assertEquals("Mismatch branches fileSource branch [develop] and fileSource properties branch [main]",
                mismatch.get("message").asText());
        assertEquals(0, mismatch.get("files").size());

        gitlab.on("/v4/projects?search=api", "[{'id':7,'name':'api','path_with_namespace':'team/api'}]");
        // With an empty properties branch there is no mismatch; the unregistered file makes the
        // status name the repository, and the message names the file and branch develop.
        JsonNode missing = post(PULL, input("", "develop", "'dir/a.yml'"));
        assertEquals("Failed to get files from repository api [team/api]", missing.get("status").asText());
        assertEquals("file dir/a.yml not found in branch develop", missing.get("message").asText());
    }

    @Test
    public void refusesAPullWithoutRepository() {
        // Removing fileRepository makes the call fail with status 500 and a plain-text message.
        Response response = call(PULL, input("main", "main", "'a.yml'").replace("'fileRepository':'api [team/api]',", ""));

        assertEquals(500, response.getStatus());
        assertEquals("Missing input: fileRepository", response.readEntity(String.class));
    }
}
