/*
 * Checks the connectivity endpoint. A connection succeeds when the configured owner matches the
 * token's user, even if the case differs. The tests check a failure message for a wrong owner, a
 * missing url, a malformed url and a refused token. The first test captures standard error during
 * the call, to check that the request header name is logged and the token value is not.
 */
package com.ca.cdd.plugins.gitlab.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.gitlab.PluginTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class ConnectivityControllerTest extends PluginTestBase {

    @Test
    public void connectsWhenTheOwnerIsTheTokensUser() throws Exception {
        gitlab.on("/v4/user", "{'username':'alice','web_url':'http://gitlab/alice'}");

        // System.err is swapped for a buffer only around the call and restored in finally, so a
        // failing post cannot leave later tests writing into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        JsonNode result;
        try {
            // The owner differs from the user name only in case and still connects, and count
            // confirms that /v4/user was requested exactly once.
            result = post("connectivity-tests/connect", "{'endPointProperties':{'url':'URL','personalAccessToken':'alice-secret','gitlabOwner':'Alice'}}");
        } finally {
            System.setErr(err);
        }

        assertTrue(result.get("success").asBoolean());
        assertEquals(1, gitlab.count("GET /api/v4/user"));
        assertTrue(log.toString().contains("Header: Private-Token"));
        assertFalse(log.toString().contains("alice-secret"));
    }

    @Test
    public void failsWithAMessageThatSaysWhy() throws Exception {
        gitlab.on("/v4/user", "{'username':'alice','web_url':'http://gitlab/alice'}");
        JsonNode wrongOwner = post("connectivity-tests/connect", "{'endPointProperties':" + endpoint("'gitlabOwner':'bob'") + "}");
        assertFalse(wrongOwner.get("success").asBoolean());
        assertEquals("Incorrect owner name [bob] provided for account [http://gitlab/alice]", wrongOwner.get("message").asText());

        JsonNode noUrl = post("connectivity-tests/connect", "{'endPointProperties':{'personalAccessToken':'token'}}");
        assertFalse(noUrl.get("success").asBoolean());
        assertEquals("url is empty", noUrl.get("message").asText());

        JsonNode badUrl = post("connectivity-tests/connect", "{'endPointProperties':{'url':'gitlab','personalAccessToken':'token'}}");
        assertFalse(badUrl.get("success").asBoolean());
        assertEquals("Invalid input url [gitlab]: is not a well-formed http or https URL", badUrl.get("message").asText());

        // Registering /v4/user again with 401 takes effect for the next call, and the failure
        // message contains the full request URL.
        gitlab.on("/v4/user", 401, "{'message':'401 Unauthorized'}", null);
        JsonNode refused = post("connectivity-tests/connect", "{'endPointProperties':" + endpoint("") + "}");
        assertFalse(refused.get("success").asBoolean());
        assertTrue(refused.get("message").asText().contains(gitlab.url() + "/v4/user"));
    }
}
