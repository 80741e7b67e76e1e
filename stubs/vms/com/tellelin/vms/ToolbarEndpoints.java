/*
 * Part of the VMS stand-in: the endpoints of the player toolbar that the app's REST layer does not
 * name (the heatmap image, the people counter's live counts and its page) and the count of the
 * sound that the push-to-talk sends on a camera's audio backchannel.
 */
package com.tellelin.vms;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The toolbar's endpoints and state
 */
public class ToolbarEndpoints {

    private static final String COUNTS = "/vms-portal/vms-api/v1/cameras/people-counter/";
    private static final String PAGE = "/vms-portal/people-counter/";
    private static final String HEATMAP_IMAGE = "/vms-portal/vms-api/app/v1/heatmap/image/";
    private static final int IMAGE_WIDTH = 64;
    private static final int IMAGE_HEIGHT = 36;

    private final VmsState state;
    private final Map<Long, int[]> people = new HashMap<>();
    private final Map<Long, Long> talkBytes = new HashMap<>();

    ToolbarEndpoints(HttpServer http, VmsState state) {
        this.state = state;
        http.createContext(COUNTS, this::counts);
        http.createContext(PAGE, this::page);
        http.createContext(HEATMAP_IMAGE, this::heatmapImage);
    }

    /**
     * Counts people who went in and out in front of a people counter camera
     */
    public synchronized void countPeople(long cameraId, int in, int out) {
        int[] counts = people.computeIfAbsent(cameraId, id -> new int[2]);
        counts[0] += in;
        counts[1] += out;
    }

    /**
     * @return the bytes of sound received on the camera's backchannel
     */
    public synchronized long talkBytes(long cameraId) {
        return talkBytes.getOrDefault(cameraId, 0L);
    }

    /**
     * Counts the bytes received on an RTSP session of the given path, when it is a backchannel
     */
    synchronized void received(String path, int bytes) {
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[1].equals("backchannel")) {
            talkBytes.merge(Long.parseLong(parts[2]), (long) bytes, Long::sum);
        }
    }

    /**
     * The live counts, {"in", "out"} and "occupancy" for a camera that counts it
     */
    private void counts(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        int code = 200;
        try {
            if (!state.accepts(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new VmsState.Fail(401, "Missing or unknown bearer token");
            }
            long cameraId = id(exchange, COUNTS);
            JsonArray applications = peopleCounter(cameraId);
            JsonObject data = new JsonObject();
            synchronized (this) {
                int[] counts = people.getOrDefault(cameraId, new int[2]);
                data.addProperty("in", counts[0]);
                data.addProperty("out", counts[1]);
                if (applications.contains(new JsonPrimitive("OCCUPANCY"))) {
                    data.addProperty("occupancy", Math.max(0, counts[0] - counts[1]));
                }
            }
            answer.add("data", data);
            answer.addProperty("message", "ok");
        } catch (VmsState.Fail fail) {
            code = fail.code;
            answer.addProperty("message", fail.getMessage());
        }
        send(exchange, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The people counter's page, behind the user's basic authentication as the web view gives it
     */
    private void page(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String login = state.user().get("login").getAsString();
        if (authorization == null || !authorization.startsWith("Basic ") || !new String(
                Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).startsWith(login + ":")) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"people-counter\"");
            send(exchange, 401, "text/plain", "Sign in".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            long cameraId = id(exchange, PAGE);
            peopleCounter(cameraId);
            int[] counts;
            synchronized (this) {
                counts = people.getOrDefault(cameraId, new int[2]).clone();
            }
            send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>People counter of camera " + cameraId
                    + "</h1><p>In: " + counts[0] + "</p><p>Out: " + counts[1] + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (VmsState.Fail fail) {
            send(exchange, fail.code, "text/plain", fail.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A heatmap PNG: a hot spot placed by the camera id, red at its centre fading to transparent
     * blue. Open without a token, since image loaders send none.
     */
    private void heatmapImage(HttpExchange exchange) throws IOException {
        try {
            long cameraId = id(exchange, HEATMAP_IMAGE);
            if (!state.camera(cameraId).getAsJsonArray("applications").contains(new JsonPrimitive("HEATMAP"))) {
                throw new VmsState.Fail(404, "Camera " + cameraId + " has no heatmap");
            }
            BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            int spotX = (int) (cameraId * 17 % IMAGE_WIDTH);
            int spotY = (int) (cameraId * 7 % IMAGE_HEIGHT);
            for (int y = 0; y < IMAGE_HEIGHT; y++) {
                for (int x = 0; x < IMAGE_WIDTH; x++) {
                    double heat = Math.exp(-((x - spotX) * (x - spotX) + (y - spotY) * (y - spotY)) / 200.0);
                    int red = (int) (255 * heat);
                    image.setRGB(x, y, (int) (60 + 160 * heat) << 24 | red << 16 | (255 - red));
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } catch (VmsState.Fail fail) {
            send(exchange, fail.code, "text/plain", fail.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @return the applications of the camera, which counts people
     */
    private JsonArray peopleCounter(long cameraId) {
        JsonArray applications = state.camera(cameraId).getAsJsonArray("applications");
        if (!applications.contains(new JsonPrimitive("PEOPLE_COUNTER")) && !applications.contains(new JsonPrimitive("OCCUPANCY"))) {
            throw new VmsState.Fail(404, "Camera " + cameraId + " has no people counter");
        }
        return applications;
    }

    private static long id(HttpExchange exchange, String prefix) {
        try {
            return Long.parseLong(exchange.getRequestURI().getPath().substring(prefix.length()));
        } catch (NumberFormatException e) {
            throw new VmsState.Fail(404, "No endpoint " + exchange.getRequestURI().getPath());
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
