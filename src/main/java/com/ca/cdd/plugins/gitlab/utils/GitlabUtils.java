/*
 * Static helpers that call the GitLab REST API v4 for a plugin. Each request builds its URI from
 * the endpoint's url property, sends a Private-Token header taken from personalAccessToken, honors
 * the trustAnySSLCertificate flag, and maps the JSON reply into model objects. Repository, commit,
 * branch, file, label, milestone, issue, environment and pipeline calls all follow this pattern,
 * and most failures are wrapped in GitlabPluginException. Paged listings read pageNumber from the
 * caller's execution context and write the X-Next-Page header back into it, and issue calls cache
 * the resolved project id there, so successive calls must share one context map. Repository text
 * of the form "name [namespace/path]" is split and resolved to a numeric project id before
 * project-scoped calls.
 */
package com.ca.cdd.plugins.gitlab.utils;

import com.ca.cdd.plugins.gitlab.auxiliary.ApplicationSourcePropertiesConverter;
import com.ca.cdd.plugins.gitlab.auxiliary.NamespaceKind;
import com.ca.cdd.plugins.gitlab.exceptions.GitlabPluginException;
import com.ca.cdd.plugins.gitlab.model.Branch;
import com.ca.cdd.plugins.gitlab.model.Content;
import com.ca.cdd.plugins.gitlab.model.GitLabGroup;
import com.ca.cdd.plugins.gitlab.model.GitLabUser;
import com.ca.cdd.plugins.gitlab.model.GitlabCommit;
import com.ca.cdd.plugins.gitlab.model.GitlabCommitId;
import com.ca.cdd.plugins.gitlab.model.GitlabFile;
import com.ca.cdd.plugins.gitlab.model.GitlabNamedIdentifiable;
import com.ca.cdd.plugins.gitlab.model.ImportIssue;
import com.ca.cdd.plugins.gitlab.model.ImportIssueResponse;
import com.ca.cdd.plugins.gitlab.model.IssueLabel;
import com.ca.cdd.plugins.gitlab.model.IssueMilestone;
import com.ca.cdd.plugins.gitlab.model.ResponseDto;
import com.ca.cdd.plugins.gitlab.model.TriggeredPipeline;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingEndpointItemException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;
import com.ca.rp.plugins.dto.model.ExternalApplication;
import com.ca.rp.plugins.dto.model.ExternalEnvironment;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PluginModelApplicationVersionChange;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Criteria;
import com.jayway.jsonpath.Filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static. The only state shared between calls is the JSON mapper, so callers pass
 * endpoint properties and any execution context into each call.
 */
public class GitlabUtils {

    private static final Logger logger = LoggerFactory.getLogger(GitlabUtils.class);
    /**
     * One shared Jackson mapper binds single JSON objects into GitLabUser and Content. All other
     * conversions go through JsonUtils.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Builds the auth headers for every API call: a map with the single Private-Token entry
     * holding personalAccessToken. Null properties or a blank token throw GitlabPluginException
     * before any request is sent. A new map is returned on each call, so a caller may add entries
     * without affecting other calls.
     */
    public static Map<String, String> generateHeaders(Map<String, String> endpointProperties) {
        Map<String, String> headers = new HashMap<>();
        if (null != endpointProperties) {
            String token = endpointProperties.get("personalAccessToken");
            validateTokenExists(token);
            headers.put("Private-Token", token);
            // Only the header name is logged, which keeps the token value out of the log.
            logger.debug("[Private-Token]");
        } else {
            logger.error("Endpoint properties not defined");
            throw new GitlabPluginException("Endpoint properties not defined");
        }
        return headers;
    }

    /**
     * Blank means null, empty or whitespace only, as StringUtils.isBlank defines it.
     */
    private static void validateTokenExists(String token) {
        if (StringUtils.isBlank(token)) {
            logger.error("Could not find token in the input configuration");
            throw new GitlabPluginException("Could not find token in the input configuration");
        }
    }

    /**
     * Never returns normally. A 404 becomes PluginMissingEndpointItemException naming the item
     * type and name, and any other status rethrows the original exception. Java cannot see that
     * the method always throws, so callers still need a return statement after calling it.
     */
    private static void throwHttpResponseException(HttpResponseException e, String itemType, String itemName) throws Exception {
        throw e.getStatusCode() == 404 ? new PluginMissingEndpointItemException(itemType, itemName) : e;
    }

    /**
     * Lists projects visible to the token through GET /v4/projects with simple=true, optionally
     * narrowed by GitLab's search on filterRepoName. owner is used only in the error log.
     */
    public static JSONArray getRepoArray(Map<String, String> endpointProperties, final String owner, final String filterRepoName) throws Throwable {
        JSONArray reposArray = null;
        try {
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("simple", String.valueOf(Boolean.TRUE));
            if (StringUtils.isNotBlank(filterRepoName)) {
                queryParams.put("search", filterRepoName);
            }
            // In the application-source flow, per_page is raised to Constants.MAX_PAGE_SIZE.
            // Otherwise no per_page is sent and the server's default page size applies.
            if (Boolean.parseBoolean(endpointProperties.get("app-source-flow"))) {
                queryParams.put("per_page", Constants.MAX_PAGE_SIZE);
            }
            URI uri = UrlUtils.buildUri(endpointProperties.get("url"), "/v4/projects", queryParams);
            reposArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(), generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), reposArray.toJSONString()));
        } catch (HttpResponseException e) {
            throwHttpResponseException(e, "repository", filterRepoName);
        } catch (Exception e) {
            logger.error("Failed to get repositories! Owner: [{}], error is: [{}]", owner, e.getMessage());
            throw new GitlabPluginException("Failed to get repositories due to: [" + e.getMessage() + "]");
        }
        return reposArray;
    }

    /**
     * Binds every element of the listing to GitlabNamedIdentifiable. The '$' path with a null
     * filter takes the whole array.
     */
    public static List<GitlabNamedIdentifiable> getAllRepositories(Map<String, String> endpointProperties, final String owner, final String repoName) throws Throwable {
        JSONArray reposArray = getRepoArray(endpointProperties, owner, repoName);
        return JsonUtils.listFromJson(reposArray, "$", null, GitlabNamedIdentifiable.class);
    }

    /**
     * Returns one page of a namespace's projects for application import. The next page number is
     * left in executionContext under pageNumber for the following call.
     */
    public static List<GitlabNamedIdentifiable> getRepositoriesByProperties(Map<String, String> applicationSourceProperties,
                                                                            Map<String, String> endpointProperties,
                                                                            Map<String, String> executionContext,
                                                                            final String owner) throws Throwable {
        JSONArray reposArray = getRepoArrayByParams(applicationSourceProperties, endpointProperties, executionContext, owner);
        return JsonUtils.listFromJson(reposArray, "$", null, GitlabNamedIdentifiable.class);
    }

    /**
     * First picks the projects URL from the namespace settings. It then converts the source
     * properties and the current page into query parameters, runs one GET, and stores the
     * X-Next-Page header back into executionContext. A null applicationSourceProperties is
     * replaced with an empty map; namespaceKind is then null and the owner's user projects are
     * listed. executionContext must be non-null and mutable.
     */
    private static JSONArray getRepoArrayByParams(Map<String, String> applicationSourceProperties, Map<String, String> endpointProperties, Map<String, String> executionContext, final String owner) throws Throwable {
        JSONArray reposArray;
        try {
            Map<String, String> headers = generateHeaders(endpointProperties);
            if (null == applicationSourceProperties) {
                applicationSourceProperties = new HashMap<>();
            }
            Map<String, String> queryParams = ApplicationSourcePropertiesConverter.convert(applicationSourceProperties,
                    executionContext.get("pageNumber"));
            boolean trustAnySSLCertificate = Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate"));
            String namespaceKind = applicationSourceProperties.get("namespaceKind");
            String endpointUrl = endpointProperties.get("url");
            String projectsUrl = getFetchProjectsUrl(endpointProperties, applicationSourceProperties, endpointUrl, owner,
                    headers, trustAnySSLCertificate, namespaceKind);

            URI uri = UrlUtils.buildUri(endpointUrl, projectsUrl, queryParams);
            ResponseDto response = GitlabHttpUtils.executeGet(endpointProperties, uri.toASCIIString(), headers, trustAnySSLCertificate);

            reposArray = response.getJsonArrResponse();
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), reposArray.toJSONString()));

            // Overwriting pageNumber drives the paging. The caller's next call fetches whatever
            // page GitLab named in X-Next-Page; for example, after page 1 of 3 the context holds
            // 2.
            String nextPage = response.getNextPageHeader();
            logger.debug("Using Response Header [{}={}] to fetch the next page.", "X-Next-Page", nextPage);
            executionContext.put("pageNumber", nextPage);
        } catch (Exception e) {
            logger.error("Failed to get repositories! Owner: [{}], error is: [{}]", owner, e.getMessage());
            throw new GitlabPluginException("Failed to get repositories due to: [" + e.getMessage() + "]");
        }

        return reposArray;
    }

    /**
     * Chooses the relative projects path. A null namespaceKind lists the projects of the user
     * named by owner, the user kind lists those of userNamespace, and the group kind lists those
     * of groupNamespace. Each name is first turned into a numeric id by a separate lookup call. A
     * user or group kind without its namespace property throws, and any other kind value returns
     * null.
     */
    private static String getFetchProjectsUrl(Map<String, String> endpointProperties,
                                              Map<String, String> applicationSourceProperties,
                                              String endpointUrl,
                                              String owner, Map<String, String> headers, boolean trustAnySSLCertificate, String namespaceKind) throws Throwable {
        String projectsUrl = null;
        if (null == namespaceKind) {
            String userId = getUserId(endpointProperties, owner, endpointUrl, headers, trustAnySSLCertificate);
            projectsUrl = String.format("/v4/users/%s/projects", userId);
        } else {
            if (Objects.equals(NamespaceKind.USER.getKind(), namespaceKind)) {
                String userNamespace = applicationSourceProperties.get("userNamespace");
                if (null == userNamespace) {
                    logger.debug("Missing User Namespace");
                    throw new GitlabPluginException("missing mandatory field: User Namespace");
                }
                String userId = getUserId(endpointProperties, userNamespace, endpointUrl, headers, trustAnySSLCertificate);
                projectsUrl = String.format("/v4/users/%s/projects", userId);
            } else if (Objects.equals(NamespaceKind.GROUP.getKind(), namespaceKind)) {
                String groupNamespace = applicationSourceProperties.get("groupNamespace");
                if (null == groupNamespace) {
                    logger.debug("Missing Group Namespace");
                    throw new GitlabPluginException("missing mandatory field: Group Namespace");
                }
                String groupId = getGroupId(endpointProperties, groupNamespace, endpointUrl, headers, trustAnySSLCertificate);
                projectsUrl = String.format("/v4/groups/%s/projects", groupId);
            } else {
                logger.debug("No Match for namespaceKind founded");
            }
        }
        return projectsUrl;
    }

    /**
     * Looks the user up with GET /v4/users?username=... and requires exactly one hit; zero or
     * several results throw GitlabPluginException. The single match is bound to GitLabUser, and
     * its id is returned as a string for use in the projects path.
     */
    private static String getUserId(Map<String, String> endpointProperties, String namespaceUser, String url, Map<String, String> headers, boolean trustAnySSLCertificate) throws Throwable {
        Map<String, String> userParam = new HashMap<>();
        userParam.put("username", namespaceUser);
        URI uri = UrlUtils.buildUri(url, "/v4/users/", userParam);

        JSONArray jsonArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(), headers, trustAnySSLCertificate);
        logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), jsonArray.toJSONString()));

        if (jsonArray.isEmpty()) {
            String errorMsg = String.format("No user found with username: [%s]. Please verify the User Namespace.", namespaceUser);
            logger.error(errorMsg);
            throw new GitlabPluginException(errorMsg);
        }
        if (jsonArray.size() > 1) {
            String errorMsg = String.format("Can't resolve user id, there is more than single result for username: [%s] but no exact match to fullPath or fullName.", namespaceUser);
            logger.error(errorMsg);
            throw new GitlabPluginException(errorMsg);
        }

        GitLabUser gitLabUser = objectMapper.readValue(jsonArray.get(0).toString(), GitLabUser.class);
        return gitLabUser.getId();
    }

    /**
     * Looks groups up with GET /v4/groups?search=..., whose matching is not exact, then keeps the
     * first result whose full path or full name equals the input. For example, searching "dev" may
     * return groups "dev" and "devops", and only the one with full path "dev" is accepted. No
     * results, or no exact match, throws GitlabPluginException.
     */
    private static String getGroupId(Map<String, String> endpointProperties, String group, String url, Map<String, String> headers, boolean trustAnySSLCertificate) throws Throwable {
        Map<String, String> groupParam = new HashMap<>();
        groupParam.put("search", group);
        URI uri = UrlUtils.buildUri(url, "/v4/groups", groupParam);

        JSONArray jsonArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(), headers, trustAnySSLCertificate);
        logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), jsonArray.toJSONString()));

        if (jsonArray.isEmpty()) {
            String errorMsg = String.format("No Group found with group name: [%s]. Please verify the Group Namespace.", group);
            logger.error(errorMsg);
            throw new GitlabPluginException(errorMsg);
        }

        GitLabGroup gitLabGroup = getGroupWithFullMatch(group, jsonArray);
        if (gitLabGroup == null) {
            String errorMsg = String.format("Can't resolve group id, there is more than single result for group: [%s] but no exact match to fullPath or fullName.", group);
            logger.error(errorMsg);
            throw new GitlabPluginException(errorMsg);
        }

        return gitLabGroup.getId();
    }

    /**
     * Binds the array to GitLabGroup and returns the first exact, case-sensitive match on full
     * path or full name, in server order. Returns null when none matches.
     */
    private static GitLabGroup getGroupWithFullMatch(String group, JSONArray jsonArray) throws IOException {
        List<GitLabGroup> gitLabGroups = JsonUtils.listFromJson(jsonArray, "$", null, GitLabGroup.class);
        for (GitLabGroup gitLabGroup : gitLabGroups) {
            if (Objects.equals(gitLabGroup.getFullPath(), group) || Objects.equals(gitLabGroup.getFullName(), group)) {
                return gitLabGroup;
            }
        }
        return null;
    }

    /**
     * Filters in two stages. GitLab's search first narrows the listing on the server, then a
     * JSONPath regex on name, built by JsonUtils from filterString, keeps only the entries that
     * match it.
     */
    public static List<GitlabNamedIdentifiable> getFilteredRepositories(Map<String, String> endpointProperties,
                                                                        final String owner, final String filterString) throws Throwable {
        JSONArray reposArray = getRepoArray(endpointProperties, owner, filterString);
        String regexFilterString = JsonUtils.toJsonFilterRegularExpression(filterString);
        Filter filter = Filter.filter(Criteria.where("name").regex(Pattern.compile(regexFilterString)));
        return JsonUtils.listFromJson(reposArray, "$[?]", filter, GitlabNamedIdentifiable.class);
    }

    /**
     * Returns the commits between two refs from GET
     * /v4/projects/{id}/repository/compare?from=&to=, reading the commits array of the reply. When
     * both ids are equal ignoring case, no call is made and the method returns a list holding one
     * commit that carries only that id. startFromCommit must be non-null, or the comparison throws
     * NullPointerException.
     */
    public static List<GitlabCommit> getCommits(Map<String, String> endpointProperties, String repositoryId, String startFromCommit, String endAtCommit) throws Throwable {
        List<GitlabCommit> gitlabCommits = new ArrayList<>();
        if (startFromCommit.equalsIgnoreCase(endAtCommit)) {
            GitlabCommit singleCommit = new GitlabCommit();
            singleCommit.setId(endAtCommit);
            gitlabCommits.add(singleCommit);
            return gitlabCommits;
        }
        String relative = String.format("/v4/projects/%s/repository/compare", repositoryId);
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("from", startFromCommit);
        queryParams.put("to", endAtCommit);

        logger.debug("Getting Commits Comparison for Range- From: [{}], To: [{}] for Repository: [{}]", startFromCommit, endAtCommit, repositoryId);
        URI uri = UrlUtils.buildUri(endpointProperties.get("url"), relative, queryParams);
        try {
            JSONObject object = GitlabHttpUtils.executeGetSingleObject(endpointProperties, uri.toASCIIString(),
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), object.toJSONString()));
            // Only HttpResponseException is caught, so other failures, such as an I/O error,
            // propagate unchanged.
            gitlabCommits.addAll(JsonUtils.listFromJson(object, "commits", null, GitlabCommit.class));
        } catch (HttpResponseException e) {
            // The item name lists both refs, for example "abc1 or def2", because either side may
            // be the missing one.
            throwHttpResponseException(e, "commit", String.format("%s or %s", startFromCommit, endAtCommit));
        }
        return gitlabCommits;
    }

    /**
     * Fetches one commit's details by id and binds the whole reply to GitlabCommit. A 404 becomes
     * a missing-commit exception, and other HTTP errors are rethrown as is.
     */
    public static GitlabCommit getSingleCommit(Map<String, String> endpointProperties, String repositoryId, String commitId) throws Throwable {
        GitlabCommit theCommit = null;
        String relative = String.format("/v4/projects/%s/repository/commits/%s", repositoryId, commitId);

        logger.debug("Getting Single Commit Difference for Repository Id: [{}, Commit Id: [{}]", repositoryId, commitId);

        URI uri = UrlUtils.buildUri(endpointProperties.get("url"), relative);
        try {
            JSONObject object = GitlabHttpUtils.executeGetSingleObject(endpointProperties, uri.toASCIIString(),
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), object.toJSONString()));
            theCommit = JsonUtils.objectFromJson(object, "$", null, GitlabCommit.class);
        } catch (HttpResponseException e) {
            throwHttpResponseException(e, "commit", commitId);
        }
        return theCommit;
    }

    /**
     * Lists the file diffs of one commit, each bound to GitlabFile. An empty reply array gives an
     * empty list.
     */
    public static List<GitlabFile> getSingleCommitDiff(Map<String, String> endpointProperties, String repositoryId, String commitId) throws Throwable {
        List<GitlabFile> gitLabFileList = new ArrayList<>();
        String relative = String.format("/v4/projects/%s/repository/commits/%s/diff", repositoryId, commitId);
        URI uri = UrlUtils.buildUri(endpointProperties.get("url"), relative);
        try {
            JSONArray objArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(),
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), objArray.toJSONString()));
            gitLabFileList.addAll(JsonUtils.listFromJson(objArray, "$", null, GitlabFile.class));
        } catch (HttpResponseException e) {
            throwHttpResponseException(e, "commit", commitId);
        }
        return gitLabFileList;
    }

    /**
     * Returns the names of the refs that contain the commit, taken from each array entry by the
     * $.[*].name path.
     */
    public static List<String> getCommitRefs(Map<String, String> endpointProperties, String repositoryId, String commitId) throws Throwable {
        List<String> branchList = new ArrayList<>();
        String relative = String.format("/v4/projects/%s/repository/commits/%s/refs", repositoryId, commitId);
        URI uri = UrlUtils.buildUri(endpointProperties.get("url"), relative);
        try {
            JSONArray objArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(),
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), objArray.toJSONString()));
            branchList.addAll(JsonUtils.listFromJson(objArray, "$.[*].name", null, String.class));
        } catch (HttpResponseException e) {
            throwHttpResponseException(e, "commit", commitId);
        }
        return branchList;
    }

    /**
     * Fetches commits on a branch through ref_name, at most Constants.MAX_PAGE_SIZE of them in one
     * request, in the server's order. HTTP errors are not translated here and reach the caller
     * unchanged.
     */
    public static List<GitlabCommitId> getLatestCommitsfromIdentifiedBranch(Map<String, String> endpointProperties, String repositoryId, String branch) throws Throwable {
        List<GitlabCommitId> commits = new ArrayList<>();
        String relative = String.format("/v4/projects/%s/repository/commits", repositoryId);
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("ref_name", branch);
        queryParams.put("per_page", Constants.MAX_PAGE_SIZE);

        URI uri = UrlUtils.buildUri(endpointProperties.get("url"), relative, queryParams);
        JSONArray objArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(),
                generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
        logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), objArray.toJSONString()));
        commits.addAll(JsonUtils.listFromJson(objArray, "$", null, GitlabCommitId.class));

        return commits;
    }

    /**
     * Encodes and then decodes with the same charset. For example, "a b/c" becomes "a+b%2Fc" and
     * then "a b/c" again.
     */
    public static String encodeDecode(String url) {
        return decode(encode(url));
    }

    /**
     * Form-encodes with UTF-8, as java.net.URLEncoder does: spaces become '+' and '/' becomes
     * '%2F'. For example, "docs/read me.md" gives "docs%2Fread+me.md". File paths are encoded this
     * way so they travel as a single URL segment.
     */
    public static String encode(String url) {
        try {
            logger.debug("Before encoding: {}", url);
            String encodeURL = URLEncoder.encode(url, StandardCharsets.UTF_8.displayName());
            logger.debug("After encoding: {}", encodeURL);
            return encodeURL;
        } catch (UnsupportedEncodingException e) {
            return "Issue while encoding url: " + e.getMessage();
        }
    }

    /**
     * Reverses form encoding with UTF-8, turning '+' back into a space and %XX sequences back into
     * characters. A malformed escape raises IllegalArgumentException, which is not caught here.
     */
    public static String decode(String url) {
        try {
            logger.debug("Before decoding: {}", url);
            String decodeURL = URLDecoder.decode(url, StandardCharsets.UTF_8.displayName());
            logger.debug("After decoding: {}", decodeURL);
            return decodeURL;
        } catch (UnsupportedEncodingException e) {
            return "Issue while decoding url: " + e.getMessage();
        }
    }

    /**
     * Reads one file at a given ref. It resolves the dialog's repository text to a project id,
     * calls the repository files API with the encoded path and ref, and returns the content field
     * of the reply. The url parameter is the API base for this call, while fetchProjectId uses the
     * url from endpointProperties. Every failure comes out as GitlabPluginException.
     */
    public static String getFile(String url, Map<String, String> endpointProperties, String owner, String repoFromDialog, String filePath, String ref) {
        logger.info("Start to get file with path = '{}' from branch = '{}' owner ='{}' repository = '{}'", filePath, ref, owner, repoFromDialog);
        try {
            Long projectId = fetchProjectId(repoFromDialog, endpointProperties);
            // Encoding turns the path's slashes into %2F, so the whole path stays one segment
            // after files/.
            String contentPath = String.format("/v4/projects/%s/repository/files/%s", projectId, encode(filePath));
            URI uri = UrlUtils.buildUri(url, contentPath, Collections.singletonMap("ref", ref));
            // The assembled URI is decoded once before the call. The request uses this decoded
            // string, while the log line below prints the undecoded URI.
            String urlString = decode(uri.toASCIIString());
            logger.debug("Calling Get Files API - URL: {}", uri);
            JSONObject jsonObject = GitlabHttpUtils.executeGetSingleObject(endpointProperties, urlString,
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.info("file with path = '{}' from branch = '{}' owner ='{}' repository = '{}' imported from gitlab successfully", filePath, ref, owner, repoFromDialog);
            Content content = objectMapper.readValue(jsonObject.toJSONString(), Content.class);

            return content.getContent();
        } catch (HttpResponseException e) {
            logger.error("Failed to get file '{}' from branch '{}' due to ='{}'", filePath, ref, e.getMessage(), e);

            // A 404 is reported as a file missing from the branch, naming both the path and the
            // ref.
            if (e.getStatusCode() == 404) {
                throw new GitlabPluginException(String.format("file %s not found in branch %s", filePath, ref));
            } else {
                throw new GitlabPluginException(e.getMessage());
            }
        } catch (Throwable throwable) {
            logger.error("Failed to get file with path = '{}' due to = '{}'", filePath, throwable.getMessage(), throwable);
            throw new GitlabPluginException(throwable.getMessage());
        }
    }

    /**
     * Lists a project's branches. A non-blank filter is sent as GitLab's search, and any failure
     * is logged with the gitlabOwner property and wrapped in GitlabPluginException.
     */
    public static List<Branch> getBranches(Map<String, String> endpointProperties, String repoId, String repository, String filter) {
        String url = String.format("/v4/projects/%s/repository/branches", repoId);
        Map<String, String> queryParams = new HashMap<>();
        if (StringUtils.isNotBlank(filter)) {
            queryParams.put("search", filter);
        }
        try {
            URI uri = UrlUtils.buildUri(endpointProperties.get("url"), url, queryParams);
            JSONArray jsonArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(), generateHeaders(endpointProperties),
                    Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), jsonArray.toJSONString()));
            // The same filter is applied again on the client as a regex on name, so the returned
            // list holds only entries that also pass JsonUtils' pattern.
            String regexFilter = JsonUtils.toJsonFilterRegularExpression(filter);
            Filter branchFilter = Filter.filter(Criteria.where("name").regex(Pattern.compile(regexFilter)));
            return JsonUtils.listFromJson(jsonArray, "$[?]", branchFilter, Branch.class);
        } catch (Throwable throwable) {
            logger.error("Failed to get branches from url = '{}' repository = '{}' owner = '{}' ", url, repository,
                    endpointProperties.get("gitlabOwner"), throwable);
            throw new GitlabPluginException("Failed to get branches due to = " + throwable.getMessage());
        }
    }

    /**
     * Checks the minimum endpoint input: the map must exist and url must be present and pass
     * URLValidator. The token is not checked here; generateHeaders checks it on first use.
     */
    public static void validateEndpointProperties(Map<String, String> endpointProperties) {
        if (endpointProperties == null) {
            throw new PluginMissingInputException("endpointProperties");
        }

        PropertiesValidator.validateMissingProperty(endpointProperties, "url");
        URLValidator.validateURL("url", endpointProperties.get("url"));
    }

    /**
     * Tests the token by fetching the current user from GET /v4/user and returns that user's
     * username. When gitlabOwner is set, it must equal the username ignoring case; otherwise the
     * error names the account's web_url. Every failure, the mismatch included, is rethrown as
     * GitlabPluginException with the original message.
     */
    public static String executeTestConnectivityAndFetchOwner(Map<String, String> endpointProperties) {
        String ownerNameFetched = null;
        try {
            URI uri = UrlUtils.buildUri(endpointProperties.get("url"), "/v4/user");
            JSONObject object = GitlabHttpUtils.executeGetSingleObject(endpointProperties, uri.toASCIIString(), generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.debug(String.format("Calling '%s' return JSON: '%s'", uri.toASCIIString(), object.toJSONString()));
            ownerNameFetched = JsonUtils.extractStringFromJsonObjectByPathJson(object.toJSONString(), "$.username");

            String ownerNameProvided = endpointProperties.get("gitlabOwner");
            if (null == ownerNameProvided || ownerNameProvided.isEmpty()) {
                logger.info("Owner is not specified. Using returned username [{}] as the owner.", ownerNameFetched);
            } else if (null != ownerNameFetched && !ownerNameFetched.equalsIgnoreCase(ownerNameProvided)) {
                String errorMsg = String.format("Incorrect owner name [%s] provided for account [%s]", ownerNameProvided,
                        JsonUtils.extractStringFromJsonObjectByPathJson(object.toJSONString(), "$.web_url"));
                logger.error(errorMsg);
                throw new GitlabPluginException(errorMsg);
            }
        } catch (Throwable e) {
            logger.error("An error occurred while executing test connectivity: [{}]", e.getMessage());
            throw new GitlabPluginException(e.getMessage());
        }
        return ownerNameFetched;
    }

    /**
     * Extracts the text between the last '[' and the last ']'; for example, "api [group/api]"
     * gives "group/api". Returns null for blank input or input that lacks either bracket.
     */
    public static String getPathWithNamespace(String value) {
        String pathWithNamespace = null;

        logger.debug("Repo path (by User): [{}].", value);
        if (StringUtils.isNotBlank(value) && (value.indexOf("[") != -1) && (value.indexOf("]") != -1)) {
            pathWithNamespace = value.substring(value.lastIndexOf("[") + 1, value.lastIndexOf("]"));
        }
        logger.debug("Repo Path with Namespace (Extracted): [{}].", pathWithNamespace);

        return pathWithNamespace;
    }

    /**
     * Keeps the text before the first " [", so "api [group/api]" gives "api". Input without that
     * sequence, null or blank included, is returned unchanged.
     */
    public static String getRepoName(String value) {
        logger.debug("Repo Name (by User): [{}].", value);

        if (StringUtils.isNotBlank(value) && (value.indexOf(" [") != -1)) {
            value = value.substring(0, value.indexOf(" ["));
        }
        logger.debug("Repo Name (Extracted): [{}].", value);

        return value;
    }

    /**
     * Turns repository text from a dialog into a numeric project id. The listing is searched by
     * name. When a bracketed namespace path is present, the project must match both the name and
     * the path, with the path compared ignoring case. Without a path, a single name match wins.
     * With several matches, the one whose namespace path equals the owner exactly is taken; the
     * owner comes from gitlabOwner or, when that is blank, from the token's username. Throws
     * GitlabPluginException when nothing matches.
     */
    public static Long fetchProjectId(String repoFromDialog, Map<String, String> endpointProperties) throws Throwable {
        Long projId = null;

        String repository = getRepoName(repoFromDialog);
        String repositoryPathWithNamespace = getPathWithNamespace(repoFromDialog);
        String owner = endpointProperties.get("gitlabOwner");

        List<GitlabNamedIdentifiable> userRepoList = getAllRepositories(endpointProperties, owner, repository);
        logger.debug("Retrieved [{}] repositories for owner [{}].", userRepoList.size(), owner);
        // The labeled block lets a match jump past the remaining loop and branches straight to the
        // null check below.
        search:
        {
            if (StringUtils.isNotBlank(repositoryPathWithNamespace)) {
                logger.trace("Iterating the retrieved repositories to identify the corresponding Project Id.");
                for (GitlabNamedIdentifiable repo : userRepoList) {
                    if (repo.isEqual(repository) && repo.getPathWithNamespace().equalsIgnoreCase(repositoryPathWithNamespace)) {
                        projId = repo.getId();
                        break search;
                    }
                }
            } else {
                // With no namespace given, every project whose name matches is collected, because
                // the search can return same-named projects from different namespaces.
                List<GitlabNamedIdentifiable> matchingRepos = getAllTheMatchingRepos(userRepoList, repository);
                if (null != matchingRepos && !matchingRepos.isEmpty()) {
                    // A single match is used even when its namespace differs from the owner; the
                    // warning records which namespace was chosen.
                    if (matchingRepos.size() == 1) {
                        if (null != matchingRepos.get(0).getNamespace()) {
                            logger.warn("Using Repository [{}] of Owner [{}] [{}].", repository,
                                    matchingRepos.get(0).getNamespace().getName(), matchingRepos.get(0).getNamespace().getPath());
                        }
                        projId = matchingRepos.get(0).getId();
                    } else {
                        // The owner is fetched only when needed, because doing so costs an extra
                        // call to GET /v4/user.
                        owner = StringUtils.isBlank(owner) ? executeTestConnectivityAndFetchOwner(endpointProperties) : owner;
                        logger.debug("Owner name as per the user input/token: [{}]", owner);

                        logger.warn("Detected multiple repositories whose name is [{}] owned by different owners: {}.", repository,
                                matchingRepos.stream().map(matchingRepo -> null != matchingRepo.getNamespace() ? matchingRepo.getNamespace().getPath() : "").collect(Collectors.toList()));

                        logger.trace("Iterating the matching repositories to identify the corresponding Project Id.");
                        for (GitlabNamedIdentifiable repo : matchingRepos) {
                            // This comparison is exact and case-sensitive, unlike the path check
                            // above. For example, owner "team" matches namespace path "team" but
                            // not "Team".
                            if (null != repo.getNamespace() && null != repo.getNamespace().getPath() &&
                                    null != owner && owner.equals(repo.getNamespace().getPath())) {
                                logger.warn("Using Repository [{}] of Owner [{}] [{}]", repo.getName(),
                                        repo.getNamespace().getName(), repo.getNamespace().getPath());
                                projId = repo.getId();
                                break search;
                            }
                        }
                    }
                }
            }
        }

        // Reached when no rule picked a project, for instance an empty listing, or several name
        // matches of which none belongs to the owner.
        if (null == projId) {
            String errorMsg = "Project id NOT found! Owner: [" + owner + "], Repository: [" + repository + "].";
            logger.error(errorMsg);
            throw new GitlabPluginException(errorMsg);
        }
        logger.info("Project id found [{}]. Owner: [{}], Repository: [{}].", projId, owner, repository);

        return projId;
    }

    /**
     * Keeps the entries of the listing that isEqual accepts for the repository name, in server
     * order. Returns an empty list, never null, when nothing matches.
     */
    private static List<GitlabNamedIdentifiable> getAllTheMatchingRepos(List<GitlabNamedIdentifiable> userRepoList, String repository) {
        List<GitlabNamedIdentifiable> matchingRepos = new ArrayList<>();

        for (GitlabNamedIdentifiable repo : userRepoList) {
            if (repo.isEqual(repository)) {
                matchingRepos.add(repo);
            }
        }

        logger.debug("Returning [{}] matching repositories against the input value: [{}].", matchingRepos.size(), repository);

        return matchingRepos;
    }

    /**
     * Fetches one page of issues and binds them to ImportIssueResponse, leaving the next page
     * number in executionContext. Every failure becomes GitlabPluginException, whose message
     * carries both the cause's message and its toString.
     */
    public static List<ImportIssueResponse> getContentItems(final Map<String, String> endpointProperties, Map<String,
            String> executionContext, final ImportIssue importIssue) {
        try {
            JSONArray reposArray = getIssueArray(endpointProperties, executionContext, importIssue);
            return JsonUtils.listFromJson(reposArray, "$", null, ImportIssueResponse.class);
        } catch (Throwable e) {
            logger.error("Failed to get issues. Error is: [{}]", e.getMessage());
            throw new GitlabPluginException("Failed to get issues due to " + e.getMessage() + " [" + e + " ]");
        }
    }

    /**
     * Fetches one issue by its project-internal iid after resolving the project id, which is
     * cached in executionContext.
     */
    public static ImportIssueResponse getSingleContentItem(final Map<String, String> endpointProperties, final Map<String, String> executionContext, final ImportIssue importIssue, String issueIid) {
        try {
            JSONObject response = getSingleIssueDetails(endpointProperties, executionContext, importIssue, issueIid);
            return JsonUtils.objectFromJson(response, "$", null, ImportIssueResponse.class);
        } catch (Throwable e) {
            logger.error("Failed to get issue details. Error is: [{}]", e.getMessage());
            throw new GitlabPluginException("Failed to get issue details due to " + e.getMessage() + " [" + e + " ]");
        }
    }

    /**
     * Lists the issues linked to a given issue. Failures are wrapped the same way as in
     * getContentItems.
     */
    public static List<ImportIssueResponse> getLinkedContentItems(Map<String, String> endpointProperties, Map<String, String> executionContext,
                                                                  ImportIssue importIssue, String issueIid) {
        try {
            JSONArray reposArray = getLinkedIssueArray(endpointProperties, executionContext, importIssue, issueIid);
            return JsonUtils.listFromJson(reposArray, "$", null, ImportIssueResponse.class);
        } catch (Throwable e) {
            logger.error("Failed to get issues. Error is: [{}]", e.getMessage());
            throw new GitlabPluginException("Failed to get issues due to " + e.getMessage() + " [" + e + " ]");
        }
    }

    /**
     * Finds labels matching filter by walking pages of size Constants.CUSTOM_PAGE_SIZE, starting
     * at pageNumber; no search parameter is sent, so matching happens only on the client. A page
     * with at least one regex match on name is returned as it is. An empty result moves on to the
     * page in X-Next-Page through a recursive call that passes the derived regular expression as
     * the filter. This repeats until a page matches or no next page remains, so the result can end
     * up empty. A failure on any page ends as GitlabPluginException.
     */
    public static List<IssueLabel> getLabels(Map<String, String> endpointProperties, String repoId, String repository, String pageNumber, String filter) {
        String url = String.format("/v4/projects/%s/labels", repoId);
        Map<String, String> queryParams = new HashMap<>();
        logger.warn("Server Side Filter NOT supported. Fetching Page [{}] [{}] labels to avoid any possible data miss.",
                pageNumber, Constants.CUSTOM_PAGE_SIZE);
        queryParams.put("page", pageNumber);
        queryParams.put("per_page", Constants.CUSTOM_PAGE_SIZE);

        try {
            URI uri = UrlUtils.buildUri(endpointProperties.get("url"), url, queryParams);
            ResponseDto response = GitlabHttpUtils.executeGet(endpointProperties, uri.toASCIIString(), generateHeaders(endpointProperties),
                    Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            JSONArray labelsArray = response.getJsonArrResponse();
            logger.debug("Calling [{}]", uri.toASCIIString());
            logger.debug("JSON returned: {}", labelsArray.toJSONString());

            String regexFilter = JsonUtils.toJsonFilterRegularExpression(filter);
            Filter labelFilter = Filter.filter(Criteria.where("name").regex(Pattern.compile(regexFilter)));
            List<IssueLabel> listFromJson = JsonUtils.listFromJson(labelsArray, "$[?]", labelFilter, IssueLabel.class);
            if (null == listFromJson || listFromJson.isEmpty()) {
                logger.debug("Requested Label NOT present on page [{}].", pageNumber);
                pageNumber = response.getNextPageHeader();
                if (StringUtils.isNotBlank(pageNumber)) {
                    logger.debug("Using Response Header [{}={}] to fetch the next page.", "X-Next-Page", pageNumber);
                    listFromJson = getLabels(endpointProperties, repoId, repository, pageNumber, regexFilter);
                } else {
                    logger.warn("Last page retrieved, Requested Label NOT found.");
                }
            }
            return listFromJson;
        } catch (Throwable throwable) {
            logger.error("Failed to get labels from url = '{}' repository = '{}' owner = '{}' ", url, repository,
                    endpointProperties.get("gitlabOwner"), throwable);
            throw new GitlabPluginException("Failed to get labels due to = " + throwable.getMessage());
        }
    }

    /**
     * Follows the same pattern as getBranches, except that milestones are matched on title rather
     * than name.
     */
    public static List<IssueMilestone> getMilestones(Map<String, String> endpointProperties, String repoId, String repository, String filter) {
        String url = String.format("/v4/projects/%s/milestones", repoId);
        Map<String, String> queryParams = new HashMap<>();
        if (StringUtils.isNotBlank(filter)) {
            queryParams.put("search", filter);
        }

        try {
            URI uri = UrlUtils.buildUri(endpointProperties.get("url"), url, queryParams);
            JSONArray jsonArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(),
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.debug("Calling [{}]", uri.toASCIIString());
            logger.debug("JSON returned: {}", jsonArray.toJSONString());

            String regexFilter = JsonUtils.toJsonFilterRegularExpression(filter);
            Filter milestoneFilter = Filter.filter(Criteria.where("title").regex(Pattern.compile(regexFilter)));
            return JsonUtils.listFromJson(jsonArray, "$[?]", milestoneFilter, IssueMilestone.class);
        } catch (Throwable throwable) {
            logger.error("Failed to get milestones from url = '{}' repository = '{}' owner = '{}' ", url, repository,
                    endpointProperties.get("gitlabOwner"), throwable);
            throw new GitlabPluginException("Failed to get milestones due to = " + throwable.getMessage());
        }
    }

    /**
     * Fetches one page of issues. A blank repository name queries the global GET /v4/issues
     * listing; otherwise the project id is resolved through getProjectId and that project's issues
     * are listed. Query parameters come from the ImportIssue settings and from executionContext's
     * pageNumber, and the X-Next-Page header is written back into pageNumber for the next call.
     */
    public static JSONArray getIssueArray(Map<String, String> endpointProperties, Map<String, String> executionContext, ImportIssue importIssue) throws Throwable {
        HashMap<String, String> queryParams = new HashMap<>();
        decorateQueryParams(queryParams, importIssue, executionContext.get("pageNumber"));
        String relativeUrl = null;
        if (StringUtils.isBlank(importIssue.getRepoName())) {
            logger.debug("Getting list of issues...");
            relativeUrl = "/v4/issues";
        } else {
            logger.debug("Getting list of issues for project: [{}]", importIssue.getRepoName());
            Long projectId = getProjectId(executionContext, endpointProperties, importIssue.getRepoName());
            relativeUrl = String.format("/v4/projects/%s/issues", projectId);
        }
        URI uri = UrlUtils.buildUri(endpointProperties.get("url"), relativeUrl, queryParams);
        ResponseDto response = GitlabHttpUtils.executeGet(endpointProperties, uri.toASCIIString(), generateHeaders(endpointProperties),
                Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
        JSONArray issuesArray = response.getJsonArrResponse();
        logger.debug("Calling [{}]", uri.toASCIIString());
        logger.debug("JSON returned: {}", issuesArray.toJSONString());

        String nextPage = response.getNextPageHeader();
        logger.debug("Using Response Header [{}={}] to fetch the next page.", "X-Next-Page", nextPage);
        // If the stored value is blank, decorateQueryParams adds no page parameter on a later
        // call.
        executionContext.put("pageNumber", nextPage);
        return issuesArray;
    }

    /**
     * Reads one issue from /v4/projects/{id}/issues/{iid} and returns the reply as a JSON object.
     * The project id comes from the executionContext cache or a fresh lookup.
     */
    public static JSONObject getSingleIssueDetails(Map<String, String> endpointProperties, Map<String, String> executionContext,
                                                   ImportIssue importIssue, String issueIid) throws Throwable {
        logger.debug("Getting details of issue [{}] of project: [{}]", issueIid, importIssue.getRepoName());
        Long projectId = getProjectId(executionContext, endpointProperties, importIssue.getRepoName());
        String relativeUrl = String.format("/v4/projects/%s/issues/%s", projectId, issueIid);
        URI uri = UrlUtils.buildUri(endpointProperties.get("url"), relativeUrl);
        ResponseDto response = GitlabHttpUtils.executeGet(endpointProperties, uri.toASCIIString(), generateHeaders(endpointProperties),
                Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
        JSONObject issue = response.getJsonResponse();
        logger.debug("Calling [{}]", uri.toASCIIString());
        logger.debug("JSON returned: {}", issue.toJSONString());
        return issue;
    }

    /**
     * The log names the repository from executionContext's contentRepository, while the project id
     * comes from importIssue's repository name or from the cached projectId.
     */
    public static JSONArray getLinkedIssueArray(Map<String, String> endpointProperties, Map<String, String> executionContext,
                                                ImportIssue importIssue, String issueIid) throws Throwable {
        logger.debug("Getting list of issues linked to issue [{}] of project: [{}]", issueIid, executionContext.get("contentRepository"));
        Long projectId = getProjectId(executionContext, endpointProperties, importIssue.getRepoName());
        String relativeUrl = String.format("/v4/projects/%s/issues/%s/links", projectId, issueIid);
        URI uri = UrlUtils.buildUri(endpointProperties.get("url"), relativeUrl);
        ResponseDto response = GitlabHttpUtils.executeGet(endpointProperties, uri.toASCIIString(), generateHeaders(endpointProperties),
                Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
        JSONArray issuesArray = response.getJsonArrResponse();
        logger.debug("Calling [{}]", uri.toASCIIString());
        logger.debug("JSON returned: {}", issuesArray.toJSONString());
        return issuesArray;
    }

    /**
     * Returns the project id cached in executionContext under projectId, or resolves it with
     * fetchProjectId and caches it as a decimal string. Once an id is cached, repoName is ignored,
     * so one context must serve a single repository. A non-numeric cached value throws
     * NumberFormatException.
     */
    public static Long getProjectId(Map<String, String> executionContext, Map<String, String> endpointProperties, String repoName) throws Throwable {
        Long projectId = 0L;
        if (StringUtils.isBlank(executionContext.get("projectId"))) {
            projectId = fetchProjectId(repoName, endpointProperties);
            logger.debug("Setting Project Id: [{}] to Execution Context", projectId);
            executionContext.put("projectId", String.valueOf(projectId));
        } else {
            projectId = Long.parseLong(executionContext.get("projectId"));
        }
        return projectId;
    }

    /**
     * Maps the ImportIssue settings onto GitLab issue query parameters; blank or false settings
     * add nothing. State and scope go through lookup maps on ImportIssue, so a key missing from a
     * map yields a null value. per_page is always set to Constants.DEFAULT_PAGE_SIZE.
     */
    private static void decorateQueryParams(HashMap<String, String> queryParams, ImportIssue importIssue, String pageNumber) {
        if (StringUtils.isNotBlank(importIssue.getState())) {
            logger.debug("Querying state: [{}]", ImportIssue.getStateMap().get(importIssue.getState()));
            queryParams.put("state", ImportIssue.getStateMap().get(importIssue.getState()));
        }
        if (StringUtils.isNotBlank(importIssue.getLabels())) {
            logger.debug("Querying labels: [{}]", importIssue.getLabels());
            queryParams.put("labels", importIssue.getLabels());
        }
        if (StringUtils.isNotBlank(importIssue.getMilestone())) {
            logger.debug("Querying milestone: [{}]", importIssue.getMilestone());
            queryParams.put("milestone", importIssue.getMilestone());
        }
        // The search text applies to both title and description through in=title,description.
        if (StringUtils.isNotBlank(importIssue.getSearchFilter())) {
            logger.debug("Querying search filter:[{}] in: [{}]", importIssue.getSearchFilter(), "title,description");
            queryParams.put("search", importIssue.getSearchFilter());
            queryParams.put("in", "title,description");
        }
        if (importIssue.isConfidential()) {
            logger.debug("Querying confidential: [{}]", importIssue.isConfidential());
            queryParams.put("confidential", String.valueOf(importIssue.isConfidential()));
        }
        // The flag is inverted: archived=true sends non_archived=false, and false sends nothing.
        if (importIssue.isArchived()) {
            logger.debug("Querying archived: [{}]", importIssue.isArchived());
            queryParams.put("non_archived", String.valueOf(!importIssue.isArchived()));
        }
        if (StringUtils.isNotBlank(importIssue.getScope())) {
            logger.debug("Querying scope: [{}]", ImportIssue.getScopeMap().get(importIssue.getScope()));
            queryParams.put("scope", ImportIssue.getScopeMap().get(importIssue.getScope()));
        }
        if (StringUtils.isNotBlank(pageNumber)) {
            logger.debug("Querying page: [{}]", pageNumber);
            queryParams.put("page", pageNumber);
        }
        logger.debug("Querying per_page: [{}]", Constants.DEFAULT_PAGE_SIZE);
        queryParams.put("per_page", Constants.DEFAULT_PAGE_SIZE);
    }

    /**
     * True only when the flag reads "true" in any letter case; null and any other text give false.
     */
    public static boolean fetchParents(String fetchParentsFlag) {
        return (null != fetchParentsFlag && Boolean.parseBoolean(fetchParentsFlag));
    }

    /**
     * Splits on commas and trims the whitespace around each comma. For example, "bug, ui ,backend"
     * gives [bug, ui, backend], and blank input gives an empty mutable list. Whitespace before the
     * first item and after the last is kept, and an empty item between adjacent commas remains.
     */
    public static List<String> convertStringToList(String string) {
        if (StringUtils.isBlank(string)) {
            return new ArrayList<>();
        }
        return Stream.of(string.split("\\s*,\\s*"))
                .collect(Collectors.toList());
    }

    /**
     * Splits an issue key at its last hyphen and keeps the left side, so "web-app-17" gives
     * "web-app". Text without a hyphen comes back unchanged.
     */
    public static String extractRepoFromIssue(String issue) {
        logger.debug("Repo Name (Before): [{}]", issue);
        if (StringUtils.isNotBlank(issue) && issue.contains("-")) {
            issue = issue.substring(0, issue.lastIndexOf("-"));
        }
        logger.debug("Repo Name (After): [{}]", issue);
        return issue;
    }

    /**
     * Keeps the part after the last hyphen, so "web-app-17" gives "17". Text without a hyphen
     * comes back unchanged.
     */
    public static String extractIternalIdFromIssue(String issue) {
        logger.debug("Issue Internal Id (Before): [{}]", issue);
        if (StringUtils.isNotBlank(issue) && issue.contains("-")) {
            issue = issue.substring(issue.lastIndexOf("-") + "-".length());
        }
        logger.debug("Issue Internal Id  (After): [{}]", issue);
        return issue;
    }


    /**
     * True only when id is non-blank and already present in returnedParentIds. Callers use this to
     * skip a parent issue that was already returned. The list must be non-null.
     */
    public static boolean isProcessed(String id, List<String> returnedParentIds) {
        if (!returnedParentIds.isEmpty() && !StringUtils.isBlank(id)) {
            if (returnedParentIds.contains(id)) {
                logger.debug("Skip the parent Id: [{}], already processed", id);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one ExternalApplication per repository, with its id, name, description and
     * environments. Each repository costs one environments call, so the number of HTTP requests
     * grows with the list, and any failure stops the whole conversion.
     */
    public static List<ExternalApplication> convertRepoListToExteralApplication(Map<String, String> endpointProperties,
                                                                                List<GitlabNamedIdentifiable> userRepoList, String owner) throws Throwable {
        logger.debug("[START] Converting User Repositories to External Applications to be imported.");

        List<ExternalApplication> applications = new ArrayList<>();

        for (GitlabNamedIdentifiable repo : userRepoList) {
            ExternalApplication application = new ExternalApplication();
            application.setId(repo.getId().toString());
            application.setName(repo.getName());
            String description = repo.getDescription();
            // Descriptions longer than Constants.MAX_STR_FIELD_VALUE_LENGTH are cut to
            // MAX_STR_FIELD_VALUE_LENGTH - 1 characters. Null and shorter descriptions pass
            // through as they are.
            if (null != description && description.length() > Constants.MAX_STR_FIELD_VALUE_LENGTH) {
                description = description.substring(0, Constants.MAX_STR_FIELD_VALUE_LENGTH - 1);
            }
            application.setDescription(description);
            application.setEnvironments(getProjectEnvironments(endpointProperties, application.getId(), application.getName(), owner));

            applications.add(application);
        }
        logger.debug("[END] Converting User Repositories to External Applications to be imported.");

        return applications;
    }

    /**
     * Lists a project's environments from /v4/projects/{id}/environments and binds them to
     * ExternalEnvironment.
     */
    private static List<ExternalEnvironment> getProjectEnvironments(Map<String, String> endpointProperties, String projectId, String projectName, String owner) throws Throwable {
        JSONArray envsArray = null;
        URI uri = null;
        try {
            uri = UrlUtils.buildUri(endpointProperties.get("url"), "/v4/projects",
                    String.format("%s/environments", projectId), null);
            envsArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(),
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.debug(String.format("[Environments] Calling '%s' return environments list", uri.toASCIIString()));
        } catch (HttpResponseException e) {
            // Forbidden access yields an empty environment list, so one restricted project does
            // not stop the import of the others.
            if (e.getStatusCode() == 403) {
                logger.warn("Failed to get Environments. Encountered forbidden error. URI [{}]", uri.toASCIIString());
                return Collections.emptyList();
            }

            // For other HTTP statuses, a 404 becomes a missing-item exception for environments and
            // anything else is rethrown as is.
            throwHttpResponseException(e, "environments", projectName);
        } catch (Exception e) {
            logger.error("Failed to get Environments! Owner: [{}], Repository: [{}] error is: [{}]", owner, projectName, e.getMessage());
            throw new GitlabPluginException(String.format("Failed to get Environments of [%s] due to %s %s", projectName, e.getMessage(), e));
        }

        return JsonUtils.listFromJson(envsArray, "$", null, ExternalEnvironment.class);
    }

    /**
     * Sorts the given list in place with CommitDateComparator and returns its first element, which
     * changes the order of the caller's list. An empty list throws IndexOutOfBoundsException.
     */
    public static GitlabCommitId getOldestCommit(List<GitlabCommitId> commits) {
        Collections.sort(commits, new CommitDateComparator());
        return commits.get(0);
    }

    /**
     * Lists projects, optionally narrowed by GitLab's search, with no regex pass on the client. An
     * empty reply returns an immutable empty list, so callers must not add to it.
     */
    public static List<GitlabNamedIdentifiable> getProjects(Map<String, String> endpointProperties, String filter) {
        List<GitlabNamedIdentifiable> projectLst = Collections.emptyList();
        Map<String, String> queryParams = new HashMap<>();
        if (StringUtils.isNotBlank(filter)) {
            queryParams.put("search", filter);
        }

        try {
            URI uri = UrlUtils.buildUri(endpointProperties.get("url"), "/v4/projects", queryParams);
            logger.debug("Calling [{}]", uri.toASCIIString());
            JSONArray jsonArray = GitlabHttpUtils.executeGetMultipleObjects(endpointProperties, uri.toASCIIString(),
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.trace("JSON returned: {}", jsonArray.toJSONString());

            if (!jsonArray.isEmpty()) {
                projectLst = JsonUtils.listFromJson(jsonArray, "$", null, GitlabNamedIdentifiable.class);
            }

            return projectLst;
        } catch (Throwable throwable) {
            logger.error("Failed to get Projects from url = '{}'", "/v4/projects", throwable);
            throw new GitlabPluginException("Failed to get Projects due to = " + throwable.getMessage());
        }
    }

    /**
     * Starts a pipeline through the trigger endpoint with a form post. The form carries
     * triggerToken, the ref, and one variables[KEY] field per JSON entry; for example,
     * {"ENV":"qa"} adds variables[ENV]=qa. The Private-Token header is sent as well, so
     * personalAccessToken must also be present. The reply is bound to TriggeredPipeline, and any
     * failure becomes GitlabPluginException.
     */
    public static TriggeredPipeline triggerPipeline(Map<String, String> endpointProperties, Long projectId, String ref, JSONObject variableJsonObj) throws URISyntaxException {
        String url = String.format("/v4/projects/%s/trigger/pipeline", projectId);
        String triggerPipelinetoken = endpointProperties.get("triggerToken");

        List<NameValuePair> formParameters = new ArrayList<>();
        formParameters.add(new BasicNameValuePair("token", triggerPipelinetoken));
        formParameters.add(new BasicNameValuePair("ref", ref));
        if (null != variableJsonObj && !variableJsonObj.isEmpty()) {
            variableJsonObj.keySet().forEach(keyStr ->
            {
                String key = String.format("variables[%s]", keyStr);
                // String.valueOf turns a null JSON value into the text "null".
                String value = String.valueOf(variableJsonObj.get(keyStr));
                formParameters.add(new BasicNameValuePair(key, value));
            });
        }
        try {
            // The form is encoded as UTF-8 application/x-www-form-urlencoded.
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParameters, Consts.UTF_8);
            URI uri = UrlUtils.buildUri(endpointProperties.get("url"), url);
            logger.debug("Calling [{}]", uri.toASCIIString());
            JSONObject jsonObj = GitlabHttpUtils.executePost(endpointProperties, uri.toASCIIString(),
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")), entity);
            logger.trace("JSON returned: {}", jsonObj.toJSONString());
            return JsonUtils.objectFromJson(jsonObj, "$", null, TriggeredPipeline.class);
        } catch (Throwable throwable) {
            logger.error("Failed to trigger pipeline from url = '{}'", "/v4/projects", throwable);
            throw new GitlabPluginException("Failed to trigger pipeline with " + throwable.getMessage());
        }
    }

    /**
     * Reads a pipeline by project and pipeline id and binds it to TriggeredPipeline. Callers poll
     * this method to follow a triggered run, and any failure becomes GitlabPluginException.
     */
    public static TriggeredPipeline checkTriggeredPipelineStatus(Map<String, String> endpointProperties, String projectId, String triggeredPipelineId) {
        String url = String.format("/v4/projects/%s/pipelines/%s", projectId, triggeredPipelineId);

        try {
            URI uri = UrlUtils.buildUri(endpointProperties.get("url"), url);
            logger.debug("Calling [{}]", uri.toASCIIString());
            JSONObject jsonObj = GitlabHttpUtils.executeGetSingleObject(endpointProperties, uri.toASCIIString(),
                    generateHeaders(endpointProperties), Boolean.parseBoolean(endpointProperties.get("trustAnySSLCertificate")));
            logger.trace("JSON returned: {}", jsonObj.toJSONString());
            return JsonUtils.objectFromJson(jsonObj, "$", null, TriggeredPipeline.class);

        } catch (Throwable e) {
            logger.error("Failed to check triggered pipeline status from url = '{}'", "/v4/projects/%s/pipelines/%s", e);
            throw new GitlabPluginException("Failed to check triggered pipeline status with " + e.getMessage());
        }
    }

    /**
     * Throws when the value under property is blank. The exception names propertyName, the display
     * label, rather than the map key.
     */
    public static void validateMissingProperty(Map<String, String> properties, String property, String propertyName) {
        if (StringUtils.isBlank(properties.get(property))) {
            throw new PluginMissingInputException(propertyName);
        }
    }

    /**
     * Copies the deployment build numbers onto the result only when the list is non-empty, and
     * returns the same result object it was given.
     */
    public static ExternalTaskResult setDeploymentChange(final ExternalTaskInputs externalTaskInputs, final ExternalTaskResult externalTaskResult) {
        final List<PluginModelApplicationVersionChange> deploymentBuildNumbers = externalTaskInputs.getDeploymentBuildNumbers();
        if (CollectionUtils.isNotEmpty(deploymentBuildNumbers)) {
            logger.debug("Setting deployment change {}", deploymentBuildNumbers.stream().map(buildNumber -> buildNumber.getApplication() + ":" + buildNumber.getApplicationVersion())
                    .collect(Collectors.toList()));
            externalTaskResult.setDeploymentChange(deploymentBuildNumbers);
        }
        return externalTaskResult;
    }
}
