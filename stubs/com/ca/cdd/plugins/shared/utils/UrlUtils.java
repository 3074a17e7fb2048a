/* Stand-in for the host's plug-in SDK, written for this plug-in from its callers: not the host's own code. */
package com.ca.cdd.plugins.shared.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds request URLs on the endpoint's base URL, keeping its own path ("http://host/api" + "/v4/user"). The parts
 * are joined with one '/', and java.net.URI quotes what a URL cannot hold, '%' included.
 */
public class UrlUtils {

    public static URI buildUri(String baseUrl, String path) throws URISyntaxException {
        return buildUri(baseUrl, path, null, null);
    }

    public static URI buildUri(String baseUrl, String path, Map<String, String> queryParams) throws URISyntaxException {
        return buildUri(baseUrl, path, null, queryParams);
    }

    public static URI buildUri(String baseUrl, String path, String morePath, Map<String, String> queryParams)
            throws URISyntaxException {
        URI base = new URI(baseUrl);
        String fullPath = Stream.of(base.getPath(), path, morePath)
                .map(part -> StringUtils.strip(part, "/"))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining("/", "/", ""));
        String query = queryParams == null || queryParams.isEmpty() ? null : queryParams.entrySet().stream()
                .filter(param -> param.getValue() != null)
                .map(param -> param.getKey() + "=" + param.getValue())
                .collect(Collectors.joining("&"));
        return new URI(base.getScheme(), base.getUserInfo(), base.getHost(), base.getPort(), fullPath, query, null);
    }
}
