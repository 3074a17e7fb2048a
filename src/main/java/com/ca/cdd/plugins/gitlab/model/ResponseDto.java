package com.ca.cdd.plugins.gitlab.model;

import com.ca.cdd.plugins.gitlab.utils.Constants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A GitLab answer: its body, read once, and the header that names the next page.
 */
public class ResponseDto {
    private final String body;
    private final String nextPageHeader;

    public ResponseDto(HttpResponse response) throws IOException {
        body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        Header nextPage = response.getFirstHeader(Constants.NEXT_PAGE);
        nextPageHeader = nextPage == null ? null : nextPage.getValue();
    }

    /**
     * The body as a JSON object, or null when it is none (empty, text or an array).
     */
    public JSONObject getJsonResponse() {
        Object json = parse();
        return json instanceof JSONObject ? (JSONObject) json : null;
    }

    public JSONArray getJsonArrResponse() {
        Object json = parse();
        return json instanceof JSONArray ? (JSONArray) json : null;
    }

    public String getNextPageHeader() {
        return nextPageHeader;
    }

    private Object parse() {
        try {
            return body == null ? null : new JSONParser().parse(body);
        } catch (ParseException e) {
            return null;
        }
    }
}
