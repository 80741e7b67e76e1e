/*
 * Stand-in for the video-management server (VMS), which commands cameras and can't be had here.
 * A small HTTP server on 127.0.0.1 that answers the app's REST calls, each computed from the
 * request and the state in VmsState; the sign-in stand-in's token endpoint (/token, refresh
 * grant); and one plain TCP "RTSP" listener for the stream URLs it gives (DESCRIBE: 200 or 404).
 * Run: VmsServer <port> <data file> [RTSP port, 8554 when not given]
 */
package com.tellelin.vms;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server: HTTP, token endpoint and RTSP listener
 */
public class VmsServer {

    private static final String API = "/vms-portal/vms-api/v1/";
    private static final String HEATMAP = "/vms-portal/vms-api/app/v1/heatmap/intervals/";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ServerSocket rtsp;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final VmsState state;
    private final ToolbarEndpoints toolbar;

    /**
     * Starts the server on 127.0.0.1
     *
     * @param port     the HTTP port, 0 for an ephemeral one
     * @param rtspPort the RTSP port, 0 for an ephemeral one
     * @param dataFile the seed data
     */
    public VmsServer(int port, int rtspPort, String dataFile) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        rtsp = new ServerSocket(rtspPort, 50, loopback);
        try (Reader data = Files.newBufferedReader(Paths.get(dataFile))) {
            state = new VmsState(data, rtsp.getLocalPort());
        }
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::handle);
        toolbar = new ToolbarEndpoints(http, state);
        http.start();
        Thread listener = new Thread(this::acceptRtsp, "vms-rtsp");
        listener.setDaemon(true);
        listener.start();
    }

    public static void main(String[] args) throws Exception {
        VmsServer server = new VmsServer(Integer.parseInt(args[0]), args.length > 2 ? Integer.parseInt(args[2]) : 8554, args[1]);
        System.out.println("VMS stand-in at " + server.url() + ", RTSP listener on port " + server.rtspPort());
        Thread.currentThread().join();
    }

    /**
     * @return the server URL the session names, http://127.0.0.1:port
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int rtspPort() {
        return rtsp.getLocalPort();
    }

    public VmsState state() {
        return state;
    }

    public ToolbarEndpoints toolbar() {
        return toolbar;
    }

    /**
     * @return the requests received, as "METHOD /path?query", in order
     */
    public List<String> received() {
        return received;
    }

    /**
     * Stops HTTP and RTSP, closing the open RTSP sessions
     */
    public void stop() throws IOException {
        http.stop(0);
        rtsp.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject answer = new JsonObject();
        try {
            URI uri = exchange.getRequestURI();
            received.add(exchange.getRequestMethod() + " " + uri);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (uri.getPath().equals("/token")) {
                answer = token(query(body));
                code = answer.has("error") ? 400 : 200;
            } else if (!state.accepts(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"vms\"");
                throw new VmsState.Fail(401, "Missing or unknown bearer token");
            } else {
                answer.add("data", gson.toJsonTree(route(exchange.getRequestMethod(), uri.getPath(), uri.getRawQuery(), body)));
                answer.addProperty("message", "ok");
            }
        } catch (VmsState.Fail fail) {
            code = fail.code;
            answer = message(fail.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            answer = message("Bad request: " + e.getMessage());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * @return the data of the answer to the call
     */
    private Object route(String method, String path, String rawQuery, String body) {
        if (path.startsWith(HEATMAP) && method.equals("GET")) {
            return state.heatmapIntervals(Long.parseLong(path.substring(HEATMAP.length())));
        }
        if (!path.startsWith(API)) {
            throw new VmsState.Fail(404, "No endpoint " + method + " " + path);
        }
        // The key names the endpoint: the method, then each segment of the path with # for a number
        String[] segments = path.substring(API.length()).split("/");
        StringBuilder key = new StringBuilder(method);
        List<Long> ids = new ArrayList<>();
        for (String segment : segments) {
            boolean number = segment.matches("\\d+");
            if (number) {
                ids.add(Long.parseLong(segment));
            }
            key.append(' ').append(number ? "#" : segment);
        }
        long id = ids.isEmpty() ? 0 : ids.get(0);
        switch (key.toString()) {
            case "GET cameras":
                return state.cameras(null);
            case "POST cameras search":
                return state.cameras(VmsState.longs(json(body).getAsJsonArray("customerIds")));
            case "GET cameras #":
                return state.camera(id);
            case "POST cameras permanent-record":
                return state.permanentChunks(json(body));
            case "POST cameras permanent-record stream":
                return state.permanentUrl(json(body));
            case "POST cameras timeline":
                return state.timeline(json(body));
            case "GET cameras continuouspantiltmove #":
            case "GET cameras center #":
            case "GET cameras continuouszoommove #":
                state.ptz(id, segments[1] + "?" + rawQuery);
                return null;
            case "GET cameras audio # output url":
                return state.audioOutputUrl(id);
            case "GET cameras activate-output #":
                return state.activateOutput(id);
            case "GET cameras overlay #":
                return state.overlay(id);
            case "GET cameras start-recording #":
                return state.startRecording(id);
            case "GET cameras stop-recording #":
                return state.stopRecording(id);
            case "GET records":
                return state.records(VmsState.longs(query(rawQuery).get("organizationId")));
            case "POST records":
                return state.recordChunks(json(body));
            case "POST records stream":
                return state.recordUrl(json(body));
            case "GET customers":
                return state.customers();
            case "GET customers customers-with-alarm-zones":
                return state.customersWithAlarmZones();
            case "GET customers customers-with-view-images-access":
                return state.customersWithImages();
            case "GET customers groupstree":
                return state.groupsTrees(null);
            case "GET customers # groupstree":
                return state.groupsTrees(id);
            case "GET customers # activables-scenarios":
                return state.scenarios(id);
            case "GET sites # alarmzones":
                return state.sites(id);
            case "POST admin alarmzones search-with-schedule-state":
                return state.zones(Long.parseLong(query(rawQuery).get("customerSiteId").get(0)));
            case "PUT admin alarmzones # arm":
                return state.setZone(id, "ARMED");
            case "PUT admin alarmzones # disarm":
                return state.setZone(id, "DISARMED");
            case "PUT admin alarmzones # on-schedule":
                return state.setZone(id, "ON_SCHEDULE");
            case "GET scenarios activables":
                return state.scenarios(null);
            case "GET scenarios # activate":
                return state.setScenario(id, true);
            case "GET scenarios # deactivate":
                return state.setScenario(id, false);
            case "GET push #":
                return state.device(id);
            case "POST push":
                return state.register(json(body));
            case "PUT push # notification":
                return state.setNotificationTypes(id, JsonParser.parseString(body).getAsJsonArray());
            case "PUT push # unregister":
                return state.unregister(id);
            case "GET userprofile current-user":
                return state.user();
            default:
                if (key.toString().startsWith("GET cameras live-stream # ") && segments.length == 5) {
                    return state.liveStream(id, segments[4]);
                }
                throw new VmsState.Fail(404, "No endpoint " + method + " " + path);
        }
    }

    /**
     * Answers AppAuth's refresh grant
     */
    private JsonObject token(Map<String, List<String>> form) {
        JsonObject answer = new JsonObject();
        // Only the refresh grant is answered here; an authorization-code grant, which OAuth 2.0
        // token endpoints also accept, gets unsupported_grant_type, so a session can only renew a
        // token through a refresh token that the state's refresh() accepts.
        if (!List.of("refresh_token").equals(form.get("grant_type"))) {
            answer.addProperty("error", "unsupported_grant_type");
            return answer;
        }
        List<String> refreshToken = form.get("refresh_token");
        String accessToken = refreshToken == null ? null : state.refresh(refreshToken.get(0));
        if (accessToken == null) {
            answer.addProperty("error", "invalid_grant");
            return answer;
        }
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        answer.addProperty("refresh_token", refreshToken.get(0));
        return answer;
    }

    private void acceptRtsp() {
        while (true) {
            try {
                Socket socket = rtsp.accept();
                sockets.add(socket);
                Thread session = new Thread(() -> serveRtsp(socket), "vms-rtsp-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers a DESCRIBE with 200 when the URL's path names a stream it can serve, else 404; after
     * a 200 the session stays open until the client closes it
     */
    private void serveRtsp(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String cseq = "1";
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "CSeq:", 0, 5)) {
                    cseq = line.substring(5).trim();
                }
            }
            String path = "";
            try {
                path = request.length > 1 ? URI.create(request[1]).getPath() : "";
            } catch (IllegalArgumentException e) {
                // not a URL: answered 404
            }
            boolean found = request[0].equals("DESCRIBE") && path != null && state.canStream(path);
            // Unlike an RTSP server, this sends only the status line and CSeq in reply, with no
            // session description after a 200. Only the session's first request is answered, and
            // any method other than DESCRIBE gets 404, including OPTIONS, which an RTSP server
            // answers with 200. Whatever the client sends afterwards is only counted.
            socket.getOutputStream().write(("RTSP/1.0 " + (found ? "200 OK" : "404 Not Found") + "\r\nCSeq: " + cseq
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (found) {
                state.rtspSession(path, 1);
                try {
                    char[] received = new char[4096];
                    for (int count = in.read(received); count >= 0; count = in.read(received)) {
                        // kept open until the client closes it; a backchannel's sound is counted
                        toolbar.received(path, count);
                    }
                } finally {
                    state.rtspSession(path, -1);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            sockets.remove(socket);
        }
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> query = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
