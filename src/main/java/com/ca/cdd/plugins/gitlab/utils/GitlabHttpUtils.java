/*
 * Sends GET and POST requests for the GitLab plugin and turns the replies into ResponseDto or JSON
 * values. Each public call builds a request and hands it to executeHttpCall. That method adds
 * headers and builds a fresh HttpClient from the endpoint properties, with optional relaxed TLS
 * checks and an optional proxy with credentials. It then executes the request, checks the status
 * and wraps the reply. The client is closed at the end of every call, so calls share only the
 * logger and the accepted status list.
 */
package com.ca.cdd.plugins.gitlab.utils;

import static com.ca.cdd.plugins.gitlab.utils.Constants.PROXY_PASSWORD;
import static com.ca.cdd.plugins.gitlab.utils.Constants.PROXY_URL;
import static com.ca.cdd.plugins.gitlab.utils.Constants.PROXY_USERNAME;
import static com.ca.cdd.plugins.gitlab.utils.Constants.USE_PROXY;
import static com.ca.cdd.plugins.shared.exceptions.PluginConnectionException.ConnectionErrorReason.UNAUTHORIZED;
import static com.ca.cdd.plugins.shared.exceptions.PluginConnectionException.ConnectionErrorReason.UNKNOWN_HOST;
import static com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException.InvalidationReason.MALFORMED_URL;

import com.ca.cdd.plugins.gitlab.model.ResponseDto;
import com.ca.cdd.plugins.shared.exceptions.PluginConnectionException;
import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitlabHttpUtils {

    private static final Logger logger = LoggerFactory.getLogger(GitlabHttpUtils.class);
    /**
     * Only these three codes count as success. Any other code, including other 2xx codes, fails in
     * validateResponseCodeIsOk.
     */
    private static final List<Integer> GoodStatuses = Arrays.asList(200, 202, 201);
    /**
     * Builds the socket factory used when trustAnySSLCertificate is set. Any failure while
     * building the SSL context propagates as a checked Exception for getHttpClient to wrap.
     */
    private static SSLConnectionSocketFactory createSSLConnectionFactory() throws Exception {
        SSLContextBuilder builder = new SSLContextBuilder();
        //Accept self-signed SSL certificates
        builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());

        //Accept any host name
        return new SSLConnectionSocketFactory(builder.build(), new NoopHostnameVerifier());
    }

    /**
     * Creates a new client on each call, with the request config built here. The caller owns it
     * and must close it, as executeHttpCall does with try-with-resources.
     */
    private static CloseableHttpClient getHttpClient(final Map<String, String> endpointProperties, final boolean trustAnySSLCertificate) {
        logger.debug("Trust any SSL Certificate: [{}]", trustAnySSLCertificate);
        final HttpClientBuilder clientBuilder;
        try {
            if (trustAnySSLCertificate) {
                logger.debug("Setting policy \"TRUST ALL HOSTS AND CERTS\" in the HttpClient");
                clientBuilder = HttpClients.custom().setSSLSocketFactory(createSSLConnectionFactory());
            } else {
                clientBuilder = HttpClients.custom();
            }
        } catch (final Exception ex) {
            logger.error("Failed to create http client due to '{}', '{}'", ex.getMessage(), ex);
            throw new RuntimeException("Failed to create http client");
        }
        final RequestConfig.Builder configBuilder = RequestConfig.custom();
        // Runs outside the try, so PluginMissingInputException and PluginInvalidInputException
        // reach the caller unwrapped. It must run before build so the proxy ends up in the default
        // request config.
        addProxyIfSpecified(endpointProperties, configBuilder, clientBuilder);
        clientBuilder.setDefaultRequestConfig(configBuilder.build());
        return clientBuilder.build();
    }

    private static void addProxyIfSpecified(final Map<String, String> endpointProperties, final RequestConfig.Builder configBuilder,
                                            final HttpClientBuilder clientBuilder) {
        // Boolean.parseBoolean returns false for a missing key or any text other than "true" in
        // any case, so the proxy stays off unless it is set explicitly.
        final boolean useProxy = Boolean.parseBoolean(endpointProperties.get(USE_PROXY));
        logger.info("Use proxy: [{}].", useProxy);

        if (useProxy) {
            final String proxyUrl = endpointProperties.get(PROXY_URL);

            if (StringUtils.isBlank(proxyUrl)) {
                throw new PluginMissingInputException("proxyUrl");
            }

            try {
                final URL pUrl = new URL(proxyUrl);
                // URL.getPort gives -1 when the proxy URL names no port, and that value is passed
                // to HttpHost unchanged.
                final HttpHost proxyHost = new HttpHost(pUrl.getHost(), pUrl.getPort());
                configBuilder.setProxy(proxyHost);
                logger.debug("Proxy: [{}] added to client.", proxyHost);
                final String proxyUsername = endpointProperties.get(PROXY_USERNAME);
                final String proxyPassword = endpointProperties.get(PROXY_PASSWORD);

                // Credentials are registered only when both username and password are non-blank.
                // If either is missing, the proxy is used without authentication.
                if (StringUtils.isNoneBlank(proxyUsername, proxyPassword)) {
                    clientBuilder.setDefaultCredentialsProvider(createCredentialsProvider(proxyHost, proxyUsername, proxyPassword));
                    logger.debug("Proxy credentials: [{}/{}] added to client.", proxyUsername, "******");
                }

            } catch (final MalformedURLException e) {
                throw new PluginInvalidInputException("Proxy URL", proxyUrl, MALFORMED_URL);
            }

        }
    }

    /**
     * Returns a provider scoped to the given proxy host, or null when either value is blank.
     * addProxyIfSpecified checks the same condition first, so it never receives null from here.
     */
    private static CredentialsProvider createCredentialsProvider(final HttpHost httpHost, final String username,
                                                                 final String password) {
        CredentialsProvider credProvider = null;

        if (StringUtils.isNoneBlank(username, password)) {
            credProvider = new BasicCredentialsProvider();

            credProvider.setCredentials(new AuthScope(httpHost), new UsernamePasswordCredentials(username, password));
        }

        return credProvider;
    }

    /**
     * Adds every header from the map, and a null map adds none. Only header names are logged,
     * keeping header values out of the log.
     */
    private static void addHeaders(final HttpMessage requestMessage, final Map<String, String> headers) {
        if (headers != null) {
            headers.forEach(requestMessage::addHeader);
            Stream.of(requestMessage.getAllHeaders())
                    .map(Header::getName)
                    .forEach(headerString -> logger.info("Header: {}", headerString));
        }
    }

    /**
     * Shared path for every request. Headers go on first, then a fresh client executes the
     * request, the status is validated before the body is wrapped, and the client is closed on
     * every exit. It declares Throwable because an unwrapped cause may be rethrown.
     */
    private static ResponseDto executeHttpCall(final Map<String, String> endpointProperties,
                                               final HttpUriRequest request, final Map<String, String> headers,
                                               final boolean trustAnySSLCertificate) throws Throwable {
        final URI requestUri = request.getURI();
        logger.info("Execute '{}' request to url '{}'", request.getMethod(), requestUri.toASCIIString());

        addHeaders(request, headers);

        try (final CloseableHttpClient client = getHttpClient(endpointProperties, trustAnySSLCertificate);) {
            final HttpResponse response = client.execute(request);
            // Runs before getResponseDto. On a bad status it reads the body itself and throws, so
            // no ResponseDto is returned.
            validateResponseCodeIsOk(response,requestUri.toASCIIString());
            logger.info("Response '{}'", response.getStatusLine());
            return getResponseDto(response);
        } catch (final UnknownHostException unknownHostException) {
            logger.error("Unknown host '{}'", unknownHostException.getMessage());
            throw new PluginConnectionException(requestUri.toASCIIString(), UNKNOWN_HOST);
        } catch (final ClientProtocolException protocolException) {
            // When the protocol exception has no message but has a cause, the cause is thrown
            // instead so the caller sees the underlying error. Otherwise the exception is rethrown
            // unchanged.
            if (StringUtils.isEmpty(protocolException.getMessage()) && protocolException.getCause() != null) {
                throw protocolException.getCause();
            } else {
                throw protocolException;
            }
        }
    }

    /**
     * Maps 401 to PluginConnectionException with UNAUTHORIZED, and any code outside GoodStatuses
     * to HttpResponseException carrying that same code.
     */
    private static void validateResponseCodeIsOk(final HttpResponse response, final String url) throws IOException {
        final int responseStatusCode = response.getStatusLine().getStatusCode();

        if (responseStatusCode == 401) {
            throw new PluginConnectionException(url, UNAUTHORIZED);
        }

        if (!GoodStatuses.contains(responseStatusCode)) {
            // The body is read here only to build the error message. For example, a 404 with
            // reason phrase Not Found whose body parses to a non-empty JSON object gives the
            // message "Not Found, Description =" followed by that JSON text.
            ResponseDto dto = getResponseDto(response);
            final JSONObject jsonObject = dto.getJsonResponse();
            if(jsonObject!= null && !jsonObject.isEmpty()){
                logger.error("Request failed with status code = '{}', Reason = '{}' and message = '{}'", responseStatusCode,
                        response.getStatusLine().getReasonPhrase(), jsonObject.toJSONString());
                throw new HttpResponseException(responseStatusCode,
                        response.getStatusLine().getReasonPhrase() + ", Description =" + jsonObject.toJSONString());
            }
            // A body that is not a non-empty JSON object falls back to a message holding only the
            // code and reason phrase.
            logger.error("Failed to connect to source control status = '{}', '{}'", responseStatusCode,
                    response.getStatusLine().getReasonPhrase());
            throw new HttpResponseException(responseStatusCode, "Failed to communicate with source control server [http status " + responseStatusCode + " " + response.getStatusLine().getReasonPhrase() + "]");
        }
    }

    /**
     * Returns the reply parsed as one JSON object through ResponseDto.getJsonResponse.
     */
    public static JSONObject executeGetSingleObject(final Map<String, String> endpointProperties, final String url,
                                                    final Map<String, String> headers, final boolean trustAnySSLCertificate) throws Throwable {
        ResponseDto response = executeGet(endpointProperties, url, headers, trustAnySSLCertificate);
        return response.getJsonResponse();
    }

    /**
     * Same GET path, but returns the reply as a JSON array through getJsonArrResponse.
     */
    public static JSONArray executeGetMultipleObjects(final Map<String, String> endpointProperties, final String url,
                                                      final Map<String, String> headers, final boolean trustAnySSLCertificate) throws Throwable {
        ResponseDto response = executeGet(endpointProperties, url, headers, trustAnySSLCertificate);
        return response.getJsonArrResponse();
    }

    /**
     * HttpGet parses url with URI.create, so an invalid URI string throws IllegalArgumentException
     * before any request is made.
     */
    public static ResponseDto executeGet(final Map<String, String> endpointProperties, final String url,
                                         final Map<String, String> headers, final boolean trustAnySSLCertificate) throws Throwable {
        final HttpGet httpGet = new HttpGet(url);

        return executeHttpCall(endpointProperties, httpGet, headers, trustAnySSLCertificate);
    }

    /**
     * Posts an optional form-encoded body and returns the reply as one JSON object. Headers, TLS
     * and proxy handling are the same as for GET.
     */
    public static JSONObject executePost(final Map<String, String> endpointProperties, final String url,
                                         final Map<String, String> headers, final boolean trustAnySSLCertificate, final UrlEncodedFormEntity entity)
            throws Throwable {

        final HttpRequestBase request = getRequestPost(url, entity);
        ResponseDto response = executeHttpCall(endpointProperties, request, headers, trustAnySSLCertificate);
        return response.getJsonResponse();
    }

    private static HttpRequestBase getRequestPost(final String urlPath, final UrlEncodedFormEntity entity) {
        logger.debug("Url: [{}]", urlPath);
        final HttpPost request = new HttpPost(urlPath);
        // A null entity leaves the POST without a body.
        if(entity!=null){
            request.setEntity(entity);
        }
        return request;
    }

    /**
     * Public so callers can wrap raw responses; validateResponseCodeIsOk also uses it to read
     * error bodies.
     */
    public static ResponseDto getResponseDto(final HttpResponse response) throws UnsupportedOperationException, IOException {
        return new ResponseDto(response);
    }

}
