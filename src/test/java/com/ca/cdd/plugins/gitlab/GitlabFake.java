package com.ca.cdd.plugins.gitlab;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GitLab fake for the tests: canned answers by path under /api, and the requests it was sent.
 * An answer given for "/v4/x?page=2" fits a request to /api/v4/x whose query holds page=2; the
 * first fitting answer, in the order given, is sent, and giving one for the same key replaces it.
 */
public class GitlabFake implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String[]> answers = new LinkedHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public GitlabFake() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/api";
    }

    /** Single quotes in the body stand for double quotes. */
    public GitlabFake on(String pathAndQuery, String body) {
        return on(pathAndQuery, 200, body, null);
    }

    public GitlabFake on(String pathAndQuery, int status, String body, String nextPage) {
        answers.put(pathAndQuery, new String[] {String.valueOf(status), body.replace('\'', '"'), nextPage});
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        String body = scanner.hasNext() ? scanner.next() : "";
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + decode(query)) + " " + body);
        String[] answer = {"404", "{\"message\":\"404 Not Found\"}", null};
        for (Map.Entry<String, String[]> candidate : answers.entrySet()) {
            String[] key = candidate.getKey().split("\\?", 2);
            if (("/api" + key[0]).equals(path) && (key.length == 1 || params(query).containsAll(params(key[1])))) {
                answer = candidate.getValue();
                break;
            }
        }
        if (answer[2] != null) {
            exchange.getResponseHeaders().add("X-Next-Page", answer[2]);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Set<String> params(String query) throws IOException {
        return query == null ? new HashSet<>() : new HashSet<>(Arrays.asList(decode(query).split("&")));
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }

    /** The requests sent so far whose line contains the text. */
    public long count(String text) {
        return requests.stream().filter(request -> request.contains(text)).count();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
