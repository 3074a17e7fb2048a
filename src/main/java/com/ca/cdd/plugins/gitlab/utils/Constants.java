/*
 * Holds the string and number constants the GitLab plugin shares: property-map keys, REST path
 * templates, paging values, issue and pipeline field names, pipeline status words and small text
 * fragments. The path templates carry %s placeholders that callers fill with String.format, and
 * GitlabHttpUtils reads the proxy keys from the endpoint property map. Every member is a public
 * static final compile-time constant, so classes that use them must be recompiled after a value
 * changes.
 */
package com.ca.cdd.plugins.gitlab.utils;

public class Constants {

    /**
     * Keys under which settings are looked up in string maps. A lookup matches only the exact
     * text, case included, so changing a value changes which map entry is found.
     */
    public static final String USERNAME = "username";
    public static final String URL = "url";
    public static final String PERSONAL_ACCESS_TOKEN = "personalAccessToken";
    public static final String TRUST_ANY_SSL_CERTIFICATE = "trustAnySSLCertificate";
    public static final String COMMIT_REPOSITORY = "commitRepository";
    public static final String FILE_REPOSITORY = "fileRepository";
    public static final String CONTENT_REPOSITORY = "contentRepository";
    public static final String BRANCH = "branch";
    public static final String EMBED_PARAM = "embed";
    public static final String EMBED_FILES_VALUE = "files";
    public static final String PROJECT_ID = "projectId";
    public static final String GITLAB_OWNER = "gitlabOwner";

    //Rest API Calls
    public static final String URL_GET_USER = "/v4/user";
    /**
     * Paths under the v4 REST API. Each %s is filled in order with String.format, so
     * URL_GET_SINGLE_COMMIT formatted with "12" and "abc" gives
     * /v4/projects/12/repository/commits/abc. URL_GET_USERS has no placeholder and ends in a
     * slash, so anything added to it follows that slash.
     */
    public static final String URL_GET_USERS = "/v4/users/";
    public static final String URL_GET_USER_PROJECTS = "/v4/users/%s/projects";
    public static final String URL_GET_GROUPS = "/v4/groups";
    public static final String URL_GET_GROUP_PROJECTS = "/v4/groups/%s/projects";
    public static final String URL_GET_ALL_PROJECTS = "/v4/projects";
    public static final String URL_GET_SINGLE_COMMIT = "/v4/projects/%s/repository/commits/%s";
    public static final String URL_GET_SINGLE_COMMIT_DIFF = "/v4/projects/%s/repository/commits/%s/diff";
    public static final String URL_GET_REPO_COMMITS_COMPARE = "/v4/projects/%s/repository/compare";
    public static final String URL_GET_COMMIT_REFS = "/v4/projects/%s/repository/commits/%s/refs";
    public static final String URL_GET_COMMITS_REF_BRANCH = "/v4/projects/%s/repository/commits";
    /**
     * Unlike its neighbours this template has no /v4 prefix, and its single %s supplies the whole
     * leading path: "/v4/projects/12" gives "/v4/projects/12/environments".
     */
    public static final String URL_GET_ENVIRONMENTS = "%s/environments";
    public static final String URL_GET_BRANCHES = "/v4/projects/%s/repository/branches";
    public static final String URL_GET_FILES ="/v4/projects/%s/repository/files/%s";
    public static final String URL_GET_ISSUES ="/v4/issues";
    public static final String URL_GET_PROJECT_ISSUES ="/v4/projects/%s/issues";
    public static final String URL_GET_PROJECT_LABELS ="/v4/projects/%s/labels";
    public static final String URL_GET_PROJECT_MILESTONES ="/v4/projects/%s/milestones";
    public static final String URL_GET_PROJECT_SINGLE_ISSUE ="/v4/projects/%s/issues/%s";
    public static final String URL_GET_PROJECT_LINKED_ISSUES ="/v4/projects/%s/issues/%s/links";

    //Issues
    public static final String SEARCH_DEAFAULT ="title,description";
    /**
     * Keys for issue filter settings, next to the ISSUE_TYPE value.
     */
    public static final String ISSUE_TYPE = "ISSUE";
    public static final String ISSUE_STATE = "issueState";
    public static final String ISSUE_LABELS = "issueLabels";
    public static final String ISSUE_MILESTONE= "issueMilestone";
    public static final String ISSUE_SEARCH_FILTER= "searchFilter";
    public static final String ISSUE_IS_CONFIDENTIAL= "isConfidential";
    public static final String ISSUE_IS_ARCHIVED= "isArchived";
    public static final String ISSUE_SCOPE= "issueScope";

    public static final String PAGE_NUM = "pageNumber";

    /**
     * Page sizes are held as strings so they can go straight into query parameters.
     * CUSTOM_PAGE_SIZE is larger than MAX_PAGE_SIZE further down.
     */
    public static final String DEFAULT_PAGE_SIZE = "50";
    public static final String CUSTOM_PAGE_SIZE = "1024";

    /**
     * Name of the response header that carries the next page number when results are paged.
     */
    public static final String NEXT_PAGE = "X-Next-Page";

    public static final long IMPORT_POLLING_INTERVAL = 1L;

    public static final long IMPORT_PARENTS_POLLING_INTERVAL = 0L;

    /**
     * Upper bound in characters for string field values; a 300-character value, for example, is 45
     * characters over it.
     */
    public static final int MAX_STR_FIELD_VALUE_LENGTH = 255;

    public static final String ASTERISK_LOGS_HIGHLIGHTER = "***********************************";
    public static final String PARENT_CONTENT_ITEMS = "parent-content-items";
    public static final String CONTENT_IIDS = "content-iids";
    public static final String COMMA_STR = ",";
    public static final String COLON = ":";
    public static final String HYPEN = "-";
    public static final String SPACE = " ";
    public static final String OPEN_SQAURE_BRACKET = "[";
    public static final String CLOSE_SQAURE_BRACKET = "]";
    /**
     * Regular expression for String.split that also swallows spaces around each comma, so "a ,
     * b,c" splits into "a", "b" and "c".
     */
    public static final String COMMA_REGEX = "\\s*,\\s*";
    public static final String FETCH_PARENT_CONTENT_IDS = "fetch-parent-content-ids";
    public static final String FETCHED_PARENT_CONTENT_IDS = "fetched-parent-content-ids";

    public static final String TRUE = "true";

    public static final String ISSUE_INDEX = "issue-index";
    public static final String TOTAL_ISSUES = "total-issues";

    public static final String ISSUE_LINK_TYPES_TEXT = "Issue Link Types";
    public static final String ISSUE_LINK_TYPES_PARENTS = "blocks";

    public static final String ISSUE_ALL = "all";
    public static final String ISSUE_LABEL_ANY = "any";
    public static final String ISSUE_LABEL_NONE = "none";

    public static final String ISSUE_SCOPE_CREATED_BY_ME = "created_by_me";
    public static final String ISSUE_SCOPE_ASSIGNED_BY_ME = "assigned_to_me";

    /**
     * Format with three %s slots: String.format(ITEM_SKIPPED_REASON, "42", "open", "closed") gives
     * "[42]: Skip the item, Expected: open, Actual: closed.".
     */
    public static final String ITEM_SKIPPED_REASON = "[%s]: Skip the item, Expected: %s, Actual: %s.";

    public static final String APP_SOURCE_FLOW_KEY = "app-source-flow";
    public static final String APP_SOURCE_FLOW_VALUE = "true";

    public static final String MAX_PAGE_SIZE = "100";

    /**
     * Pattern with millisecond precision and an XXX zone field, which reads and writes offsets as
     * Z or +hh:mm.
     */
    public static final String GITLAB_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static final String SIMPLE = "simple";

    public static final String NAMESPACE_KIND = "namespaceKind";
    public static final String USER_NAMESPACE = "userNamespace";
    public static final String GROUP_NAMESPACE = "groupNamespace";

    /**
     * Query parameter name for the page size.
     */
    public static final String PER_PAGE = "per_page";

    public static final String PROJECT_NAME = "pipelineProjectName";
    public static final String PROJECT_LABEL = "Project Name";
    public static final String VARIABLES = "variables";

    //Pipelines
    public static final String PIPELINE_TRIGGER_TOKEN = "triggerToken";
    public static final String PIPELINE_TRIGGER_TOKEN_LABEL = "Trigger Token";
    /**
     * Pipeline paths follow the same %s rule as the REST paths above; GET_SINGLE_PIPELINE takes
     * two values in order.
     */
    public static final String TRIGGER_PIPELINE = "/v4/projects/%s/trigger/pipeline";
    public static final String GET_SINGLE_PIPELINE = "/v4/projects/%s/pipelines/%s";
    public static final String JOB_ID = "jobId";
    public static final String REF = "ref";
    public static final String REFERENCE = "reference";
    public static final String REFERENCE_LABEL = "Reference";
    public static final String PIPELINE_ID = "pipelineId";
    public static final String PIPELINE_URL = "pipelineurl";
    public static final String SET_AS_DEPLOYMENT_TASK = "setAsDeploymentTask";

    //Pipeline Job Statuses
    public static final String SUCCESS_STATUS = "success";
    public static final String RUNNING_STATUS = "running";
    /**
     * Proxy property keys read by GitlabHttpUtils.addProxyIfSpecified. USE_PROXY is parsed with
     * Boolean.parseBoolean, so only "true", in any case, turns the proxy on.
     */
    public static final String USE_PROXY="useProxy";
    public static final String PROXY_URL="proxyServerUrl";
    public static final String PROXY_USERNAME="proxyServerUsername";
    public static final String PROXY_PASSWORD="proxyServerPassword";
    /**
     * Status words are lowercase literals, and string equality against them is case-sensitive.
     */
    public static final String WAITING_FOR_RESOURCE = "waiting_for_resource";
    public static final String PREPARING = "preparing";
    public static final String PENDING = "pending";
    public static final String CREATED = "created";
    public static final String CANCELED = "canceled";
    public static final String SKIPPED = "skipped";
    public static final String FAILED = "failed";

}
