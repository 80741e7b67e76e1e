/*
 * Stand-in for the video-management server (VMS), which commands cameras and can't be had here:
 * the server's state, kept in memory and seeded from a JSON data file (stubs/vms/data.json).
 * VmsServer computes every answer here, from this state and the request, in the app's wire format.
 */
package com.tellelin.vms;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The stand-in server's state: customers with their groups, alarm sites, zones and scenarios,
 * cameras, records, event markers, overlays, push devices, the user and the tokens
 */
public class VmsState {

    private static final long MINUTE = 60_000L;

    /**
     * Length of the chunks cut from a record's span
     */
    private static final long CHUNK = 10 * MINUTE;

    private static final String WS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final String[] CAMERA_KEYS = {"cameraId", "name", "groupId", "resolution", "resolutionEdge",
            "audioInputEnabled", "audioOutputEnabled", "ptzCompatible", "applications", "cameraAdvanced"};

    private final long start = System.currentTimeMillis();
    private final String rtspBase;
    private final JsonObject user;
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<Long, JsonObject> customers = new LinkedHashMap<>();
    private final Map<Long, JsonObject> sites = new LinkedHashMap<>();
    private final Map<Long, JsonObject> zones = new LinkedHashMap<>();
    private final Map<Long, JsonObject> scenarios = new LinkedHashMap<>();
    private final Map<Long, JsonObject> cameras = new LinkedHashMap<>();
    private final Map<Long, JsonObject> overlays = new LinkedHashMap<>();
    private final Map<Long, JsonObject> devices = new LinkedHashMap<>();
    private final List<JsonObject> records = new ArrayList<>();
    private final List<JsonObject> markers = new ArrayList<>();
    private final Map<Long, String> lastPtz = new HashMap<>();
    private final Map<Long, Integer> pulses = new HashMap<>();
    private final Map<String, Integer> rtspSessions = new HashMap<>();

    /**
     * An answer other than a success: its HTTP code and message
     */
    public static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * @param data     the seed data
     * @param rtspPort the port of the RTSP listener that the stream URLs name
     */
    public VmsState(Reader data, int rtspPort) {
        rtspBase = "rtsp://127.0.0.1:" + rtspPort + "/";
        JsonObject root = JsonParser.parseReader(data).getAsJsonObject();
        user = root.getAsJsonObject("user");
        root.getAsJsonArray("accessTokens").forEach(token -> accessTokens.add(token.getAsString()));
        root.getAsJsonArray("refreshTokens").forEach(token -> refreshTokens.add(token.getAsString()));
        for (JsonObject customer : objects(root, "customers")) {
            customers.put(id(customer, "id"), customer);
            for (JsonObject site : objects(customer, "sites")) {
                site.add("customerId", customer.get("id"));
                sites.put(id(site, "id"), site);
                for (JsonObject zone : objects(site, "zones")) {
                    zone.add("siteId", site.get("id"));
                    zones.put(id(zone, "id"), zone);
                }
            }
            for (JsonObject scenario : objects(customer, "scenarios")) {
                scenario.add("customerId", customer.get("id"));
                scenarios.put(id(scenario, "id"), scenario);
            }
        }
        objects(root, "cameras").forEach(camera -> cameras.put(id(camera, "cameraId"), camera));
        for (JsonObject record : objects(root, "records")) {
            records.add(record(id(record, "recordId"), id(record, "cameraId"), at(record.get("begin")), at(record.get("end"))));
        }
        for (JsonObject marker : objects(root, "markers")) {
            JsonObject copy = new JsonObject();
            copy.add("cameraId", marker.get("cameraId"));
            copy.addProperty("eventDate", at(marker.get("at")));
            markers.add(copy);
        }
        for (JsonObject overlay : objects(root, "overlays")) {
            overlay.addProperty("beginDate", at(overlay.get("begin")));
            overlay.addProperty("endDate", at(overlay.get("end")));
            overlays.put(id(overlay, "id"), overlay);
        }
        objects(root, "devices").forEach(device -> devices.put(id(device, "deviceId"), device));
    }

    // Tokens

    /**
     * @return true when the Authorization header holds a bearer token the server issued
     */
    public synchronized boolean accepts(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ")
                && accessTokens.contains(authorization.substring(7));
    }

    /**
     * Answers a refresh grant
     *
     * @return a new access token, or null for an unknown refresh token
     */
    public synchronized String refresh(String refreshToken) {
        if (!refreshTokens.contains(refreshToken)) {
            return null;
        }
        String token = "access-" + UUID.randomUUID();
        accessTokens.add(token);
        return token;
    }

    // Cameras

    /**
     * @param customerIds the customers whose cameras are asked, null for all
     */
    public synchronized List<JsonObject> cameras(Set<Long> customerIds) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject camera : cameras.values()) {
            if (customerIds == null || customerIds.contains(id(camera, "customerId"))) {
                list.add(pick(camera, CAMERA_KEYS));
            }
        }
        return list;
    }

    public synchronized JsonObject camera(long cameraId) {
        return pick(find(cameras, cameraId, "camera"), CAMERA_KEYS);
    }

    /**
     * @param comType BEST and LAN give the camera's LAN URL, WAN its cloud URL
     */
    public synchronized JsonObject liveStream(long cameraId, String comType) {
        streaming(cameraId);
        JsonObject answer = new JsonObject();
        answer.add("playBackUrl", playBackUrl("live/" + cameraId, !"WAN".equals(comType), ""));
        answer.addProperty("recordingOnLiveView", recording(cameraId));
        return answer;
    }

    /**
     * @return the records, event markers and overlays of the asked cameras inside the asked window
     */
    public synchronized JsonObject timeline(JsonObject body) {
        Set<Long> cameraIds = longs(body.getAsJsonArray("cameras"));
        long from = date(body, "start");
        long to = date(body, "end");
        JsonArray inRecords = new JsonArray();
        JsonArray inMarkers = new JsonArray();
        JsonArray inOverlays = new JsonArray();
        for (JsonObject record : records) {
            if (cameraIds.contains(id(record, "cameraId")) && begin(record) < to && end(record) > from) {
                inRecords.add(record.deepCopy());
            }
        }
        for (JsonObject marker : markers) {
            long at = id(marker, "eventDate");
            if (cameraIds.contains(id(marker, "cameraId")) && at >= from && at <= to) {
                inMarkers.add(pick(marker, "eventDate"));
            }
        }
        for (JsonObject overlay : overlays.values()) {
            if (cameraIds.contains(id(overlay, "cameraId")) && begin(overlay) < to && end(overlay) > from) {
                inOverlays.add(pick(overlay, "id", "beginDate", "endDate", "svg"));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("records", inRecords);
        answer.add("cameraMarkers", inMarkers);
        answer.add("overlays", inOverlays);
        return answer;
    }

    /**
     * @return the chunks cut from the camera's permanent records inside the asked span
     */
    public synchronized JsonObject permanentChunks(JsonObject body) {
        long cameraId = id(body, "cameraId");
        streaming(cameraId);
        long from = date(body, "beginDate");
        long to = date(body, "endDate");
        JsonArray chunks = new JsonArray();
        for (JsonObject record : records) {
            if (id(record, "recordId") == 0 && id(record, "cameraId") == cameraId && begin(record) < to && end(record) > from) {
                cut(Math.max(from, begin(record)), Math.min(to, end(record)), body, chunks);
            }
        }
        return chunks(0, from, chunks);
    }

    public synchronized JsonObject permanentUrl(JsonObject body) {
        long cameraId = id(body, "cameraId");
        streaming(cameraId);
        return recordUrl("permanent/" + cameraId, body);
    }

    /**
     * @param command the command as it was sent, e.g. "continuouszoommove?zoomspeed=2"
     */
    public synchronized void ptz(long cameraId, String command) {
        if (!flag(find(cameras, cameraId, "camera"), "ptzCompatible", false)) {
            throw new Fail(400, "Camera " + cameraId + " is not PTZ");
        }
        lastPtz.put(cameraId, command);
    }

    public synchronized String audioOutputUrl(long cameraId) {
        if (!flag(find(cameras, cameraId, "camera"), "audioOutputEnabled", false)) {
            throw new Fail(400, "Camera " + cameraId + " has no audio output");
        }
        return rtspBase + "backchannel/" + cameraId;
    }

    /**
     * Sends a pulse to the camera's output
     */
    public synchronized boolean activateOutput(long cameraId) {
        if (!find(cameras, cameraId, "camera").has("cameraAdvanced")) {
            throw new Fail(400, "Camera " + cameraId + " has no output");
        }
        pulses.merge(cameraId, 1, Integer::sum);
        return true;
    }

    public synchronized JsonObject overlay(long overlayId) {
        return pick(find(overlays, overlayId, "overlay"), "id", "beginDate", "endDate", "svg");
    }

    /**
     * Opens a record of the camera, still recording, unless one is open
     */
    public synchronized JsonObject startRecording(long cameraId) {
        streaming(cameraId);
        JsonObject record = openRecord(cameraId);
        if (record == null) {
            long recordId = 0;
            for (JsonObject other : records) {
                recordId = Math.max(recordId, id(other, "recordId"));
            }
            record = record(recordId + 1, cameraId, System.currentTimeMillis(), null);
            records.add(record);
        }
        return pick(record, "recordId", "cameraId");
    }

    public synchronized JsonObject stopRecording(long cameraId) {
        find(cameras, cameraId, "camera");
        JsonObject record = openRecord(cameraId);
        if (record == null) {
            throw new Fail(409, "Camera " + cameraId + " is not recording");
        }
        record.addProperty("endDate", System.currentTimeMillis());
        return pick(record, "recordId", "cameraId");
    }

    /**
     * The app passes the camera id (HeatmapManager.loadHeatmapIntervals(cameraId))
     *
     * @return the span of the heatmap camera's records
     */
    public synchronized JsonObject heatmapIntervals(long cameraId) {
        if (!find(cameras, cameraId, "camera").getAsJsonArray("applications").contains(new JsonPrimitive("HEATMAP"))) {
            throw new Fail(404, "Camera " + cameraId + " has no heatmap");
        }
        long now = System.currentTimeMillis();
        long first = now;
        for (JsonObject record : records) {
            if (id(record, "cameraId") == cameraId) {
                first = Math.min(first, begin(record));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("startDate", first);
        answer.addProperty("stopDate", now);
        return answer;
    }

    // Records

    /**
     * @param customerIds the customers whose cameras' records are asked, null for all
     * @return the records, the permanent ones (recordId 0) left out
     */
    public synchronized List<JsonObject> records(Set<Long> customerIds) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject record : records) {
            long customerId = id(cameras.get(id(record, "cameraId")), "customerId");
            if (id(record, "recordId") != 0 && (customerIds == null || customerIds.contains(customerId))) {
                list.add(record.deepCopy());
            }
        }
        return list;
    }

    public synchronized JsonObject recordChunks(JsonObject body) {
        JsonObject record = record(id(body, "recordId"));
        JsonArray chunks = new JsonArray();
        cut(begin(record), end(record), body, chunks);
        return chunks(id(record, "recordId"), begin(record), chunks);
    }

    public synchronized JsonObject recordUrl(JsonObject body) {
        return recordUrl("record/" + id(record(id(body, "recordId")), "recordId"), body);
    }

    // Customers, alarm zones and scenarios

    public synchronized List<JsonObject> customers() {
        return customers(customerId -> true);
    }

    public synchronized List<JsonObject> customersWithAlarmZones() {
        return customers(customerId -> zones.values().stream()
                .anyMatch(zone -> id(sites.get(id(zone, "siteId")), "customerId") == customerId));
    }

    public synchronized List<JsonObject> customersWithImages() {
        return customers(customerId -> cameras.values().stream().anyMatch(camera -> id(camera, "customerId") == customerId));
    }

    /**
     * @param customerId the customer, null for all
     */
    public synchronized List<JsonObject> groupsTrees(Long customerId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject customer : customerId == null ? customers.values() : List.of(find(customers, customerId, "customer"))) {
            list.add(pick(customer, "id", "name", "groups"));
        }
        return list;
    }

    /**
     * @param customerId the customer, null for all
     */
    public synchronized List<JsonObject> scenarios(Long customerId) {
        if (customerId != null) {
            find(customers, customerId, "customer");
        }
        return select(scenarios, scenario -> customerId == null || id(scenario, "customerId") == customerId, "id", "name", "active");
    }

    /**
     * A locked scenario keeps its state
     */
    public synchronized JsonObject setScenario(long scenarioId, boolean active) {
        JsonObject scenario = find(scenarios, scenarioId, "scenario");
        if (!flag(scenario, "locked", false)) {
            scenario.addProperty("active", active);
        }
        return pick(scenario, "id", "name", "active");
    }

    public synchronized List<JsonObject> sites(long customerId) {
        find(customers, customerId, "customer");
        return select(sites, site -> id(site, "customerId") == customerId, "id", "name");
    }

    public synchronized List<JsonObject> zones(long siteId) {
        find(sites, siteId, "site");
        return select(zones, zone -> id(zone, "siteId") == siteId, "id", "name", "state");
    }

    /**
     * @param state ARMED, DISARMED or ON_SCHEDULE
     */
    public synchronized JsonObject setZone(long zoneId, String state) {
        JsonObject zone = find(zones, zoneId, "alarm zone");
        zone.addProperty("state", state);
        return pick(zone, "id", "name", "state");
    }

    // Push devices and user

    public synchronized JsonObject device(long deviceId) {
        return find(devices, deviceId, "device").deepCopy();
    }

    /**
     * Stores the device, under a new id when it has none the server knows
     */
    public synchronized JsonObject register(JsonObject device) {
        long deviceId = device.has("deviceId") ? id(device, "deviceId") : 0;
        if (!devices.containsKey(deviceId)) {
            deviceId = devices.isEmpty() ? 1 : Collections.max(devices.keySet()) + 1;
        }
        device.addProperty("deviceId", deviceId);
        devices.put(deviceId, device);
        return device.deepCopy();
    }

    public synchronized JsonArray setNotificationTypes(long deviceId, JsonArray types) {
        find(devices, deviceId, "device").add("notificationTypes", types);
        return types.deepCopy();
    }

    public synchronized long unregister(long deviceId) {
        find(devices, deviceId, "device");
        devices.remove(deviceId);
        return deviceId;
    }

    public synchronized JsonObject user() {
        return user.deepCopy();
    }

    // RTSP listener

    /**
     * @param path live/{cameraId}/{lan|cloud}, record/{recordId}/{lan|cloud},
     *             permanent/{cameraId}/{lan|cloud} or backchannel/{cameraId}, after a slash
     * @return true when the path names a stream the camera can give by that way
     */
    public synchronized boolean canStream(String path) {
        String[] parts = path.split("/");
        try {
            if (parts.length == 3 && parts[1].equals("backchannel")) {
                return flag(find(cameras, Long.parseLong(parts[2]), "camera"), "audioOutputEnabled", false);
            }
            if (parts.length != 4 || !List.of("live", "record", "permanent").contains(parts[1])
                    || !List.of("lan", "cloud").contains(parts[3])) {
                return false;
            }
            long id = Long.parseLong(parts[2]);
            JsonObject camera = streaming(parts[1].equals("record") ? id(record(id), "cameraId") : id);
            return parts[3].equals("cloud") || flag(camera, "lanReachable", true);
        } catch (Fail | NumberFormatException e) {
            return false;
        }
    }

    synchronized void rtspSession(String path, int change) {
        rtspSessions.merge(path, change, Integer::sum);
    }

    // Accessors for tests

    /**
     * @return the time the seed data's offsets are relative to
     */
    public long start() {
        return start;
    }

    public synchronized String zoneState(long zoneId) {
        return find(zones, zoneId, "alarm zone").get("state").getAsString();
    }

    public synchronized boolean scenarioActive(long scenarioId) {
        return find(scenarios, scenarioId, "scenario").get("active").getAsBoolean();
    }

    public synchronized Set<Long> deviceIds() {
        return new HashSet<>(devices.keySet());
    }

    public synchronized String lastPtz(long cameraId) {
        return lastPtz.get(cameraId);
    }

    public synchronized int pulses(long cameraId) {
        return pulses.getOrDefault(cameraId, 0);
    }

    public synchronized boolean recording(long cameraId) {
        return openRecord(cameraId) != null;
    }

    /**
     * @param path e.g. /live/1/lan
     * @return the RTSP sessions open on the path
     */
    public synchronized int rtspSessions(String path) {
        return rtspSessions.getOrDefault(path, 0);
    }

    // Helpers

    private List<JsonObject> customers(Predicate<Long> kept) {
        return select(customers, customer -> kept.test(id(customer, "id")), "id", "name");
    }

    private static List<JsonObject> select(Map<Long, JsonObject> from, Predicate<JsonObject> kept, String... keys) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject object : from.values()) {
            if (kept.test(object)) {
                list.add(pick(object, keys));
            }
        }
        return list;
    }

    private JsonObject streaming(long cameraId) {
        JsonObject camera = find(cameras, cameraId, "camera");
        if (!flag(camera, "stream", true)) {
            throw new Fail(404, "Camera " + cameraId + " has no stream");
        }
        return camera;
    }

    private JsonObject record(long recordId) {
        for (JsonObject record : records) {
            if (recordId != 0 && id(record, "recordId") == recordId) {
                return record;
            }
        }
        throw new Fail(404, "No record " + recordId);
    }

    private JsonObject openRecord(long cameraId) {
        for (JsonObject record : records) {
            if (id(record, "recordId") != 0 && id(record, "cameraId") == cameraId && !record.has("endDate")) {
                return record;
            }
        }
        return null;
    }

    private static JsonObject record(long recordId, long cameraId, Long begin, Long end) {
        JsonObject record = new JsonObject();
        record.addProperty("recordId", recordId);
        record.addProperty("cameraId", cameraId);
        record.addProperty("beginDate", begin);
        if (end != null) {
            record.addProperty("endDate", end);
        }
        return record;
    }

    private JsonObject playBackUrl(String path, boolean lan, String query) {
        JsonObject url = new JsonObject();
        url.addProperty("url", rtspBase + path + (lan ? "/lan" : "/cloud") + query);
        url.addProperty("lan", lan);
        return url;
    }

    private JsonObject recordUrl(String path, JsonObject body) {
        JsonObject answer = new JsonObject();
        String query = "?from=" + format("yyyyMMdd'T'HHmmss'Z'", date(body, "beginDate"))
                + "&to=" + format("yyyyMMdd'T'HHmmss'Z'", date(body, "endDate"));
        answer.add("playBackUrl", playBackUrl(path, !body.has("comType") || !"WAN".equals(body.get("comType").getAsString()), query));
        return answer;
    }

    private static void cut(long from, long to, JsonObject body, JsonArray chunks) {
        JsonArray urlTypes = body.getAsJsonArray("urlTypes");
        for (long begin = from; begin < to; begin += CHUNK) {
            JsonObject chunk = new JsonObject();
            chunk.addProperty("beginDate", format(WS_FORMAT, begin));
            chunk.addProperty("endDate", format(WS_FORMAT, Math.min(begin + CHUNK, to)));
            chunk.addProperty("seekable", true);
            chunk.addProperty("urlType", urlTypes == null || urlTypes.isEmpty() ? "RTSP" : urlTypes.get(0).getAsString());
            chunks.add(chunk);
        }
    }

    private static JsonObject chunks(long recordId, long begin, JsonArray chunks) {
        JsonObject answer = new JsonObject();
        answer.addProperty("recordId", recordId);
        answer.addProperty("beginDate", begin);
        answer.add("playBackChunks", chunks);
        return answer;
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    private static long date(JsonObject body, String key) {
        SimpleDateFormat format = new SimpleDateFormat(WS_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(body.has(key) ? body.get(key).getAsString() : "").getTime();
        } catch (ParseException e) {
            throw new Fail(400, "Bad or missing date " + key);
        }
    }

    private Long at(JsonElement minutes) {
        return minutes == null || minutes.isJsonNull() ? null : start + minutes.getAsLong() * MINUTE;
    }

    private static long begin(JsonObject spanned) {
        return id(spanned, "beginDate");
    }

    private static long end(JsonObject spanned) {
        return spanned.has("endDate") ? id(spanned, "endDate") : System.currentTimeMillis();
    }

    static Set<Long> longs(Iterable<?> values) {
        if (values == null) {
            return null;
        }
        Set<Long> set = new HashSet<>();
        for (Object value : values) {
            set.add(value instanceof JsonElement ? ((JsonElement) value).getAsLong() : Long.parseLong(value.toString()));
        }
        return set;
    }

    private static JsonObject find(Map<Long, JsonObject> from, long id, String what) {
        JsonObject object = from.get(id);
        if (object == null) {
            throw new Fail(404, "No " + what + " " + id);
        }
        return object;
    }

    private static List<JsonObject> objects(JsonObject parent, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (parent.has(key)) {
            parent.getAsJsonArray(key).forEach(element -> list.add(element.getAsJsonObject()));
        }
        return list;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                copy.add(key, from.get(key).deepCopy());
            }
        }
        return copy;
    }

    private static long id(JsonObject object, String key) {
        return object.get(key).getAsLong();
    }

    private static boolean flag(JsonObject object, String key, boolean missing) {
        return object.has(key) ? object.get(key).getAsBoolean() : missing;
    }
}
