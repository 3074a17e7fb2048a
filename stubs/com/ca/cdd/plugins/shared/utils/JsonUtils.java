/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.simple.JSONAware;

/** Reads parts of GitLab's JSON answers with JSON paths and maps them to classes, ignoring fields they lack. */
public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final String CONTAINS_PREFIX = "(?i).*";
    private static final String CONTAINS_SUFFIX = ".*";

    public static <T> List<T> listFromJson(JSONAware json, String path, Filter filter, Class<T> type) {
        List<?> items = read(json, path, filter);
        return items.stream().map(item -> MAPPER.convertValue(item, type)).collect(Collectors.toList());
    }

    public static <T> T objectFromJson(JSONAware json, String path, Filter filter, Class<T> type) {
        return MAPPER.convertValue(read(json, path, filter), type);
    }

    private static <R> R read(JSONAware json, String path, Filter filter) {
        Predicate[] filters = filter == null ? new Predicate[0] : new Predicate[] {filter};
        return JsonPath.read(json.toJSONString(), path, filters);
    }

    public static String extractStringFromJsonObjectByPathJson(String json, String path) {
        Object value = JsonPath.read(json, path);
        return value == null ? null : value.toString();
    }

    public static boolean isValid(String json) {
        try {
            MAPPER.readTree(json);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The text typed in a drop-down's filter box as a case-insensitive "contains" pattern; a blank filter matches
     * everything. A pattern made here is returned as it is, so converting twice matches the same names.
     */
    public static String toJsonFilterRegularExpression(String filter) {
        if (filter != null && filter.startsWith(CONTAINS_PREFIX + "\\Q") && filter.endsWith("\\E" + CONTAINS_SUFFIX)) {
            return filter;
        }
        return CONTAINS_PREFIX + Pattern.quote(filter == null ? "" : filter) + CONTAINS_SUFFIX;
    }
}
