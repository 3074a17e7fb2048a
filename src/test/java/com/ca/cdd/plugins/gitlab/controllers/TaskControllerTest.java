/*
 * Tests the trigger-pipeline task. The first call triggers a pipeline on project 7 with the
 * endpoint's trigger token and stores the job and project ids in the execution context. Each later
 * call polls that pipeline and maps its status to progress or to a final result. A successful
 * deployment task reports output parameters and a deployment change built from the input's build
 * numbers. Invalid input is answered with a message naming the problem.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ca.cdd.plugins.gitlab.PluginTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class TaskControllerTest extends PluginTestBase {

    private static final String TRIGGER = "task/trigger-pipeline";

    @BeforeEach
    public void project() {
        // The trigger answers 201 with pipeline 55 in status created.
        gitlab.on("/v4/projects?search=api", "[{'id':7,'name':'api','path_with_namespace':'team/api'}]")
                .on("/v4/projects/7/trigger/pipeline", 201, "{'id':55,'status':'created','web_url':'http://gitlab/p/55'}", null);
    }

    private String input(String taskProperties) {
        return "{'endPointProperties':" + endpoint("'triggerToken':'secret'") + ",'taskProperties':{'pipelineProjectName':'api [team/api]',"
                + taskProperties + "},'deploymentBuildNumbers':[{'application':'api','applicationVersion':'1.2'}],'executionContext':{}}";
    }

    /**
     * Registers the pipeline status again before each poll so one test can walk the pipeline
     * through several states; previous is the response that holds the stored ids.
     */
    private JsonNode poll(String input, JsonNode previous, String status) throws Exception {
        gitlab.on("/v4/projects/7/pipelines/55", "{'id':55,'status':'" + status + "','web_url':'http://gitlab/p/55'}");
        return next(TRIGGER, input, previous);
    }

    @Test
    public void triggersAPipelineAndFollowsItToSuccess() throws Exception {
        // Variables are a JSON object written as a string with escaped quotes.
        String input = input("'reference':'main','variables':'{\\'ENV\\':\\'qa\\'}','setAsDeploymentTask':'true'");

        JsonNode triggered = post(TRIGGER, input);
        assertEquals("Running", triggered.get("status").asText());
        assertEquals("{\"jobId\":\"55\",\"projectId\":\"7\"}", triggered.get("executionContext").toString());
        // The form body carries the token, the ref and each variable as variables[ENV], with the
        // brackets encoded as %5B and %5D.
        assertEquals(1, gitlab.count("POST /api/v4/projects/7/trigger/pipeline token=secret&ref=main&variables%5BENV%5D=qa"));

        // Pending maps to progress 20 and running to 50; each poll reuses the trigger response's
        // context.
        assertEquals(20.0, poll(input, triggered, "pending").get("progress").asDouble());
        assertEquals(50.0, poll(input, triggered, "running").get("progress").asDouble());
        JsonNode success = poll(input, triggered, "success");
        assertEquals("Success", success.get("status").asText());
        // On success the outputs are the pipeline url and id, and version 1.2 from the build
        // numbers becomes the deployment change.
        assertEquals("{\"pipelineurl\":\"http://gitlab/p/55\",\"pipelineId\":\"55\"}", success.get("outputParameters").toString());
        assertEquals("1.2", success.get("deploymentChange").get(0).get("applicationVersion").asText());
    }

    @Test
    public void answersAFailedPipelineAsAFailure() throws Exception {
        String input = input("'reference':'main','setAsDeploymentTask':'true'");

        // A failed pipeline gives status Failed, no deployment change even for a deployment task,
        // and empty output parameters.
        JsonNode failed = poll(input, post(TRIGGER, input), "failed");

        assertEquals("Failed", failed.get("status").asText());
        assertNull(failed.get("deploymentChange"));
        assertEquals(0, failed.get("outputParameters").size());
    }

    @Test
    public void failsOnInputThatCannotTrigger() throws Exception {
        // "ENV=qa" is not JSON, so it is rejected; an empty reference and an absent trigger token
        // are each named in the message.
        assertEquals("Missing input: Invalid Json format provided for Variable [ENV=qa]",
                post(TRIGGER, input("'reference':'main','variables':'ENV=qa'")).get("message").asText());
        assertEquals("Missing input: Reference", post(TRIGGER, input("'reference':''")).get("message").asText());
        assertEquals("Missing input: Trigger Token",
                post(TRIGGER, input("'reference':'main'").replace(",'triggerToken':'secret'", "")).get("message").asText());
    }
}
